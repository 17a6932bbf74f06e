/*
 * Stand-in for the maker's crypto library com.soltato.jcaos, which is not to be had here.
 */
package com.soltato.jcaos.pkcs;

import java.security.PrivateKey;

public final class PKCS8PrivateKeyInfo {
	private final PrivateKey privateKey;

	PKCS8PrivateKeyInfo(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}
}
