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
import java.util.Arrays;
import java.util.Calendar;

public final class TimeStampRequester
{
	/**
	 * 원문을 입력 받기위한 스트림
	 */
	private InputStream dataStream = null;

	/**
	 * 원문 해쉬에 사용될 해쉬 알고리즘
	 */
	private String hashAlgorithm = "SHA256";

	/**
	 * 요청자 식별문자열
	 */
	private String requesterIdentity;

	/**
	 * 요청자 이름
	 */
	private String requesterName;

	/**
	 * 요청 메시지 확장에 "이름$값" 형태로 포함될 값
	 */
	private String extensionName;
	private String extensionValue;

	/**
	 * 요청자 식별문자열 생성시 난수값의 사용 여부
	 */
	private boolean useRandomNonce;

	/**
	 * 시점확인 요청메시지에 서명하기위한 인증서
	 */
	private byte[] signerCert;

	/**
	 * 시점확인 요청메시지에 서명하기위한 개인키
	 */
	private byte[] privateKey;

	/**
	 * 시점확인 요청메시지에 서명하기위한 개인키의 비밀번호
	 */
	private String privateKeyPassword;

	/**
	 * 원문 데이터의 해쉬값
	 */
	private byte[] hashedMessage;

	/**
	 * 원문의 해쉬값이 계산 되었는지 여부
	 */
	private boolean hashComputed = false;

	/**
	 * 요청에 서명할 것인지 여부 지시자
	 */
	private boolean signRequest = false;

	/**
	 * TSA 인증서의 요청 여부
	 */
	private boolean certReq = true;

	/**
	 * TSA의 타임스탬프 토큰
	 */
	private SignedData signedData = null;

	/**
	 * TSA에 요청한 타임스탬프 정책에 대한 OID 문자열
	 */
	private String reqPolicy = null;

	/**
	 * 타임스탬프 응답을 검증할 당시 발생한 상태 코드
	 *
	 * 정상 = 0
	 * 이상 = -1
	 */
	private int status = 0;

	/**
	 * 타임스탬프 응답 한 후 처리 상태에 대한 문자열
	 */
	private String statusMessage = "";

	/**
	 * 타임스탬프 토큰 정보
	 */
	private TSTInfo tstInfo = null;

	/**
	 * 환경설정 정보
	 */
	private String serverUrl;
	String serverHost;
	int serverPort;
	private int transportMode = 3;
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

	private int maxRetries = 3;
	private int connectTimeout = 10000;
	private int readTimeout = 15000;
	private String proxyHost;
	private int proxyPort;

	static
	{
		JCAOSProvider.installProvider(false);
	}

	/**
	 * method : setCompanyName
	 *
	 * 기관 명을 설정한다.
	 *
	 * @param companyName 기관 명
	 */
	public final void setCompanyName(String companyName)
	{
		this.companyName = companyName;
	}

	public final void setAuthenticateKey(String authenticateKey) {
		this.authenticateKey = authenticateKey;
	}

	public final void setCompanyGroupCode(String companyGroupCode)
	{
		this.companyGroupCode = companyGroupCode;
	}

	public final void setEmployeeName(String employeeName) {
		this.employeeName = employeeName;
	}

	public final void setEmployeeNumber(String employeeNumber) {
		this.employeeNumber = employeeNumber;
	}

