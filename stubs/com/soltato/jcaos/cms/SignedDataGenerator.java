/*
 * Stand-in for the maker's crypto library com.soltato.jcaos, which is not to be had here.
 * Signs content into a CMS SignedData (content encapsulated, signer certificate included)
 * through BouncyCastle.
 */
package com.soltato.jcaos.cms;

import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.jcaos.x509.X509Certificate;

import java.security.PrivateKey;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public final class SignedDataGenerator {
	private byte[] content;

	/**
	 * @param type the message type; only "PKCS7" is written
	 */
	public SignedDataGenerator(String type) {
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	/**
	 * @param hashAlg the digest, as "SHA256"
	 */
	public SignedData generate(X509Certificate cert, PKCS8PrivateKeyInfo key, String hashAlg) throws Exception {
		PrivateKey privateKey = key.getPrivateKey();
		X509CertificateHolder holder = new X509CertificateHolder(cert.getEncoded());

		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder(hashAlg + "with" + privateKey.getAlgorithm()).build(privateKey), holder));
		generator.addCertificate(holder);
		return new SignedData(generator.generate(new CMSProcessableByteArray(content), true));
	}
}
