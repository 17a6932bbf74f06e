package com.soltato.smarttsaclient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Base64;

import tsaserver.TsaServer;

/**
 * The TSA stand-in, started once in this JVM on free ports, trusted through the trust store it
 * wrote; and what the tests make for themselves.
 */
final class StandIn {
	static final byte[] DATA = "time-stamp me".getBytes();
	static final String POLICY = "1.2.410.200004.2.1";
	static final String TRUST_STORE;
	static final TsaServer SERVER;

	static {
		try {
			File store = File.createTempFile("standin", ".jks");
			store.deleteOnExit();
			TRUST_STORE = store.getPath();
			SERVER = new TsaServer(0, 0, 0, 0, TRUST_STORE);
			System.setProperty("javax.net.ssl.trustStore", TRUST_STORE);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	static String http() {
		return "http://127.0.0.1:" + SERVER.httpPort + "/";
	}

	static byte[] sha256(byte[] data) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(data);
	}

	/** A client for DATA at url in mode, with the policy and the fields a time-confirmation needs. */
	static TimeCertProcess client(String url, int mode) {
		TimeCertProcess tsa = new TimeCertProcess();
		tsa.setUrlString(url, mode);
		tsa.setData(new ByteArrayInputStream(DATA));
		tsa.setPolicy(POLICY);
		tsa.setGrpCode("GRP");
		tsa.setCompanyName("Company");
		tsa.setRequesterName("Hong");
		tsa.setIDN("8001011234567");
		return tsa;
	}

	/** A token (mode 3) or an ARC certificate (mode 5) for DATA. */
	static byte[] issue(int mode) throws Exception {
		TimeCertProcess tsa = client(http(), mode);
		tsa.Start();
		return tsa.getResMessage();
	}

	/** Runs the body with the stand-in's certificates not trusted. */
	static void untrusted(Runnable body) {
		System.clearProperty("javax.net.ssl.trustStore");
		try {
			body.run();
		} finally {
			System.setProperty("javax.net.ssl.trustStore", TRUST_STORE);
		}
	}

	static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	static X509Certificate certificate(KeyPair key, String dn, long notBefore, long notAfter) throws Exception {
		X500Name name = new X500Name(dn);
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(notBefore), new Date(notAfter), name, key.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
	}

	/** Writes a trust store holding the certificate and returns its path. */
	static String trustStore(X509Certificate cert) throws Exception {
		KeyStore store = KeyStore.getInstance("JKS");
		store.load(null, null);
		store.setCertificateEntry("cert", cert);
		File file = File.createTempFile("trust", ".jks");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		store.store(out, "changeit".toCharArray());
		out.close();
		return file.getPath();
	}

	/** Encrypts the way SeedDecryptor decrypts: SEED/CBC, key and IV from SHA-256 of the key text. */
	static String seedEncrypt(String plain, String key) throws Exception {
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		byte[] hash = sha256.digest(key.getBytes());
		byte[] keyData = new byte[16];
		System.arraycopy(sha256.digest(java.util.Arrays.copyOfRange(hash, 16, 32)), 0, keyData, 0, 16);
		Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", new BouncyCastleProvider());
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyData, "SEED"),
				new IvParameterSpec(java.util.Arrays.copyOfRange(hash, 0, 16)));
		return new String(Base64.encode(cipher.doFinal(plain.getBytes())));
	}
}
