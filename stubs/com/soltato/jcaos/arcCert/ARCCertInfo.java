/*
 * Stand-in for the maker's crypto library com.soltato.jcaos (see package-info).
 * The content of a time-confirmation (ARC) certificate.
 */
package com.soltato.jcaos.arcCert;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERSequence;

public final class ARCCertInfo {
	private final ASN1Sequence sequence;

	ARCCertInfo(ASN1Encodable object) {
		this.sequence = ASN1Sequence.getInstance(object);
	}

	public ARCCertInfo(BigInteger serialNumber, String[] policies, HashedDataInfo target, Date dateOfIssue,
			int usageType) {
		this(new DERSequence(new ASN1Encodable[] { new ASN1Integer(1), new ASN1Integer(serialNumber),
				toASN1(policies), target.toASN1(), new DERGeneralizedTime(dateOfIssue), new ASN1Integer(usageType) }));
	}

	static ASN1Encodable toASN1(String[] policies) {
		ASN1Encodable[] oids = new ASN1Encodable[policies.length];
		for (int i = 0; i < policies.length; i++)
			oids[i] = new ASN1ObjectIdentifier(policies[i]);
		return new DERSequence(oids);
	}

	static String[] toPolicies(ASN1Encodable object) {
		ASN1Sequence oids = ASN1Sequence.getInstance(object);
		String[] policies = new String[oids.size()];
		for (int i = 0; i < policies.length; i++)
			policies[i] = ASN1ObjectIdentifier.getInstance(oids.getObjectAt(i)).getId();
		return policies;
	}

	ASN1Sequence toASN1() {
		return sequence;
	}

	public int getVersion() {
		return ASN1Integer.getInstance(sequence.getObjectAt(0)).intValueExact();
	}

	public BigInteger getSerialNumber() {
		return ASN1Integer.getInstance(sequence.getObjectAt(1)).getValue();
	}

	public Policy getPolicy() {
		return new Policy(toPolicies(sequence.getObjectAt(2)));
	}

	public TargetToCertify getTarget() throws IOException {
		return HashedDataInfo.getInstance(sequence.getObjectAt(3));
	}

	public Date getDateOfIssue() throws ParseException {
		return ASN1GeneralizedTime.getInstance(sequence.getObjectAt(4)).getDate();
	}

	public static final class Policy {
		private final String[] identifiers;

		Policy(String[] identifiers) {
			this.identifiers = identifiers;
		}

		public String getPolicyIdentifier(int index) throws IOException {
			return identifiers[index];
		}
	}
}
