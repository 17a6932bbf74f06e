/*
 * Stand-in for the maker's crypto library com.soltato.jcaos, which is not to be had here.
 */
package com.soltato.jcaos.asn1;

import org.bouncycastle.asn1.ASN1UTF8String;

public class DERUTF8String {
	private final ASN1UTF8String value;

	DERUTF8String(ASN1UTF8String value) {
		this.value = value;
	}

	public String getString() {
		return value.getString();
	}
}
