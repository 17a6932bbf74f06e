/*
 * Checks a timestamp token against a document stream or given bytes by comparing the hash stored
 * in the token with one obtained locally. Each public entry point resets the error state and
 * parses the token through TsaCertificateInfo.parse. It then reads the algorithm and hash from the
 * HashedDataInfo target and either uses providedHash or computes a hash with HashGenerator. The
 * result is 0 or -1, with details left by setError in lastError and errorMessage. Only
 * verifySignature also checks the token's signature and signer certificate, and it wraps failures
 * in DTException.
 */
package com.soltato.smarttsaclient;

import com.soltato.common.exception.DTException;
import com.soltato.common.exception.ErrorCode;
import com.soltato.jcaos.arcCert.ARCCertInfo;
import com.soltato.jcaos.arcCert.HashedDataInfo;
import com.soltato.jcaos.cms.SignedData;
import com.soltato.jcaos.cms.SignerInfo;
import com.soltato.jcaos.x509.X509Certificate;
import com.soltato.smarttsaclient.util.HashGenerator;

import java.io.InputStream;
import java.util.Arrays;

/**
 * 검증에 실패하였을경우 {@link com.soltato.common.exception.DTException}<br>
 * 정상적으로 검증이 수행되었을경우 0 실패하였을경우 -1 반환
 */
public final class TimestampVerifier {
	static {
    // Runs once when the class loads, so the provider is installed before any method parses a
    // token.
    com.soltato.jcaos.jce.provider.JCAOSProvider.installProvider(false);
	}

	/**
	 * 0 after a successful check, -1 once setError has run; each public method resets it first.
	 */
	private int lastError = 0;
	private String errorMessage = "";
	/**
	 * providedHash, when non-null, is taken as the document hash instead of computing one.
	 */
	private byte[] tokenBytes = null, providedHash = null;
	/**
	 * Hold the parsed results of the most recent call; they are overwritten on every call.
	 */
	TsaCertificateInfo tsaInfo = null;
	ARCCertInfo certInfo = null;
	private InputStream input = null;
	/**
	 * 서명값, 토큰을 파라메터로 받아 서명값 처리후 원문과 해쉬값 비교
	 *
	 * @param providedHash 서명값
	 * @param timestampToken 타임스탬프 토큰
	 * @param isSignData providedHash 의 값이 원문의 hash값일경우 true 서명원문일경우 false
	 * @return 검증성공시 0, 실패시 -1
	 * @throws Exception
	 */
	public final int verifySignedHash(byte[] providedHash, byte[] timestampToken, boolean isSignData) throws Exception{
		lastError = 0;
		errorMessage = "";

		// When true the bytes are compared as an existing hash. When false, the field is cleared
		// so a hash left by an earlier call cannot be reused and signedData is hashed instead.
		if(isSignData)
			this.providedHash = providedHash;
		else
			this.providedHash = null;
		return verifySignedHash(providedHash, timestampToken);
	}

	/**
	 * 서명값, 토큰을 파라메터로 받아 서명값 처리후 원문과 해쉬값 비교
	 *
	 * @param signedData 서명값
	 * @param timestampToken 타임스탬프 토큰
	 * @return 검증성공시 0, 실패시 -1
	 */
	private int verifySignedHash(byte[] signedData, byte[] timestampToken) throws Exception {
		SignedData.getInstance(timestampToken);

		tokenBytes = timestampToken;

		tsaInfo = TsaCertificateInfo.parse(timestampToken);

		certInfo = tsaInfo.getCertInfo();

		byte[] hashedData = null;
		String hashAlg = null;
		Object targetCert = certInfo.getTarget();

		if (targetCert instanceof HashedDataInfo) {
			hashAlg = ((HashedDataInfo) targetCert)
					.getHashAlg();
			hashedData = ((HashedDataInfo) targetCert)
					.getHashedData();
		}

		// Only the exact, case-sensitive names "SHA256" and "SHA1" pass; any other name returns -1
		// without hashing.
		if (!(hashAlg.equals("SHA256") || hashAlg.equals("SHA1"))) {
			setError(-1, "지원되지 않는 알고리즘 입니다");
			return -1;
		} else {
			byte[] localDocHash = null;
			if(providedHash != null)
				localDocHash = providedHash;
			else
				localDocHash = HashGenerator.genHash(signedData, hashAlg);
			// Arrays.equals needs equal length and equal bytes, so a 20-byte SHA1 value never
			// matches a 32-byte SHA256 value.
			if (Arrays.equals(localDocHash, hashedData)) {
				return 0;
			} else {
				setError(-1,
						"문서내용이 같지않습니다 (문서에 대한 HASH 검증 실패)");
				return -1;
			}
		}
	}