	public final void setRequesterName(String requesterName) {
		this.requesterName = requesterName;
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

	public final void setEmpNo(String empNo) { this.empNo = empNo; }
	public final void setDocType(String docType) { this.docType = docType; }

	public final void setSessionKey(String sessionKey) { this.sessionKey = sessionKey; }

	public final void setMaxRetries(int maxRetries) { this.maxRetries = maxRetries; }
	public final void setConnectTimeout(int connectTimeout) { this.connectTimeout = connectTimeout; }
	public final void setReadTimeout(int readTimeout) { this.readTimeout = readTimeout; }
	public final void setProxy(String host, int port) { this.proxyHost = host; this.proxyPort = port; }

	/**
	 * TSA 요청 메시지를 생성 반환한다.
	 *
	 * @return TSA 요청 메시지.
	 * @throws DTException 시점확인 요청 메시지 생성 중 에러가 발생한 경우.
	 */
	public final byte[] buildRequest() throws DTException
	{
		TimeStampReqGenerator generator = new TimeStampReqGenerator("SHA256");
		try
		{
			if (hashComputed)
				generator.setMessageBeHashed(hashedMessage);
			else
				generator.setMessageBeHashed(HashGenerator.genHash(dataStream));

			generator.setCertReq(certReq);
			if (reqPolicy != null && !reqPolicy.trim().equals(""))
				generator.setReqPolicy(reqPolicy);
			else
				generator.setReqPolicy("1.2.840.113549.1.1.11");

			TimeStampReq requestData = generator.generate();

			if (!hashComputed)
				hashedMessage = requestData.getHashedMessage();

			return requestData.getEncoded();
		}
		catch (Exception e)
		{
			throw new DTException(ErrorCode.ERR_SEND_MESSAGE, "시점확인 요청 메세지 생성 중  에러가 발생하였습니다.\n" + e.getMessage(), e.getStackTrace());
		}
	}

	/**
	 * TSA에 요청하게될 TSA 정책
	 * @param reqPolicy TSA 정책에 대한 OID 문자열
	 */
	public final void setReqPolicy(String reqPolicy)
	{
		this.reqPolicy = reqPolicy;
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

	public final void setExtensionName(String name) { this.extensionName = name; }
	public final void setExtensionValue(String value) { this.extensionValue = value; }

	public final void execute() throws DTException {
		if (this.transportMode == 4)
		{
			if (requesterIdentity != null && !requesterIdentity.equals("")
					&& requesterName != null && !requesterName.equals(""))
			{
				requestCertificate();
				return;
			}

			if (serverUrl == null)
				throw new DTException(ErrorCode.ERR_PROPERTY_FAIL, "접속 URL이 설정되지 않았습니다.");

			int currentTry = 0;

			TimestampClient httpClient = null;
			while (currentTry++ < maxRetries)
			{
				try
				{

					if (hashComputed == false) {
						hashedMessage = HashGenerator.genHash(dataStream, hashAlgorithm);
						hashComputed = true;
					}

					String hexEncodedHash = new String(Hex.encode(hashedMessage));
					String strReq = "strHash=" + hexEncodedHash + "&strCorp=" + corpCode + "&end=0";
					byte[] bstrReq = strReq.getBytes();

					httpClient = new TimestampClient();
					httpClient.setConnectTimeout(connectTimeout);
					httpClient.setReadTimeout(readTimeout);
					httpClient.setMode(transportMode);
					URL url = new URL(serverUrl);
					httpClient.openHttpConnection(url);
					this.signedData = httpClient.sendAndCheckResultCode(bstrReq).getSignedData();
					httpClient.disconnect();
					return;
				}
				catch (DTException e)
				{
					if (currentTry >= maxRetries)
						throw e;
				}
				catch (Exception e) {
					if (currentTry >= maxRetries)
						throw new DTException(ErrorCode.ERR_SEND_MESSAGE, "시점확인 토큰 발급중 에러가 발생하였습니다.\n" + e.getMessage(), e.getStackTrace());
				}
				finally {
					if (httpClient != null)
						httpClient.disconnect();
				}
			}
		}
		else if (this.transportMode == 5)
			requestCertificate();
		else
			requestTimeStamp();
	}

	/**
	 * 요청자 식별문자열을 생성시 추가되는 난수값을 사용할 것인지 여부를 설정한다.
	 *
	 * @param useRandomNonce true이면 난수값을 생성하고, false이면 난수값을 생성하지 않는다.
	 */
	public final void setUseRandomNonce(boolean useRandomNonce)
	{
		this.useRandomNonce = useRandomNonce;
	}

	/**
	 * 요청자 식별문자열을 설정한다.
	 *
	 * @param identity 요청자 식별문자열.
	 */
	public final void setRequesterIdentity(String identity)
	{
		this.requesterIdentity = identity;
	}

	public final String getTsaUid() { return this.tsaUid; }

	/**
	 * 사용을 위한 인증서를 요청 및 발급받는다.
	 */
	private void requestCertificate() throws DTException
	{
		if (this.requesterName == null || this.requesterName.length() == 0)
			throw new DTException(ErrorCode.ERR_INVALID_DCA_INPUTPARAM, "요청자 이름을 입력하세요");

		if (this.requesterIdentity == null || this.requesterIdentity.length() == 0)
			throw new DTException(ErrorCode.ERR_INVALID_DCA_INPUTPARAM, "요청자 식별번호를 입력하세요");

		byte[] nonceBuffer = new byte[20];

		try
		{
			if (useRandomNonce)
			{
				SecureRandom nonceRandom = SecureRandom.getInstance("SHA1PRNG");
				nonceRandom.nextBytes(nonceBuffer);
				Base64.encode(nonceBuffer);
			}
		}
		catch (Exception e)
		{
			throw new DTException(e.getMessage());
		}

		ARCCertRequestGenerator requestGenerator = new ARCCertRequestGenerator();

		HashedIDNInfoGenerator identityGenerator = new HashedIDNInfoGenerator("SHA256");
		byte[] encodedData;
		try
		{
			/*
			 * 요청자 식별문자열을 설정한다.
			 * 난수값을 사용하는 경우 난수값을 함께 해쉬한다.
			 */
			if (useRandomNonce)
				requestGenerator.setRequester(requesterName, identityGenerator.generate(requesterIdentity, nonceBuffer));
			else
				requestGenerator.setRequester(requesterName, identityGenerator.generate(requesterIdentity));

			if (reqPolicy == null)
				throw new DTException(ErrorCode.ERR_INVALID_DCA_INPUTPARAM, "증명 요청서 정책을 입력하세요 ");
			String[] strReqPolicys = new String[1];
			strReqPolicys[0] = reqPolicy;
			requestGenerator.setPolicy(strReqPolicys);
			requestGenerator.setRequestTime(Calendar.getInstance().getTime());

			if (!hashComputed)
			{
				hashedMessage = HashGenerator.genHash(dataStream, hashAlgorithm);
				hashComputed = true;
			}

			requestGenerator.setTargetHashByHashedData(hashAlgorithm, hashedMessage);

			requestGenerator.setUsageType(UsageType.PaperEnable | UsageType.Mobile | UsageType.Online);

			/*
			 * 증명서 발급 요청서를 생성한다.
			 */
			ARCCertRequest requestData = requestGenerator.generate();
			encodedData = requestData.getEncoded();
		}
		catch (DTException e)
		{
			throw e;
		}
		catch (Exception e) {
			throw new DTException(ErrorCode.ERR_MAKE_MESSAGE, "증명 요청메시지 생성에 실패하였습니다,.\n" + e.getMessage(), e.getStackTrace());
		}

		int currentTry = 0;
		TimestampClient httpClient = null;
		while (currentTry++ < maxRetries)
		{
			try
			{
				if (serverUrl == null)
					throw new DTException(ErrorCode.ERR_PROPERTY_FAIL, "서버 접속 정보가 설정되지 않았습니다.");
				if (this.companyGroupCode == null)
					throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "Company group code 정보가 없습니다.");
				if (this.companyName == null)
					throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "Company name 정보가 없습니다.");

				httpClient = new TimestampClient();
				httpClient.setConnectTimeout(connectTimeout);
				httpClient.setReadTimeout(readTimeout);
				if (this.proxyHost != null)
					httpClient.setProxy(this.proxyHost, this.proxyPort);

				URL url = new URL(this.serverUrl);
				boolean httpConnection = url.getProtocol().equalsIgnoreCase("http");
				if (httpConnection)
					httpClient.openHttpConnection(url);
				else if (url.getProtocol().equalsIgnoreCase("https"))
					httpClient.openHttpsConnection(url);
				else
					throw new DTException(ErrorCode.ERR_PROPERTY_FAIL, "지원하지 않는 프로토콜 입니다.");

				if (this.companyGroupCode != null)
					httpClient.setGroupCode(this.companyGroupCode);

				if (this.companyName != null)
					httpClient.setCompanyName(this.companyName);

				if (this.authenticateKey != null)
					httpClient.setAuthenticateKey(this.authenticateKey);

				if (this.empNo != null)
					httpClient.setEmpNo(this.empNo);

				if (this.docType != null)
					httpClient.setDocType(this.docType);

				if (this.sessionKey != null)
					httpClient.setSessionKey(this.sessionKey);

				if (this.departmentName != null)
					httpClient.setDepartmentName(this.departmentName);

				if (this.departmentNumber != null)
					httpClient.setDepartmentNumber(this.departmentNumber);

				if (this.documentId != null)
					httpClient.setDocumentId(this.documentId);

				if (this.documentType != null)
					httpClient.setDocumentType(this.documentType);

				if (this.employeeName != null)
					httpClient.setEmployeeName(this.employeeName);

				if (this.employeeNumber != null)
					httpClient.setEmployeeNumber(this.employeeNumber);

				if (this.projectNo != null)
					httpClient.setProjectNo(this.projectNo);
				if (this.projectDetailNo != null)
					httpClient.setProjectDetailNo(this.projectDetailNo);

				if (this.projectDetailNo != null)
					httpClient.setMode(transportMode);

				this.signedData = httpClient.requestTimestamp(encodedData).getSignedData();

				return;
			}
			catch (DTException e)
			{
				if (currentTry >= maxRetries)
					throw e;
			}
			catch (Exception e)
			{
				if (currentTry >= maxRetries)
					throw new DTException(ErrorCode.ERR_SEND_RECEIVE, "시점확인 증명서 발급중 에러가 발생하였습니다.\n" + e.getMessage(), e.getStackTrace());
			}
			finally
			{
				if (httpClient != null && httpClient.getTsaUid() != null)
					this.tsaUid = httpClient.getTsaUid();

				if (httpClient != null)
					httpClient.disconnect();
			}
		}
	}

