/*
 * Stand-in for the maker's crypto library com.soltato.jcaos, which is not to be had here.
 * Decrypts an encrypted PKCS#8 private key (DER) with BouncyCastle's generic PKCS#8 decryption.
 */
package com.soltato.jcaos.pkcs;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

public final class PKCS8 {
	private final String password;

	public PKCS8(String password) {
		this.password = password;
	}

	public PKCS8PrivateKeyInfo decrypt(byte[] encryptedKey) throws Exception {
		PKCS8EncryptedPrivateKeyInfo info = new PKCS8EncryptedPrivateKeyInfo(encryptedKey);
		return new PKCS8PrivateKeyInfo(new JcaPEMKeyConverter().getPrivateKey(info.decryptPrivateKeyInfo(
				new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(new BouncyCastleProvider())
						.build(password.toCharArray()))));
	}
}
