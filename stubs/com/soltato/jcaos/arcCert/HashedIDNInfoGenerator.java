/*
 * Stand-in for the maker's crypto library com.soltato.jcaos (see package-info).
 * Hashes the requester's identity number, with a nonce where one is given.
 */
package com.soltato.jcaos.arcCert;

import java.security.MessageDigest;

public final class HashedIDNInfoGenerator {
	private final String hashAlg;

	public HashedIDNInfoGenerator(String hashAlg) {
		this.hashAlg = hashAlg;
	}

	public byte[] generate(String idn) throws Exception {
		return generate(idn, new byte[0]);
	}

	public byte[] generate(String idn, byte[] nonce) throws Exception {
		MessageDigest digest = MessageDigest.getInstance(hashAlg);
		digest.update(idn.getBytes("UTF-8"));
		return digest.digest(nonce);
	}
}
