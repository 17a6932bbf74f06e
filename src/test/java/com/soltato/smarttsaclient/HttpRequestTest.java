/*
 * Requests tokens over HTTP from the StandIn server and checks that a parsed token holds the
 * SHA-256 of the data and the requested policy, and that a policy the server refuses comes back as
 * DTException 201 carrying the server's text.
 */
package com.soltato.smarttsaclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltato.common.exception.DTException;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** J1: a token over HTTP. */
public class HttpRequestTest {

	/**
	 * Builds a fresh client on each call so the tests share no state; the requester ID and
	 * password travel as request options.
	 */
	private static TimeCertProcess request(String policy) {
		TimeCertProcess tsa = new TimeCertProcess();
		tsa.setUrlString(StandIn.http());
		tsa.setData(new ByteArrayInputStream(StandIn.DATA));
		tsa.setPolicy(policy);
		tsa.setReqOption(TimeCertProcess.REQUESTER_ID, "requester");
		tsa.setReqOption(TimeCertProcess.REQUESTER_PASSWORD, "password");
		return tsa;
	}

	@Test
	public void tokenCarriesTheDataHashAndTheRequestedPolicy() throws Exception {
		TimeCertProcess tsa = request(StandIn.POLICY);
		tsa.Start();
		tsa.Parse(tsa.getResMessage());
		assertArrayEquals(StandIn.sha256(StandIn.DATA), tsa.getHashData());
		assertEquals(StandIn.POLICY, tsa.getTstPolicy());
	}

	@Test
	public void aPolicyTheServerDoesNotGrantIsRefusedWithItsText() {
		try {
			// The refusal must come from Start itself, before any response is parsed.
			request("1.2.3.4").Start();
			fail("refused policy granted");
		} catch (DTException e) {
			assertEquals(201, e.getLastError());
			assertTrue(e.getMessage(), e.getMessage().contains("unknown policy"));
		}
	}
}