	/**
	 * 원문 해쉬에 사용할 해쉬 알고리즘을 지정한다.
	 * @param hashAlgorithm 해쉬 알고리즘
	 */
	public final void setHashAlgorithm(String hashAlgorithm)
	{
		this.hashAlgorithm = hashAlgorithm;
	}

	/**
	 * TSA 인증서의 요청 여부를 설정한다. 기본적으로 TSA 인증서를 요청해야 한다
	 *
	 * @param exportCert TSA 인증서 요청 여부.
	 * true: TSA 인증서 요청
	 * false: TSA 인증서 요청 안함.
	 */
	public final void setCertReq(boolean exportCert)
	{
		this.certReq = exportCert;
	}

	/**
	 * 입력 스트림으로 부터 원문을 입력 받아 시점확인 대상을 설정한다.
	 * 원문데이터만 입력받아 해쉬값을 새로 생성하여 TSA에 시점확인 요청한다. 원문의 길이에 따라 시간이
	 * 오래 걸릴수 있다.
	 *
	 * 해쉬값을 직접 입력 받아 timestamp 요청할 경우는 TimeStampRequester.setHashedMessage()
	 * 메소드를 이용한다.
	 *
	 * @param inputStream 시점확인 대상 원문이 저장된 InputStream
	 */
	public final void setDataStream(InputStream inputStream)
	{
		hashComputed = false;
		this.hashedMessage = null;
		this.dataStream = inputStream;
	}

