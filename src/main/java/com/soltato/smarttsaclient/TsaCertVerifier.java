/*
 * Converts message lengths to and from four big-endian bytes and checks a TSA certificate against
 * the JVM's default trust store. verifyCertificate returns normally only when the certificate is
 * within its validity period and either is itself in that store or is signed by a stored
 * certificate whose subject equals its issuer name; in every other case it throws DTException.
 */
package com.soltato.smarttsaclient;

import com.soltato.common.exception.DTException;
import com.soltato.common.exception.ErrorCode;
import com.soltato.jcaos.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TSA 인증서 검증 및 소켓 메시지 길이(4바이트, big-endian) 변환.
 */
public final class TsaCertVerifier {

	/**
	 * Most significant byte first: 300 becomes 00 00 01 2C, and a negative value keeps its
	 * two's-complement bytes.
	 */
	public static byte[] intToBytes(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	public static int bytesToInt(byte[] data) {
		// Masking with 0xff stops sign extension, so byte 0x80 counts as 128; the array needs at
		// least four bytes and only the first four are read.
		return ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
	}

	/**
	 * 인증서가 현재 유효하고, JVM 기본 신뢰 저장소(javax.net.ssl.trustStore 또는 JDK 기본)의
	 * 인증서이거나 그 인증서가 발급한 것인지 검증한다.
	 *
	 * @param certificate 검증할 인증서
	 * @throws DTException 검증에 실패한 경우 (ERR_VERIFY_CERTIFICATE)
	 */
	public final void verifyCertificate(X509Certificate certificate) throws DTException {
		try {
			// The certificate is re-read from its DER encoding as a JCA certificate so that
			// checkValidity and verify can be applied to it.
			java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate) CertificateFactory
					.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate.getEncoded()));
			cert.checkValidity();

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the default trust store, which follows the
			// javax.net.ssl.trustStore property when it is set.
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (!(tm instanceof X509TrustManager))
					continue;
				for (java.security.cert.X509Certificate trusted : ((X509TrustManager) tm).getAcceptedIssuers()) {
					if (trusted.equals(cert))
						return;
					// A matching name is not enough: the signature must check with that
					// certificate's key, and a failure only moves on to the next stored
					// certificate.
					if (trusted.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
						try {
							cert.verify(trusted.getPublicKey());
							return;
						} catch (GeneralSecurityException e) {
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including an expired or not yet valid certificate, ends here with the
			// cause's message appended.
			throw new DTException(ErrorCode.ERR_VERIFY_CERTIFICATE, "인증서 검증에 실패하였습니다.\n" + e.getMessage(), e.getStackTrace());
		}
		throw new DTException(ErrorCode.ERR_VERIFY_CERTIFICATE, "신뢰하는 인증서가 아닙니다.");
	}
}
