/*
 * Stand-in for the maker's crypto library com.soltato.jcaos, which is not to be had here.
 * A CMS SignedData (in its ContentInfo) read and verified through BouncyCastle.
 */
package com.soltato.jcaos.cms;

import com.soltato.jcaos.x509.X509Certificate;

import java.io.IOException;
import java.security.SignatureException;
import java.util.ArrayList;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

public final class SignedData {
	private final CMSSignedData cms;

	SignedData(CMSSignedData cms) {
		this.cms = cms;
	}

	/**
	 * Reads the first DER object of the data; bytes after it are left alone.
	 */
	public static SignedData getInstance(byte[] data) throws IOException {
		try {
			return new SignedData(new CMSSignedData(ContentInfo.getInstance(new ASN1InputStream(data).readObject())));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("not a SignedData: " + e.getMessage(), e);
		}
	}

	public byte[] getContent() {
		return (byte[]) cms.getSignedContent().getContent();
	}

	public String getContentType() {
		return cms.getSignedContentTypeOID();
	}

	public ArrayList<SignerInfo> getSignerInfos() {
		ArrayList<SignerInfo> signers = new ArrayList<SignerInfo>();
		for (SignerInformation signer : cms.getSignerInfos().getSigners())
			signers.add(new SignerInfo(signer));
		return signers;
	}

	public X509Certificate getSignerCert(SignerId sid) throws Exception {
		return X509Certificate.getInstance(signerCertHolder(sid).getEncoded());
	}

	private X509CertificateHolder signerCertHolder(SignerId sid) throws SignatureException {
		for (Object holder : cms.getCertificates().getMatches(sid))
			return (X509CertificateHolder) holder;
		throw new SignatureException("the signer's certificate is not in the SignedData");
	}

	public ArrayList<X509Certificate> getCertificates() throws Exception {
		ArrayList<X509Certificate> certificates = new ArrayList<X509Certificate>();
		for (Object holder : cms.getCertificates().getMatches(null))
			certificates.add(X509Certificate.getInstance(((X509CertificateHolder) holder).getEncoded()));
		return certificates;
	}

	/**
	 * Checks every signer's signature with its certificate in the SignedData.
	 */
	public void verify() throws Exception {
		for (SignerInformation signer : cms.getSignerInfos().getSigners()) {
			if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signerCertHolder(signer.getSID()))))
				throw new SignatureException("the signature does not verify");
		}
	}

	public byte[] getEncoded() throws IOException {
		return cms.getEncoded();
	}
}
