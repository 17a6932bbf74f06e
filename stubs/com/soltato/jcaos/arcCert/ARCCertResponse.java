/*
 * Stand-in for the maker's crypto library com.soltato.jcaos (see package-info).
 */
package com.soltato.jcaos.arcCert;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

public final class ARCCertResponse {
	private final ARCCertInfo arcCertInfo;

	public ARCCertResponse(ARCCertInfo arcCertInfo) {
		this.arcCertInfo = arcCertInfo;
	}

	public static ARCCertResponse getInstance(byte[] data) {
		return new ARCCertResponse(new ARCCertInfo(ASN1Sequence.getInstance(data).getObjectAt(0)));
	}

	public ARCCertInfo getArcCertInfo() {
		return arcCertInfo;
	}

	public byte[] getEncoded() throws IOException {
		return new DERSequence(arcCertInfo.toASN1()).getEncoded(ASN1Encoding.DER);
	}
}
