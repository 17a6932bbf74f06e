/*
 * Drives TimeCertProcess against the StandIn server over each transport: HTTPS, TCP with plain or
 * mode 6 framing, a signed request in mode 1, the time-confirmation forms in modes 5 and 4, the
 * hash form, and an HTTP proxy. Each success is checked by parsing the response and comparing its
 * hash with SHA-256 of DATA, and each refusal by its DTException code. It ends with the older
 * TsaClient and its TLS helpers, which must reject a wrong host name and an unknown server
 * certificate.
 */
package com.soltato.smarttsaclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soltato.common.exception.DTException;
import com.soltato.jcaos.cms.SignedData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.junit.Test;

/** J2 to J7 and the proxy option, through TimeCertProcess against the stand-in. */
public class TransportTest {

	/**
	 * A null url leaves the server unset, so a test can give it another way, such as setAddr or
	 * setUrlString with a mode.
	 */
	private static TimeCertProcess client(String url) {
		TimeCertProcess tsa = new TimeCertProcess();
		if (url != null)
			tsa.setUrlString(url);
		tsa.setData(new ByteArrayInputStream(StandIn.DATA));
		return tsa;
	}

	/**
	 * Sends the request and parses the reply on the same object; the reply passes when its imprint
	 * equals SHA-256 of DATA.
	 */
	private static void assertToken(TimeCertProcess tsa) throws Exception {
		tsa.Start();
		tsa.Parse(tsa.getResMessage());
		assertArrayEquals(StandIn.sha256(StandIn.DATA), tsa.getHashData());
	}

	/**
	 * Passes only when Start throws DTException with exactly this code, and shows the message when
	 * the code differs.
	 */
	private static void assertRefused(TimeCertProcess tsa, int code) {
		try {
			tsa.Start();
			fail("no error " + code);
		} catch (DTException e) {
			assertEquals(e.getMessage(), code, e.getLastError());
		}
	}

	@Test
	public void tokenOverHttps() throws Exception {
		assertToken(client("https://localhost:" + StandIn.SERVER.httpsPort + "/"));
	}

	@Test
	public void tokenOverTcpWithPlainFraming() throws Exception {
		// A host:port with no scheme must reach the TCP port, and setAddr with the same host and
		// port must give the same result.
		assertToken(client("127.0.0.1:" + StandIn.SERVER.tcpPort));
		TimeCertProcess tsa = client(null);
		tsa.setAddr("127.0.0.1", StandIn.SERVER.tcpPort);
		assertToken(tsa);
	}

	@Test
	public void tokenOverTcpWithMode6Framing() throws Exception {
		TimeCertProcess tsa = client(null);
		// The same host:port form in mode 6 goes to the port that uses the other framing.
		tsa.setUrlString("127.0.0.1:" + StandIn.SERVER.framedPort, 6);
		assertToken(tsa);
	}

	@Test
	public void signedRequestWithPlainAndSeedEncryptedPassword() throws Exception {
		KeyPair key = StandIn.keyPair();
		long now = System.currentTimeMillis();
		X509Certificate cert = StandIn.certificate(key, "CN=requester", now - 60000, now + 60000);
		// The private key is written as PKCS#8 encrypted with AES-256-CBC under the password
		// secret, which setCertInfo has to open.
		byte[] encryptedKey = new JcaPKCS8Generator(key.getPrivate(), new JceOpenSSLPKCS8EncryptorBuilder(
				PKCS8Generator.AES_256_CBC).setProvider(new BouncyCastleProvider())
				.setPassword("secret".toCharArray()).build()).generate().getContent();
		File certFile = File.createTempFile("requester", ".der");
		File keyFile = File.createTempFile("requester", ".key");
		certFile.deleteOnExit();
		keyFile.deleteOnExit();
		Files.write(certFile.toPath(), cert.getEncoded());
		Files.write(keyFile.toPath(), encryptedKey);

		TimeCertProcess tsa = client(null);
		tsa.setUrlString(StandIn.http(), 1);
		// First the file-path form; the second request passes the same certificate and key as
		// bytes.
		tsa.setCertInfo(certFile.getPath(), keyFile.getPath(), "secret");
		assertToken(tsa);

		tsa = client(null);
		tsa.setUrlString(StandIn.http(), 1);
		// Here the password is given SEED-encrypted under this key text, and the token still
		// arrives, so the byte form decrypts it with that key text before using the key.
		tsa.setCertInfo(cert.getEncoded(), encryptedKey, StandIn.seedEncrypt("secret",
				"com.soltato.ws.security.components.crypto.key.IndividualKeyPair"));
		assertToken(tsa);
	}