	/**
	 * 원문에 대한 해쉬값을 파라미터로 받아 타임스탬프를 요청한다.
	 *
	 * @param messageDigest 원문에 대한 해쉬값
	 */
	public final void setHashedMessage(byte[] messageDigest)
	{
		hashComputed = true;
		this.hashedMessage = messageDigest;
	}

	/**
	 * TSA 서버 접속 정보를 설정한다.
	 *
	 * @param serverUrl     TSA 서버 URL
	 * @param transportMode 요청에 사용될 전송 방식
	 */
	public final void setServer(String serverUrl, int transportMode)
	{
		this.serverUrl = serverUrl;
		this.transportMode = transportMode;
	}

	/**
	 * 서명 확장 메시지를 생성하기위해 사용될 인증서와 개인키를 로드한다.
	 *
	 * @param cert 개인키와 매칭되는 시점확인 요청자의 인증서 파일.
	 * @param key  timestamp 요청시 서명을 수행하기 위한 개인키.
	 * @param password  개인키의 비밀번호.
	 * @throws DTException 인증서 또는 개인키 파일 로드 중 에러가 발생한 경우.
	 */
	public final void loadSigningKey(String cert, String key, String password) throws DTException
	{
		this.signRequest = true;
		try
		{
			this.signerCert = FileUtil.read(cert);
		}
		catch (Exception e)
		{
			throw new DTException(ErrorCode.ERR_READ_FILE, "인증서 파일 로드 중 에러가 발생하였습니다.\n" + e.toString());
		}

		try
		{
			this.privateKey = FileUtil.read(key);
		}
		catch (Exception e)
		{
			throw new DTException(ErrorCode.ERR_READ_FILE, "개인키 파일 로드 중 에러가 발생하였습니다.\n" + e.toString());
		}

		this.privateKeyPassword = password;
	}

