/*
 * Stand-in for the maker's crypto library com.soltato.jcaos, which is not to be had here.
 * Builds an RFC 3161 TimeStampReq through BouncyCastle. Hash algorithms are named as the
 * project writes them: SHA1, SHA256, SHA512.
 */
package com.soltato.jcaos.tsp;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.tsp.TimeStampRequestGenerator;

public final class TimeStampReqGenerator {
	static final Map<String, ASN1ObjectIdentifier> HASH_OIDS = new HashMap<String, ASN1ObjectIdentifier>();
	static {
		HASH_OIDS.put("SHA1", OIWObjectIdentifiers.idSHA1);
		HASH_OIDS.put("SHA256", NISTObjectIdentifiers.id_sha256);
		HASH_OIDS.put("SHA512", NISTObjectIdentifiers.id_sha512);
	}

	private final String hashAlg;
	private final TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
	private byte[] hashedMessage;
	private BigInteger nonce;

	public TimeStampReqGenerator(String hashAlg) {
		this.hashAlg = hashAlg;
	}

	/**
	 * @param hashedMessage the message's digest, already computed with this generator's algorithm
	 */
	public void setMessageBeHashed(byte[] hashedMessage) {
		this.hashedMessage = hashedMessage;
	}

	public void setCertReq(boolean certReq) {
		generator.setCertReq(certReq);
	}

	public void setReqPolicy(String policy) {
		generator.setReqPolicy(new ASN1ObjectIdentifier(policy));
	}

	public void setNonce(BigInteger nonce) {
		this.nonce = nonce;
	}

	public void addExtension(String oid, boolean critical, byte[] value) {
		generator.addExtension(new ASN1ObjectIdentifier(oid), critical, value);
	}

	public TimeStampReq generate() {
		ASN1ObjectIdentifier oid = HASH_OIDS.get(hashAlg);
		if (oid == null)
			throw new IllegalArgumentException("unknown hash algorithm: " + hashAlg);
		return new TimeStampReq(generator.generate(oid, hashedMessage, nonce));
	}
}