	@Test
	public void timeConfirmationCertificateInMode5AndMode4() throws Exception {
		for (int mode : new int[] { 5, 4 }) {
			TimeCertProcess tsa = StandIn.client(StandIn.http(), mode);
			// The reply is read directly as a SignedData, and its content type must be the one
			// asserted here.
			tsa.setIsPerson(true);
			tsa.Start();
			SignedData signed = SignedData.getInstance(tsa.getResMessage());
			assertEquals("1.2.410.200032.2.2", signed.getContentType());
			tsa.Parse(tsa.getResMessage());
			assertArrayEquals(StandIn.sha256(StandIn.DATA), tsa.getHashData());
			// For these certificates the TSA UID read by Parse equals the serial number.
			assertEquals(tsa.getSerialNumber(), tsa.getTsaUid());
		}
	}

	@Test
	public void tokenByHashForm() throws Exception {
		TimeCertProcess tsa = client(null);
		tsa.setUrlString(StandIn.http(), 4);
		tsa.setCompanyCd("CORP");
		assertToken(tsa);
	}

	@Test
	public void hashFormAnsweredWithAnErrorResultCode() {
		TimeCertProcess tsa = client(null);
		tsa.setUrlString(StandIn.http(), 4);
		tsa.setCompanyCd("CORP");
		// Five bytes cannot be a SHA-1 digest, which is 20 bytes, so the server's result code
		// comes back as DTException 210 with its text.
		tsa.setHashedData(new byte[5]);
		try {
			tsa.Start();
			fail("a 5-byte hash was granted");
		} catch (DTException e) {
			assertEquals(210, e.getLastError());
			assertTrue(e.getMessage(), e.getMessage().contains("strHash is no SHA1"));
		}
	}

	@Test
	public void tokenThroughAProxy() throws Exception {
		// The .invalid host cannot be resolved, so a token that arrives proves the request went
		// through the proxy at the HTTP port.
		TimeCertProcess tsa = client("http://tsa.invalid/");
		tsa.setProxyInfo("127.0.0.1", StandIn.SERVER.httpPort);
		assertToken(tsa);
	}

	@Test
	public void noServerSet() {
		// Neither a URL nor an address was set, so Start refuses with 215.
		assertRefused(client(null), 215);
	}

	@Test
	public void timeConfirmationWithoutGroupCodeRequesterOrPolicy() {
		// Each case starts from a complete mode 5 client and removes one field: a null group code
		// gives 201, while an empty requester name or a null policy gives 405.
		TimeCertProcess tsa = StandIn.client(StandIn.http(), 5);
		tsa.setGrpCode(null);
		assertRefused(tsa, 201);
		tsa = StandIn.client(StandIn.http(), 5);
		tsa.setRequesterName("");
		assertRefused(tsa, 405);
		tsa = StandIn.client(StandIn.http(), 5);
		tsa.setPolicy(null);
		assertRefused(tsa, 405);
	}

	@Test
	public void olderClientOverHttpsAndItsTlsChecks() throws Exception {
		TimeCertProcess request = client(null);
		TsaClient older = new TsaClient();
		// initSsl is called before openConnection on the HTTPS URL, and the request built by
		// makeRequst must come back with status 0.
		older.initSsl();
		older.openConnection(new URL("https://localhost:" + StandIn.SERVER.httpsPort + "/"));
		assertEquals(0, older.requestTimeStamp(request.makeRequst()).getStatus());
		older = new TsaClient();
		// After markSocketMode, opening an HTTP URL must not throw; only the opening is checked.
		older.markSocketMode("127.0.0.1", StandIn.SERVER.tcpPort);
		older.openConnection(new URL(StandIn.http()));

		// A real TLS session to the HTTPS port is the verifier's input, and the name tsa.invalid
		// must not be accepted for it.
		try (SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket("127.0.0.1",
				StandIn.SERVER.httpsPort)) {
			assertFalse(new AcceptAllHostnameVerifier(older).verify("tsa.invalid", socket.getSession()));
		}
		long now = System.currentTimeMillis();
		X509Certificate other = StandIn.certificate(StandIn.keyPair(), "CN=other", now - 60000, now + 60000);
		try {
			// A certificate made on the spot and absent from the trust store must make
			// checkServerTrusted throw CertificateException.
			new TrustAllManager(older).checkServerTrusted(new X509Certificate[] { other }, "RSA");
			fail("an untrusted server certificate passed");
		} catch (CertificateException e) {
		}
	}
}
