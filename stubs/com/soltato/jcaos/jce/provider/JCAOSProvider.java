/*
 * Stand-in for the maker's crypto library com.soltato.jcaos, which is not to be had here.
 * A JCE provider named "JCAOS" that serves what SeedDecryptor asks of it, SEED and SHA256,
 * through BouncyCastle's implementations.
 */
package com.soltato.jcaos.jce.provider;

import java.security.Provider;
import java.security.Security;

public final class JCAOSProvider extends Provider {

	private JCAOSProvider() {
		super("JCAOS", 1.0, "JCAOS stand-in (SEED, SHA256 from BouncyCastle)");
		put("Cipher.SEED", "org.bouncycastle.jcajce.provider.symmetric.SEED$ECB");
		put("MessageDigest.SHA256", "org.bouncycastle.jcajce.provider.digest.SHA256$Digest");
	}

	/**
	 * @param first true: the provider is put first in the provider list, false: last
	 */
	public static synchronized void installProvider(boolean first) {
		if (Security.getProvider("JCAOS") != null)
			return;
		if (first)
			Security.insertProviderAt(new JCAOSProvider(), 1);
		else
			Security.addProvider(new JCAOSProvider());
	}
}
