/*
 * Stand-in for the maker's crypto library com.soltato.jcaos, which is not to be had here.
 */
package com.soltato.jcaos.util;

import java.util.Arrays;

public final class ByteUtil {

	public static byte[] subBytes(byte[] data, int offset, int length) {
		return Arrays.copyOfRange(data, offset, offset + length);
	}
}
