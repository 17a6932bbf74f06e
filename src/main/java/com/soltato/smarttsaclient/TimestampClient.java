/*
 * Sends a timestamp request to a gateway over one of three transports (an HTTP connection, an
 * HTTPS connection or a raw TCP socket) and parses the reply into a TsaResponse. The caller fills
 * the identifying fields through the setters, opens a transport with connect, openHttpConnection
 * or openHttpsConnection, and then calls requestTimestamp. That method checks the HTTP connection
 * first, then HTTPS, then the socket, and uses the first one present. Over HTTP(S) the fields
 * travel as request headers; over the socket they are packed with ContentsList into a
 * length-prefixed frame, or left out entirely in mode 6. disconnect releases whatever is held and
 * resets each handle to null.
 */
package com.soltato.smarttsaclient;

import com.soltato.common.exception.DTException;
import com.soltato.common.exception.ErrorCode;
import com.soltato.smarttsaclient.util.ContentsList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public final class TimestampClient {
	/**
	 * Transport handles. requestTimestamp uses the first non-null one in the order HTTP, HTTPS,
	 * socket, and disconnect nulls each so a later request sees no connection.
	 */
	private HttpURLConnection httpConnection = null;
	private HttpsURLConnection httpsConnection = null;
	private Socket socket = null;
	
	/**
	 * Each of these fields is sent only when non-null, so an unset value is left out of the
	 * message rather than sent empty.
	 */
	private String companyName;
	private String groupCode;
	private String authenticateKey;
	
	private String employeeName;
	private String employeeNumber;

	private String documentId;
	private String documentType;

	private String departmentName;
	private String departmentNumber;
	
	private String headQuarterName;
	private String projectGroupName;
	
	private String headQuarterCode;
	private String projectGroupCode;
	
	private String projectNo;		// 프로젝트 번호
	private String projectDetailNo;	// 프로젝트 상세 번호
	private String docType;			// 문서 타입
	private String empNo;			// 사번
	/**
	 * Not sent; filled from the "tsaUid" response header on the HTTP(S) paths only, and it keeps
	 * its previous value when a reply lacks that header.
	 */
	private String tsaUid;			// UID
	private String sessionKey;

	/**
	 * Milliseconds, passed to the socket or URL connection when it is opened. A change made after
	 * connect or open does not affect that connection.
	 */
	private int connectTimeout = 10000;
	private int readTimeout = 15000;
	
	/**
	 * Mode 1 sends the project numbers unencoded and uses the signed-data content type on HTTP(S).
	 * Mode 6 selects the framed socket exchange. Any other value, including the default 3, selects
	 * the plain socket exchange and the standard content type.
	 */
	private int mode = 3;
	
	/**
	 * Read only by the two HTTP(S) open methods; the socket path ignores it. Nothing in this class
	 * sets it back to false once setProxy has run.
	 */
	private boolean useProxy = false;
	private String proxyHost;
	private int proxyPort;
	
	public final void setAuthenticateKey(String value) {
		authenticateKey = value;
	}
	
	public final void setEmployeeName(String value) {
		employeeName = value;
	}
	
	public final void setEmployeeNumber(String value) {
		employeeNumber = value;
	}
	
	public final void setDocumentId(String value) {
		documentId = value;
	}
	
	public final void setDocumentType(String value) {
		documentType = value;
	}
	
	public final void setDepartmentName(String value) {
		departmentName = value;
	}
	
	public final void setDepartmentNumber(String value) {
		departmentNumber = value;
	}
	
	public final void setHeadQuarterName(String value) {
		headQuarterName = value;
	}
	
	public final void setProjectGroupName(String value) {
		projectGroupName = value;
	}

	public final void setHeadQuarterCode(String value) {
		headQuarterCode = value;
	}
	
	public final void setProjectGroupCode(String value) {
		projectGroupCode = value;
	}
	
	public final void setCompanyName(String value) {
		companyName = value;
	}
	
	public final void setGroupCode(String value) {
		groupCode = value;
	}
	
	public final void setProjectNo(String value) {
		projectNo = value;
	}
	
	public final void setProjectDetailNo(String value) {
		projectDetailNo = value;
	}
	
	public final void setDocType(String value) {
		docType = value;
	}
	
	public final void setEmpNo(String value) {
		empNo = value;
	}
	
	public final void setSessionKey(String value) {
		sessionKey = value;
	}
	
	public final String getTsaUid() {
		return this.tsaUid;
	}
	
	public final void setMode(int value) {
		this.mode = value;
	}
	
	public final void setConnectTimeout(int value) {
		this.connectTimeout = value;
	}
	
	public final void setReadTimeout(int value) {
		this.readTimeout = value;
	}
	
	/**
	 * Opens a TCP connection and applies the read timeout before connecting. Any failure,
	 * including an unresolvable host or a timed-out handshake, is printed and rethrown as a
	 * DTException with the connect-fail code. The socket field is assigned before the connect
	 * attempt.
	 */
	public final void connect(String host, int port) throws Exception {
		try {
			socket = new Socket();
			socket.setSoTimeout(readTimeout);
			
			InetSocketAddress address = new InetSocketAddress(host,port);
			
			// connectTimeout bounds only the handshake; the readTimeout set above bounds each
			// later blocking read in the socket exchanges.
			socket.connect(address, connectTimeout);
		} catch(Exception ex) {
			ex.printStackTrace();
			
			throw new DTException(ErrorCode.ERR_CONNECT_FAIL,"게이트웨이 서버와 연결중 에러가 발생하였습니다.\n" + ex.getMessage(), ex.getStackTrace());
		}
	}
	
	public final void setProxy(String host, int port) {
		this.useProxy = true;
		this.proxyHost = host;
		this.proxyPort = port;
	}
	
	/**
	 * Only creates and configures the connection object; no bytes reach the server until
	 * sendOverHttp asks for the output stream. An https URL also passes the cast, because
	 * HttpsURLConnection extends HttpURLConnection. A URL of another scheme fails the cast and
	 * becomes a DTException.
	 */
	public final void openHttpConnection(URL url) throws DTException {
		try {
			if(useProxy == true) {
				this.httpConnection = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP,new InetSocketAddress(this.proxyHost,this.proxyPort)));
			} else {
				this.httpConnection = (HttpURLConnection) url.openConnection();
			}
			
			httpConnection.setConnectTimeout(this.connectTimeout);
			httpConnection.setReadTimeout(this.readTimeout);
									
			// doOutput must be true for getOutputStream to be allowed, and the JDK implementation
			// then sends the request as a POST.
			httpConnection.setDoInput(true);
			httpConnection.setDoOutput(true);
		} catch(Exception ex) {
			ex.printStackTrace();
			
			throw new DTException(ErrorCode.ERR_CONNECT_FAIL,"게이트웨이 서버와 연결중 에러가 발생하였습니다.\n" + ex.getMessage(), ex.getStackTrace());
		}
	}
	
	/**
	 * Same setup as openHttpConnection, but the cast requires an https URL; a plain http URL fails
	 * here and is reported as a connect failure.
	 */
	public final void openHttpsConnection(URL url) throws DTException {
		try {
			if(this.useProxy == true) {
				this.httpsConnection = (HttpsURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP,new InetSocketAddress(this.proxyHost,this.proxyPort)));
			} else {
				this.httpsConnection = (HttpsURLConnection) url.openConnection();
			}
			
			httpsConnection.setConnectTimeout(this.connectTimeout);
			httpsConnection.setReadTimeout(this.readTimeout);
									
			httpsConnection.setDoInput(true);
			httpsConnection.setDoOutput(true);
		} catch(Exception ex) {
			ex.printStackTrace();
			
			throw new DTException(ErrorCode.ERR_CONNECT_FAIL,"게이트웨이 서버와 연결중 에러가 발생하였습니다.\n" + ex.getMessage(), ex.getStackTrace());
		}
	}
	
	/**
	 * Chooses the exchange from which handle is set. Example: with only a socket and mode 6 the
	 * framed exchange runs; with mode 3 the plain exchange runs. With no handle at all it throws
	 * ERR_SEND_RECEIVE.
	 */
	public final TsaResponse requestTimestamp(byte[] request) throws Exception {
		if(this.httpConnection != null) {
			return this.sendOverHttp(request);
		} else if(this.httpsConnection != null) {
			return this.sendOverHttps(request);
		} else if(this.socket != null) {
			if(this.mode == 6) {
				return this.sendOverSocketFramed(request);
			} else {
				return this.sendOverSocketPlain(request);
			}
		} else {
			throw new DTException(ErrorCode.ERR_SEND_RECEIVE,"서버와 연결되지 않은 상태입니다.");
		}
	}
	
	/**
	 * Every header must be set before getOutputStream below, because the connection refuses
	 * property changes once it has connected.
	 */
	private TsaResponse sendOverHttps(byte[] request) throws Exception {
		if(this.groupCode != null) {
			// URLEncoder form-encodes the value, turning spaces into '+' and non-ASCII characters
			// into %XX escapes of their UTF-8 bytes, so headers stay ASCII. The employee number,
			// department number and document type are sent unencoded.
			httpsConnection.setRequestProperty("group-code",URLEncoder.encode(groupCode,"utf-8"));
		}
		if(this.companyName != null) {
			httpsConnection.setRequestProperty("company-name",URLEncoder.encode(companyName,"utf-8"));
		}
		if(this.authenticateKey != null) {
			httpsConnection.setRequestProperty("authenticate-key",URLEncoder.encode(authenticateKey,"utf-8"));
		}
		if(this.employeeName != null) {
			httpsConnection.setRequestProperty("employee-name",URLEncoder.encode(this.employeeName,"utf-8"));
		}
		if(this.employeeNumber != null) {
			httpsConnection.setRequestProperty("employee-number",this.employeeNumber);
		}
		if(departmentName != null) {
			httpsConnection.setRequestProperty("department-name",URLEncoder.encode(departmentName,"utf-8"));
		}
		if(departmentNumber != null) {
			httpsConnection.setRequestProperty("department-number",departmentNumber);
		}

		if(this.documentId != null) {
			httpsConnection.setRequestProperty("document-id",URLEncoder.encode(this.documentId,"utf-8"));
		}
		if(this.documentType != null) {
			httpsConnection.setRequestProperty("document-type",this.documentType);
		}
		
		if(headQuarterName != null) {
			httpsConnection.setRequestProperty("head-quarter-name",URLEncoder.encode(headQuarterName,"utf-8"));
		}
		if(this.projectGroupName != null) {
			httpsConnection.setRequestProperty("project-group-name",URLEncoder.encode(this.projectGroupName,"utf-8"));
		}
		
		if(this.headQuarterCode != null) {
			httpsConnection.setRequestProperty("head-quarter-code",URLEncoder.encode(this.headQuarterCode,"utf-8"));
		}
		if(this.projectGroupCode != null) {
			httpsConnection.setRequestProperty("project-group-code",URLEncoder.encode(this.projectGroupCode,"utf-8"));
		}
		
		// In mode 1 the project number goes out raw; in every other mode it is form-encoded like
		// the other text fields.
		if(this.projectNo != null) {
			if(mode == 1) {
				httpsConnection.setRequestProperty("PJTNO", this.projectNo);
			} else {
				httpsConnection.setRequestProperty("PJTNO", URLEncoder.encode(this.projectNo,"utf-8"));
			}
		}
		if(this.projectDetailNo != null) {
			if(mode == 1) {
				httpsConnection.setRequestProperty("PJTDETAILNO", this.projectDetailNo);
			} else {
				httpsConnection.setRequestProperty("PJTDETAILNO", URLEncoder.encode(this.projectDetailNo,"utf-8"));
			}
		}
		if(this.empNo != null) {
			httpsConnection.setRequestProperty("empNo",URLEncoder.encode(this.empNo,"utf-8"));
		}
		if(this.docType != null) {
			httpsConnection.setRequestProperty("docType",URLEncoder.encode(this.docType,"utf-8"));
		}
		if(this.sessionKey != null) {
			httpsConnection.setRequestProperty("session_key",URLEncoder.encode(this.sessionKey,"utf-8"));
		}

		if(mode == 1) {
			httpsConnection.setRequestProperty("Content-Encoding","identity");
			httpsConnection.setRequestProperty("Content-Type","application/x-timestamp-query-with-signeddata");
		} else {
			httpsConnection.setRequestProperty("Content-Type","application/timestamp-query");
		}
		
		// The length is taken from the request array, so it matches the body written next exactly.
		httpsConnection.setRequestProperty("Content-Length",String.valueOf(request.length));
		
		OutputStream out = null;
		InputStream in = null;
		
		try {
			out = httpsConnection.getOutputStream();
			out.write(request);
			out.flush();
			
			in = httpsConnection.getInputStream();
			
			// Reads until read returns -1 at end of stream, collecting the whole body before any
			// header is inspected.
			byte[] temp = new byte[2048];
			int length = -1;
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			
			while((length = in.read(temp)) > 0) {
				bout.write(temp,0,length);
			}
			
			byte[] data = bout.toByteArray();
			
			if(httpsConnection.getHeaderField("tsaUid") != null) {
				this.tsaUid = httpsConnection.getHeaderField("tsaUid");
			}
			
			String codeString = null;
			
			// A RETCODE header, when present, must be the number 200. Any other number becomes the
			// DTException code, with the body decoded as UTF-8 as its message. A non-numeric value
			// throws NumberFormatException from parseInt. With no RETCODE header the body is
			// parsed as the response.
			if((codeString = httpsConnection.getHeaderField("RETCODE")) != null) {
				int code = Integer.parseInt(codeString);
				
				if(code != 200) {
					throw new DTException(code,new String(data,"utf-8"));
				}
			}
			
			TsaResponse response = new TsaResponse();
			response.parse(data);
			
			return response;
		} catch(IOException ex) {
			throw new DTException(ErrorCode.ERR_SEND_RECEIVE,"게이트웨이와 통신중 에러가 발생하였습니다.\n" + ex.getMessage(), ex.getStackTrace());
		} finally {
			// Only the streams are closed here; the connection object stays assigned until
			// disconnect.
			if(in != null) {
				try {
					in.close();
				} catch(IOException ex) {}
			}
			
			if(out != null) {
				try {
					out.close();
				} catch(IOException ex) {}
			}
		}
	}
	
	/**
	 * Same header set, content-type choice and reply handling as sendOverHttps, applied to the
	 * plain HTTP connection.
	 */
	private TsaResponse sendOverHttp(byte[] request) throws Exception {
		
		if(this.groupCode != null) {
			httpConnection.setRequestProperty("group-code",URLEncoder.encode(groupCode,"utf-8"));
		}
		if(this.companyName != null) {
			httpConnection.setRequestProperty("company-name",URLEncoder.encode(companyName,"utf-8"));
		}
		if(this.authenticateKey != null) {
			httpConnection.setRequestProperty("authenticate-key",URLEncoder.encode(authenticateKey,"utf-8"));
		}
		if(this.employeeName != null) {
			httpConnection.setRequestProperty("employee-name",URLEncoder.encode(this.employeeName,"utf-8"));
		}
		if(this.employeeNumber != null) {
			httpConnection.setRequestProperty("employee-number",this.employeeNumber);
		}
		if(departmentName != null) {
			httpConnection.setRequestProperty("department-name",URLEncoder.encode(departmentName,"utf-8"));
		}
		if(departmentNumber != null) {
			httpConnection.setRequestProperty("department-number",departmentNumber);
		}

		if(this.documentId != null) {
			httpConnection.setRequestProperty("document-id",URLEncoder.encode(this.documentId,"utf-8"));
		}
		if(this.documentType != null) {
			httpConnection.setRequestProperty("document-type",this.documentType);
		}
		
		if(headQuarterName != null) {
			httpConnection.setRequestProperty("head-quarter-name",URLEncoder.encode(headQuarterName,"utf-8"));
		}
		if(this.projectGroupName != null) {
			httpConnection.setRequestProperty("project-group-name",URLEncoder.encode(this.projectGroupName,"utf-8"));
		}
		
		if(this.headQuarterCode != null) {
			httpConnection.setRequestProperty("head-quarter-code",URLEncoder.encode(this.headQuarterCode,"utf-8"));
		}
		if(this.projectGroupCode != null) {
			httpConnection.setRequestProperty("project-group-code",URLEncoder.encode(this.projectGroupCode,"utf-8"));
		}
		
		if(this.projectNo != null) {
			if(mode == 1) {
				httpConnection.setRequestProperty("PJTNO", this.projectNo);
			} else {
				httpConnection.setRequestProperty("PJTNO", URLEncoder.encode(this.projectNo,"utf-8"));
			}
		}
		if(this.projectDetailNo != null) {
			if(mode == 1) {
				httpConnection.setRequestProperty("PJTDETAILNO", this.projectDetailNo);
			} else {
				httpConnection.setRequestProperty("PJTDETAILNO", URLEncoder.encode(this.projectDetailNo,"utf-8"));
			}
		}
		if(this.empNo != null) {
			httpConnection.setRequestProperty("empNo",URLEncoder.encode(this.empNo,"utf-8"));
		}
		if(this.docType != null) {
			httpConnection.setRequestProperty("docType",URLEncoder.encode(this.docType,"utf-8"));
		}
		if(this.sessionKey != null) {
			httpConnection.setRequestProperty("session_key",URLEncoder.encode(this.sessionKey,"utf-8"));
		}

		if(mode == 1) {
			httpConnection.setRequestProperty("Content-Encoding","identity");
			httpConnection.setRequestProperty("Content-Type","application/x-timestamp-query-with-signeddata");	
		} else {
			httpConnection.setRequestProperty("Content-Type","application/timestamp-query");
		}
		
		httpConnection.setRequestProperty("Content-Length",String.valueOf(request.length));
		
		OutputStream out = null;
		InputStream in = null;
		
		try {
			out = httpConnection.getOutputStream();
			out.write(request);
			out.flush();
			
			in = httpConnection.getInputStream();
			
			byte[] temp = new byte[2048];
			int length = 0;
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			
			while((length = in.read(temp)) > 0) {
				bout.write(temp,0,length);
			}
			
			byte[] data = bout.toByteArray();
			
			if(httpConnection.getHeaderField("tsaUid") != null) {
				this.tsaUid = httpConnection.getHeaderField("tsaUid");
			}
			
			String codeString = null;
			
			if((codeString = httpConnection.getHeaderField("RETCODE")) != null) {
				int code = Integer.parseInt(codeString);
				
				if(code != 200) {
					throw new DTException(code,new String(data,"utf-8"));
				}
			}
			
			TsaResponse response = new TsaResponse();
			response.parse(data);
			
			return response;
		} catch(IOException ex) {
			throw new DTException(ErrorCode.ERR_SEND_RECEIVE,"게이트웨이와 통신중 에러가 발생하였습니다.\n" + ex.getMessage(), ex.getStackTrace());
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch(IOException ex) {}
			}
			
			if(out != null) {
				try {
					out.close();
				} catch(IOException ex) {}
			}
		}
	}
	
	/**
	 * Frames the request without any identifying fields. Example: a 100-byte request gives a
	 * 105-byte frame. Bytes 0 to 3 carry intToBytes(101), a count that includes the zero byte but
	 * not the prefix itself. Byte 4 is zero, and bytes 5 to 104 hold the request.
	 */
	private TsaResponse sendOverSocketFramed(byte[] request) throws Exception {
		InputStream in = null;
		OutputStream out = null;
		ByteArrayOutputStream baos = null;
		
		try {
			// 4-byte length prefix, then a zero byte, then the request
			byte[] send = new byte[request.length + 5];
			
			byte[] length = TsaCertVerifier.intToBytes(request.length + 1);
			
			System.arraycopy(length, 0, send, 0, 4);
			
			send[4] = 0;
			
			System.arraycopy(request, 0, send, 5, request.length);
			
			out = socket.getOutputStream();
			out.write(send);
			out.flush();
			
			in = socket.getInputStream();
						
			// The loop ends only when the server closes its side. If it does not, the read timeout
			// raises SocketTimeoutException, which is an IOException and is reported as
			// ERR_SEND_RECEIVE.
			byte[] temp = new byte[2048];
			
			baos = new ByteArrayOutputStream();
			
			int count = -1;
			
			while((count = in.read(temp)) > 0) {
				baos.write(temp,0,count);
			}
			
			byte[] data = baos.toByteArray();
			
			// skip the 5-byte header of the reply
			byte[] result = new byte[data.length - 5];
			
			// The first five reply bytes are dropped without being checked. A reply shorter than
			// five bytes makes the array size negative and throws NegativeArraySizeException.
			System.arraycopy(data, 5, result, 0, result.length);
			
			TsaResponse response = new TsaResponse();
			response.parse(result);
			
			return response;
		} catch(IOException ex) {
			throw new DTException(ErrorCode.ERR_SEND_RECEIVE,"서버와 통신중 에러가 발생하였습니다.\n" + ex.getMessage(), ex.getStackTrace());
		} finally {
			// Closing a socket's input or output stream closes the socket itself, so after one
			// exchange the socket cannot carry another request, even though the field still refers
			// to it.
			if(baos != null) {
				try {
					baos.close();
				} catch(IOException ex) {}
			}
			
			if(in != null) {
				try {
					in.close();
				} catch(IOException ex) {}
			}
			
			if(out != null) {
				try {
					out.close();
				} catch(IOException ex) {}
			}
		}
	}
	
	
	/**
	 * Packs the eleven fields from companyName to projectGroupCode as raw "name=value" UTF-8
	 * entries into a nested ContentsList, then builds a two-item list of that block and the
	 * request. The group code, authenticate key, session key, project numbers, empNo and docType
	 * are not sent on this path.
	 */
	private TsaResponse sendOverSocketPlain(byte[] request) throws Exception {
		InputStream in = null;
		OutputStream out = null;
		ByteArrayOutputStream baos = null;
		
		ContentsList clist = new ContentsList();
		
		ContentsList dataList = new ContentsList();
		
		if(this.companyName != null) {
			dataList.add(("company-name=" + this.companyName).getBytes("utf-8"));
		}
		if(this.employeeName != null) {
			dataList.add(("employee-name=" + this.employeeName).getBytes("utf-8"));
		}
		if(this.employeeNumber != null) {
			dataList.add(("employee-number=" + this.employeeNumber).getBytes("utf-8"));
		}
		if(this.departmentName != null) {
			dataList.add(("department-name=" + this.departmentName).getBytes("utf-8"));
		}
		if(this.departmentNumber != null) {
			dataList.add(("department-number=" + this.departmentNumber).getBytes("utf-8"));
		}		

		if(this.documentId != null) {
			dataList.add(("document-id=" + this.documentId).getBytes("utf-8"));
		}
		if(this.documentType != null) {
			dataList.add(("document-type=" + this.documentType).getBytes("utf-8"));
		}
		
		if(this.headQuarterName != null) {
			dataList.add(("head-quarter-name=" + this.headQuarterName).getBytes("utf-8"));
		}
		if(this.projectGroupName != null) {
			dataList.add(("project-group-name=" + this.projectGroupName).getBytes("utf-8"));
		}

		if(this.headQuarterCode != null) {
			dataList.add(("head-quarter-code=" + this.headQuarterCode).getBytes("utf-8"));
		}
		if(this.projectGroupCode != null) {
			dataList.add(("project-group-code=" + this.projectGroupCode).getBytes("utf-8"));
		}
		
		try {
			clist.add(dataList.build());
			clist.add(request);
			
			byte[] send = clist.build();
			
			// Unlike the framed exchange, this prefix counts only the built block. Example: a
			// 300-byte block becomes a 304-byte message whose first four bytes encode 300.
			byte[] length = TsaCertVerifier.intToBytes(send.length);
			
			byte[] total = new byte[send.length + 4];
			
			System.arraycopy(length, 0, total, 0, 4);
			System.arraycopy(send, 0, total, 4, send.length);
						
			out = socket.getOutputStream();
			out.write(total);
			out.flush();
			
			in = socket.getInputStream();
						
			byte[] temp = new byte[2048];
			
			baos = new ByteArrayOutputStream();
			
			int count = -1;
			
			while((count = in.read(temp)) > 0) {
				baos.write(temp,0,count);
			}
			
			byte[] data = baos.toByteArray();
			
			// The reply must carry its own length in its first four bytes. Example: for 204 bytes
			// received, the prefix must decode to 200, otherwise ERR_INVALID_MESSAGE is thrown.
			byte[] recv = new byte[4];
			
			System.arraycopy(data, 0, recv, 0, 4);
			
			int dataLength = TsaCertVerifier.bytesToInt(recv);
			
			if(dataLength + 4 != data.length) {
				throw new DTException(ErrorCode.ERR_INVALID_MESSAGE,"응답 데이터의 길이가 잘못되었습니다.");
			}
			
			recv = new byte[dataLength];

			System.arraycopy(data, 4, recv, 0, recv.length);
			
			// item 0 holds the return code, item 1 the payload
			byte[] item0 = ContentsList.extractItem(recv, 0);					
			
			// Item 0 is decoded with the platform default charset and must be a decimal number,
			// otherwise parseInt throws NumberFormatException. Item 1 is extracted before the
			// check because it serves as the error text on failure and as the response body on
			// success.
			int retCode = Integer.parseInt(new String(item0));
			
			byte[] item1 = ContentsList.extractItem(recv, 1);
			
			if(retCode != 200) {
				throw new DTException(retCode, new String(item1,"utf-8"));
			} else {
				TsaResponse response = new TsaResponse();
				response.parse(item1);
				
				return response;
			}
		} catch(DTException ex) {
			throw ex;
		} catch(IOException ex) {
			throw new DTException(ErrorCode.ERR_SEND_RECEIVE,"게이트웨이와 통신중 에러가 발생하였습니다.\n" + ex.getMessage(), ex.getStackTrace());
		} finally {
			if(baos != null) {
				try {
					baos.close();
				} catch(IOException ex) {}
			}
			
			if(in != null) {
				try {
					in.close();
				} catch(IOException ex) {}
			}
			
			if(out != null) {
				try {
					out.close();
				} catch(IOException ex) {}
			}
		}		
	}
	
	/**
	 * Uses only the HTTP connection, so openHttpConnection must run first or httpConnection is
	 * null. No headers are set here, and the bytes are written as the whole body. Success needs a
	 * "ResultCode" header equal to "0". Any other value, or a missing header, throws
	 * ERR_RECEIVE_MESSAGE with the "ResultDescription" header appended; that appended text reads
	 * "null" when the description header is absent.
	 */
	public final TsaResponse sendAndCheckResultCode(byte[] request) throws Exception { 
		OutputStream out = null;
		InputStream in = null;
		
		try {
			out = httpConnection.getOutputStream();
			out.write(request);
			out.flush();
			
			in = httpConnection.getInputStream();
						
			byte[] temp = new byte[2048];
			
			int count = -1;
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			while((count = in.read(temp)) > 0) {
				baos.write(temp,0,count);
			}
			
			byte[] data = baos.toByteArray();
			
			String headerField = null;
			
			if((headerField = httpConnection.getHeaderField("ResultCode")) != null) {
				
				// The code is compared as a string, so a value such as "00" counts as failure.
				if(headerField.equals("0")) {
					TsaResponse response = new TsaResponse();
					response.parse(data);
					
					return response;					
				} else {
					headerField = httpConnection.getHeaderField("ResultDescription");
					throw new DTException(ErrorCode.ERR_RECEIVE_MESSAGE,"시점확인 증명서 발급 중 에러 메시지를 수신하였습니다.\n" + headerField);
				}
			} else {
				headerField = httpConnection.getHeaderField("ResultDescription");
				throw new DTException(ErrorCode.ERR_RECEIVE_MESSAGE,"시점확인 증명서 발급 중 에러 메시지를 수신하였습니다.\n" + headerField);
			}
		} catch(IOException ex) {
			throw new DTException(ErrorCode.ERR_SEND_RECEIVE,"서버와 통신중 에러가 발생하였습니다.\n" + ex.getMessage(), ex.getStackTrace());
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch(IOException ex) {}
			}
			
			if(out != null) {
				try {
					out.close();
				} catch(IOException ex) {}
			}
		}		
	}
	
	/**
	 * Releases whichever handles are present, in the order HTTP, HTTPS, socket, and nulls each
	 * one. If closing the socket fails, the DTException is thrown before the field is cleared, so
	 * the socket stays set.
	 */
	public final void disconnect() throws DTException {
		if(this.httpConnection != null) {
			this.httpConnection.disconnect();
			this.httpConnection = null;
		}
		
		if(this.httpsConnection != null) {
			this.httpsConnection.disconnect();
			this.httpsConnection = null;
		}
		
		if(this.socket != null) {
			try {
				this.socket.close();
				
				socket = null;
			} catch(Exception ex) {
				throw new DTException(ErrorCode.ERR_CLOSE_SOCKET,"socket 닫기에 실패하였습니다.\n" + ex.getMessage());
			}
		}
	}
}
