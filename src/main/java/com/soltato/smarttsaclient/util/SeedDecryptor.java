/*
 * Decrypts a Base64 SEED-CBC ciphertext with a key and an IV derived from a password string, using
 * the JCAOS provider that the static block installs. The password is hashed once with SHA256, and
 * the first 16 bytes of that hash become the IV. The second 16 bytes are hashed again, and the
 * first 16 bytes of the new hash become the key.
 */
package com.soltato.smarttsaclient.util;

import com.soltato.jcaos.jce.provider.JCAOSProvider;
import com.soltato.jcaos.util.encoders.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SeedDecryptor {
	private static String provider = "JCAOS";
	
	private static String algorithm = "SEED";
	
	private static String digestAlgorithm = "SHA256";
	
	private static int blockSize = 16; //128bit
	
	static {
		JCAOSProvider.installProvider(false);
	}
	
	public static String decrypt(String data, String key) throws Exception {
		byte[] cipherData = Base64.decode(data.getBytes());
		byte[] passData = key.getBytes();
		
		byte[] hash = hash(passData);
		byte[] ivData = copyRange(hash, 0, blockSize);
		
		byte[] halfHash = copyRange(hash, blockSize, blockSize);
		byte[] tempHash = hash(halfHash);
		
		byte[] keyData = copyRange(tempHash, 0, blockSize);
		
		IvParameterSpec ivParamSpec = new IvParameterSpec(ivData);
		SecretKeySpec keySpec = new SecretKeySpec(keyData, algorithm);
		
		Cipher cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding", provider);
		cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParamSpec);
		
		// The password bytes and the decrypted text both use the platform default charset.
		return new String(cipher.doFinal(cipherData));
	}	
	
	private static byte[] hash(byte[] data) throws Exception {
		MessageDigest md = MessageDigest.getInstance(digestAlgorithm, provider);
		return md.digest(data);
	}
	
	private static byte[] copyRange(byte[] src, int offset, int length) throws ArrayIndexOutOfBoundsException {
		// The source must be longer than length, so a 32-byte digest allows 16-byte slices at
		// offset 0 or 16.
		if (src == null || src.length <= length || length <= 0) {
			throw new ArrayIndexOutOfBoundsException();
		}
		
		byte[] dest = new byte[length];
		System.arraycopy(src, offset, dest, 0, length);
		
		return dest;
	}
}
