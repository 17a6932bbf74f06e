/*
 * Stand-in for the maker's crypto library com.soltato.jcaos, which is not to be had here.
 * The TSTInfo of an RFC 3161 token, read through BouncyCastle.
 */
package com.soltato.jcaos.tsp;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.GeneralName;

public final class TSTInfo {
	private final org.bouncycastle.asn1.tsp.TSTInfo info;

	private TSTInfo(org.bouncycastle.asn1.tsp.TSTInfo info) {
		this.info = info;
	}

	public static TSTInfo getInstance(byte[] data) throws IOException {
		try {
			return new TSTInfo(org.bouncycastle.asn1.tsp.TSTInfo.getInstance(ASN1Primitive.fromByteArray(data)));
		} catch (RuntimeException e) {
			throw new IOException("not a TSTInfo: " + e.getMessage(), e);
		}
	}

	public int getVersion() {
		return info.getVersion().getValue().intValue();
	}

	public BigInteger getSerialNumber() {
		return info.getSerialNumber().getValue();
	}

	public byte[] getHashedMessage() {
		return info.getMessageImprint().getHashedMessage();
	}

	/**
	 * @return SHA1, SHA256 or SHA512, or the algorithm's OID for any other
	 */
	public String getHashAlgorithm() {
		ASN1ObjectIdentifier oid = info.getMessageImprint().getHashAlgorithm().getAlgorithm();
		for (Map.Entry<String, ASN1ObjectIdentifier> entry : TimeStampReqGenerator.HASH_OIDS.entrySet())
			if (entry.getValue().equals(oid))
				return entry.getKey();
		return oid.getId();
	}

	public Date getGenTime() throws ParseException {
		return info.getGenTime().getDate();
	}

	public String getPolicy() {
		return info.getPolicy().getId();
	}

	public boolean getOrdering() {
		return info.getOrdering().isTrue();
	}

	/**
	 * @return the TSA's name, or null where the token names none
	 */
	public TSAName getTSA() {
		return info.getTsa() == null ? null : new TSAName(info.getTsa());
	}

	public static final class TSAName {
		private final GeneralName name;

		TSAName(GeneralName name) {
			this.name = name;
		}

		public String getStringName() {
			return name.getName().toString();
		}
	}
}
