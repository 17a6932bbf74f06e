/*
 * Stand-in for the maker's crypto library com.soltato.jcaos, which is not to be had here.
 * Hex through BouncyCastle.
 */
package com.soltato.jcaos.util.encoders;

public final class Hex {

	public static byte[] encode(byte[] data) {
		return org.bouncycastle.util.encoders.Hex.encode(data);
	}

	public static byte[] decode(String data) {
		return org.bouncycastle.util.encoders.Hex.decode(data);
	}
}