	/**
	 * 서명 확장메시지를 생성하기 위해 사용될 인증서와 개인키를 설정한다.
	 * 이 때 설정된 정보는 loadSigningKey시 사용된 정보를 덮어씌운다.
	 *
	 * @param cert 개인키와 매칭되는 시점확인 요청자의 인증서
	 * @param key  timestamp 요청시 서명을 수행하기 위한 개인키
	 * @param password  개인키의 비밀번호
	 */
	public final void setSigningKey(byte[] cert, byte[] key, String password) throws DTException {
		this.signRequest = true;
		this.signerCert = cert;
		this.privateKey = key;
		this.privateKeyPassword = password;
	}

	private void setError(int errorCode, String statusMessage)
	{
		this.status = -1;
		this.statusMessage = statusMessage;
	}

	/**
	 * 타임스탬프 응답에 대한 상태 코드를 반환한다.
	 * 응답이 정상이면 0을 반환하고, 이상일 경우 0이 아닌 값을 반환한다.
	 * 이 상태코드는 클라이언트 단에서 처리된 응답에 대한 상태를 반환하는 것이다.
	 *
	 * @return 응답 상태(정상=0, 이상=-1)
	 */
	public final int getStatus()
	{
		return this.status;
	}

	/**
	 * 타임스탬프 응답에 대한 상세 메시지를 반환하다.
	 *
	 * @return 상태 메시지
	 */
	public final String getStatusMessage()
	{
		return this.statusMessage;
	}


	/**
	 * 타임스탬프 검증 요청 메시지의 원문 데이터를 이용해 타임스탬프 검증을 수행한다.
	 *
	 * @param content   검증을 요청한 원문 데이터
	 * @param tokenData 타임스탬프 검증 요청 메시지
	 * @return 타임스탬프 검증 결과
	 * <p>
	 * 0: 검증 성공
	 * -1:검증 실패
	 * @throws IOException              원문 I/O 오류 발생
	 * @throws NoSuchAlgorithmException 지원하지 않는 알고리즘
	 */
	public final int verifyResponse(InputStream content, byte[] tokenData) throws IOException, NoSuchAlgorithmException
	{
		this.signedData = SignedData.getInstance(tokenData);
		this.tstInfo = TSTInfo.getInstance(this.signedData.getContent());
		setDataStream(content);
		String strHashAlgorithm = tstInfo.getHashAlgorithm();
		if (strHashAlgorithm.equals("SHA256") || strHashAlgorithm.equals("SHA1") || strHashAlgorithm.equals("SHA512"))
		{
			byte[] orgHashedMessage = null;
			if (this.hashedMessage == null)
				orgHashedMessage = HashGenerator.genHash(dataStream, strHashAlgorithm);
			else
				orgHashedMessage = this.hashedMessage;

			byte[] respHashed = tstInfo.getHashedMessage();
			if (!Arrays.equals(orgHashedMessage, respHashed))
			{
				setError(-1, "문서내용이 같지않습니다 (문서에 대한 HASH 검증 실패)");
				return -1;
			}
		}
		else
		{
			setError(-1, "지원되지 않는 알고리즘 입니다");
			return -1;
		}

		return 0;
	}

