/*
 * Requests timestamps through a TimeStampRequester and checks signed timestamp data of two kinds:
 * tokens whose CMS content type is the TSTInfo identifier, and certificates under a second
 * identifier that are parsed into TsaCertificateInfo. Callers set up the requester with the
 * setters, call Start, then read the encoded token with getResMessage. Parse, Verify and
 * VerifyHash store the decoded token or certificate in the shared response field, and the
 * accessors read whichever type it holds, so one of those calls must come first. verifyPDF scans
 * raw PDF bytes by hand for the object offsets, the /ByteRange array and the Contents hex,
 * rebuilds the signed bytes and hands them to VerifyHash. Along the way it records signature image
 * geometry and the decoded token, and boolean methods report failures through errorCode and
 * errorMessage.
 */
package com.soltato.smarttsaclient;

import com.soltato.common.exception.DTException;
import com.soltato.common.exception.DVException;
import com.soltato.common.exception.ErrorCode;
import com.soltato.jcaos.arcCert.ARCCertInfo;
import com.soltato.jcaos.arcCert.HashedDataInfo;
import com.soltato.jcaos.arcCert.TargetToCertify;
import com.soltato.jcaos.cms.SignedData;
import com.soltato.jcaos.cms.SignerInfo;
import com.soltato.jcaos.tsp.TSTInfo;
import com.soltato.jcaos.util.encoders.Hex;
import com.soltato.jcaos.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class TimeCertProcess
{
	/**
	 * Last failure reported by a boolean method, starting at 0 and an empty message. Only setError
	 * writes these, so a later successful call leaves the previous code and message in place.
	 */
	private int errorCode	   		  =	  0;
	private String errorMessage	  	  =	  "";
	/**
	 * Requester that every configuration setter forwards to; makeRequst, Start and getResMessage
	 * act on this same instance, while the verify and parse paths each build their own new
	 * requester or verifier.
	 */
	private TimeStampRequester client =	  null;
	/**
	 * Result of the last Parse, Verify or VerifyHash call: a TsaCertificateInfo or a TSTInfo. Each
	 * accessor from getVersion to getTSA switches on its runtime type and throws DTException while
	 * it is null or of another type.
	 */
	private Object response 		  =	  null;
	/**
	 * Token decoded from the Contents hex of the last PDF given to verifyPDF; it is assigned
	 * nowhere else, so VerifyCertificate(boolean) needs a prior verifyPDF call.
	 */
	private byte[] tokenBytes;
	/**
	 * Concatenated bytes of the PDF byte ranges, which the last verifyPDF call passed to
	 * VerifyHash as raw content.
	 */
	private byte[] signedContent;

	public TimeCertProcess()
	{
		client = new TimeStampRequester();
	}
	
	public String getLibraryVersion()
	{
		return "2.0.0.2";
	}

	/**
	 * Registers the URL at the fixed server index 3; the two-argument overload lets the caller
	 * pick the index.
	 */
	public void setUrlString(String url)
	{
		client.setServer(url, 3);
	}
	
	public void setUrlString(String url, int index)
	{
		client.setServer(url, index);
	}
	
	/**
	 * Writes host and port straight into the requester's public fields instead of going through
	 * setServer.
	 */
	public void setAddr(String host, int port)
	{
		client.serverHost = host;
		client.serverPort = port;
	}
			
	public void setData(InputStream is)
	{
		client.setDataStream(is);
	}
	
	public void setHashedData(byte[] hashedData)
	{
		client.setHashedMessage(hashedData);
	}
	
	public void setCertReq(boolean flag)
	{
		client.setCertReq(flag);
	}
	
	public void setHashAlg(String algorithmid)
	{
		client.setHashAlgorithm(algorithmid);
	}
	
	public void setCertInfo(String certificate, String privateKey, String password) throws DTException
	{
		client.loadSigningKey(certificate, privateKey, password);
	}
		
	public void setCertInfo(byte[] certificate, byte[] privateKey, String password) throws DTException
	{
		client.setSigningKey(certificate, privateKey, password);
	}
	
	public void setCompanyName(String companyname)
	{
		client.setCompanyName(companyname);
	}
	public void setGrpCode(String grpcode)
	{
		client.setCompanyGroupCode(grpcode);
	}
	public void setCompanyID(String companyid)
	{
	}
	
	public void setDepartmentName(String departmentname)
	{
		client.setDepartmentName(departmentname);
	}
	
	public void setDepartmentNumber(String departmentnumber)
	{
		client.setDepartmentNumber(departmentnumber);
	}
	
	public void setDocumentID(String documentid)
	{
		client.setDocumentId(documentid);
	}
	
	public void setDocumentType(String documenttype)
	{
		client.setDocumentType(documenttype);
	}
	
	public void setEmployeeName(String employeename)
	{
		client.setEmployeeName(employeename);
	}
	
	public void setRequesterName(String employeename)
	{
		client.setRequesterName(employeename);
	}
	
	public void setEmployeeNumber(String employeenumber)
	{
		client.setEmployeeNumber(employeenumber);
	}

	public void setPolicy(String policy)
	{
		client.setReqPolicy(policy);
	}
	
	public void setPjtDetailNo(String pjtdetailno)
	{
		client.setProjectDetailNo(pjtdetailno);
	}
	
	public void setPjtNo(String pjtno)
	{
		client.setProjectNo(pjtno);
	}
	
	public void setCompanyCd(String companycd)
	{
		client.setCorpCode(companycd);
	}
	
	/**
	 * Forwards the flag to the requester's random-nonce option.
	 */
	public void setIsPerson(boolean isPerson)
	{
		client.setUseRandomNonce(isPerson);
	}
	
	public void setIDN(String IDN)
	{
		client.setRequesterIdentity(IDN);
	}

	public void setTryCount(int tryCount)
	{
		client.setMaxRetries(tryCount);
	}
	public void setConTimeOut(int conTimeOut) 
	{
		client.setConnectTimeout(conTimeOut);
		
	}
	public void setReadTimeOut(int readTimeOut)
	{
		client.setReadTimeout(readTimeOut);
		
	}

	public void setAuthenticateKey(String authenticateKey) {
		client.setAuthenticateKey(authenticateKey);
	}

	public void setEmpNo(String empno) {
		client.setEmpNo(empno);
		
	}

	public void setDocType(String docType) {
		client.setDocType(docType);
		
	}

	public void setSessionKey(String sessionKey) {
		client.setSessionKey(sessionKey);
	}
	
	public String getTsaUid()
	{
		return client.getTsaUid();
	}
	
	/**
	 * Builds and returns the encoded request without sending it.
	 */
	public byte[] makeRequst() throws DTException
	{
		return client.buildRequest();
	}		
	
	/**
	 * Sends the request and keeps the reply inside the requester; getResMessage and the overloads
	 * of Parse and Verify that take no token depend on this having run.
	 */
	public void Start() throws DTException
	{
		client.execute();
	}
	
    public void setProxyInfo(String host, int port)
    {
	client.setProxy(host, port);
    }
    
	/**
	 * Returns the encoded token held by the requester after Start.
	 */
	public byte[] getResMessage() throws Exception
	{
		return client.getEncodedToken();
	}
		
    /**
     * Reads the version from whichever of the two decoded types the last Parse or verification
     * stored.
     */
    public int getVersion() throws DTException
    {
        if (response instanceof TsaCertificateInfo)
        {
            return ((TsaCertificateInfo)response).getCertInfo().getVersion();
        }
        else if(response instanceof TSTInfo)
        {
            return ((TSTInfo)response).getVersion();
        }
        else
        {
        	throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "잘못된 데이터 입니다.");
        }
    }
    
    public String getSerialNumber() throws DTException
    {
        if (response instanceof TsaCertificateInfo)
        {
            // The serial number object is turned into text with toString, in both branches.
            return ((TsaCertificateInfo)response).getCertInfo().getSerialNumber().toString();
        }
        else if(response instanceof TSTInfo)
        {
            return ((TSTInfo)response).getSerialNumber().toString();
        }
        else
        {
        	throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "잘못된 데이터 입니다.");	
        }
    }
    
    public byte[] getHashData() throws DTException
    {
        // For a certificate, the hash sits in its target, which must be a HashedDataInfo; any
        // other target type and an IOException while reading it end in the same DTException.
        if (response instanceof TsaCertificateInfo)
        {
            TsaCertificateInfo tcInfo = ((TsaCertificateInfo)response);
            ARCCertInfo arcCert = tcInfo.getCertInfo();
            try
            {
                TargetToCertify obj = arcCert.getTarget();
                if( obj instanceof HashedDataInfo )
		{
                    HashedDataInfo data = (HashedDataInfo)obj;
                    return data.getHashedData();
                }
                throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "증명서에서 해쉬된 데이터 획득에 실패하였습니다.");
            }
            catch(IOException e)
            {   
                throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "증명서에서 해쉬된 데이터 획득에 실패하였습니다.");
            }
	}
        else if(response instanceof TSTInfo)
        {
            return ((TSTInfo)response).getHashedMessage();
        }
    	throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "잘못된 데이터 입니다.");
    }
    
    /**
     * Follows the same path as getHashData: the certificate's HashedDataInfo target for
     * certificates, the token's own field for TSTInfo.
     */
    public String getHashAlg() throws DTException
    {
        if (response instanceof TsaCertificateInfo)
        {
            TsaCertificateInfo tcInfo = ((TsaCertificateInfo)response);
            ARCCertInfo arcCert = tcInfo.getCertInfo();
            try
            {
				TargetToCertify obj = arcCert.getTarget();
				if( obj instanceof HashedDataInfo )
				{
				    HashedDataInfo data = (HashedDataInfo)obj;
				    return data.getHashAlg();
				}
				throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "증명서에서 해쉬 알고리즘 정보 획득에 실패하였습니다.");
			}
            catch (IOException e)
            {
            	throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "증명서에서 해쉬 알고리즘 정보 획득에 실패하였습니다.");
			}
        }
        else if(response instanceof TSTInfo)
        {
            return ((TSTInfo)response).getHashAlgorithm();
        }
    	throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "잘못된 데이터 입니다.");
    }
    
    public String getGenTimeStr() throws DTException
    {
        if (response instanceof TsaCertificateInfo)
        {
            try
            {
            	TsaCertificateInfo tcInfo = ((TsaCertificateInfo)response);
            	ARCCertInfo arcCert = tcInfo.getCertInfo();
            	// A new SimpleDateFormat per call, so no formatter is shared; the pattern uses a
            	// 24-hour clock and the JVM default time zone.
            	SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
                return sdf.format(arcCert.getDateOfIssue());
            }
            catch (ParseException e)
            {
            	// A ParseException from decoding the stored time becomes a DTException carrying
            	// the original message and stack trace.
            	throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "증명서에서 DateOfIssue 정보획득에 실패하였습니다.\n" + e.getMessage(), e.getStackTrace());
            }
        }
        else if(response instanceof TSTInfo)
        {
            try
            {
                SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
                return sdf.format(((TSTInfo)(response)).getGenTime());
            }
            catch (ParseException e)
            {
            	throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "토큰에서 DateOfIssue 정보획득에 실패하였습니다.\n" + e.getMessage(), e.getStackTrace());
            }
        }
        throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "잘못된 데이터 입니다.");
    }
    
    /**
     * Same sources as getGenTimeStr, returning the Date itself instead of formatted text.
     */
    public Date getGenTime() throws DTException
    {
        if (response instanceof TsaCertificateInfo)
        {
            try
            {
				TsaCertificateInfo tcInfo = ((TsaCertificateInfo)response);
				ARCCertInfo arcCert = tcInfo.getCertInfo();
				return arcCert.getDateOfIssue();
			}
            catch (ParseException e)
            {
            	throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "증명서에서 DateOfIssue 정보획득에 실패하였습니다.\n" + e.getMessage(), e.getStackTrace());
            }
        }
        else if(response instanceof TSTInfo)
        {
            try
            {
                return ((TSTInfo)(response)).getGenTime();	
            }
            catch (ParseException e)
            {
            	throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "토큰에서 DateOfIssue 정보획득에 실패하였습니다.\n" + e.getMessage(), e.getStackTrace());	
            }
        }
        throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "잘못된 데이터 입니다.");
    }

    public String getTstPolicy() throws DTException
    {
        if (response instanceof TsaCertificateInfo)
        {
            try
	        {
            	TsaCertificateInfo tcInfo = ((TsaCertificateInfo)response);
            	ARCCertInfo arcCert = tcInfo.getCertInfo();    	
            	// Only the first policy identifier, at index 0, is returned for a certificate.
            	return arcCert.getPolicy().getPolicyIdentifier(0);
	        }
	        catch (IOException e)
	        {
	        	throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "시점확인 증명서에서 정책 정보획득에 실패하였습니다.\n" + e.toString());
	        }
        }
        else if(response instanceof TSTInfo)
        {
            return ((TSTInfo)response).getPolicy();
        }
        throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "잘못된 데이터 입니다.");
    }

    /**
     * Ordering exists only in TSTInfo; a stored certificate yields ERR_PARSE_MESSAGE, not the
     * invalid-data code.
     */
    public boolean getOrdering() throws DTException
    {
        if (response instanceof TsaCertificateInfo)
        {
            throw new DTException(ErrorCode.ERR_PARSE_MESSAGE, "지원하지 않는 기능입니다.");
        }
        else if(response instanceof TSTInfo)
        {
            return ((TSTInfo)response).getOrdering();
        }
        throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "잘못된 데이터 입니다.");
    }

    public String getTSA() throws DTException
    {    
        if (response instanceof TsaCertificateInfo)
        {
            // For a certificate the signer DN is returned as stored.
            return ((TsaCertificateInfo)(response)).getSignerDn();
	   }
        else if(response instanceof TSTInfo)
        {	
            try
            {
                // Stays null when the token names no TSA, so callers must accept a null return;
                // any exception while reading the name becomes a DTException.
                String tsa = null;
                if(((TSTInfo)response).getTSA() != null)
                {
                    tsa = ((TSTInfo)response).getTSA().getStringName();
                }
                return tsa;
            }
            catch(Exception e)
            {
                throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "토큰에서 인증서 subject DN 정보획득에 실패하였습니다.\n" + e.getMessage(), e.getStackTrace());
            }
        }
        throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "잘못된 데이터 입니다.");
    }
    
	/**
	 * Two checks in order: the CMS signature over the token, then the signer certificate. A
	 * signature failure sets error -3, a certificate failure sets -2, and true comes back only
	 * when both pass; stack traces are printed as a side effect.
	 */
	public boolean VerifyCertificate(byte[]  derCert)
	{

		try {
			SignedData signedData;
			// The inner try isolates parsing and signature checking so their failure gets code -3
			// instead of the outer -2.
			try {
				signedData = SignedData.getInstance(derCert);
				signedData.verify();
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("서명검증 실패");
				setError(-3,"서명검증에 실패하였습니다.\n" + e.getMessage());
				return false;
			}
			

		// Only the first SignerInfo's sid is used to pick the signer certificate; the outer catch
		// also covers a failure in this lookup.
		X509Certificate x509cert = signedData.getSignerCert(((SignerInfo) (signedData.getSignerInfos().get(0))).getSid());
		TsaCertVerifier verifier = new TsaCertVerifier();
		
			verifier.verifyCertificate(x509cert);
		}catch(Exception e) {
			e.printStackTrace();
			System.out.println("인증서 검증 실패");
			setError(-2,"인증서 검증에 실패하였습니다.\n" + e.getMessage());
			return false;
			
		}
		
		return true;
		
	}
	
	/**
	 * Both branches read tokenBytes, which only verifyPDF sets; true runs the full certificate
	 * check, false only the signature check.
	 */
	public boolean VerifyCertificate(boolean certificate) {
		if(certificate)
		{
			return VerifyCertificate(tokenBytes);
		}
		else
		{
			return VerifySignedData(tokenBytes);
		}
		
	}
	
	/**
	 * Checks only the CMS signature; on any exception it records -3 with the exception message and
	 * returns false.
	 */
	public boolean VerifySignedData(byte[]  derCert)
	{
		try {
			SignedData signedData;
			signedData = SignedData.getInstance(derCert);
			signedData.verify();
		}catch (Exception e) {
			setError(-3,"서명검증에 실패하였습니다.\n" + e.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Treats the argument as content and checks it against the token the requester received in
	 * Start.
	 */
	public boolean Verify(byte[] tokenData) throws Exception
	{	
        return Verify(tokenData, getResMessage());
    }
	
	/**
	 * Whatever the parameter names say, the first array is the content and the second is the
	 * encoded token; a null in either throws DTException instead of returning false.
	 */
	public boolean Verify(byte[] tokenData, byte[] response) throws Exception
	{

        if(tokenData == null || response == null)
        {
        	throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "검증할  입력 데이터가 없습니다.");        	
        }

        return this.Verify(new ByteArrayInputStream(tokenData), response);
    }
	
	public boolean Verify(InputStream is) throws Exception
	{
		return Verify(is, getResMessage());
	}
	
    /**
     * Picks the verifier by the CMS content type of the token, so the same call handles both
     * timestamp certificates and TSTInfo tokens.
     */
    public boolean Verify(InputStream contentStream, byte[] tokenData) throws Exception
	{
        SignedData signed = SignedData.getInstance(tokenData);
    	String Oid = signed.getContentType();

    	if(contentStream == null || tokenData == null)
        {
        	throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "검증할  입력 데이터가 없습니다.");        	
        }
        
        // This identifier marks a timestamp certificate, handled by TimestampVerifier.
        if((Oid).equals("1.2.410.200032.2.2"))
        {
			TimestampVerifier tsaVerifier = new TimestampVerifier();
			
			int rv = tsaVerifier.verifySignature(contentStream, tokenData);
			// response is replaced before rv is tested, so after a failed check the accessors
			// still report what the verifier parsed.
			response = tsaVerifier.tsaInfo;
			if(rv != 0)
			{
				// Copies the verifier's own code and message so getErr and getErrorMsg explain the
				// false return.
				setError(tsaVerifier.getLastError(), tsaVerifier.getErrorMessage());
				return false;
			}
        }
        else if(Oid.equals("1.2.840.113549.1.9.16.1.4"))
		{
			TimeStampRequester tsaRequester = new TimeStampRequester();
			int rv = tsaRequester.verifyTokenSignature(contentStream, tokenData);
			response = tsaRequester.getTstInfo();
			if(rv != 0)
			{
				setError(tsaRequester.getStatus(), tsaRequester.getStatusMessage());
				return false;
			}
		}
		else
		{
			// An unknown content type is thrown as an exception, not reported as false.
			throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "지원하지 않는 Oid입니다.");
		}
        return true;
    }
    
    /**
     * Same dispatch and response handling as Verify(InputStream, byte[]), but calls the methods
     * that compare the content's hash with the one in the token.
     */
    public boolean VerifyHash(InputStream contentStream, byte[] tokenData) throws Exception
	{
        SignedData signed = SignedData.getInstance(tokenData);
    	String Oid = signed.getContentType();

    	if(contentStream == null || tokenData == null)
        {
        	throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "검증할  입력 데이터가 없습니다.");        	
        }

        if((Oid).equals("1.2.410.200032.2.2"))
        {
			TimestampVerifier tsaVerifier = new TimestampVerifier();
			
			int rv = tsaVerifier.verifyDocumentHash(contentStream, tokenData);
			response = tsaVerifier.tsaInfo;
			if(rv != 0)
			{
				setError(tsaVerifier.getLastError(), tsaVerifier.getErrorMessage());
				return false;
			}
        }
        else if(Oid.equals("1.2.840.113549.1.9.16.1.4"))
		{
			TimeStampRequester tsaRequester = new TimeStampRequester();
			int rv = tsaRequester.verifyResponse(contentStream, tokenData);
			response = tsaRequester.getTstInfo();
			if(rv != 0)
			{
				setError(tsaRequester.getStatus(), tsaRequester.getStatusMessage());
				return false;
			}
		}
		else
		{
			throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "지원하지 않는 Oid입니다.");
		}
        return true;
    }

    /**
     * isHashData tells the verifiers whether contentHash is already a digest; verifyPDF passes
     * false together with the raw signed bytes.
     */
    public boolean VerifyHash(byte[] contentHash, byte[] tokenData, boolean isHashData) throws Exception {
        SignedData signed = SignedData.getInstance(tokenData);
        String Oid = signed.getContentType();

        if(contentHash == null || tokenData == null)
        {
        	throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "검증할  입력 데이터가 없습니다.");
        }

        if((Oid).equals("1.2.410.200032.2.2"))
        {
			TimestampVerifier tsaVerifier = new TimestampVerifier();
			
			int rv = tsaVerifier.verifySignedHash(contentHash, tokenData, isHashData);
			response = tsaVerifier.tsaInfo;
			if(rv != 0)
			{
				setError(tsaVerifier.getLastError(), tsaVerifier.getErrorMessage());
				return false;
			}
        }
        else if(Oid.equals("1.2.840.113549.1.9.16.1.4"))
		{
			TimeStampRequester tsaRequester = new TimeStampRequester();
			int rv = tsaRequester.verifyTokenWithHash(contentHash, tokenData, isHashData);
			response = tsaRequester.getTstInfo();
			if(rv != 0)
			{
				setError(tsaRequester.getStatus(), tsaRequester.getStatusMessage());
				return false;
			}
		}
		else
		{
			throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "지원하지 않는 Oid입니다.");
		}
		return true;
    }
    
    /**
     * Equivalent to the three-argument VerifyHash with isHashData true, so contentHash must
     * already be the digest.
     */
    public boolean VerifyHash(byte[] contentHash, byte[] tokenData) throws Exception
	{
        SignedData signed = SignedData.getInstance(tokenData);
    	String Oid = signed.getContentType();

    	if(contentHash == null || tokenData == null)
        {
        	throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "검증할  입력 데이터가 없습니다.");        	
        }

        if((Oid).equals("1.2.410.200032.2.2"))
        {
			TimestampVerifier tsaVerifier = new TimestampVerifier();
			
			int rv = tsaVerifier.verifySignedHash(contentHash, tokenData, true);
			response = tsaVerifier.tsaInfo;
			if(rv != 0)
			{
				setError(tsaVerifier.getLastError(), tsaVerifier.getErrorMessage());
				return false;
			}
        }
        else if(Oid.equals("1.2.840.113549.1.9.16.1.4"))
		{
			TimeStampRequester tsaRequester = new TimeStampRequester();
			int rv = tsaRequester.verifyTokenWithHash(contentHash, tokenData, true);
			response = tsaRequester.getTstInfo();
			if(rv != 0)
			{
				setError(tsaRequester.getStatus(), tsaRequester.getStatusMessage());
				return false;
			}
		}
		else
		{
			throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "지원하지 않는 Oid입니다.");
		}
        return true;
    }
    
    /**
     * Returns false with an error code for each layout problem it detects. The byte ranges are
     * assembled and validated, the token hex is located and decoded, and the whole result goes
     * through VerifyHash. Only DVException is turned into a false return in the parsing block;
     * runtime exceptions such as NumberFormatException from malformed numbers reach the caller.
     */
    public boolean verifyPDF(byte[] data)
    {
        try
        {
            PdfSignatureData pdfData = new PdfSignatureData(data);
            byte[] pdf = pdfData.getPdfData();
            
            int[] xref = null;
            // Object offsets from a classic xref table, sorted; null sends the code to the
            // compressed cross-reference stream instead.
            xref = getXREF(pdf);
            if(xref != null)
            {
                // setByteRange here stores object offsets, not a signature range;
                // findByteStringValPos, findSpecificStrPos and getImprintInfo later read them back
                // as the borders of object regions.
                pdfData.setByteRange(xref);
            }
            else
            {
                try
                {
                    xref = getXREFStream(pdf);
                    if(xref != null)
                    {
                        pdfData.setByteRange(xref);
                    }
                    else
                    {
                        // Thrown inside its own try, so the catch rewraps it with the same code
                        // and message as any other failure in the stream parse.
                        throw new DVException(ErrorCode.ERR_NOT_XREF, "PDF 문서내에 XREF 정보검색에 실패했습니다.");
                    }
                }
                catch(Exception e)
                {
                    throw new DVException(ErrorCode.ERR_NOT_XREF, "PDF 문서내에 XREF 정보검색에 실패했습니다.");
                }
            }
            
            try
            {
                // Image geometry is optional: any exception is swallowed and the image fields keep
                // their earlier values.
                parseSigImgInfo(xref, pdf);
            }
            catch(Exception e)
            {
            }
            
            int byteRangePos = 0;
            // Index of the first digit inside the /ByteRange brackets, taken from the last object
            // that has one, or -1.
            byteRangePos = findByteStringValPos(pdfData.getByteRange(), pdf);
            if(byteRangePos < 0)
            {
                throw new DVException(ErrorCode.ERR_NOT_BYTERANGEINFO, "PDF 문서내에 ByteRange정보가 없거나 잘못되었습니다.");
            }
            else
            {
                // Index of the last byte before the closing ']'; getStrStartPos returns -1 when no
                // ']' follows, which makes this -2 and fails the check.
                int ByteRangeTailPos = getStrStartPos("]", byteRangePos, pdf) - 1;
                if(ByteRangeTailPos < 0)
                {
                    throw new DVException(ErrorCode.ERR_NOT_BYTERANGEINFO, "PDF 문서내에 ByteRange 끝부분이 존재하지 않습니다.");
                }
                
                // Holds the bracket contents, e.g. "0 840 20000 500" without the brackets.
                byte[] ByteRangeVal = new byte[ByteRangeTailPos - byteRangePos + 1];
                System.arraycopy(pdf, byteRangePos, ByteRangeVal, 0, ByteRangeVal.length);
                String[] ByteRange = null;
                
                String ImprintInfoStd = "ImprintInfo";
                String[] ImprintInfoVal = null;
                // ImprintInfo is looked for only after the ByteRange array; when absent,
                // imprintPos stays -1, which later selects the plain range path.
                int imprintPos = getStrStartPos(ImprintInfoStd, ByteRangeTailPos, pdf);
                if(imprintPos > 0)
                {
                    // The '[' must start within the 2 bytes after the keyword; the search returns
                    // the bracket's index, and the increment below moves to the first value.
                    imprintPos = getStrEndPos("[", imprintPos + ImprintInfoStd.length(), 2, pdf);
                    if(imprintPos == -1)
                    {
                        throw new DVException(ErrorCode.ERR_NOT_IMPRINTINFO, "ImprintInfo의 시작시점을 찾지못했습니다.");
                    }
                    else
                    {
                        imprintPos++;
                        // Length is the index of the next ']' minus imprintPos, so the slice stops
                        // just before that bracket.
                        byte[] strVal = new byte[getStrStartPos("]", imprintPos, pdf) - 1 - imprintPos + 1];
                        System.arraycopy(pdf, imprintPos, strVal, 0, strVal.length);
                        ImprintInfoVal = new String(strVal).split(pdfData.padding);
                    }
                }
                String val = new String(ByteRangeVal);
                // Splits on the padding string of PdfSignatureData, yielding alternating start and
                // length tokens.
                ByteRange = val.split(pdfData.padding);
                
                // Needs at least one pair and an even count, since values are read as start and
                // length pairs.
                if(ByteRange.length < 2 || ByteRange.length % 2 != 0)
                {
                    throw new DVException(ErrorCode.ERR_NOT_BYTERANGEINFO, "ByteRange의 값이 잘못설정되어 있습니다.");
                }
                
                int fileLenth = pdf.length;
                int lastIndex = 0;
                int lastVal = 0;
                // Finds the pair with the largest start. With "0 840 20000 500": pair 0 starts at
                // 0 and never beats the initial 0, pair 2 starts at 20000, so lastIndex becomes 2.
                for(int i = 0; i < ByteRange.length; i += 2)
                {
                    if(Integer.parseInt(ByteRange[i]) > lastVal)
                    {
                        lastIndex = i;
                        lastVal = Integer.parseInt(ByteRange[i]);
                    }
                }
                
                // When that pair is not the first and stops before the file end, its length is
                // stretched to the end. With a file of 21000 bytes: 20000 + 500 < 21000, so the
                // length becomes 1000.
                if(lastIndex != 0)
                {
                    int lastBlockEndPos = fileLenth - Integer.parseInt(ByteRange[lastIndex]);
                    if((Integer.parseInt(ByteRange[lastIndex]) + Integer.parseInt(ByteRange[lastIndex + 1])) < fileLenth)
                    {
                        ByteRange[lastIndex + 1] = String.valueOf(lastBlockEndPos);
                    }
                }
                
                int[] nByteRange;
                if(imprintPos != -1)
                {
                    // Two extra slots hold the imprint stream's start and length, which
                    // getImprintInfo sets, so it must run before they are read.
                    nByteRange = new int[ByteRange.length + 2];
                    for(int i = 0; i < ByteRange.length; i++)
                    {
                        nByteRange[i] = Integer.parseInt(ByteRange[i]);
                    }
                    
                    int[] imprintPos2 = getImprintInfo(ImprintInfoVal, pdfData);
                    nByteRange[ByteRange.length] = pdfData.offset;
                    nByteRange[ByteRange.length + 1] = pdfData.index;
                    // Splits the appended stream range around the two imprint spans so those bytes
                    // drop out of the signed data.
                    nByteRange = mergeTwoRange(imprintPos2, nByteRange, ByteRange.length);
                }
                else
                {
                    nByteRange = new int[ByteRange.length];
                    for(int i = 0; i < ByteRange.length; i++)
                    {
                        nByteRange[i] = Integer.parseInt(ByteRange[i]);
                    }
                }
                
                // Every pair needs a non-negative start and length and a start not past the file;
                // a length running past the end is clipped. Start 20000, length 1500 in a
                // 21000-byte file gives 1000.
                for(int i = 0; i < nByteRange.length; i += 2)
                {
                    if(nByteRange[i] < 0 || nByteRange[i + 1] < 0 || nByteRange[i] > pdf.length)
                    {
                        throw new DVException(ErrorCode.ERR_NOT_BYTERANGEINFO, "ByteRange의 값이 잘못설정되어 있습니다.");
                    }
                    if(nByteRange[i + 1] > pdf.length - nByteRange[i])
                    {
                        nByteRange[i + 1] = pdf.length - nByteRange[i];
                    }
                }
                
                // Summed in a long so lengths that overflow an int are caught before allocation.
                long totalLength = 0;
                for(int i = 1; i < nByteRange.length; i += 2)
                {
                    totalLength = totalLength + nByteRange[i];
                }
                if(totalLength > Integer.MAX_VALUE)
                {
                    throw new DVException(ErrorCode.ERR_NOT_BYTERANGEINFO, "ByteRange의 값이 잘못설정되어 있습니다.");
                }
                int signValLength = (int)totalLength;
                byte[] signedData = new byte[signValLength];
                
                int index = 0;
                // Copies each range in order; zero-length pairs left by mergeTwoRange add nothing.
                for(int i = 0; i < nByteRange.length; i += 2)
                {
                    System.arraycopy(pdf, nByteRange[i], signedData, index, nByteRange[i + 1]);
                    index = index + nByteRange[i + 1];
                }
                pdfData.setData(signedData);
                
                byte[] strVal = null;
                // Looks for the pair whose slice ends just before the Contents value, and takes
                // the hex text from that gap.
                for(int i = 0; i < nByteRange.length; i += 2)
                {
                    // The window starts contentsKey.length()+2 bytes before the slice end E and
                    // spans contentsKey.length()+5 bytes, so the key's last byte must lie from E-3
                    // to E+2.
                    int contentsStart = nByteRange[i] + nByteRange[i + 1] - pdfData.contentsKey.length() - 2;
                    int contentsEnd = getStrEndPos(pdfData.contentsKey, contentsStart, pdfData.contentsKey.length() + 5, pdf);
                    if(contentsEnd == -1)
                    {
                        continue;
                    }
                    
                    contentsStart = nByteRange[i] + nByteRange[i + 1];
                    // A range of 1 tests only the byte at E: the gap must begin with '<'.
                    contentsEnd = getStrEndPos("<", contentsStart, 1, pdf);
                    if(contentsEnd == -1)
                    {
                        throw new DVException(ErrorCode.ERR_PARSE_TOKEN, "Contents<시작위치가 존재하지 않습니다.");
                    }
                    else
                    {
                        contentsStart = contentsEnd + 1;
                    }
                    
                    // "3082"가 없으면 시작위치를 24바이트 뒤로 옮김
                    contentsEnd = getStrEndPos("3082", contentsStart, 24, pdf);
                    if(contentsEnd == -1)
                        contentsStart = contentsStart + 24;
                    
                    // First '>' after the hex start; the decrement below makes contentsEnd the
                    // last hex character.
                    contentsEnd = getStrEndPos(">", contentsStart, pdf);
                    
                    if(contentsEnd < 0)
                    {
                        throw new DVException(ErrorCode.ERR_PARSE_TOKEN, "Contents 끝부분 위치 획득에 실패하였습니다.");
                    }
                    else
                    {
                        contentsEnd--;
                    }
                    
                    // If the byte now at contentsEnd is itself '>', the end moves back one more.
                    int tailPos = getStrEndPos(">", contentsEnd, 1, pdf);
                    if(tailPos != -1)
                    {
                        contentsEnd = contentsEnd - 1;
                    }
                    
                    // A run of 16 zero characters is treated as padding. If the run begins at 100,
                    // the match ends at 115 and contentsEnd becomes 99, the last character before
                    // the run.
                    String zeromark = "0000000000000000";
                    int zeropos = getStrEndPos(zeromark, contentsStart, contentsEnd - contentsStart, pdf);
                    if(zeropos > 0)
                    {
                        contentsEnd = zeropos - zeromark.length();
                    }
                    
                    int len = contentsEnd - contentsStart + 1;
                    // Hex needs whole byte pairs; a 7-character run becomes 8.
                    if(len % 2 == 1)
                    {
                        len++;
                    }
                    
                    // The buffer is 8 bytes longer than the hex run, and here all of them are
                    // copied from the PDF.
                    strVal = new byte[len + 8];
                    System.arraycopy(pdf, contentsStart, strVal, 0, strVal.length);
                    pdfData.setFieldName(new String(strVal));
                    
                    break;
                }
                
                // No pair matched: search the whole file from the start for the ByteRange key,
                // then Contents within the next 1000 bytes.
                if(strVal == null)
                {
                    int contentsStart = 0;
                    contentsStart = getStrEndPos(pdfData.byteRangeKey, contentsStart, pdf.length - 10, pdf);
                    if(contentsStart != -1)
                    {
                        int contentsEnd = getStrEndPos(pdfData.contentsKey, contentsStart, 1000, pdf);
                        // The marker must appear within 30 bytes after the Contents key; the match
                        // returns its last character, so subtracting 3 lands on its first.
                        contentsEnd = getStrEndPos("3082", contentsEnd, 30, pdf);
                        if(contentsEnd == -1)
                        {
                            throw new DVException(ErrorCode.ERR_PARSE_TOKEN, "시점확인 토큰 정보 추출에 실패하였습니다.");
                        }
                        else
                        {
                            contentsStart = contentsEnd - 3;
                        }
                        
                        contentsEnd = getStrEndPos(">", contentsStart, pdf);
                        
                        if(contentsEnd < 0)
                        {
                            throw new DVException(ErrorCode.ERR_PARSE_TOKEN, "Contents 끝부분 위치 획득에 실패하였습니다.2");
                        }
                        else
                        {
                            contentsEnd--;
                        }
                        
                        int tailPos = getStrEndPos(">", contentsEnd, 1, pdf);
                        if(tailPos != -1)
                        {
                            contentsEnd = contentsEnd - 1;
                        }
                        
                        String zeromark = "0000000000000000";
                        int zeropos = getStrEndPos(zeromark, contentsStart, contentsEnd - contentsStart, pdf);
                        if(zeropos > 0)
                        {
                            contentsEnd = zeropos - zeromark.length();
                        }
                        
                        int len = contentsEnd - contentsStart + 1;
                        if(len % 2 == 1)
                            len++;
                        
                        strVal = new byte[len + 8];
                        // Copies len bytes, so the 8 extra bytes stay zero here.
                        System.arraycopy(pdf, contentsStart, strVal, 0, strVal.length - 8);
                        pdfData.setFieldName(new String(strVal));
                    }
                }
            }
            
            // The concatenated ranges assembled above become the content passed to VerifyHash.
            signedContent = pdfData.getData();
            String sign = pdfData.getFieldName();
            
            try
            {
                // Hex decoding is done by reflection; if the decode method cannot be found or
                // invoked, the method named a is tried, and only when both fail does a DVException
                // follow.
                tokenBytes = (byte[])Hex.class.getMethod("decode", new Class[] { String.class }).invoke(Hex.class, new Object[] { sign });
            }
            catch(Exception e)
            {
                try
                {
                    tokenBytes = (byte[])Hex.class.getMethod("a", new Class[] { String.class }).invoke(Hex.class, new Object[] { sign });
                }
                catch(Exception e1)
                {
                    throw new DVException(ErrorCode.ERR_PARSE_TOKEN, "타임스탬프 추출 실패\n" + e1.toString());
                }
            }
        }
        catch(DVException e)
        {
            // Turns any layout DVException into a false return with its own code and message.
            setError(e.getLastError(), e.getMessage());
            return false;
        }
        
        try
        {
            // The raw signed bytes go in with isHashData false; any exception there is recorded as
            // ERR_VERIFY_HASH.
            return VerifyHash(signedContent, tokenBytes, false);
        }
        catch(Exception e)
        {
            setError(ErrorCode.ERR_VERIFY_HASH, "해쉬값 비교에 실패하였습니다\n" + e.getMessage());
            return false;
        }
    }
    
    /**
     * Reads the whole file into memory and delegates to verifyPDF(byte[]); an IOException gives
     * ERR_READ_FILE, and the stream is closed in finally.
     */
    public boolean verifyPDF(String pdf)
    {
        File file = new File(pdf);
        FileInputStream fis = null;
        byte[] fileBytes = null;
        
        try
        {
            fis = new FileInputStream(file);
            // The file length is cast to int and filled with one read call.
            fileBytes = new byte[(int)file.length()];
            fis.read(fileBytes);
            
            return verifyPDF(fileBytes);
        }
        catch(IOException e)
        {
            setError(ErrorCode.ERR_READ_FILE, "해당 파일을 읽을 수 없습니다");
            return false;
        }
        finally
        {
            try
            {
                if (fis != null)
                    fis.close();
            }
            catch (IOException e)
            {
            }
        }
    }
    
    /**
     * Parses the token the requester received in Start.
     */
    public void Parse() throws Exception {
    	Parse(getResMessage());
    }
    
	public void Parse(byte[] response) throws Exception
	{
        // Only the content type decides the parser; the signature is not verified here.
        SignedData signed = SignedData.getInstance(response);
    	String Oid = signed.getContentType();
        
        if((Oid).equals("1.2.410.200032.2.2"))
		{
            TimestampVerifier tsaVerifier = new TimestampVerifier();
            try
            {
                // Parse errors are wrapped as ERR_PARSE_MESSAGE with the original message and
                // stack trace; a bare TimestampVerifier is used only to hold the result.
                tsaVerifier.tsaInfo = TsaCertificateInfo.parse(response);
                tsaVerifier.certInfo = tsaVerifier.tsaInfo.getCertInfo();
            }
            catch(Exception e)
            {
                throw new DTException(ErrorCode.ERR_PARSE_MESSAGE, "증명서 파싱중 에러가 발생하였습니다.\n" + e.getMessage(), e.getStackTrace());
            }
			this.response = tsaVerifier.tsaInfo;
		}
		else if(Oid.equals("1.2.840.113549.1.9.16.1.4"))
		{
			TimeStampRequester tsaRequester = new TimeStampRequester();
			// Exceptions from parseResponse are not caught here and reach the caller unchanged.
			tsaRequester.parseResponse(response);
			this.response = tsaRequester.getTstInfo();
		}
		else
		{
			throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "지원하지 않는 Oid입니다.");
		}
    }
    
    /**
     * Sole writer of errorCode and errorMessage; every failure path of the boolean methods goes
     * through it.
     */
    private void setError(int code, String msg)
    {
        errorCode = code;
        errorMessage = msg;
    }
    public int getErr()
    {
        return errorCode;
    }
 
    public String getErrorMsg()
    {
        return errorMessage;
   }

	/**
	 * Stores the ID as the requester's extension name; setReqOption with REQUESTER_ID does the
	 * same.
	 */
	public void setReqID(String Id) {
		client.setExtensionName(Id);
		
	}
	
	/**
	 * Stores the password as the requester's extension value; setReqOption with REQUESTER_PASSWORD
	 * does the same.
	 */
	public void setReqPWD(String Pwd) {
		client.setExtensionValue(Pwd);
		
	}
	
	public String getIssuer() throws DTException
	{
		// Returns null for a policy not in issuerByPolicy; a DTException from getTstPolicy when
		// nothing is parsed passes through.
		return issuerByPolicy.get(getTstPolicy());
	}
	
	public static final int TSASERVER_ENOTE = 1;

    public static final int TSASERVER_KFTC = 2;

    public static final int TSASERVER_KOSCOM = 3;

    public static final int TSASERVER_LGCNS = 4;

    public static final int TSASERVER_HANAINS = 5;

    public static final int TSASERVER_DCARQUEST = 5;

    public static final int TSASERVER_CROSSCERT = 6;

    /**
     * Fixed map from policy identifier strings to short issuer labels, filled once in the static
     * block and read only by getIssuer.
     */
    private static final HashMap<String, String> issuerByPolicy = new HashMap<String, String>();
    static{
        issuerByPolicy.put("1.2.410.200043.1.1.7", "HANAINS");
        issuerByPolicy.put("1.2.410.200032.1.14", "LGCNS");
        issuerByPolicy.put("1.2.840.113549.1.1.11", "KOSCOM");
        issuerByPolicy.put("1.2.410.100001.2.1.7.2", "GTSA");
        issuerByPolicy.put("1.2.410.200004.2.1", "KFTC");
        issuerByPolicy.put("2.5.29.32.0", "CROSSCERT");
    }

	public static final String REQUESTER_ID = "REQ_ID";

    public static final String REQUESTER_PASSWORD = "REQ_PWD";
    
    /**
     * A null name or value and an unrecognized name are ignored without error.
     */
    public void setReqOption(String name, String value)
    {
        if((name == null) || (value == null))
            return;
        
        if(name.equals(REQUESTER_ID))
        {
            client.setExtensionName(value);
        }
        else if(name.equals(REQUESTER_PASSWORD))
        {
            client.setExtensionValue(value);
        }
    }
    
    /**
     * Fixed byte content whose first 242 bytes getImprintInfo copies over the imprint stream of
     * encrypted documents.
     */
    private final byte[] imprintTemplate = { 113, 10, 49, 32, 49, 50, 32, 50, 53, 57, 46, 57, 49, 55, 32, 50, 57, 46, 48, 52, 51, 53,
            32, 114, 101, 10, 87, 42, 32, 110, 10, 113, 10, 49, 32, 48, 32, 48, 32, 49, 32, 49, 32, 49, 50, 32, 99, 109,
            10, 49, 32, 49, 32, 50, 53, 55, 46, 57, 49, 55, 32, 50, 55, 46, 48, 52, 51, 53, 32, 114, 101, 10, 87, 32,
            110, 10, 49, 32, 48, 32, 48, 32, 49, 32, 45, 49, 32, 45, 49, 50, 32, 99, 109, 10, 48, 32, 103, 10, 49, 32,
            105, 32, 10, 47, 82, 101, 108, 97, 116, 105, 118, 101, 67, 111, 108, 111, 114, 105, 109, 101, 116, 114, 105,
            99, 32, 114, 105, 10, 66, 84, 10, 47, 84, 49, 95, 48, 32, 49, 32, 84, 102, 10, 54, 46, 51, 32, 48, 32, 48,
            32, 54, 46, 51, 32, 48, 55, 46, 56, 32, 50, 56, 46, 52, 56, 54, 49, 32, 84, 109, 10, 40, 32, 50, 48, 49, 51,
            47, 48, 52, 47, 51, 48, 92, 114, 41, 84, 106, 10, 48, 32, 45, 49, 46, 48, 53, 50, 32, 84, 68, 10, 40, 32,
            32, 49, 48, 58, 51, 49, 58, 53, 55, 92, 114, 41, 84, 106, 10, 84, 42, 10, 40, 32, 32, 32, 32, 32, 75, 83,
            84, 32, 41, 84, 106, 10, 69, 84, 10, 81, 32, 81, 32, 10 };
    
    /**
     * Signature image geometry from the last parseSigImgInfo that found a signature rectangle;
     * these persist across verifyPDF calls and stay 0 until one succeeds.
     */
    private int imageXPos = 0;

    private int imageYPos = 0;

    private int imageWidth = 0;

    private int imageHeight = 0;
    
    /**
     * Locates the imprint stream object named in ImprintInfo and returns two spans inside it as
     * absolute start and length pairs. It also stores the stream's start and length in
     * pdfData.offset and pdfData.index, which verifyPDF reads right after this call.
     */
    public int[] getImprintInfo(String[] ImprintInfoVal, PdfSignatureData pdfData) throws DVException
    {
        int[] imprintPos = new int[4];
        byte[] pdf = pdfData.getPdfData();
        // Tokens 10 and 11 form the first relative start and length, tokens 13 and 14 the second;
        // fewer than 15 tokens throws ArrayIndexOutOfBoundsException.
        imprintPos[0] = Integer.parseInt(ImprintInfoVal[10]);
        imprintPos[1] = Integer.parseInt(ImprintInfoVal[11]);
        imprintPos[2] = Integer.parseInt(ImprintInfoVal[13]);
        imprintPos[3] = Integer.parseInt(ImprintInfoVal[14]);
        
        // Tokens 7 and 8 build an object header such as "12 0 obj".
        String IObjdef = ImprintInfoVal[7] + " " + ImprintInfoVal[8] + " obj";
        int IObjStartPos = 0;
        int IObjEndPos = 0;
        // Searches the object regions from the last offset backward and returns the index where
        // the header begins.
        IObjStartPos = findSpecificStrPos(IObjdef, pdfData.getByteRange(), pdf);
        if(IObjStartPos < 0)
        {
            throw new DVException(ErrorCode.ERR_NOT_BYTERANGEINFO, "인영정보를 정의한 Object의 시작위치를 찾는데 실패했습니다.");
        }
        // The stream data starts one byte past the end of the "stream" keyword.
        IObjEndPos = getStrEndPos("stream", IObjStartPos, pdf);
        if(IObjEndPos > 0)
        {
            IObjStartPos = IObjEndPos + 1;
        }
        else
        {
            throw new DVException(ErrorCode.ERR_NOT_BYTERANGEINFO, "인영정보를 정의한 Object의 시작위치를 찾는데 실패했습니다.");
        }
        // getStrStartPos returns the first byte of "endstream", so after the decrement the end is
        // the byte before it.
        IObjEndPos = getStrStartPos("endstream", IObjStartPos, pdf);
        IObjEndPos--;
        
        boolean isEncryptedFile = false;
        String keyword = "/Encrypt";
        // Any /Encrypt after the first byte marks the file as encrypted.
        int objPos = getStrStartPos(keyword, 0, pdf);
        if(objPos > 0)
        {
            isEncryptedFile = true;
        }
        
        if(!isEncryptedFile)
        {
            int skip = 0;
            // Skips up to 10 space, CR or LF bytes that follow the keyword.
            for(int i = 0; i < 10; ++i)
            {
                if((pdf[IObjStartPos + i] == ' ') || (pdf[IObjStartPos + i] == '\r') || (pdf[IObjStartPos + i] == '\n'))
                {
                    skip++;
                }
                else
                {
                    break;
                }
            }
            IObjStartPos = IObjStartPos + skip;
        }
        else
        {
            // For encrypted files the stream is taken as the last 242 bytes before "endstream".
            IObjStartPos = IObjEndPos - 242;
        }
        
        pdfData.offset = IObjStartPos;
        if(IObjEndPos > 0)
        {
            // The length stored is end minus start, one less than the inclusive span.
            pdfData.index = IObjEndPos - IObjStartPos;
        }
        else
        {
            throw new DVException(ErrorCode.ERR_NOT_BYTERANGEINFO, "인영정보를 정의한 Object의 마지막위치를 찾는데 실패했습니다.");
        }
        
        /* 암호화된 문서는 인영 스트림 끝부분을 고정 템플릿으로 덮어씀 */
        if(isEncryptedFile)
        {
            // Overwrites 242 bytes of the array returned by getPdfData, starting at the stream
            // start.
            System.arraycopy(imprintTemplate, 0, pdf, IObjStartPos, 242);
        }
        
        // Makes the relative starts absolute. With the stream at 5000 and tokens 120, 30, 300, 40
        // the result is {5120, 30, 5300, 40}.
        for(int i = 0; i < imprintPos.length; i += 2)
        {
            imprintPos[i] = IObjStartPos + imprintPos[i];
        }
        return imprintPos;
    }

	/**
	 * Copies range2, then for each start and length pair in range1 splits any later range that
	 * strictly contains that start, cutting out the range1 span. Pairs before byteRangeLen, which
	 * came from the PDF's ByteRange, are never split. The result has range1.length+4 spare slots
	 * that stay zero pairs when unused.
	 */
	public int[] mergeTwoRange(int[] range1, int[] range2, int byteRangeLen)
	{
		int[] range = new int[range2.length + range1.length + 4];
		
		for(int i = 0; i < range2.length; i++)
		{
			range[i] = range2[i];
		}
		
		// Zeroes the six slots right after range2, which already start at zero in a new Java
		// array.
		for(int i = 0; i < 6; i++)
		{
			range[range2.length + i] = 0;
		}
		
		for(int j = 0; j < range1.length; j += 2)
		{
			for(int k = 0; k < range.length - 2; k += 2)
			{
				// Zero pairs are free slots and are skipped.
				if((range[k] == 0) && (range[k + 1] == 0))
				{
					
				}
				else
				{
					if(k < byteRangeLen)
					{
						continue;
					}
					
					// Range (5000, 500) with span (5120, 30) becomes (5000, 120) and (5150, 350);
					// a second span (5300, 40) then splits (5150, 350) into (5150, 150) and (5340,
					// 160).
					if((range[k] < range1[j]) && ((range[k] + range[k + 1]) > range1[j]))
					{
						// Shifts every later pair two slots right to make room for the second half
						// of the split.
						for(int i = range.length - 1; i > k + 3; i -= 2)
						{
							range[i] = range[i - 2];
							range[i - 1] = range[i - 3];
						}
						// Keeps the old length so the tail length can be computed after the head
						// is cut.
						int temp = range[k + 1];
						
						range[k + 1] = range1[j] - range[k];
						range[k + 2] = range1[j] + range1[j + 1];
						range[k + 3] = range[k] + temp - range[k + 2];
					}
				}
			}
		}
		return range;
	}

    /* 일반 xref 구하기 */
	public int[] getXREF(byte[] pdf)
	{
		// Reads the decimal offset after startxref, then collects object offsets from the classic
		// xref table there, sorted. Returns null when startxref is not in the last 30 bytes or the
		// table yields nothing.
		String defXREF = "startxref";
        int XREFvalStartPos = 0;
        int XREFvalEndPos = 0;
        int objectNumber = 0;
        int cnt = 0;
        int[] nByteRange = null;

        // Only the last 30 bytes are searched; for a file shorter than 30 bytes the negative
        // offset makes the search return -1, hence null.
        XREFvalStartPos = getStrEndPos(defXREF, pdf.length - 30, pdf);
        if (XREFvalStartPos < 0) {
            return null;
        }
        // Moves past the last character of "startxref".
        XREFvalStartPos++;

        // Skips up to three CR or LF bytes before the number.
        for (int i = XREFvalStartPos; cnt < 3; i++, cnt++) {
            if ((pdf[i] == '\r') || (pdf[i] == '\n')) {
                XREFvalStartPos++;
            } else {
                break;
            }

        }
        XREFvalStartPos = XREFvalStartPos + objectNumber;
        // The number ends before "%%EOF".
        XREFvalEndPos = getStrStartPos("%%EOF", XREFvalStartPos, pdf);
		XREFvalEndPos = XREFvalEndPos - 1;
		cnt = 3;
		objectNumber = 0;
		int dummy = 0;
		// Walks back over CR and LF bytes before "%%EOF" so only the digits remain.
		for(int i = XREFvalEndPos; cnt > 0; i--, cnt++)
		{
			if((pdf[i] == '\r') || (pdf[i] == '\n'))
                        {
				dummy++;
                        }
                        else
                        {
                                break;
                        }
                }
		XREFvalEndPos = XREFvalEndPos - dummy;
		byte[] XREFval = new byte[XREFvalEndPos - XREFvalStartPos + 1];
		System.arraycopy(pdf, XREFvalStartPos, XREFval, 0, XREFvalEndPos - XREFvalStartPos + 1);
		
		// Parses the digits as the byte offset of the xref section.
		int xrefpos = Integer.parseInt(new String(XREFval));
		
		nByteRange = readXref(xrefpos, pdf);
		if(nByteRange != null)
		{
			// Sorted so each object's region runs from one offset to the next, as
			// findSpecificStrPos and findByteStringValPos expect.
			Arrays.sort(nByteRange);
		}
		
		return nByteRange;
	}
    
    /* xRefstream에서 xref 구하기 */
    public int[] getXREFStream(byte[] pdf) throws DataFormatException
    {
        // Parses the compressed cross-reference stream found at the startxref offset and returns
        // the second field of every entry, sorted.
        String defXREF = "startxref";
        int XREFvalStartPos = 0;
        int XREFvalEndPos = 0;
        int objectNumber = 0;
        int cnt = 0;
        
        XREFvalStartPos = getStrEndPos(defXREF, pdf.length - 30, pdf);
        XREFvalStartPos++;
        
        for(int i = XREFvalStartPos; cnt < 3; i++, cnt++)
        {
            if((pdf[i] == '\r') || (pdf[i] == '\n'))
            {
                XREFvalStartPos++;
            }
            else
                break;
        }
        XREFvalStartPos = XREFvalStartPos + objectNumber;
        XREFvalEndPos = getStrStartPos("%%EOF", XREFvalStartPos, pdf);
        XREFvalEndPos = XREFvalEndPos - 1;
        cnt = 3;
        objectNumber = 0;
        int dummy = 0;
        for(int i = XREFvalEndPos; cnt > 0; i--, cnt++)
        {
            if((pdf[i] == '\r') || (pdf[i] == '\n'))
            {
                dummy++;
            }
            else
                break;
        }
        XREFvalEndPos = XREFvalEndPos - dummy;
        byte[] XREFval = new byte[XREFvalEndPos - XREFvalStartPos + 1];
        System.arraycopy(pdf, XREFvalStartPos, XREFval, 0, XREFvalEndPos - XREFvalStartPos + 1);
        
        int xrefpos = Integer.parseInt(new String(XREFval));
        
        // Field widths come from the first /W after the xref offset.
        String wKeyword = "/W";
        int wObjStartPos = 0;
        wObjStartPos = getStrEndPos(wKeyword, xrefpos, pdf);
        
        int wStartPos = 0;
        int wEndPos = 0;
        
        // The widths lie between the next '[' and the next ']', with outer spaces trimmed.
        wStartPos = getStrEndPos("[", wObjStartPos, pdf);
        wStartPos = wStartPos + 1;
        wEndPos = getStrStartPos("]", wObjStartPos, pdf);
        wEndPos = wEndPos - 1;

        byte[] wVal = new byte[wEndPos - wStartPos + 1];
        System.arraycopy(pdf, wStartPos, wVal, 0, wEndPos - wStartPos + 1);
        String wArrVal = (new String(wVal)).trim();
        // Widths are split on single spaces, e.g. "1 2 1" gives widths 1, 2 and 1.
        String[] wArray = wArrVal.split(" ");
        
        String strmKeyword = "stream";

        int StartPos = 0;
        int EndPos = 0;
        int cnt2 = 0;
        int objectNumber2 = 0;
        // Stream data starts after "stream" and any following CR or LF bytes, and ends before
        // "endstream" with trailing CR or LF bytes dropped.
        StartPos = getStrEndPos(strmKeyword, xrefpos, pdf);
        StartPos = StartPos + 1;
        
        for(int i = StartPos; cnt2 < 3; i++, cnt2++)
        {
            if((pdf[i] == '\r') || (pdf[i] == '\n'))
            {
                StartPos++;
            }
            else
                break;
        }
        StartPos = StartPos + objectNumber2;
        EndPos = getStrStartPos("endstream", StartPos, pdf);
        EndPos = EndPos - 1;

        cnt2 = 3;
        objectNumber2 = 0;

        int dummy2 = 0;

        for(int i = EndPos; cnt2 > 0; i--, cnt2++)
        {
            if((pdf[i] == '\r') || (pdf[i] == '\n'))
            {
                dummy2++;
            }
            else
                break;

        }
        EndPos = EndPos - dummy2;
        byte[] Val2 = new byte[EndPos - StartPos + 1];

        System.arraycopy(pdf, StartPos, Val2, 0, EndPos - StartPos + 1);
        
        // Inflates with java.util.zip, doubling the buffer while output is still pending, e.g.
        // 1024 to 2048 bytes; it stops when finished or when more input or a dictionary is needed.
        Inflater decompresser = new Inflater();
        decompresser.setInput(Val2, 0, Val2.length);
        byte[] result = new byte[1024];
        int resultlength = decompresser.inflate(result);
        while(!decompresser.finished() && !decompresser.needsInput() && !decompresser.needsDictionary())
        {
            result = Arrays.copyOf(result, result.length * 2);
            resultlength = resultlength + decompresser.inflate(result, resultlength, result.length - resultlength);
        }
        byte[] realResult = new byte[resultlength];

        decompresser.end();

        System.arraycopy(result, 0, realResult, 0, resultlength);
        
        int index = 0;
        int dataCnt = 0;
        // Sized to one slot per 4 bytes of output, so entries of at least 4 bytes fit; unused
        // slots stay 0.
        int[] input = new int[resultlength / 4];
        
        // Reads entries field by field as big-endian numbers. With widths 1 2 1, the entry bytes
        // 01 00 0F 00 give fields 1, 15 and 0.
        while(index < resultlength)
        {
            for(int i = 0; i < wArray.length; i++)
            {
                int parseNum = 0;
                parseNum = Integer.parseInt(wArray[i]);
                byte[] value = new byte[parseNum];
                System.arraycopy(realResult, index, value, 0, parseNum);
                index = index + parseNum;
                if(value.length == 4)
                {
                    parseNum = (value[0] & 0xff) << 24;
                    parseNum = parseNum + ((value[1] & 0xff) << 16);
                    parseNum = parseNum + ((value[2] & 0xff) << 8);
                    parseNum = parseNum + (value[3] & 0xff);
                }
                else if(value.length == 3)
                {
                    parseNum = ((value[0] & 0xff) << 16);
                    parseNum = parseNum + ((value[1] & 0xff) << 8);
                    parseNum = parseNum + (value[2] & 0xff);
                }
                else if(value.length == 2)
                {
                    parseNum = ((value[0] & 0xff) << 8);
                    parseNum = parseNum + (value[1] & 0xff);
                }
                else if(value.length == 1)
                {
                    parseNum = (value[0] & 0xff);
                }
                else
                {
                    // A field wider than 4 bytes counts as 0.
                    parseNum = 0;
                }
                
                // Only the second field is kept.
                if(i == 1)
                {
                    input[dataCnt] = parseNum;
                }
            }
            dataCnt++;
        }
        
        // Unused zero slots sort to the front.
        Arrays.sort(input);
        return input;
    }
    
    /**
     * Reads a classic xref section from pos up to "trailer" in two passes: the first totals the
     * counts on two-token subsection lines to size the array, the second stores the first number
     * of every three-token entry line. Returns null without a trailer or with a zero total.
     */
    public int[] readXref(int pos, byte[] pdf)
    {
        String defTrailer = "trailer";
        int XREFvalStartPos = pos;
        int XREFvalEndPos = 0;
        int objectNumber = 0;
        int[] nByteRange = null;
        
        XREFvalEndPos = getStrStartPos(defTrailer, XREFvalStartPos, pdf);
        XREFvalEndPos = XREFvalEndPos - 1;
        if(XREFvalEndPos < 0)
        {
            return null;
        }
        
        objectNumber = 0;
        int i = XREFvalStartPos;
        // A header line "0 6" adds 6 to the total.
        while(i < XREFvalEndPos)
        {
            if((pdf[i] != '\r') && (pdf[i] != '\n'))
            {
                // The position advances by the line's length, and the line-break bytes after it
                // are skipped one by one.
                String oneline = readOneline(i, XREFvalEndPos, pdf);
                i = i + oneline.length();
                String[] array = oneline.split(" ");
                if(array.length == 2)
                {
                    objectNumber = objectNumber + Integer.parseInt(array[1]);
                }
            }
            else
            {
                i++;
            }
        }
        
        if(objectNumber == 0)
        {
            return null;
        }
        else
        {
            nByteRange = new int[objectNumber];
        }
        
        // Each three-token line such as "0000012345 00000 n" contributes its first number, whether
        // the entry is in use or free.
        int arrayIndex = 0;
        i = XREFvalStartPos;
        while(i < XREFvalEndPos)
        {
            if((pdf[i] != '\r') && (pdf[i] != '\n'))
            {
                String oneline = readOneline(i, XREFvalEndPos, pdf);
                i = i + oneline.length();
                String[] array = oneline.split(" ");
                if(array.length == 3)
                {
                    nByteRange[arrayIndex++] = Integer.parseInt(array[0]);
                }
            }
            else
            {
                i++;
            }
        }
        return nByteRange;
    }
    
    /**
     * Returns the text from startPos up to the first CR or LF before endPos, or up to endPos when
     * none occurs; null when startPos is not before endPos.
     */
    public String readOneline(int startPos, int endPos, byte[] pdf)
    {
        String oneline = null;
        int invalPos = 0;
        if(startPos >= endPos)
        {
            return null;
        }
        
        for(int i = startPos; i < endPos; i++)
        {
            if((pdf[i] == '\r') || (pdf[i] == '\n'))
            {
                invalPos = i;
                break;
            }
        }
        
        // 0 serves as "no line break found", so the line runs to endPos.
        if(invalPos == 0)
            invalPos = endPos;
        
        byte[] temp = new byte[invalPos - startPos];
        System.arraycopy(pdf, startPos, temp, 0, invalPos - startPos);
        oneline = new String(temp);
        
        return oneline;
    }
    
    /**
     * Searches object regions from the last offset backward, the last one running to the file end
     * and each other one to the next offset, and returns the index where key begins, or -1.
     */
    public int findSpecificStrPos(String key, int[] xref, byte[] pdf)
    {
        int pos = -1;
        int xrefLength = xref.length;
        for(int i = xrefLength - 1; i >= 0; i--)
        {
            if(i == xrefLength - 1)
            {
                // The end index of the match minus key length minus 1 gives the start, e.g. an end
                // at 109 for a 10-byte key gives 100.
                pos = getStrEndPos(key, xref[i], pdf.length - xref[i], pdf);
                if (pos > 0)
                    return pos - (key.length() - 1);
            }
            else
            {
                pos = getStrEndPos(key, xref[i], xref[i + 1] - xref[i], pdf);
                if (pos > 0)
                    return pos - (key.length() - 1);
            }
        }
        return pos;
    }

    /**
     * Scans objects for a page with /Annots, reading its first annotation number, its /Rotate
     * angle and its /MediaBox size. A second pass finds the object holding that annotation header,
     * "(Signature)" and /Rect, and converts the rectangle into image position and size for the
     * page rotation.
     */
    public void parseSigImgInfo(int[] xref, byte[] pdf) throws Exception
    {
        String ANNOTS_PATTERN = "/Annots";
        
        int objEndPos = 0;
        int tempStartPos = 0;
        
        int xrefLength = xref.length;
        double paperWidth = 0;
        double paperHeight = 0;
        String obj = null;
        int imageAngle = 0;
        for(int i = 0; i < xrefLength; i++)
        {
            // Each object spans from its offset to the next "endobj".
            objEndPos = getStrEndPos("endobj", xref[i], pdf.length - xref[i], pdf);
            if(objEndPos > 0)
            {
                byte[] array = new byte[objEndPos - xref[i]];
                System.arraycopy(pdf, xref[i], array, 0, array.length);
                tempStartPos = getStrEndPos(ANNOTS_PATTERN, 0, array.length, array);
                if(tempStartPos > 0)
                {
                    int startBracket = getStrEndPos("[", tempStartPos, array.length - tempStartPos, array);
                    int tempStart = 0;
                    int tempEnd = 0;
                    
                    // The first run of digits after '[' is the annotation's object number, used to
                    // build a header such as "57 0 obj".
                    for(int j = startBracket + 1; j < array.length; j++)
                    {
                        if((array[j] >= '0') && (array[j] <= '9'))
                        {
                            if(tempStart == 0)
                            {
                                tempStart = j;
                            }
                        }
                        else if(tempStart > 0)
                        {
                            tempEnd = j;
                            break;
                        }
                    }
                    
                    String odf = new String(array, tempStart, tempEnd - tempStart);
                    obj = odf + " 0 obj";
                    
                    String ROTATE_PATTERN = "/Rotate";
                    tempStartPos = getStrEndPos(ROTATE_PATTERN, 0, array.length, array);
                    if(tempStartPos > 0)
                    {
                        tempStart = 0;
                        tempEnd = 0;
                        
                        for(int j = tempStartPos + 1; j < array.length; j++)
                        {
                            if((array[j] >= '0') && (array[j] <= '9'))
                            {
                                if(tempStart == 0)
                                {
                                    tempStart = j;
                                }
                            }
                            else if(tempStart > 0)
                            {
                                tempEnd = j;
                                break;
                            }
                        }
                        
                        // The first run of digits after /Rotate is the angle; it stays 0 when the
                        // page has none.
                        imageAngle = Integer.parseInt(new String(array, tempStart, tempEnd - tempStart));
                    }
                    
                    String MEDIABOX_PATTERN = "/MediaBox";
                    tempStartPos = getStrEndPos(MEDIABOX_PATTERN, 0, array.length, array);
                    if(tempStartPos > 0)
                    {
                        int endBracket = getStrEndPos("]", tempStartPos, array.length - tempStartPos, array);
                        if(endBracket > 0)
                        {
                            tempStart = 0;
                            tempEnd = 0;
                            
                            // Reads numbers backward from ']': the last one becomes paperWidth and
                            // the one before it paperHeight.
                            for(int j = endBracket - 1; j > 0; j--)
                            {
                                if(((array[j] >= '0') && (array[j] <= '9')) || (array[j] == '.'))
                                {
                                    if(tempEnd == 0)
                                    {
                                        tempEnd = j;
                                    }
                                }
                                else if(tempEnd > 0)
                                {
                                    tempStart = j + 1;
                                    break;
                                }
                            }
                            paperWidth = Double.parseDouble(new String(array, tempStart, tempEnd - tempStart + 1));
                            
                            int temp2 = tempStart;
                            tempStart = 0;
                            tempEnd = 0;
                            for(int j = temp2 - 1; j > 0; j--)
                            {
                                if(((array[j] >= '0') && (array[j] <= '9')) || (array[j] == '.'))
                                {
                                    if(tempEnd == 0)
                                    {
                                        tempEnd = j;
                                    }
                                }
                                else if(tempEnd > 0)
                                {
                                    tempStart = j + 1;
                                    break;
                                }
                            }
                            paperHeight = Double.parseDouble(new String(array, tempStart, tempEnd - tempStart + 1));
                            // The first page whose MediaBox parses ends the scan; earlier pages
                            // with /Annots but no readable MediaBox only leave obj and the angle
                            // behind.
                            break;
                        }
                    }
                }
            }
        }
        
        double[] img_rect = new double[4];
        if(obj != null)
        {
            for(int i = 0; i < xrefLength; i++)
            {
                objEndPos = getStrEndPos("endobj", xref[i], pdf.length - xref[i], pdf);
                if(objEndPos > 0)
                {
                    byte[] array = new byte[objEndPos - xref[i]];
                    System.arraycopy(pdf, xref[i], array, 0, array.length);
                    
                    int objPos = tempStartPos;
                    int signatureStartPos = tempStartPos;
                    // Objects lacking the header, "(Signature)" or /Rect are skipped; a later
                    // match overwrites an earlier one.
                    objPos = getStrEndPos(obj, 0, array.length, array);
                    if(objPos > 0)
                    {
                        String SIGNATURE_PATTERN = "(Signature)";
                        signatureStartPos = getStrEndPos(SIGNATURE_PATTERN, 0, array.length, array);
                        if(signatureStartPos > 0)
                        {
                            String RECT_PATTERN = "/Rect";
                            int rectPos = getStrEndPos(RECT_PATTERN, 0, array.length, array);
                            if(rectPos > 0)
                            {
                                int startBracket = getStrEndPos("[", rectPos, array.length - rectPos, array);
                                if(startBracket > 0)
                                {
                                    int endBracket = getStrEndPos("]", startBracket, array.length - startBracket, array);
                                    if(endBracket > 0)
                                    {
                                        String str = new String(array, startBracket + 1, endBracket - startBracket - 1);
                                        
                                        // Takes the first four non-empty tokens, so repeated
                                        // spaces are tolerated.
                                        String[] value = str.split(" ");
                                        int index = 0;
                                        for(int j = 0; j < value.length; j++)
                                        {
                                            if((value[j].length() > 0) && (index < 4))
                                            {
                                                img_rect[index] = Float.parseFloat(value[j]);
                                                index++;
                                                
                                                if(index == 4)
                                                {
                                                    break;
                                                }
                                            }
                                        }
                                        
                                        // Maps the rectangle to image coordinates by rotation.
                                        // With no rotation, Rect 100 700 200 750 and paperWidth
                                        // 842 give x 100, y 92, width 100, height 50.
                                        switch(imageAngle)
                                        {
                                            case 90:
                                                imageXPos = (int)img_rect[1];
                                                imageYPos = (int)img_rect[0];
                                                imageWidth = (int)(img_rect[3] - img_rect[1]);
                                                imageHeight = (int)(img_rect[2] - img_rect[0]);
                                                break;
                                            case 180:
                                                imageXPos = (int)(paperHeight - img_rect[2]);
                                                imageYPos = (int)img_rect[1];
                                                imageWidth = (int)(img_rect[2] - img_rect[0]);
                                                imageHeight = (int)(img_rect[3] - img_rect[1]);
                                                break;
                                            case 270:
                                                imageXPos = (int)(paperWidth - img_rect[3]);
                                                imageYPos = (int)(paperHeight - img_rect[2]);
                                                imageWidth = (int)(img_rect[3] - img_rect[1]);
                                                imageHeight = (int)(img_rect[2] - img_rect[0]);
                                                break;
                                            default:
                                                imageXPos = (int)img_rect[0];
                                                imageYPos = (int)(paperWidth - img_rect[3]);
                                                imageWidth = (int)(img_rect[2] - img_rect[0]);
                                                imageHeight = (int)(img_rect[3] - img_rect[1]);
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Looks for /ByteRange in object regions from the last offset backward and returns the index
     * of the first digit inside its brackets, or -1.
     */
    public int findByteStringValPos(int[] xref, byte[] pdf)
    {
        String BYTERANGE_PATTERN = "/ByteRange";
        
        int pos = -1;
        int xrefLength = xref.length;
        for(int i = xrefLength - 1; i >= 0; i--)
        {
            if(i == xrefLength - 1)
            {
                pos = getStrEndPos(BYTERANGE_PATTERN, xref[i], pdf.length - xref[i], pdf);
                if(pos > 0)
                {
                    pos++;
                    // Looks for '[' within 10 bytes after the keyword; if none is found the digit
                    // search starts from the byte after the keyword.
                    for(int j = 0; j < 10; j++)
                    {
                        if(pdf[pos + j] == '[')
                        {
                            pos = pos + j;
                            break;
                        }
                    }
                    
                    int rst = 0;
                    // Skips spaces for up to 10 bytes; the first other byte must be a digit. For
                    // "/ByteRange [0 840 ...", '[' is two bytes past the keyword and the returned
                    // index is that of '0'.
                    for(int j = 1; j <= 10; ++j)
                    {
                        if(pdf[(pos + j)] == ' ')
                        {
                            continue;
                        }
                        else
                        {
                            if((pdf[(pos + j)] >= '0') && (pdf[(pos + j)] <= '9'))
                            {
                                rst = rst + j;
                            }
                            break;
                        }
                    }
                    
                    if(rst > 0)
                    {
                        return pos + rst;
                    }
                    else
                    {
                        // A keyword without a digit after it does not end the search; earlier
                        // objects are tried.
                        pos = -1;
                    }
                }
            }
            else
            {
                pos = getStrEndPos(BYTERANGE_PATTERN, xref[i], xref[i + 1] - xref[i], pdf);
                if(pos > 0)
                {
                    pos++;
                    for(int j = 0; j < 10; j++)
                    {
                        if(pdf[pos + j] == '[')
                        {
                            pos = pos + j;
                            break;
                        }
                    }
                    
                    int rst = 0;
                    for(int j = 1; j <= 10; ++j)
                    {
                        if(pdf[(pos + j)] == ' ')
                        {
                            continue;
                        }
                        else
                        {
                            if((pdf[(pos + j)] >= '0') && (pdf[(pos + j)] <= '9'))
                            {
                                rst = rst + j;
                            }
                            break;
                        }
                    }
                    
                    if(rst > 0)
                    {
                        return pos + rst;
                    }
                    else
                    {
                        pos = -1;
                    }
                }
            }
        }
        return pos;
    }
    
    /**
     * Byte-wise search from offset to the end of the array; returns the index of the keyword's
     * last byte, or -1. The keyword is encoded with the platform default charset.
     */
    public static int getStrEndPos(String keyword, int offset, byte[] pdf)
    {
        if((keyword == null) || (offset < 0) || (pdf == null))
            return -1;
        
        byte[] keyword2 = keyword.getBytes();
        int keyPos = 0;
        int start = offset;
        
        for(int i = start; i < pdf.length; i++)
        {
            keyPos = keyword2[keyPos] == pdf[i] ? keyPos + 1 : 0;
            if(keyPos >= keyword2.length)
                return i;
        }
        return -1;
    }
    
    /**
     * Like the three-argument form, but tests at most range bytes starting at offset, so a range
     * of 1 checks only pdf[offset], and a range of 0 or less always returns -1.
     */
    public static int getStrEndPos(String keyword, int offset, int range, byte[] pdf)
    {
        if((keyword == null) || (offset < 0) || (pdf == null))
            return -1;
        
        byte[] keyword2 = keyword.getBytes();
        int keyPos = 0;
        int start = offset;
        int searchLen = 0;
        
        for(int i = start; (i < pdf.length) && (searchLen < range); i++, searchLen++)
        {
            keyPos = keyword2[keyPos] == pdf[i] ? keyPos + 1 : 0;
            if(keyPos >= keyword2.length)
            {
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * Returns the index of the keyword's first byte instead of its last: a match of "%%EOF" ending
     * at 1004 yields 1000.
     */
    public static int getStrStartPos(String keyword, int offset, byte[] pdf)
    {
        if((keyword == null) || (offset < 0) || (pdf == null))
            return -1;
        
        byte[] keyword2 = keyword.getBytes();
        int keyPos = 0;
        int start = offset;
        
        for(int i = start; i < pdf.length; i++)
        {
            keyPos = keyword2[keyPos] == pdf[i] ? keyPos + 1 : 0;
            if(keyPos >= keyword2.length)
                return i - keyword2.length + 1;
        }
        return -1;
    }
    
    /**
     * Copies length bytes from startPos; a span past the array end throws
     * IndexOutOfBoundsException.
     */
    public static byte[] getStrAtPos(int startPos, int length, byte[] pdf)
    {
        byte[] strVal = new byte[length];
        System.arraycopy(pdf, startPos, strVal, 0, length);
        return strVal;
    }

    public int getImageXPos()
    {
        return imageXPos;
    }

    public int getImageYPos()
    {
        return imageYPos;
    }

    public int getImageWidth()
    {
        return imageWidth;
    }

    public int getImageHeight()
    {
        return imageHeight;
    }
    
}
