package com.soltato.smarttsaclient;

import com.soltato.jcaos.arcCert.ARCCertInfo;
import com.soltato.jcaos.arcCert.ARCCertResponse;
import com.soltato.jcaos.cms.SignedData;
import com.soltato.jcaos.cms.SignerInfo;

/**
 * TSA 서버 인증서 정보 클래스.
 */
public final class TsaCertificateInfo {
	private ARCCertInfo certInfo = null;
	private String signerDn = null;

	private TsaCertificateInfo() { }

	/**
	 * 수신한 타임스탬프 토큰 검증에 사용한 TSA 서버 인증서 정보 객체를 반환한다.
	 *
	 * @return ARCCertInfo 객체
	 *
	 * @see com.soltato.jcaos.arcCert.ARCCertInfo
	 */
	public final ARCCertInfo getCertInfo() {
		return certInfo;
	}

	/**
	 * 수신한 타임스탬프 토큰 검증에 사용된 TSA 서버 인증서 SubjectDN 을 반환한다.
	 *
	 * @return TSA 서버 인증서 SubjectDN
	 */
	public final String getSignerDn() {
		return signerDn;
	}

	/**
	 * 타임스탬프 토큰을 파싱하여서 TSA 서버 인증서 정보 객체를 반환한다.
	 *
	 * @param tokenData
	 *            타임스탬프 토큰을 디코딩한 바이너리 데이터
	 * @return 파싱한 TSA 서버 인증서 정보 객체
	 * @throws Exception
	 *
	 * @see com.soltato.jcaos.arcCert.ARCCertInfo
	 */
	public static TsaCertificateInfo parse(byte[] tokenData) throws Exception {
		TsaCertificateInfo tsaInfo = new TsaCertificateInfo();
		SignedData signed = SignedData.getInstance(tokenData);

		ARCCertResponse response = ARCCertResponse.getInstance(signed
				.getContent());
		tsaInfo.certInfo = response.getArcCertInfo();

		SignerInfo signer = (SignerInfo) signed.getSignerInfos().get(0);
		tsaInfo.signerDn = signed.getSignerCert(signer.getSid()).getSubjectDN().getName();

		return tsaInfo;
	}
}
