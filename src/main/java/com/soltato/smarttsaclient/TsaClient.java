/*
 * Sends a time-stamp request to a gateway and parses the reply into a TsaResponse, over HTTP or a
 * raw TCP socket. Callers set the optional metadata fields, then open a transport with
 * openConnection or connectSocket. After that they call requestTimeStamp, which picks the path by
 * which connection object is non-null, and finally disconnect. The HTTP path sends metadata as
 * URL-encoded request headers. One socket path sends them as key=value entries in a ContentsList
 * frame; the other sends only the request behind a length prefix. Streams are closed after each
 * exchange, so each opened transport serves one request.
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
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class TsaClient {

   // connection objects
   private HttpURLConnection httpConnection = null;
   /**
    * requestTimeStamp checks httpConnection first, so if both it and socket are set, HTTP wins.
    */
   private HttpsURLConnection httpsConnection = null;
   private Socket socket = null;

   // member variables
   private String sessionKey;

   /**
    * Milliseconds. Only connectSocket applies them; the HTTP connection keeps its own defaults.
    */
   private int connectTimeout = 10000;
   private int readTimeout = 15000;

   // http header variables
   private String authenticateKey = null;
   /**
    * A null value means the field is left out of the request entirely; the HTTP path sends all of
    * these, the ContentsList socket path all but authenticateKey and groupCode.
    */
   private String employeeName = null;
   private String employeeNumber = null;
   private String documentId = null;
   private String documentType = null;
   private String departmentName = null;
   private String departmentNumber = null;
   private String headQuarterName = null;
   private String projectGroupName = null;
   private String headQuarterCode = null;
   private String projectGroupCode = null;
   private String companyName = null;
   private String groupCode = null;

   // smarttsa header variables
   private String pjtNo = null;
   /**
    * These four, like sessionKey, are sent only on the HTTP path.
    */
   private String pjtDetailNo = null;
   private String docType = null;
   private String empNo = null;

   /**
    * Filled from the tsaUid response header by sendOverHttp; keeps its earlier value when a reply
    * lacks that header.
    */
   private String tsaUid;

   /**
    * Mode 1 changes the HTTP content type and sends PJTNO/PJTDETAILNO unencoded; mode 6 selects
    * the header-framed socket format; other values, including the default 3, use the standard
    * paths.
    */
   private int protocolMode = 3;
   /**
    * When true, openConnection creates no HTTP connection, leaving the socket as the only
    * transport.
    */
   private boolean socketMode = false;

   public final void setAuthenticateKey(String authenticateKey) {
      this.authenticateKey = authenticateKey;
   }

   public final void setEmployeeName(String employeeName) {
      this.employeeName = employeeName;
   }

   public final void setEmployeeNumber(String employeeNumber) {
      this.employeeNumber = employeeNumber;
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

   public final void setHeadQuarterName(String headQuarterName) {
      this.headQuarterName = headQuarterName;
   }

   public final void setProjectGroupName(String projectGroupName) {
      this.projectGroupName = projectGroupName;
   }

   public final void setHeadQuarterCode(String headQuarterCode) {
      this.headQuarterCode = headQuarterCode;
   }

   public final void setProjectGroupCode(String projectGroupCode) {
      this.projectGroupCode = projectGroupCode;
   }

   public final void setCompanyName(String companyName) {
      this.companyName = companyName;
   }

   public final void setGroupCode(String groupCode) {
      this.groupCode = groupCode;
   }

   public final void setPjtNo(String pjtNo) {
      this.pjtNo = pjtNo;
   }

   public final void setPjtDetailNo(String pjtDetailNo) {
      this.pjtDetailNo = pjtDetailNo;
   }

   public final void setDocType(String docType) {
      this.docType = docType;
   }

   public final void setEmpNo(String empNo) {
      this.empNo = empNo;
   }

   /**
    * Sent only on the HTTP path, as the session_key header.
    */
   public final void setSessionKey(String sessionKey) {
      this.sessionKey = sessionKey;
   }

   /**
    * Non-null only after an HTTP exchange whose reply carried a tsaUid header.
    */
   public final String getTsaUid() {
      return this.tsaUid;
   }

   /**
    * Read when the request is sent, so it must be set before requestTimeStamp.
    */
   public final void setProtocolMode(int protocolMode) {
      this.protocolMode = protocolMode;
   }

   /**
    * Must be set before connectSocket, which is the only place either timeout is applied.
    */
   public final void setConnectTimeout(int connectTimeout) {
      this.connectTimeout = connectTimeout;
   }

   public final void setReadTimeout(int readTimeout) {
      this.readTimeout = readTimeout;
   }

   /**
    * The read timeout is set before connecting, so every later read on this socket fails after
    * readTimeout ms of silence. The connect waits at most connectTimeout ms. Any failure,
    * including an unresolvable host, is rethrown as ERR_CONNECT_FAIL with the cause's message and
    * stack trace.
    */
   public final void connectSocket(String tsaIpAddress, int tsaIpPort) throws Exception {
      try {
         socket = new Socket();

         socket.setSoTimeout(readTimeout);

         InetSocketAddress address = new InetSocketAddress(tsaIpAddress, tsaIpPort);

         socket.connect(address, connectTimeout);
      }
      catch (Exception e) {
         e.printStackTrace();
         throw new DTException(ErrorCode.ERR_CONNECT_FAIL,
                               "게이트웨이 서버와 연결중 에러가 발생하였습니다.\n" +
                               e.getMessage(),
                               e.getStackTrace());
      }
   }

   /**
    * Only sets the flag; the socket itself still has to be opened with connectSocket.
    */
   public final void markSocketMode(String tsaIpAddress, int tsaIpPort){
      socketMode = true;
   }

   /**
    * URL.openConnection does not yet contact the server; the network connection is made later,
    * when sendOverHttp asks for the output stream. Setting doOutput makes an HTTP request go out
    * as a POST.
    */
   public final void openConnection(URL tsaUrl) throws DTException {
      try {
	 if (!socketMode) {
            httpConnection = (HttpURLConnection)tsaUrl.openConnection();

            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(true);
         }
      }
      catch (Exception e) {
         e.printStackTrace();
         throw new DTException(ErrorCode.ERR_CONNECT_FAIL,
                               "게이트웨이 서버와 연결중 에러가 발생하였습니다.\n" +
                               e.getMessage(),
                               e.getStackTrace());
      }
   }

   /**
    * Installs a TLS socket factory backed by the default trust managers as the JVM-wide
    * HttpsURLConnection default. HTTPS connections copy the default when they are created, so this
    * must run before openConnection to affect this client's connection, and it also affects every
    * later HTTPS connection in the process.
    */
   public final void initSsl() throws DTException {
      try {
         TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         tmf.init((KeyStore) null);

         SSLContext sc = SSLContext.getInstance("TLS");
         sc.init(null, tmf.getTrustManagers(), new SecureRandom());
         HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

         // Only touches httpsConnection when it has already been assigned.
         if (httpsConnection != null) {
            httpsConnection.setDoInput(true);
            httpsConnection.setDoOutput(true);
         }
      }
      catch (Exception e) {
         e.printStackTrace();
         throw new DTException(ErrorCode.ERR_CONNECT_FAIL,
                               "게이트웨이 서버와 연결중 에러가 발생하였습니다.\n" +
                               e.getMessage(),
                               e.getStackTrace());
      }
   }

   /**
    * Dispatch order: HTTP if openConnection created a connection, otherwise the socket. For the
    * socket, mode 6 picks the header-framed format and any other mode uses the ContentsList
    * format.
    */
   public final TsaResponse requestTimeStamp(byte[] tsRequest) throws Exception {

      if (this.httpConnection != null)
         // http 로 전송
         return sendOverHttp(tsRequest);
      else if (socket != null) {
	 if(this.protocolMode == 6)
            // socket 로 전송(header 포함)
            return sendOverSocketWithHeader(tsRequest);

         // socket 로 전송
         return sendOverSocket(tsRequest);
      }

      // Reached when neither transport has been opened, or both were cleared by disconnect.
      throw new DTException(ErrorCode.ERR_SEND_RECEIVE, "서버와 연결되지 않은 상태입니다.");
   }

   /**
    * All request properties must be set before getOutputStream, since changing them after the
    * connection opens throws IllegalStateException. The reply body is read fully. A RETCODE header
    * other than 200 turns the body into an error message; otherwise the body is parsed as a
    * time-stamp response.
    */
   private TsaResponse sendOverHttp(byte[] tsRequest) throws Exception {
      // URLEncoder with UTF-8 turns spaces into '+' and other non-alphanumerics into %XX bytes,
      // e.g. "A B" becomes "A+B", so the server must decode these values.
      if (this.groupCode != null)
         this.httpConnection.setRequestProperty("group-code", URLEncoder.encode(this.groupCode, "utf-8"));

      if (this.companyName != null)
         this.httpConnection.setRequestProperty("company-name", URLEncoder.encode(this.companyName, "utf-8"));

      if (this.authenticateKey != null)
         this.httpConnection.setRequestProperty("authenticate-key", URLEncoder.encode(this.authenticateKey, "utf-8"));

      if (this.employeeName != null)
         this.httpConnection.setRequestProperty("employee-name", URLEncoder.encode(this.employeeName, "utf-8"));

      // Sent without URL encoding, like department-number and document-type below.
      if (this.employeeNumber != null)
         this.httpConnection.setRequestProperty("employee-number", this.employeeNumber);

      if (this.departmentName != null)
         this.httpConnection.setRequestProperty("department-name", URLEncoder.encode(this.departmentName, "utf-8"));

      if (this.departmentNumber != null)
         this.httpConnection.setRequestProperty("department-number", this.departmentNumber);

      if (this.documentId != null)
         this.httpConnection.setRequestProperty("document-id", URLEncoder.encode(this.documentId, "utf-8"));

      if (this.documentType != null)
         this.httpConnection.setRequestProperty("document-type", this.documentType);

      if (this.headQuarterName != null)
         this.httpConnection.setRequestProperty("head-quarter-name", URLEncoder.encode(this.headQuarterName, "utf-8"));

      if (this.projectGroupName != null)
         this.httpConnection.setRequestProperty("project-group-name", URLEncoder.encode(this.projectGroupName, "utf-8"));

      if (this.headQuarterCode != null)
         this.httpConnection.setRequestProperty("head-quarter-code", URLEncoder.encode(this.headQuarterCode, "utf-8"));

      if (this.projectGroupCode != null)
         this.httpConnection.setRequestProperty("project-group-code", URLEncoder.encode(this.projectGroupCode, "utf-8"));

      if (this.pjtNo != null)
      {
         // In mode 1 the project numbers go out as-is; in every other mode they are URL-encoded
         // like the other headers.
         if(this.protocolMode == 1)
            this.httpConnection.setRequestProperty("PJTNO", this.pjtNo);
	 else
            this.httpConnection.setRequestProperty("PJTNO", URLEncoder.encode(this.pjtNo, "utf-8"));
      }

      if (this.pjtDetailNo != null)
      {
         if(this.protocolMode == 1)
            this.httpConnection.setRequestProperty("PJTDETAILNO", this.pjtDetailNo);
	 else
            this.httpConnection.setRequestProperty("PJTDETAILNO", URLEncoder.encode(this.pjtDetailNo, "utf-8"));
      }

      if (this.empNo != null)
         this.httpConnection.setRequestProperty("empNo", URLEncoder.encode(this.empNo, "utf-8"));

      if (this.docType != null)
         this.httpConnection.setRequestProperty("docType", URLEncoder.encode(this.docType, "utf-8"));

      if (this.sessionKey != null)
         this.httpConnection.setRequestProperty("session_key", URLEncoder.encode(this.sessionKey, "utf-8"));

      // Mode 1 declares a signed-data query and an identity encoding; any other mode uses the
      // standard application/timestamp-query type.
      if(this.protocolMode == 1)
      {
         this.httpConnection.setRequestProperty("Content-Encoding", "identity");
         this.httpConnection.setRequestProperty("Content-Type", "application/x-timestamp-query-with-signeddata");
      }
      else
         this.httpConnection.setRequestProperty("Content-Type", "application/timestamp-query");

      this.httpConnection.setRequestProperty("Content-Length", String.valueOf(tsRequest.length));

      OutputStream output = null;
      InputStream input = null;

      try {
         // Opening the output stream connects and commits the headers, so header changes past this
         // point are rejected.
         output = this.httpConnection.getOutputStream();

         output.write(tsRequest);
         output.flush();

         // For an HTTP error status this throws an IOException, which the catch below rewraps as
         // ERR_SEND_RECEIVE.
         input = this.httpConnection.getInputStream();

         int len;
         byte[] tmpBuf = new byte[2048];

         ByteArrayOutputStream baos = new ByteArrayOutputStream();

         // Collects the whole body until the stream reports end of data (-1), in 2048-byte chunks.
         while ((len = input.read(tmpBuf)) > 0)
            baos.write(tmpBuf, 0, len);

         byte[] tsaRsp = baos.toByteArray();

         // gwControl header 확인하기
         if(this.httpConnection.getHeaderField("tsaUid")!= null)
         {
	    this.tsaUid = this.httpConnection.getHeaderField("tsaUid");
         }

         // A missing RETCODE header counts as success. A non-numeric value throws
         // NumberFormatException, which is not an IOException and so passes through unwrapped.
         String retCode = this.httpConnection.getHeaderField("RETCODE");
         if (retCode != null)
         {
            int ret = Integer.parseInt(retCode);

            // The server's code becomes the DTException code and the body, decoded as UTF-8,
            // becomes its message.
            if (ret != 200)
               throw new DTException(ret, new String(tsaRsp, "utf-8"));
         }

         TsaResponse tsResponse = new TsaResponse();

         tsResponse.parse(tsaRsp);

         return tsResponse;
      }
      catch (IOException e) {
         throw new DTException(ErrorCode.ERR_SEND_RECEIVE,
                               "게이트웨이와 통신중 에러가 발생하였습니다.\n" +
                               e.getMessage(),
                               e.getStackTrace());
      }
      finally {
         if (input != null) {
            try {
               input.close();
            }
            catch (IOException ex) {}
         }

         if (output != null) {
            try {
               output.close();
            }
            catch (IOException ex) {}
         }
      }
   }

   /**
    * Frame is a 4-byte length, a zero byte, then the request; the length counts the zero byte.
    * Example: a 100-byte request gives a prefix value of 101 and a 105-byte message.
    */
   private TsaResponse sendOverSocketWithHeader(byte[] tsRequest) throws Exception {
      OutputStream output = null;
      InputStream input = null;
      ByteArrayOutputStream baos = null;

      try {
         // length prefix, a zero byte, then the request
         byte[] sendMessage = new byte[tsRequest.length + 5];
         byte[] sendData = TsaCertVerifier.intToBytes(tsRequest.length + 1);
         int pos = 0;

         System.arraycopy(sendData, 0, sendMessage, pos, sendData.length);
         pos += sendData.length;

         sendMessage[pos++] = 0;

         System.arraycopy(tsRequest, 0, sendMessage, pos, tsRequest.length);

         output = socket.getOutputStream();

         output.write(sendMessage);
         output.flush();

         input = socket.getInputStream();

         int len;
         byte[] tmpBuf = new byte[2048];

         baos = new ByteArrayOutputStream();

         // Reads until the server closes its side; if it keeps the socket open, the read ends with
         // a timeout after readTimeout ms.
         while ((len = input.read(tmpBuf)) > 0)
            baos.write(tmpBuf, 0, len);

         byte[] ret = baos.toByteArray();
         // Drops the first five bytes, matching the request framing, e.g. a 205-byte reply leaves
         // 200 bytes to parse; the length field is not checked.
         byte[] tsaRsp = new byte[ret.length - 5];

         System.arraycopy(ret, 5, tsaRsp, 0, tsaRsp.length);

         TsaResponse tsResponse = new TsaResponse();

         tsResponse.parse(tsaRsp);

         return tsResponse;
      }
      catch (IOException e) {
         throw new DTException(ErrorCode.ERR_SEND_RECEIVE,
                               "서버와 통신중 에러가 발생하였습니다.\n" +
                               e.getMessage(),
                               e.getStackTrace());
      }
      finally {
         // Closing either stream of a Socket closes the socket itself, so another request needs a
         // new connectSocket.
         if(baos != null)
            try {baos.close();}catch(IOException ex)  {}

         if (input != null) {
            try { input.close();}
            catch (IOException ex) {}
         }

         if (output != null) {
            try {output.close();}
            catch (IOException ex) {}
         }
      }
   }

   /**
    * Builds a header list of key=value entries and nests it as the first item of a body list, with
    * the request as the second item. The built body is sent behind a 4-byte length. The reply is
    * another length-prefixed list whose first item is a text return code and whose second is the
    * response or error text.
    */
   private TsaResponse sendOverSocket(byte[] tsRequest) throws Exception {
      ContentsList body = new ContentsList();
      ContentsList header = new ContentsList();

      // Values are sent as raw UTF-8 without URL encoding; absent fields add no entry.
      if (this.companyName != null)
         header.add(("company-name=" + this.companyName).getBytes("utf-8"));

      if (this.employeeName != null)
         header.add(("employee-name=" + this.employeeName).getBytes("utf-8"));

      if (this.employeeNumber != null)
         header.add(("employee-number=" + this.employeeNumber).getBytes("utf-8"));

      if (this.departmentName != null)
         header.add(("department-name=" + this.departmentName).getBytes("utf-8"));

      if (this.departmentNumber != null)
         header.add(("department-number=" + this.departmentNumber).getBytes("utf-8"));

      if (this.documentId != null)
         header.add(("document-id=" + this.documentId).getBytes("utf-8"));

      if (this.documentType != null)
         header.add(("document-type=" + this.documentType).getBytes("utf-8"));

      if (this.headQuarterName != null)
         header.add(("head-quarter-name=" + this.headQuarterName).getBytes("utf-8"));

      if (this.projectGroupName != null)
         header.add(("project-group-name=" + this.projectGroupName).getBytes("utf-8"));

      if (this.headQuarterCode != null)
         header.add(("head-quarter-code=" + this.headQuarterCode).getBytes("utf-8"));

      if (this.projectGroupCode != null)
         header.add(("project-group-code=" + this.projectGroupCode).getBytes("utf-8"));

      OutputStream output = null;
      InputStream input = null;
      ByteArrayOutputStream baos = null;

      try {
         // The header list is built into bytes first and added as a single item, so the server
         // sees it as one nested element.
         body.add(header.build());
         body.add(tsRequest);

         byte[] send = body.build();

         // 4-byte length prefix followed by the contents
         byte[] sendData = TsaCertVerifier.intToBytes(send.length);
         byte[] sendMessage = new byte[send.length + 4];

         System.arraycopy(sendData, 0, sendMessage, 0, 4);
         System.arraycopy(send, 0, sendMessage, 4, send.length);

         output = socket.getOutputStream();

         output.write(sendMessage);
         output.flush();

         input = socket.getInputStream();

         int len;
         byte[] tmpBuf = new byte[2048];

         baos = new ByteArrayOutputStream();

         while ((len = input.read(tmpBuf)) > 0)
            baos.write(tmpBuf, 0, len);

         byte[] rspData = baos.toByteArray();
         byte[] lenByte = new byte[4];

         System.arraycopy(rspData, 0, lenByte, 0, lenByte.length);

         len = TsaCertVerifier.bytesToInt(lenByte);

         // The declared length must equal exactly the bytes received after the prefix, e.g. a
         // 504-byte reply must declare 500; anything else is ERR_INVALID_MESSAGE.
         if (len + 4 != rspData.length) {
            throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "응답 데이터의 길이가 잘못되었습니다.");
         }
         else {
            byte[] tmpData = new byte[len];

            System.arraycopy(rspData, 4, tmpData, 0, tmpData.length);
            rspData = tmpData;

            byte[] ret = ContentsList.extractItem(rspData, 0);
            // The return code text is decoded with the platform default charset, and a non-numeric
            // value throws NumberFormatException.
            int retCode = Integer.parseInt(new String(ret));

            tmpData = ContentsList.extractItem(rspData, 1);

            // On failure the second item is the server's UTF-8 error text, and the server's code
            // is used as the exception code.
            if (retCode != 200) {
               throw new DTException(retCode, new String(tmpData, "utf-8"));
            }
            else {
               TsaResponse tsResponse = new TsaResponse();

               tsResponse.parse(tmpData);

               return tsResponse;
            }
         }
      }
      catch (DTException e) {
         throw e;
      }
      catch (IOException e) {
         throw new DTException(ErrorCode.ERR_SEND_RECEIVE,
                               "게이트웨이와 통신중 에러가 발생하였습니다.\n" +
                               e.getMessage(),
                               e.getStackTrace());
      }
      finally {
         if(baos != null)
            try {baos.close();}catch(IOException ex)  {}

         if (input != null) {
            try {
               input.close();
            }
            catch (IOException ex) {}
         }

         if (output != null) {
            try {
               output.close();
            }
            catch (IOException ex) {}
         }
      }
   }

   /**
    * Posts the raw request over the connection made by openConnection, setting no custom headers.
    * The reply is accepted only when the ResultCode header is exactly "0". A missing or other code
    * throws ERR_RECEIVE_MESSAGE carrying the ResultDescription header text.
    */
   public final TsaResponse requestTimeConfirmation(byte[] tReqData) throws Exception {
      OutputStream output = null;
      InputStream input = null;

      try {
         output = this.httpConnection.getOutputStream();

         output.write(tReqData);
         output.flush();

         input = this.httpConnection.getInputStream();

         int len;
         byte[] tmpBuf = new byte[2048];

         ByteArrayOutputStream baos = new ByteArrayOutputStream();

         while ((len = input.read(tmpBuf)) > 0)
            baos.write(tmpBuf, 0, len);

         byte[] tcRsp = baos.toByteArray();
         // Checked after reading the body, since response headers are available once the input
         // stream has been read.
         String resultCode = this.httpConnection.getHeaderField("ResultCode");

         if (resultCode != null && resultCode.equals("0")) {
            TsaResponse tcResponse = new TsaResponse();

            tcResponse.parse(tcRsp);

            return tcResponse;
         }
         else {
            throw new DTException(ErrorCode.ERR_RECEIVE_MESSAGE,
                                  "시점확인 증명서 발급 중 에러 메시지를 수신하였습니다.\n" +
                                  this.httpConnection.getHeaderField("ResultDescription"));
         }
      }
      catch (IOException e) {
         throw new DTException(ErrorCode.ERR_SEND_RECEIVE,
                               "서버와 통신중 에러가 발생하였습니다.\n" +
                               e.getMessage(),
                               e.getStackTrace());
      }
      finally {
         if (input != null) {
            try {
               input.close();
            }
            catch (IOException ex) {}
         }

         if (output != null) {
            try {
               output.close();
            }
            catch (IOException ex) {}
         }
      }
   }

   /**
    * Fields are set to null after release, so a second call does nothing. If the socket close
    * fails, socket stays set and the failure is reported as ERR_CLOSE_SOCKET.
    */
   public final void disconnect() throws DTException {
      if (this.httpConnection != null) {
         this.httpConnection.disconnect();
         this.httpConnection = null;
      }
      if (socket != null) {
         try {
            this.socket.close();
            this.socket = null;
         }
         catch (Exception e) {
            throw new DTException(ErrorCode.ERR_CLOSE_SOCKET,
                                  "socket 닫기에 실패하였습니다.\n" + e.getMessage());
         }
      }
   }
}
