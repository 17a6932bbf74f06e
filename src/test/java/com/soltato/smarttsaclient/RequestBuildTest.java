/*
 * Builds requests with makeRequst and with TimeStampManager.createTimeStampRequest without sending
 * them, decodes them with Bouncy Castle's TimeStampRequest, and checks that the imprint is SHA-256
 * of DATA and that the policy field is the one set.
 */
package com.soltato.smarttsaclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.tsp.TimeStampRequest;
import org.junit.Test;

/** J8: a request built without sending. */
public class RequestBuildTest {

	/**
	 * Decodes the DER request and asserts its imprint and algorithm OID, then returns it so the
	 * caller can check the policy.
	 */
	private static TimeStampRequest assertSha256Request(byte[] encoded) throws Exception {
		TimeStampRequest request = new TimeStampRequest(encoded);
		assertArrayEquals(StandIn.sha256(StandIn.DATA), request.getMessageImprintDigest());
		assertEquals(NISTObjectIdentifiers.id_sha256, request.getMessageImprintAlgOID());
		return request;
	}

	@Test
	public void makeRequstHashesTheDataAndNamesThePolicySetOrItsDefault() throws Exception {
		TimeCertProcess tsa = new TimeCertProcess();
		tsa.setData(new ByteArrayInputStream(StandIn.DATA));
		// With no policy set, the request still names a default policy instead of leaving the
		// field empty.
		assertEquals("1.2.840.113549.1.1.11", assertSha256Request(tsa.makeRequst()).getReqPolicy().getId());
		// A fresh stream is set so the second request hashes DATA from its start, not a stream the
		// first call may have consumed.
		tsa.setData(new ByteArrayInputStream(StandIn.DATA));
		tsa.setPolicy(StandIn.POLICY);
		assertEquals(StandIn.POLICY, assertSha256Request(tsa.makeRequst()).getReqPolicy().getId());
	}

	@Test
	public void timeStampManagerCreatesTheSameRequest() throws Exception {
		TimeStampManager manager = new TimeStampManager();
		manager.setDataStream(new ByteArrayInputStream(StandIn.DATA));
		manager.setPolicy(StandIn.POLICY);
		assertEquals(StandIn.POLICY, assertSha256Request(manager.createTimeStampRequest()).getReqPolicy().getId());
	}
}
