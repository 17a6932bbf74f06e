/*
 * Exercises TimeStampManager: verifyLicense refuses with 1310 before anything is sent, and a token
 * from the StandIn server parses to the hash of the data and verifies through each verify call,
 * which returns 0 on success and -1 on a mismatch.
 */
package com.soltato.smarttsaclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.soltato.common.exception.DTException;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** J14. */
public class TimeStampManagerTest {

	@Test
	public void licenceCheckRefusesBeforeAnyRequest() {
		TimeStampManager manager = new TimeStampManager();
		manager.setServerUrl(StandIn.http(), 3);
		manager.setDataStream(new ByteArrayInputStream(StandIn.DATA));
		try {
			manager.verifyLicense();
			fail("the licence check passed");
		} catch (DTException e) {
			assertEquals(1310, e.getLastError());
		}
	}

	@Test
	public void parsesAndVerifiesATokenOfTheStandIn() throws Exception {
		byte[] token = StandIn.issue(3);
		TimeStampManager manager = new TimeStampManager();
		manager.parseTimeStamp(token);
		assertArrayEquals(StandIn.sha256(StandIn.DATA), manager.getTstInfo().getHashedMessage());
		// The encoded SignedData is the same bytes that were parsed.
		assertArrayEquals(token, manager.getEncodedSignedData());

		assertEquals(0, manager.verifyTimeStampToken(new ByteArrayInputStream(StandIn.DATA), token));
		// The flag tells whether the array is already a hash (true) or content still to be hashed
		// (false).
		assertEquals(0, new TimeStampManager().verifyTimeStampWithData(StandIn.sha256(StandIn.DATA), token, true));
		assertEquals(0, new TimeStampManager().verifyTimeStampWithData(StandIn.DATA, token, false));
		assertEquals(-1, new TimeStampManager().verifyTimeStampWithData("other".getBytes(), token, false));
		assertEquals(0, new TimeStampManager().verifySignedToken(new ByteArrayInputStream(StandIn.DATA), token));

		ByteArrayInputStream other = new ByteArrayInputStream("other".getBytes());
		// The correct hash is preloaded each time, so -1 on other content shows each verify call
		// hashes the stream it is given instead of using that hash.
		manager.setHashBytes(StandIn.sha256(StandIn.DATA));
		assertEquals(-1, manager.verifyTimeStampToken(other, token));
		manager.setHashBytes(StandIn.sha256(StandIn.DATA));
		assertEquals(-1, manager.verifySignedToken(other, token));
	}
}