	/**
	 * Hash 값과 타임스탬프 응답메시지를 이용해 타임스탬프 검정을 수행한다.
	 *
	 * @param inputHash    검증용 hash값 또는 원문 데이터
	 * @param tokenData    타임스탬프 검증 요청 메시지
	 * @param isHashData 검증용 hash값 입력 여부
	 * @return 타임스탬프 검증 결과
	 * <p>
	 * 0: 검증 성공
	 * -1:검증 실패
	 * @throws IOException              원문 I/O 오류 발생
	 * @throws NoSuchAlgorithmException 지원하지 않는 알고리즘
	 */
	public final int verifyTokenWithHash(byte[] inputHash, byte[] tokenData, boolean isHashData) throws IOException, NoSuchAlgorithmException
	{
		if (isHashData == true)
			setHashedMessage(inputHash);
		else
			this.hashedMessage = null;

		this.signedData = SignedData.getInstance(tokenData);
		this.tstInfo = TSTInfo.getInstance(this.signedData.getContent());
		String strHashAlgorithm = this.tstInfo.getHashAlgorithm();
		if (strHashAlgorithm.equals("SHA256") || strHashAlgorithm.equals("SHA1") || strHashAlgorithm.equals("SHA512"))
		{
			byte[] orgHashedMessage = null;
			if (this.hashedMessage == null)
				orgHashedMessage = HashGenerator.genHash(inputHash, strHashAlgorithm);
			else
				orgHashedMessage = this.hashedMessage;

			byte[] respHashed = tstInfo.getHashedMessage();
			if (!Arrays.equals(orgHashedMessage, respHashed))
			{
				setError(-1, "문서내용이 같지않습니다 (문서에 대한 HASH 검증 실패)");
				return -1;
			}
		}
		else
		{
			setError(-1, "지원되지 않는 알고리즘 입니다");
			return -1;
		}

		return 0;
	}

	/**
	 * 타임스탬프 토큰을 이용하여 검증을 수행한다.
	 *
	 * @param tokenData 타임스탬프 검증 메세지
	 * @return 타임스탬프 토큰 검증 결과
	 * 0: 검증성공
	 * -1:해쉬검증 오류
	 * @throws Exception 그 외의 오류에 대한 예외처리
	 */
	public final int verifyTokenSignature(InputStream content, byte[] tokenData) throws Exception
	{
		this.signedData = SignedData.getInstance(tokenData);
		return verifySignedData(content);
	}

	/**
	 * 응답 시간 확인 토근의 SignedData를 검증한다.
	 *
	 * @param content 원문 데이터
	 * @return 0: 검증성공
	 * -1:해쉬검증 오류
	 * @throws DTException 그외 오류에 대한 예외처리
	 */
	private int verifySignedData(InputStream content) throws DTException
	{
		int status = -1;
		try
		{
			signedData.verify();
			setDataStream(content);

			// 타임스탬프에 대한 인증서
			X509Certificate x509Cert = (X509Certificate) (signedData.getCertificates().get(0));

			TsaCertVerifier certVerifier = new TsaCertVerifier();
			certVerifier.verifyCertificate(x509Cert);

			this.tstInfo = TSTInfo.getInstance(signedData.getContent());

			String strHashAlgorithm = tstInfo.getHashAlgorithm();

			if (strHashAlgorithm.equals("SHA256") || strHashAlgorithm.equals("SHA1") || strHashAlgorithm.equals("SHA512"))
			{
				byte[] orgHashedMessage = null;
				if (this.hashedMessage == null)
					orgHashedMessage = HashGenerator.genHash(this.dataStream, strHashAlgorithm);
				else
					orgHashedMessage = this.hashedMessage;

				byte[] respHashed = tstInfo.getHashedMessage();
				if (!Arrays.equals(orgHashedMessage, respHashed))
				{
					setError(-1, "문서내용이 같지않습니다 (문서에 대한 HASH 검증 실패)");
					return -1;
				}
			}
			else
			{
				setError(-1, "지원되지 않는 알고리즘 입니다");
				return -1;
			}

			status = 0;
		}
		catch (Exception e)
		{
			setError(-1, e.getMessage());
			throw new DTException(ErrorCode.ERR_VERIFY_MESSAGE, "검증 진행중 에러가 발생하였습니다.\n" + e.getMessage(), e.getStackTrace());
		}

		return status;
	}

