/*
 * Points javax.net.ssl.trustStore at a store that holds one certificate and runs TsaCertVerifier
 * on another. A valid certificate that is in the store passes, while one with another key, or an
 * expired one, gives DTException 2102.
 */
package com.soltato.smarttsaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.soltato.common.exception.DTException;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.junit.AfterClass;
import org.junit.Test;

public class TsaCertVerifierTest {
	private static final long DAY = 86400000L;

	private static void verify(X509Certificate inStore, X509Certificate checked) throws Exception {
		// verifyCertificate builds its default trust manager on each call, so setting the property
		// just before takes effect for this check.
		System.setProperty("javax.net.ssl.trustStore", StandIn.trustStore(inStore));
		new TsaCertVerifier().verifyCertificate(com.soltato.jcaos.x509.X509Certificate.getInstance(checked.getEncoded()));
	}

	private static void assertRefused(X509Certificate inStore, X509Certificate checked) throws Exception {
		try {
			verify(inStore, checked);
			fail("accepted");
		} catch (DTException e) {
			assertEquals(2102, e.getLastError());
		}
	}

	/**
	 * Restores the StandIn store so later tests in the same JVM still trust the server.
	 */
	@AfterClass
	public static void restore() {
		System.setProperty("javax.net.ssl.trustStore", StandIn.TRUST_STORE);
	}

	@Test
	public void acceptsOnlyAValidCertificateTheTrustStoreHolds() throws Exception {
		long now = System.currentTimeMillis();
		KeyPair key = StandIn.keyPair();
		X509Certificate trusted = StandIn.certificate(key, "CN=trusted", now - DAY, now + DAY);
		verify(trusted, trusted);

		// Same store, different key and name: the certificate is neither in the store nor signed
		// by the stored one.
		assertRefused(trusted, StandIn.certificate(StandIn.keyPair(), "CN=other", now - DAY, now + DAY));
		X509Certificate expired = StandIn.certificate(key, "CN=expired", now - 2 * DAY, now - DAY);
		// The expired certificate is in the store and equals itself, yet checkValidity rejects it
		// before the store is consulted.
		assertRefused(expired, expired);
	}
}
