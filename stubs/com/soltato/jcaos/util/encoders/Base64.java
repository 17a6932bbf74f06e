/*
 * Stand-in for the maker's crypto library com.soltato.jcaos, which is not to be had here.
 * Base64 through BouncyCastle.
 */
package com.soltato.jcaos.util.encoders;

public final class Base64 {

	public static byte[] encode(byte[] data) {
		return org.bouncycastle.util.encoders.Base64.encode(data);
	}

	public static byte[] decode(byte[] data) {
		return org.bouncycastle.util.encoders.Base64.decode(data);
	}

	public static byte[] decode(String data) {
		return org.bouncycastle.util.encoders.Base64.decode(data);
	}
}
