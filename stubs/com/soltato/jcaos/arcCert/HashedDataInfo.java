/*
 * Stand-in for the maker's crypto library com.soltato.jcaos (see package-info).
 */
package com.soltato.jcaos.arcCert;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1UTF8String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;

public final class HashedDataInfo extends TargetToCertify {
	private final String hashAlg;
	private final byte[] hashedData;

	public HashedDataInfo(String hashAlg, byte[] hashedData) {
		this.hashAlg = hashAlg;
		this.hashedData = hashedData;
	}

	static HashedDataInfo getInstance(ASN1Encodable object) {
		ASN1Sequence sequence = ASN1Sequence.getInstance(object);
		return new HashedDataInfo(ASN1UTF8String.getInstance(sequence.getObjectAt(0)).getString(),
				ASN1OctetString.getInstance(sequence.getObjectAt(1)).getOctets());
	}

	ASN1Encodable toASN1() {
		return new DERSequence(new ASN1Encodable[] { new DERUTF8String(hashAlg), new DEROctetString(hashedData) });
	}

	public String getHashAlg() {
		return hashAlg;
	}

	public byte[] getHashedData() {
		return hashedData;
	}
}
