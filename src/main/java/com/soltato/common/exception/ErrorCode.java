/*
 * Integer error codes carried by exceptions such as DTException and read back through
 * getLastError. TimestampVerifier uses ERR_VERIFY_MESSAGE when it wraps a failure from signature
 * verification. Codes are grouped into a 2xx range, a 4xx range and a four-digit 21xx range.
 */
package com.soltato.common.exception;

public class ErrorCode {
	/**
	 * Each value is a compile-time constant, so code that uses it gets a copy of the number when
	 * compiled; changing a value needs those callers rebuilt too.
	 */
	public final static int ERR_INVALID_MESSAGE = 201;
	public final static int ERR_OPEN_STREAM = 202;
	public final static int ERR_MAKE_MESSAGE = 203;
	public final static int ERR_PARSE_MESSAGE = 204;
	public final static int ERR_SIGN_MESSAGE = 205;
	public final static int ERR_CONNECT_FAIL = 206;
	public final static int ERR_CLOSE_SOCKET = 207;
	public final static int ERR_SEND_RECEIVE = 208;
	public final static int ERR_SEND_MESSAGE = 209;
	public final static int ERR_RECEIVE_MESSAGE = 210;
	public final static int ERR_INVALID_FILE_PATH = 211;
	public final static int ERR_INVALID_PASSWORD = 212;
	public final static int ERR_READ_FILE = 213;
	public final static int ERR_WRITE_FILE = 214;
	public final static int ERR_PROPERTY_FAIL = 215;
	public final static int ERR_VERIFY_MESSAGE = 218;
	public final static int ERR_COMMUNICATION_DCASERVER = 401;
	public final static int ERR_RESPONSE_MESSAGE_DCASERVER = 402;
	public final static int ERR_PARSE_MESSAGE_DCASERVER = 403;
	public final static int ERR_MAKE_DCA = 404;
	public final static int ERR_INVALID_DCA_INPUTPARAM = 405;

	public final static int ERR_VERIFY_HASH = 2101;
	public final static int ERR_VERIFY_CERTIFICATE = 2102;
	public final static int ERR_LOAD_FILE = 2104;
	public final static int ERR_PARSE_TOKEN = 2106;
	public final static int ERR_NOT_XREF = 2109;
	public final static int ERR_NOT_BYTERANGEINFO = 2110;
	public final static int ERR_NOT_IMPRINTINFO = 2111;
	public final static int ERR_NOT_OBJECT = 2113;

}
