/*
 * Stand-in for the maker's crypto library com.soltato.jcaos, which is not to be had here.
 * An X.509 certificate, DER or PEM, read by the JDK's certificate factory.
 */
package com.soltato.jcaos.x509;

import java.io.ByteArrayInputStream;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public final class X509Certificate {
	private final java.security.cert.X509Certificate certificate;

	private X509Certificate(java.security.cert.X509Certificate certificate) {
		this.certificate = certificate;
	}

	public static X509Certificate getInstance(byte[] data) throws CertificateException {
		return new X509Certificate((java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(data)));
	}

	public Principal getSubjectDN() {
		return certificate.getSubjectX500Principal();
	}

	public byte[] getEncoded() throws CertificateEncodingException {
		return certificate.getEncoded();
	}
}
