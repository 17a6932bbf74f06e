/*
 * Stand-in for the maker's crypto library com.soltato.jcaos (see package-info).
 */
package com.soltato.jcaos.arcCert;

import java.io.IOException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1UTF8String;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;

public final class ARCCertRequest {
	private final String requesterName;
	private final byte[] hashedIDN;
	private final String[] policies;
	private final Date requestTime;
	private final HashedDataInfo target;
	private final int usageType;

	ARCCertRequest(String requesterName, byte[] hashedIDN, String[] policies, Date requestTime,
			HashedDataInfo target, int usageType) {
		this.requesterName = requesterName;
		this.hashedIDN = hashedIDN;
		this.policies = policies;
		this.requestTime = requestTime;
		this.target = target;
		this.usageType = usageType;
	}

	/**
	 * @throws IllegalArgumentException where the data is no ARCCertRequest
	 */
	public static ARCCertRequest getInstance(byte[] data) throws Exception {
		ASN1Sequence sequence = ASN1Sequence.getInstance(data);
		return new ARCCertRequest(ASN1UTF8String.getInstance(sequence.getObjectAt(0)).getString(),
				ASN1OctetString.getInstance(sequence.getObjectAt(1)).getOctets(),
				ARCCertInfo.toPolicies(sequence.getObjectAt(2)),
				DERGeneralizedTime.getInstance(sequence.getObjectAt(3)).getDate(),
				HashedDataInfo.getInstance(sequence.getObjectAt(4)),
				ASN1Integer.getInstance(sequence.getObjectAt(5)).intValueExact());
	}

	public byte[] getEncoded() throws IOException {
		return new DERSequence(new ASN1Encodable[] { new DERUTF8String(requesterName), new DEROctetString(hashedIDN),
				ARCCertInfo.toASN1(policies), new DERGeneralizedTime(requestTime), target.toASN1(),
				new ASN1Integer(usageType) }).getEncoded(ASN1Encoding.DER);
	}

	public String[] getPolicies() {
		return policies;
	}

	public HashedDataInfo getTarget() {
		return target;
	}

	public int getUsageType() {
		return usageType;
	}
}