	/**
	 * TSA 응답 메시지를 분석하여 데이터를 분리한다.
	 * 이 메소드를 호출하지 않았다면, getTstInfo 메소드를 호출해서는 안 된다.
	 *
	 * @param message 응답 메시지.
	 * @throws Exception 파싱 중 에러가 발생한 경우.
	 */
	public final void parseResponse(byte[] message) throws Exception
	{
		SignedData sd = SignedData.getInstance(message);
		try
		{
			this.signedData = sd;
			this.tstInfo = TSTInfo.getInstance(sd.getContent());
		}
		catch (Exception e)
		{
			throw new DTException(ErrorCode.ERR_PARSE_MESSAGE, "파싱 진행중 에러가 발생하였습니다.\n" + e.getMessage(), e.getStackTrace());
		}
	}

	/**
	 * TSA 응답 메시지의 TimestampToken을 반환한다.
	 *
	 * @return TimeStampToken 데이터
	 * @throws IOException TimeStampToken data 획득중 에러가 발생한 경우
	 */
	public final byte[] getEncodedToken() throws IOException
	{
		return this.signedData.getEncoded();
	}

	/**
	 * TSA 응답 메시지의 Timesamp 정보를 반환한다.
	 * 이 메소드를 호출하기 전에는 반드시 parseResponse 메소드를 이용해
	 * 파싱을 하여야 하고 파싱이 정상적이지 않은 경우에는 null이 반환된다.
	 *
	 * @return TSTInfo 객체
	 */
	public final TSTInfo getTstInfo()
	{
		return this.tstInfo;
	}

	/**
	 * 요청 메시지를 설정된 인증서와 개인키로 PKCS7 SignedData 서명한다.
	 */
	private byte[] signRequest(byte[] requestData) throws DTException
	{
		byte[] signedReq = null;
		try
		{
			JCAOSProvider.installProvider(false);

			X509Certificate cert = X509Certificate.getInstance(this.signerCert);

			String password = "";
			try
			{
				password = SeedDecryptor.decrypt(privateKeyPassword, "com.soltato.ws.security.components.crypto.key.IndividualKeyPair");
			}
			catch (Exception e)
			{
				password = privateKeyPassword;
			}

			PKCS8 pkcs8 = new PKCS8(password);
			PKCS8PrivateKeyInfo pki = pkcs8.decrypt(privateKey);

			SignedDataGenerator generator = new SignedDataGenerator("PKCS7");
			generator.setContent(requestData);
			SignedData signedData = generator.generate(cert, pki, "SHA256");

			signedReq = signedData.getEncoded();
		}
		catch (Exception e)
		{
			throw new DTException(ErrorCode.ERR_MAKE_MESSAGE, "요청 메시지 서명 중 에러가 발생하였습니다.\n" + e.getMessage(), e.getStackTrace());
		}

		return signedReq;
	}

