/*
 * Issues one token (mode 3) and one ARC certificate (mode 5) from the StandIn server before the
 * tests, then runs the parse and verify paths of TimeCertProcess and the older entry points on
 * both. Parsing must yield the same fields for both kinds, while verification must fail on other
 * content, on altered bytes and when the trust store property is cleared.
 */
package com.soltato.smarttsaclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltato.common.exception.DTException;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.junit.BeforeClass;
import org.junit.Test;

/** J9 to J12 on a token (mode 3) and an ARC certificate (mode 5) of the stand-in. */
public class ParseVerifyTest {
	/**
	 * Filled once by issue() and only read afterwards, so the tests can share them.
	 */
	private static byte[] token, certificate;

	@BeforeClass
	public static void issue() throws Exception {
		token = StandIn.issue(3);
		certificate = StandIn.issue(5);
	}

	private static ByteArrayInputStream data() {
		return new ByteArrayInputStream(StandIn.DATA);
	}

	@Test
	public void parsesTheFieldsOfBothKinds() throws Exception {
		for (byte[] response : new byte[][] { token, certificate }) {
			TimeCertProcess tsa = new TimeCertProcess();
			tsa.Parse(response);
			assertEquals(1, tsa.getVersion());
			assertTrue(Long.parseLong(tsa.getSerialNumber()) > 0);
			assertArrayEquals(StandIn.sha256(StandIn.DATA), tsa.getHashData());
			assertEquals("SHA256", tsa.getHashAlg());
			// The generation time must lie within a minute of now, since the response was issued
			// moments before.
			assertTrue(Math.abs(tsa.getGenTime().getTime() - System.currentTimeMillis()) < 60000);
			// getGenTimeStr is the same instant formatted in the default time zone as yyyy-MM-dd
			// HH:mm:ss.
			assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(tsa.getGenTime()), tsa.getGenTimeStr());
			assertEquals(StandIn.POLICY, tsa.getTstPolicy());
			assertEquals("KFTC", tsa.getIssuer());
			assertTrue(tsa.getTSA(), tsa.getTSA().contains("CN=TSA stand-in"));
		}
		TimeCertProcess tsa = new TimeCertProcess();
		tsa.Parse(token);
		assertFalse(tsa.getOrdering());
		// A second Parse on the same object must not keep the token's ordering: the certificate
		// has none, so getOrdering throws 204.
		tsa.Parse(certificate);
		try {
			tsa.getOrdering();
			fail("an ARC certificate has no ordering");
		} catch (DTException e) {
			assertEquals(204, e.getLastError());
		}
	}

	@Test
	public void refusesASignedDataOfAnotherContentType() throws Exception {
		// No signer is added, so this SignedData wraps plain DATA under the plain data content
		// type, and Parse must refuse it with 201.
		byte[] other = new CMSSignedDataGenerator().generate(new CMSProcessableByteArray(StandIn.DATA), true).getEncoded();
		try {
			new TimeCertProcess().Parse(other);
			fail("parsed plain data");
		} catch (DTException e) {
			assertEquals(201, e.getLastError());
		}
	}

	@Test
	public void verifiesSignatureCertificateAndHash() throws Exception {
		for (byte[] response : new byte[][] { token, certificate }) {
			TimeCertProcess tsa = new TimeCertProcess();
			assertTrue(tsa.Verify(data(), response));
			// Only the content differs here, so Verify returns false instead of throwing, and
			// getErrorMsg then names the HASH check.
			assertFalse(tsa.Verify(new ByteArrayInputStream("altered".getBytes()), response));
			assertTrue(tsa.getErrorMsg(), tsa.getErrorMsg().contains("HASH"));
			// With the property cleared, the default trust store no longer holds the StandIn
			// certificate, so Verify throws 218 instead of returning false.
			StandIn.untrusted(() -> {
				try {
					tsa.Verify(data(), response);
					fail("an untrusted TSA verified");
				} catch (DTException e) {
					assertEquals(218, e.getLastError());
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});
		}
	}

	@Test
	public void verifiesTheHashAlone() throws Exception {
		byte[] hash = StandIn.sha256(StandIn.DATA);
		for (byte[] response : new byte[][] { token, certificate }) {
			TimeCertProcess tsa = new TimeCertProcess();
			assertTrue(tsa.VerifyHash(data(), response));
			// In the three-argument form, true means the bytes are already a hash and false means
			// they are content to hash; 32 zero bytes match no hash.
			assertTrue(tsa.VerifyHash(hash, response, true));
			assertTrue(tsa.VerifyHash(hash, response));
			assertTrue(tsa.VerifyHash(StandIn.DATA, response, false));
			assertFalse(tsa.VerifyHash(new byte[32], response, true));
			assertFalse(tsa.VerifyHash(new ByteArrayInputStream("other".getBytes()), response));
		}
	}

	@Test
	public void verifiesBothKindsMadeWithSha1AgainstTheirContent() throws Exception {
		for (int mode : new int[] { 3, 5 }) {
			TimeCertProcess tsa = StandIn.client(StandIn.http(), mode);
			// SHA1 responses must verify as well, so each verifier has to take the algorithm from
			// the response instead of assuming SHA-256.
			tsa.setHashAlg("SHA1");
			tsa.Start();
			byte[] response = tsa.getResMessage();
			assertTrue(tsa.Verify(data(), response));
			assertTrue(tsa.VerifyHash(data(), response));
			assertTrue(tsa.VerifyHash(StandIn.DATA, response, false));
			// TimeStampManager.verifySignedToken is run on the token mode only; it returns 0 on
			// success.
			if (mode == 3)
				assertEquals(0, new TimeStampManager().verifySignedToken(data(), response));
		}
	}

	@Test
	public void verifyHashesTheContentGivenNotAHashLeftByAnEarlierCall() throws Exception {
		byte[] hash = StandIn.sha256(StandIn.DATA);
		ByteArrayInputStream other = new ByteArrayInputStream("other".getBytes());
		TimeStampRequester requester = new TimeStampRequester();
		// The correct hash is loaded into the requester first, so -1 on other content proves the
		// next call hashes the stream it is given rather than reusing that hash; the same is done
		// for TimestampVerifier with the certificate.
		requester.verifyTokenWithHash(hash, token, true);
		assertEquals(-1, requester.verifyResponse(other, token));
		requester.verifyTokenWithHash(hash, token, true);
		assertEquals(-1, requester.verifyTokenSignature(other, token));
		TimestampVerifier verifier = new TimestampVerifier();
		verifier.verifySignedHash(hash, certificate, true);
		assertEquals(-1, verifier.verifyDocumentHash(other, certificate));
		verifier.verifySignedHash(hash, certificate, true);
		assertEquals(-1, verifier.verifySignature(other, certificate));
	}

	@Test
	public void checksSignatureAndSignerCertificate() {
		TimeCertProcess tsa = new TimeCertProcess();
		assertTrue(tsa.VerifyCertificate(token));
		StandIn.untrusted(() -> {
			// Outside the trusted store VerifyCertificate answers false and getErr gives -2.
			assertFalse(tsa.VerifyCertificate(token));
			assertEquals(-2, tsa.getErr());
		});
		byte[] altered = token.clone();
		// Flipping the last byte changes the encoded token, so VerifySignedData must fail, with
		// getErr -3.
		altered[altered.length - 1] ^= 1;
		assertFalse(tsa.VerifySignedData(altered));
		assertEquals(-3, tsa.getErr());
	}
}
