/*
 * Stand-in for the maker's crypto library com.soltato.jcaos, which is not to be had here.
 */
package com.soltato.jcaos.tsp;

import java.io.IOException;

import org.bouncycastle.tsp.TimeStampRequest;

public final class TimeStampReq {
	private final TimeStampRequest request;

	TimeStampReq(TimeStampRequest request) {
		this.request = request;
	}

	public byte[] getHashedMessage() {
		return request.getMessageImprintDigest();
	}

	public byte[] getEncoded() throws IOException {
		return request.getEncoded();
	}
}