	private void requestTimeStamp() throws DTException
	{
		if (this.serverUrl != null && this.serverHost != null)
			throw new DTException(ErrorCode.ERR_PROPERTY_FAIL, "접속 정보 설정이 중첩되어 있습니다.");

		TimeStampReqGenerator generator = new TimeStampReqGenerator(this.hashAlgorithm);

		TimestampClient httpClient = null;
		TsaResponse response = null;

		int currentTry = 0;
		while (currentTry++ < maxRetries)
		{
			try
			{
				if (hashComputed)
					generator.setMessageBeHashed(hashedMessage);
				else
				{
					hashedMessage = HashGenerator.genHash(dataStream, this.hashAlgorithm);
					hashComputed = true;
					generator.setMessageBeHashed(hashedMessage);
				}

				generator.setCertReq(certReq);
				if (reqPolicy != null && !reqPolicy.trim().equals(""))
					generator.setReqPolicy(reqPolicy);

				if (extensionName != null && extensionValue != null)
				{
					byte[] nonce = new byte[3];

					SecureRandom nonceRandom = new SecureRandom();
					nonceRandom.nextBytes(nonce);
					generator.setNonce(new BigInteger(nonce));
					if (currentTry == 1)
						generator.addExtension("2.5.4.4", false, (extensionName + "$" + extensionValue).getBytes("euc_kr"));
				}

				TimeStampReq requestData = generator.generate();

				byte[] reqData = requestData.getEncoded();

				if (signRequest)
					reqData = signRequest(reqData);

				httpClient = new TimestampClient();
				httpClient.setConnectTimeout(connectTimeout);
				httpClient.setReadTimeout(readTimeout);

				if (this.serverUrl != null)
				{
					String url = serverUrl.trim();
					String protocol;
					int idx = url.indexOf(":");
					if (idx > 0)
						protocol = url.substring(0, idx).trim();
					else
						protocol = serverUrl.trim();

					if (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https"))
					{
						if (this.proxyHost != null)
							httpClient.setProxy(this.proxyHost, this.proxyPort);
						URL uri = new URL(this.serverUrl);
						if (uri.getProtocol().equalsIgnoreCase("http"))
							httpClient.openHttpConnection(uri);
						else if (uri.getProtocol().equalsIgnoreCase("https"))
							httpClient.openHttpsConnection(uri);
					}
					else
					{
						// 프로토콜이 없는 "호스트:포트" 형식
						String[] host_port = url.split(":");
						httpClient.connect(host_port[0], Integer.parseInt(host_port[1]));
					}
				}
				else if (this.serverHost == null)
					throw new DTException(ErrorCode.ERR_PROPERTY_FAIL, "서버 접속 정보가 설정되지 않았습니다.");
				else
					httpClient.connect(serverHost, serverPort);

				if (this.companyGroupCode != null)
					httpClient.setGroupCode(this.companyGroupCode);
				if (this.companyName != null)
					httpClient.setCompanyName(this.companyName);

				if (this.authenticateKey != null)
					httpClient.setAuthenticateKey(this.authenticateKey);

				httpClient.setDepartmentName(this.departmentName);
				httpClient.setDepartmentNumber(this.departmentNumber);
				httpClient.setDocumentId(this.documentId);
				httpClient.setDocumentType(this.documentType);
				httpClient.setEmployeeName(this.employeeName);
				httpClient.setEmployeeNumber(this.employeeNumber);
				httpClient.setHeadQuarterName(null);
				httpClient.setProjectGroupName(null);
				httpClient.setHeadQuarterCode(null);
				httpClient.setProjectGroupCode(null);

				httpClient.setProjectNo(this.projectNo);
				httpClient.setProjectDetailNo(this.projectDetailNo);

				httpClient.setMode(transportMode);

				response = httpClient.requestTimestamp(reqData);

				httpClient.disconnect();
				break;
			}
			catch (DTException e)
			{
				if (currentTry >= maxRetries)
					throw e;
			}
			catch (Exception e)
			{
				if (currentTry >= maxRetries)
					throw new DTException(ErrorCode.ERR_SEND_MESSAGE, "시점확인 토큰 발급중 에러가 발생하였습니다.\n" + e.getMessage(), e.getStackTrace());
			}
			finally
			{
				if (httpClient != null)
					httpClient.disconnect();
			}
		}

		if (response != null)
			if (response.getStatus() != 0)
				throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, response.getStatus() + " 서버로 부터 에러 응답메세지를 수신하였습니다.\n" + response.getStatusText());
			else
				this.signedData = response.getSignedData();
	}
}
