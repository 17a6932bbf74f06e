/*
 * Builds RFC 3161-style time-stamp and certificate requests over a document digest, sends them to
 * a server through TimestampClient with retries, and checks returned tokens against data. Callers
 * set up the object through setters (server URL or address, metadata, stream or digest, signer
 * material), then call verifyLicense, which decrypts an embedded key and then picks
 * requestTimeStamp, requestCertificate or requestTokenOverHttp from protocolMode. The request
 * paths share hashedMessage and isHashed: the digest is computed from dataStream once and reused
 * on retries until setDataStream resets it. Results go to signedData and tstInfo, which
 * getEncodedSignedData and getTstInfo return, while the verify methods return 0 or -1 and record a
 * message for getErrorMessage.
 */
package com.soltato.smarttsaclient;

import com.soltato.common.exception.DTException;
import com.soltato.common.exception.ErrorCode;
import com.soltato.jcaos.arcCert.ARCCertRequest;
import com.soltato.jcaos.arcCert.ARCCertRequestGenerator;
import com.soltato.jcaos.arcCert.HashedIDNInfoGenerator;
import com.soltato.jcaos.arcCert.UsageType;
import com.soltato.jcaos.cms.SignedData;
import com.soltato.jcaos.cms.SignedDataGenerator;
import com.soltato.jcaos.jce.provider.JCAOSProvider;
import com.soltato.jcaos.pkcs.PKCS8;
import com.soltato.jcaos.pkcs.PKCS8PrivateKeyInfo;
import com.soltato.jcaos.tsp.TSTInfo;
import com.soltato.jcaos.tsp.TimeStampReq;
import com.soltato.jcaos.tsp.TimeStampReqGenerator;
import com.soltato.jcaos.util.FileUtil;
import com.soltato.jcaos.util.encoders.Base64;
import com.soltato.jcaos.util.encoders.Hex;
import com.soltato.jcaos.x509.X509Certificate;
import com.soltato.smarttsaclient.util.HashGenerator;
import com.soltato.smarttsaclient.util.SeedDecryptor;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public final class TimeStampManager {
	/**
	 * Source of the document bytes, hashed lazily by whichever request or verify path runs while
	 * no digest is held.
	 */
	private InputStream dataStream = null;
	private boolean certRequired = true;
	private SignedData signedData = null;
	private String policy = null;
	private int errorCode = 0;
	private String errorMessage = "";

	private TSTInfo tstInfo = null;

	/**
	 * Document digest, valid only while isHashed is true; setHashBytes sets it directly, and the
	 * request paths set it after hashing dataStream.
	 */
	private byte[] hashedMessage;
	private String serverUrl;
	private String serverAddress;
	private int serverPort;
	/**
	 * Chooses the request path in verifyLicense: 4 and 5 take the certificate or HTTP token
	 * routes, and any other value (default 3) goes to requestTimeStamp; it is also passed to
	 * TimestampClient.setMode.
	 */
	private int protocolMode = 3;
	private String employeeName;
	private String employeeNumber;
	private String documentId;
	private String documentType;
	private String departmentName;
	private String departmentNumber;
	private String companyName = null;
	private String companyGroupCode = null;
	private String authenticateKey = null;
	private String projectDetailNo = null;
	private String projectNo = null;
	private String corpCode = null;
	private String docType = null;
	private String empNo = null;
	private String tsaUid = null;
	private String sessionKey = null;

	private boolean isHashed = false;
	private boolean useSigning = false;
	private byte[] signerCert = null;
	private byte[] signerKey = null;
	private String signerPassword = null;

	private String hashAlgorithm = "SHA256";

	private String requesterIdentity = null;
	private boolean useRandomNonce = false;
	private String requesterName = null;
	private String extensionName = null;
	private String extensionValue = null;

	/**
	 * Number of attempts per request; every failure except the last is swallowed. With zero or a
	 * negative value no attempt is made and no error is raised.
	 */
	private int maxRetries = 3;
	private int connectTimeout = 10000;
	private int readTimeout = 15000;

	private String proxyHost;
	private int proxyPort;

	static {
		// Registers the JCAOS provider when the class loads, so later crypto calls in the class
		// find it.
		JCAOSProvider.installProvider(false);
	}

	public final void setPlaceholder(String key) {
	}

	public final void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public final void setAuthenticateKey(String authenticateKey) {
		this.authenticateKey = authenticateKey;
	}

	public final void setCompanyGroupCode(String groupCode) {
		companyGroupCode = groupCode;
	}

	public final void setEmployeeName(String employeeName) {
		this.employeeName = employeeName;
	}

	public final void setEmployeeNumber(String employeeNumber) {
		this.employeeNumber = employeeNumber;
	}

	public final void setRequesterName(String name) {
		requesterName = name;
	}

	public final void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public final void setDocumentType(String documentType) {
		this.documentType = documentType;
	}

	public final void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}

	public final void setDepartmentNumber(String departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	public final void setEmpNo(String empNo) {
		this.empNo = empNo;
	}

	public final void setDocType(String docType) {
		this.docType = docType;
	}

	public final void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public final void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	public final void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public final void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public final void setProxy(String proxyHost, int proxyPort) {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	/**
	 * EncodedTimeStampReq 생성
	 */
	public final byte[] createTimeStampRequest() throws DTException {
		// The request algorithm is fixed to SHA256 here, independent of setHashAlgorithm, and an
		// unhashed stream goes through genHash's single-argument form.
		TimeStampReqGenerator generator = new TimeStampReqGenerator("SHA256");
		try {
			if (isHashed) {
				generator.setMessageBeHashed(hashedMessage);
			} else {
				generator.setMessageBeHashed(HashGenerator.genHash(dataStream));
			}
			generator.setCertReq(certRequired);
			// A null or blank policy falls back to the fixed OID below, so every request built
			// here carries a policy.
			if (policy != null && !policy.trim().equals(""))
				generator.setReqPolicy(policy);
			else
				generator.setReqPolicy("1.2.840.113549.1.1.11");

			// Create TimeStampReq
			TimeStampReq timeStampReq = generator.generate();

			// The digest from the stream is kept, but isHashed stays false, so a later request
			// path hashes dataStream again.
			if (!isHashed)
				this.hashedMessage = timeStampReq.getHashedMessage();

			return timeStampReq.getEncoded();
		} catch (Exception e) {
			throw new DTException(ErrorCode.ERR_SEND_MESSAGE, "시점확인 요청 메세지 생성 중  에러가 발생하였습니다.\n"
					+ e.getMessage(), e.getStackTrace());
		}
	}

	public final void setPolicy(String policy) {
		this.policy = policy;
	}

	public final void setProjectDetailNo(String projectDetailNo) {
		this.projectDetailNo = projectDetailNo;
	}

	public final void setProjectNo(String projectNo) {
		this.projectNo = projectNo;
	}

	public final void setCorpCode(String corpCode) {
		this.corpCode = corpCode;
	}

	public final void setExtensionName(String extensionName) {
		this.extensionName = extensionName;
	}

	public final void setExtensionValue(String extensionValue) {
		this.extensionValue = extensionValue;
	}

	public final void verifyLicense() throws DTException {

		// Decrypts an embedded encrypted PKCS#8 key with a fixed password and discards the result;
		// only success matters, and any failure stops with code 1310 before a request is sent.
		try {
			String strKey = "MIIC7jBIBgkqhkiG9w0BBQ0wOzAbBgkqhkiG9w0BBQwwDgQI+SEqimklhpQCAgQAMBwGCCqDGoaNIQEUBBBtJ3TALh7QftlNQ9yUQebwBIICoLSlpxh3Xda2BZQ2qLoulXKFPZeCf+V6GUhg/kFJZ0EX+IqQq3z6Rgx5nUR7Osz62OMY8zfmKQkXi9UxW2toea+j1+LOADUUqVWrBPDX7tXV4mxg8qLlS9mowY4xwkZU6prmSi5tnhAEq+mzy8SB2lu45jhe4FxxRtyr1RvOLQUyeB2bVNmHpAeOKlqc1UfxSf9HPK0PqKsNiNv2m5tCWMt4aB+HRbFKoErZix2xz3WMGafT+wneMJ7ikG/8Fq5ScSovG0iHlF8mObZVwuWzx5ajonxzywYrpwKnFYdHQ9sGFnYELMMWV4FSjxN5Y0UDHyydK5G1v3Qw0CMI1eABa9S1j3pFcf8nKH7DWbitbcU1YDeMvvl9z6PSCPDfI+nskiZMAIEWvqWa23N/urnyLxWE1xC5/r932CY2MdUKx7FZaJ07NXUQ/6FNB7UBOiwuHPEMgDVCBxJcDi4+Tzo3PF4qAnCubz5CPcLTWlwKVbwwXYPTdZaUhdYOgn81rLyobb1FJ3gLPZN2hDHwzBcBaETY+JEXotm5JWtjDFNMOwPyPVRHecE/uNmte8V43ZZTR65Jcs5GUUpz2ZhuY+BulxzZCJy/RZGDUDDkxHLF19IlRCQSiL8QceDwFO2F9+J0qbmrUdYHjxeEFWRoMMBjNb7ASUz8UhkB5ifSjAxR2foViF/ILsKLSR11glQabij/Tm5/E5b4I2CwIboAMjexb9MrqiIIBVAOOSGD2DdU8RRC4kJ+ix0vg2BGF/wXD2FtKjlFxQUrzTpDxOTWauRch+fAbsmUInA9DXXeTY6wZKV3vwPlSelWY7YjorNRWR/pKO+Dft+6rDo15Fv+W9WwRqRWTivNa3MxkgA/6a3HKPbBE5c4L9LI7ELGxlDYBh61qg==";
			byte[] encKey = Base64.decode(strKey);
			PKCS8 pkcs8 = new PKCS8("test1234");
			PKCS8PrivateKeyInfo keyInfo = pkcs8.decrypt(encKey);
		} catch (Exception e) {
			throw new DTException(1310, "라이센스 파일 검증에 실패하였습니다.\n", e
					.getStackTrace());
		}

		// 모드 4: 요청자 정보가 있으면 증명서 요청, 없으면 HTTP 토큰 요청
		if (protocolMode == 4) {
			// Both requester fields must be non-empty for a certificate request; for example, a
			// name with an empty identity goes to requestTokenOverHttp instead.
			if (requesterIdentity != null && !requesterIdentity.equals("") && requesterName != null && !requesterName.equals("")) {
				requestCertificate();
			} else {
				requestTokenOverHttp();
			}
		}
		// 모드 5: 증명서 요청
		else if (protocolMode == 5) {
			requestCertificate();
		} else {
			requestTimeStamp();
		}
	}

	public final void setRandomNonce(boolean isUse) {
		useRandomNonce = isUse;
	}

	public final void setRequesterIdentity(String requesterIdentity) {
		this.requesterIdentity = requesterIdentity;
	}

	public final String getTsaUid() {
		return tsaUid;
	}

	private void requestCertificate() throws DTException {

		// Stays twenty zero bytes unless useRandomNonce fills it, and only in that case is it
		// mixed into the hashed identity.
		byte[] bRand = new byte[20];
		// The name is checked before the identity, so when both are missing the caller gets the
		// name error.
		if (requesterName != null && requesterName.length() > 0) {
			if (requesterIdentity != null && requesterIdentity.length() > 0) {
				try {
					if (useRandomNonce) {
						SecureRandom rand = SecureRandom.getInstance("SHA1PRNG");
						rand.nextBytes(bRand);
						String encRand = new String(Base64.encode(bRand));
					}
				} catch (Exception e) {
					throw new DTException(e.getMessage());
				}
				ARCCertRequestGenerator generator = new ARCCertRequestGenerator();
				HashedIDNInfoGenerator idnGen = new HashedIDNInfoGenerator("SHA256");
				ARCCertRequest arcCertReq;
				byte[] encCertReq;
				TimestampClient tsaClient = null;
				try {
					if (useRandomNonce)
						generator.setRequester(requesterName, idnGen.generate(requesterIdentity, bRand));
					else
						generator.setRequester(requesterName, idnGen.generate(requesterIdentity));

					// A missing policy raises a DTException, which the first catch below rethrows
					// unchanged instead of wrapping it as ERR_MAKE_MESSAGE.
					if (policy == null)
						throw new DTException(ErrorCode.ERR_INVALID_DCA_INPUTPARAM, "증명 요청서 정책을 입력하세요 ");
					String[] policies = new String[1];
					policies[0] = policy;
					generator.setPolicy(policies);
					generator.setRequestTime(Calendar.getInstance().getTime());

					if (isHashed) {
					} else {
						// Setting isHashed after hashing lets retries and later calls reuse the
						// digest instead of reading the stream again.
						hashedMessage = HashGenerator.genHash(dataStream, hashAlgorithm);
						isHashed = true;
					}
					generator.setTargetHashByHashedData(hashAlgorithm, hashedMessage);
					// The usage flags are combined bitwise into one value.
					generator.setUsageType(UsageType.PaperEnable
							| UsageType.Mobile | UsageType.Online);

					arcCertReq = generator.generate();
					encCertReq = arcCertReq.getEncoded();
				} catch (DTException e) {
					throw e;
				} catch (Exception e) {
					throw new DTException(ErrorCode.ERR_MAKE_MESSAGE,
							"증명 요청메시지 생성에 실패하였습니다,.\n" + e.getMessage(), e
									.getStackTrace());
				}

				// The encoded request is built once above, and each attempt opens a fresh client;
				// the checks inside the loop are retried too, so a missing server URL throws only
				// after maxRetries attempts.
				for (int retry = 0; retry < maxRetries; retry++) {
					try {
						// 웹서버 주소 설정상태 검증
						if (serverUrl == null)
							throw new DTException(ErrorCode.ERR_PROPERTY_FAIL,
									"서버 접속 정보가 설정되지 않았습니다.");

						// 공통 매개변수 검증 및 설정
						if (companyGroupCode == null)
							throw new DTException(ErrorCode.ERR_INVALID_MESSAGE,
									"Company group code 정보가 없습니다.");
						if (companyName == null)
							throw new DTException(ErrorCode.ERR_INVALID_MESSAGE,
									"Company name 정보가 없습니다.");
						tsaClient = new TimestampClient();
						tsaClient.setConnectTimeout(connectTimeout);
						tsaClient.setReadTimeout(readTimeout);
						if (proxyHost != null)
							tsaClient.setProxy(proxyHost, proxyPort);
						URL url = new URL(serverUrl);
						// Only http and https URLs are accepted; any other scheme is reported as a
						// property error.
						if (url.getProtocol().equalsIgnoreCase("http")) {
							tsaClient.openHttpConnection(url);
						} else if (url.getProtocol().equalsIgnoreCase("https")) {
							tsaClient.openHttpsConnection(url);
						} else {
							throw new DTException(ErrorCode.ERR_PROPERTY_FAIL, "지원하지 않는 프로토콜 입니다.");
						}

						// Fields that are still null are not passed to the client at all.
						if (companyGroupCode != null)
							tsaClient.setGroupCode(companyGroupCode);
						if (companyName != null)
							tsaClient.setCompanyName(companyName);
						if (authenticateKey != null)
							tsaClient.setAuthenticateKey(authenticateKey);
						if (empNo != null)
							tsaClient.setEmpNo(empNo);
						if (docType != null)
							tsaClient.setDocType(docType);
						if (sessionKey != null)
							tsaClient.setSessionKey(sessionKey);

						if (departmentName != null)
							tsaClient.setDepartmentName(departmentName);
						if (departmentNumber != null)
							tsaClient.setDepartmentNumber(departmentNumber);
						if (documentId != null)
							tsaClient.setDocumentId(documentId);
						if (documentType != null)
							tsaClient.setDocumentType(documentType);
						if (employeeName != null)
							tsaClient.setEmployeeName(employeeName);
						if (employeeNumber != null)
							tsaClient.setEmployeeNumber(employeeNumber);
						if (projectNo != null)
							tsaClient.setProjectNo(projectNo);
						if (projectDetailNo != null)
							tsaClient.setProjectDetailNo(projectDetailNo);
						tsaClient.setMode(protocolMode);
						TsaResponse response = tsaClient
								.requestTimestamp(encCertReq);

						signedData = response.getSignedData();

						break;
					} catch (DTException e) {
						// With maxRetries 3, attempts 0 and 1 swallow the error and attempt 2
						// throws it.
						if (retry >= maxRetries - 1)
							throw e;
					} catch (Exception e) {
						if (retry >= maxRetries - 1)
							throw new DTException(ErrorCode.ERR_SEND_RECEIVE, "시점확인 증명서 발급중 에러가 발생하였습니다.\n"
									+ e.getMessage(), e.getStackTrace());
					} finally {
						// This finally block also runs after a successful break, so the
						// server-assigned uid is captured whenever the client reports one, and the
						// connection is closed.
						if (tsaClient != null && tsaClient.getTsaUid() != null) {
							tsaUid = tsaClient.getTsaUid();
						}
						if (tsaClient != null)
							tsaClient.disconnect();
					}
				}
			} else {
				throw new DTException(ErrorCode.ERR_INVALID_DCA_INPUTPARAM, "요청자 식별번호를 입력하세요");
			}
		} else {
			throw new DTException(ErrorCode.ERR_INVALID_DCA_INPUTPARAM, "요청자 이름을 입력하세요");
		}
	}

	private void requestTokenOverHttp() throws DTException {
		if (serverUrl == null) {
			throw new DTException(ErrorCode.ERR_PROPERTY_FAIL, "접속 URL이 설정되지 않았습니다.");
		}

		TimestampClient tsaClient = null;
		String strEncHash = null;
		byte[] encHash = null;

		for (int requestCount = 0; requestCount < maxRetries; requestCount++) {
			try {
				// hash
				if (isHashed) {
				} else {
					hashedMessage = HashGenerator.genHash(dataStream, hashAlgorithm);
					isHashed = true;
				}
				// The body is form-encoded text; a 32-byte SHA256 digest becomes 64 hex characters
				// in strHash=<hex>&strCorp=<corpCode>&end=0, and a null corpCode is written as the
				// text null.
				strEncHash = new String(Hex.encode(hashedMessage));
				String msg = "strHash=" + strEncHash + "&strCorp=" + corpCode
						+ "&end=0";
				// getBytes without a charset uses the platform default encoding.
				encHash = msg.getBytes();

				// TimestampClient 와 Communication 처리
				tsaClient = new TimestampClient();

				tsaClient.setConnectTimeout(connectTimeout);
				tsaClient.setReadTimeout(readTimeout);
				tsaClient.setMode(protocolMode);

				// A plain HTTP connection is opened here whatever scheme the URL has.
				tsaClient.openHttpConnection(new URL(serverUrl));

				TsaResponse response = tsaClient
						.sendAndCheckResultCode(encHash);

				signedData = response.getSignedData();
				tsaClient.disconnect();
				break;
			} catch (DTException e) {
				if (requestCount >= maxRetries - 1)
					throw e;
			} catch (Exception e) {
				if (requestCount >= maxRetries - 1)
					throw new DTException(ErrorCode.ERR_SEND_MESSAGE, "시점확인 토큰 발급중 에러가 발생하였습니다.\n"
							+ e.getMessage(), e.getStackTrace());
			} finally {
				if (tsaClient != null)
					tsaClient.disconnect();
			}
		}
	}

	private void requestTimeStamp() throws DTException {
		// A URL and a TCP address cannot both be set; with both present the call fails before any
		// attempt.
		if (serverUrl != null && serverAddress != null) {
			throw new DTException(ErrorCode.ERR_PROPERTY_FAIL, "접속 정보 설정이 중첩되어 있습니다.");
		}

		TsaResponse response = null;

		// The generator is created once, outside the retry loop, so its settings carry over
		// between attempts; the extension is added only on attempt 0, while the nonce is replaced
		// on every attempt.
		TimeStampReqGenerator generator = new TimeStampReqGenerator(hashAlgorithm);
		TimestampClient tsaClient = null;
		for (int requestCount = 0; requestCount < maxRetries; requestCount++) {
			try {
				if (isHashed) {
					generator.setMessageBeHashed(hashedMessage);
				} else {
					hashedMessage = HashGenerator.genHash(dataStream, hashAlgorithm);
					isHashed = true;
					generator.setMessageBeHashed(hashedMessage);
				}
				generator.setCertReq(certRequired);
				if (policy != null && !policy.trim().equals(""))
					generator.setReqPolicy(policy);

				if (extensionName != null && extensionValue != null) {
					// Three random bytes read as a signed big-endian BigInteger give a nonce
					// between -8388608 and 8388607.
					byte[] rand = new byte[3];
					SecureRandom random = new SecureRandom();
					random.nextBytes(rand);
					generator.setNonce(new BigInteger(rand));
					// The value is sent as name$value in EUC-KR; for example, name dept and value
					// A1 give dept$A1.
					if (requestCount == 0)
						generator.addExtension("2.5.4.4", false, (extensionName + "$" + extensionValue)
								.getBytes("euc_kr"));
				}
				TimeStampReq timeStampReq = generator.generate();

				byte[] encodedRequest = timeStampReq.getEncoded();

				// signature
				if (useSigning) {
					// Signing wraps the encoded request in PKCS#7 SignedData, which is sent in
					// place of the bare request.
					encodedRequest = signRequest(encodedRequest);
				}

				tsaClient = new TimestampClient();

				tsaClient.setConnectTimeout(connectTimeout);
				tsaClient.setReadTimeout(readTimeout);

				if (serverUrl != null) {
					String address = serverUrl.trim();
					int indexOfColon = address.indexOf(":");
					String protocol = null;
					if (indexOfColon > 0) {
						protocol = address.substring(0, indexOfColon).trim();
					} else {
						protocol = address.trim();
					}

					if (protocol.equalsIgnoreCase("http")
							|| protocol.equalsIgnoreCase("https")) {
						// HTTP Client의 경우
						if (proxyHost != null)
							tsaClient.setProxy(proxyHost, proxyPort);
						URL url = new URL(serverUrl);
						if (url.getProtocol().equalsIgnoreCase("http")) {
							tsaClient.openHttpConnection(url);
						} else if (url.getProtocol().equalsIgnoreCase("https")) {
							tsaClient.openHttpsConnection(url);
						}
					} else {
						// TCP/IP Client의 경우
						String[] addr = address.split(":");
						tsaClient.connect(addr[0], Integer.parseInt(addr[1]));
					}
				} else {
					// Without a URL, the address and port from setServerAddress are used.
					if (serverAddress != null) {
						tsaClient.connect(serverAddress, serverPort);
					} else {
						throw new DTException(ErrorCode.ERR_PROPERTY_FAIL, "서버 접속 정보가 설정되지 않았습니다.");

					}
				}

				if (companyGroupCode != null)
					tsaClient.setGroupCode(companyGroupCode);
				if (companyName != null)
					tsaClient.setCompanyName(companyName);
				if (authenticateKey != null)
					tsaClient.setAuthenticateKey(authenticateKey);

				// Unlike requestCertificate, these fields are passed even when null, and the four
				// headquarters and project group values are explicitly cleared.
				tsaClient.setDepartmentName(departmentName);
				tsaClient.setDepartmentNumber(departmentNumber);
				tsaClient.setDocumentId(documentId);
				tsaClient.setDocumentType(documentType);
				tsaClient.setEmployeeName(employeeName);
				tsaClient.setEmployeeNumber(employeeNumber);
				tsaClient.setHeadQuarterName(null);
				tsaClient.setProjectGroupName(null);
				tsaClient.setHeadQuarterCode(null);
				tsaClient.setProjectGroupCode(null);
				tsaClient.setProjectNo(projectNo);
				tsaClient.setProjectDetailNo(projectDetailNo);
				tsaClient.setMode(protocolMode);

				response = tsaClient.requestTimestamp(encodedRequest);
				tsaClient.disconnect();
				break;
			} catch (DTException e) {
				if (requestCount >= maxRetries - 1)
					throw e;
			} catch (Exception e) {
				if (requestCount >= maxRetries - 1)
					throw new DTException(ErrorCode.ERR_SEND_MESSAGE, "시점확인 토큰 발급중 에러가 발생하였습니다.\n"
							+ e.getMessage(), e.getStackTrace());
			} finally {
				if (tsaClient != null)
					tsaClient.disconnect();
			}
		}

		// response is null only when no attempt ran. Status 0 (granted in RFC 3161) is accepted,
		// and any other status is raised together with the server's status text.
		if (response != null) {
			if (response.getStatus() == 0) {
				signedData = response.getSignedData();
			} else {
				throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "PKIStatus : " + response.getStatus()
						+ "/ 서버로 부터 에러 응답메세지를 수신하였습니다.\n"
						+ response.getStatusText());
			}
		}
	}

	private byte[] signRequest(byte[] encodedRequest) throws DTException {
		try {
			JCAOSProvider.installProvider(false);

			X509Certificate cert = X509Certificate.getInstance(signerCert);

			// 암호문 복호화
			String dec;
			// The password first goes through SeedDecryptor with a fixed label; if that throws,
			// the stored value is used as given.
			try {
				dec = SeedDecryptor.decrypt(signerPassword,
						"com.soltato.ws.security.components.crypto.key.IndividualKeyPair");
			} catch (Exception e) {
				// 복호화에 실패하면 암호화되지 않은 값으로 간주한다.
				dec = signerPassword;
			}

			PKCS8 pkcs8 = new PKCS8(dec);
			PKCS8PrivateKeyInfo keyInfo = pkcs8.decrypt(signerKey);
			// The request is signed with the SHA256 digest, whatever hashAlgorithm is set.
			SignedDataGenerator signedDataGen = new SignedDataGenerator("PKCS7");
			signedDataGen.setContent(encodedRequest);
			SignedData signedData = signedDataGen.generate(cert, keyInfo,
					"SHA256");

			return signedData.getEncoded();
		} catch (Exception e) {
			throw new DTException(ErrorCode.ERR_MAKE_MESSAGE,
					"요청 메시지 서명 중 에러가 발생하였습니다.\n" + e.getMessage(), e
							.getStackTrace());
		}
	}

	public final void setDataStream(InputStream s) {
		// Replacing the stream discards any earlier digest, so the next request or verify call
		// hashes the new data.
		isHashed = false;
		hashedMessage = null;
		dataStream = s;
	}

	public final void setHashBytes(byte[] hash) {
		// The bytes are used as the digest directly, with no check of their length against
		// hashAlgorithm.
		isHashed = true;
		this.hashedMessage = hash;
	}

	public final void setCertRequired(boolean certRef) {
		certRequired = certRef;
	}

	public final void setHashAlgorithm(String hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}

	public final void loadSignerFiles(String certPath, String keyPath,
			String encryptPassword) throws DTException {
		// Turns on signing for later requestTimeStamp calls; both files are read fully into
		// memory, and the password is stored as given and resolved in signRequest.
		useSigning = true;

		// 인증서 읽어
		try {
			signerCert = FileUtil.read(certPath);
		} catch (Exception e) {
			throw new DTException(ErrorCode.ERR_READ_FILE, "인증서 파일 로드 중 에러가 발생하였습니다.\n"
					+ e.toString());
		}

		// 개인키 읽어
		try {
			signerKey = FileUtil.read(keyPath);
		} catch (Exception e) {
			throw new DTException(ErrorCode.ERR_READ_FILE, "개인키 파일 로드 중 에러가 발생하였습니다.\n"
					+ e.toString());
		}

		signerPassword = encryptPassword;
	}

	public final void setSignerData(byte[] cert, byte[] key, String password)
			throws DTException {
		useSigning = true;

		// 인증서 설정
		signerCert = cert;

		// 개인키 설정
		signerKey = key;

		signerPassword = password;
	}

	private void setError(int errorCode, String errorMessage) {
		// The stored code is set to -1 whatever value is passed; only the message varies.
		this.errorCode = -1;
		this.errorMessage = errorMessage;
	}

	public final int getErrorCode() {
		return errorCode;
	}

	public final String getErrorMessage() {
		return errorMessage;
	}

	/*
	 * 시점확인 서명 토큰 검증
	 */
	public final int verifyTimeStampToken(InputStream strm, byte[] token) throws IOException, NoSuchAlgorithmException {

		// The token is parsed first, then setDataStream clears any earlier digest, so the
		// comparison always hashes strm with the token's own algorithm.
		signedData = SignedData.getInstance(token);
		tstInfo = TSTInfo.getInstance(signedData.getContent());

		setDataStream(strm);

		String hashAlg = tstInfo.getHashAlgorithm();
		// Only SHA256, SHA1 and SHA512 are accepted; any other name returns -1 without hashing.
		if (!hashAlg.equals("SHA256") && !hashAlg.equals("SHA1") && !hashAlg.equals("SHA512")) {
			setError(-1, "지원되지 않는 알고리즘 입니다");
			return -1;
		}

		byte[] hash = null;
		if (hashedMessage == null) {
			hash = HashGenerator.genHash(dataStream, hashAlg);
		} else {
			hash = hashedMessage;
		}

		// The digests are compared byte for byte, so a different length or any differing byte
		// gives -1.
		if (Arrays.equals(hash, tstInfo.getHashedMessage())) {
			return 0;
		} else {
			setError(-1, "문서내용이 같지않습니다 (문서에 대한 HASH 검증 실패)");
			return -1;
		}
	}

	/*
	 * 시점확인 서명 토큰 검증
	 */
	public final int verifyTimeStampWithData(byte[] encRequest, byte[] token, boolean isRequestSupplied) throws IOException, NoSuchAlgorithmException {

		// With isRequestSupplied true, encRequest is taken as the ready digest; otherwise it is
		// raw data hashed below with the token's algorithm, so 100 data bytes and a SHA256 token
		// are compared as a fresh 32-byte digest.
		if (isRequestSupplied) {
			setHashBytes(encRequest);
		} else {
			hashedMessage = null;
		}

		signedData = SignedData.getInstance(token);
		tstInfo = TSTInfo.getInstance(signedData.getContent());

		String hashAlg = tstInfo.getHashAlgorithm();
		if (!hashAlg.equals("SHA256") && !hashAlg.equals("SHA1") && !hashAlg.equals("SHA512")) {
			setError(-1, "지원되지 않는 알고리즘 입니다");
			return -1;
		}

		byte[] hash = null;
		if (hashedMessage == null) {
			hash = HashGenerator.genHash(encRequest, hashAlg);
		} else {
			hash = hashedMessage;
		}

		if (Arrays.equals(hash, tstInfo.getHashedMessage())) {
			return 0;
		} else {
			setError(-1, "문서내용이 같지않습니다 (문서에 대한 HASH 검증 실패)");
			return -1;
		}
	}

	/**
	 * 시점확인 서명 토큰 검증
	 */
	public final int verifySignedToken(InputStream strm, byte[] token)
			throws Exception {

		// Only parsing happens here; the signature, certificate and digest checks run in the
		// helper.
		signedData = SignedData.getInstance(token);

		// 인증서 검증 처리
		return verifySignatureWithCertificate(strm);
	}

	/**
	 * 인증서 검증 처리
	 */
	private int verifySignatureWithCertificate(InputStream strm)
			throws DTException {
		try {
			// The signature is checked first; a failure throws and is turned into
			// ERR_VERIFY_MESSAGE below.
			signedData.verify();

			setDataStream(strm);

			ArrayList alCerts = signedData.getCertificates();
			// The first certificate in the token is taken as the signer's; an empty list throws
			// and is reported the same way.
			X509Certificate x509Tsa = (X509Certificate) alCerts.get(0);

			// 인증서 검증
			TsaCertVerifier verifier = new TsaCertVerifier();
			verifier.verifyCertificate(x509Tsa);

			tstInfo = TSTInfo.getInstance(signedData.getContent());

			String hashAlg = tstInfo.getHashAlgorithm();
			if (!hashAlg.equals("SHA256") && !hashAlg.equals("SHA1") && !hashAlg.equals("SHA512")) {
				setError(-1, "지원되지 않는 알고리즘 입니다");
				return -1;
			}

			byte[] hash = null;
			if (hashedMessage == null) {
				hash = HashGenerator.genHash(dataStream, hashAlg);
			} else {
				hash = hashedMessage;
			}

			if (Arrays.equals(hash, tstInfo.getHashedMessage())) {
				return 0;
			} else {
				setError(-1, "문서내용이 같지않습니다 (문서에 대한 HASH 검증 실패)");
				return -1;
			}

		} catch (Exception e) {
			// The message is recorded before throwing, so getErrorMessage holds the cause even
			// though the caller receives an exception.
			setError(-1, e.getMessage());
			throw new DTException(ErrorCode.ERR_VERIFY_MESSAGE, "검증 진행중 에러가 발생하였습니다.\n"
					+ e.getMessage(), e.getStackTrace());
		}
	}

	public final void parseTimeStamp(byte[] tokenBytes) throws Exception {
		// Parsing the outer SignedData sits outside the try, so its exception propagates
		// unwrapped; only TSTInfo failures become ERR_PARSE_MESSAGE.
		SignedData sd = SignedData.getInstance(tokenBytes);
		try {
			signedData = sd;

			tstInfo = TSTInfo.getInstance(sd.getContent());
		} catch (Exception e) {
			throw new DTException(ErrorCode.ERR_PARSE_MESSAGE, "파싱 진행중 에러가 발생하였습니다.\n"
					+ e.getMessage(), e.getStackTrace());
		}
	}

	/**
	 * 시점확인 Post접속을 위한 설정
	 */
	public final void setServerUrl(String url, int protocolMode) {
		// Also sets the mode verifyLicense dispatches on, so passing 4 or 5 here changes the
		// request path.
		serverUrl = url;
		this.protocolMode = protocolMode;

	}

	/**
	 * 시점확인 TCP/IP 접속을 위한 설정
	 */
	public final void setServerAddress(String serverAddress, int serverPort) {
		this.serverAddress = serverAddress;
		this.serverPort = serverPort;
	}

	/**
	 * signedData 반환
	 */
	public final byte[] getEncodedSignedData() throws IOException {
		// Before any request or parse, signedData is null and this call throws
		// NullPointerException.
		return signedData.getEncoded();
	}

	/**
	 * TSTInfo 반환
	 */
	public final TSTInfo getTstInfo() {
		return tstInfo;
	}
}
