/*
 * Stand-in for the maker's crypto library com.soltato.jcaos, which is not to be had here.
 * A DER sequence read through BouncyCastle. Sequences, integers and UTF8 strings inside it
 * come back as this package's classes, any other object as BouncyCastle's.
 */
package com.soltato.jcaos.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1UTF8String;

public class DERSequence {
	private final ASN1Sequence sequence;

	DERSequence(ASN1Sequence sequence) {
		this.sequence = sequence;
	}

	public static Object fromByteArray(byte[] data) throws IOException {
		return wrap(ASN1Primitive.fromByteArray(data));
	}

	static Object wrap(ASN1Encodable object) {
		if (object instanceof ASN1Sequence)
			return new DERSequence((ASN1Sequence) object);
		if (object instanceof ASN1Integer)
			return new DERInteger((ASN1Integer) object);
		if (object instanceof ASN1UTF8String)
			return new DERUTF8String((ASN1UTF8String) object);
		return object;
	}

	public Object getObjectAt(int index) {
		return wrap(sequence.getObjectAt(index));
	}

	public byte[] getEncoded() throws IOException {
		return sequence.getEncoded();
	}

	public byte[] getDEREncoded() throws IOException {
		return sequence.getEncoded(ASN1Encoding.DER);
	}
}