	/**
	 * 원문과 타임스탬프 토큰을 파라메터로 받아 해쉬값 비교
	 *
	 * @param documentStream 원문
	 * @param timestampToken 타임스탬프 토큰
	 * @return 검증성공시 0, 실패시 -1
	 */
	public final int verifyDocumentHash(InputStream documentStream, byte[] timestampToken) throws Exception {
		SignedData.getInstance(timestampToken);

		tokenBytes = timestampToken;

		input = documentStream;
		// Clearing this means the branch at 304 always hashes the stream in this method.
		providedHash = null;
		lastError = 0;
		errorMessage = "";

		tsaInfo = TsaCertificateInfo.parse(timestampToken);

		certInfo = tsaInfo.getCertInfo();

		byte[] hashedData = null;
		String hashAlg = null;
		Object targetCert = certInfo.getTarget();

		if (targetCert instanceof HashedDataInfo) {
			hashAlg = ((HashedDataInfo) targetCert)
					.getHashAlg();
			hashedData = ((HashedDataInfo) targetCert)
					.getHashedData();
		}

		if (!(hashAlg.equals("SHA256") || hashAlg.equals("SHA1"))) {
			setError(-1, "지원되지 않는 알고리즘 입니다");
			return -1;
		} else {
			byte[] localDocHash = null;
			if(providedHash != null)
				localDocHash = providedHash;
			else
				localDocHash = HashGenerator.genHash(input, hashAlg);
			if (Arrays.equals(localDocHash, hashedData)) {
				return 0;
			} else {
				setError(-1,
						"문서내용이 같지않습니다 (문서에 대한 HASH 검증 실패)");
				return -1;
			}
		}
	}



	/**
	 * 원문과 서명값을 파라메터로 받아 전자서명까지 검증
	 *
	 * @param documentStream 원문
	 * @param timestampToken 타임스탬프 토큰
	 * @return 검증성공시 0, 실패시 -1
	 * @throws Exception
	 */
	public final int verifySignature(InputStream documentStream,byte[] timestampToken) throws Exception{
		// verifyTokenAndDocument reads the token from this field, so it must be set before that
		// call.
		this.tokenBytes = timestampToken;
		this.providedHash = null;
		lastError = 0;
		errorMessage = "";
		return verifyTokenAndDocument(documentStream);
	}

	private int verifyTokenAndDocument(InputStream documentStream) throws Exception {

		try {
			SignedData signed = SignedData.getInstance(tokenBytes);
			signed.verify();
			input = documentStream;

			// Only the first signer is used to find the certificate that is checked.
			SignerInfo signer = (SignerInfo) signed.getSignerInfos().get(0);
			X509Certificate signerCert = signed.getSignerCert(signer.getSid());

			// Failures from this check or from signed.verify() land in the catch below instead of
			// returning -1.
			TsaCertVerifier certVerifier = new TsaCertVerifier();
			certVerifier.verifyCertificate(signerCert);

			tsaInfo = TsaCertificateInfo.parse(tokenBytes);
			certInfo = tsaInfo.getCertInfo();
			byte[] hashedData = null;
			String hashAlg = null;
			Object targetCert = certInfo.getTarget();
			if (targetCert instanceof HashedDataInfo) {
				hashAlg = ((HashedDataInfo) targetCert)
						.getHashAlg();
				hashedData = ((HashedDataInfo) targetCert)
						.getHashedData();
			}

			if (!(hashAlg.equals("SHA256") || hashAlg.equals("SHA1"))) {
				setError(-1, "지원되지 않는 알고리즘 입니다");
				return -1;
			} else {

				byte[] localDocHash = null;

				if(providedHash != null)
					localDocHash = providedHash;
				else
					localDocHash = HashGenerator
						.genHash(input, hashAlg);
				if (Arrays.equals(localDocHash, hashedData)) {
					return 0;
				} else {
					setError(-1,
							"문서내용이 같지않습니다 (문서에 대한 HASH 검증 실패)");
					return -1;
				}

			}
		} catch (Exception e) {
			// The message is recorded before rethrowing, so getErrorMessage still reports it after
			// the DTException, which carries the original stack trace.
			setError(-1, e.getMessage());
			throw new DTException(ErrorCode.ERR_VERIFY_MESSAGE, "검증진행중 에러가 발생하였습니다.\n"+e.getMessage(), e.getStackTrace());
		}
	}

	private void setError(int errorCode, String errorMessage) {
		// The errorCode argument is not stored; every recorded failure reads back as -1.
		lastError = -1;
		this.errorMessage = errorMessage;
	}

	public final int getLastError() {
		return lastError;
	}

	public final String getErrorMessage() {
		return this.errorMessage;
	}

}
