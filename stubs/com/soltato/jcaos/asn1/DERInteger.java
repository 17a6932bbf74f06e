/*
 * Stand-in for the maker's crypto library com.soltato.jcaos, which is not to be had here.
 */
package com.soltato.jcaos.asn1;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;

public class DERInteger {
	private final ASN1Integer value;

	DERInteger(ASN1Integer value) {
		this.value = value;
	}

	public BigInteger getValue() {
		return value.getValue();
	}
}
