package com.soltato.common.exception;

public class DTException extends Exception {
	private int errorCode = 0;							//에러 코드
	private String message = "";						//에러 메시지
	
	/**
	 * 생성자
	 * @param message				에러 메시지
	 */
	public DTException(String message) {
		this.errorCode = -1;
		this.message = message;
	}
	
	/**
	 * 생성자
	 * @param errorCode			에러 코드
	 * @param message			에러 메시지
	 */
	public DTException(int errorCode, String message) {
		this.errorCode = errorCode;
		this.message = message;
	}
	
	/**
	 * 생성자
	 * @param errorCode			에러 코드
	 * @param message			에러 메시지
	 * @param trace				원본 예외 trace 정보
	 */
	public DTException(int errorCode, String message, StackTraceElement[] trace) {
		this.errorCode = errorCode;
		this.message = message;
		setStackTrace(trace);
	}
	
	/**
	 * 에러 코드 반환
	 * @return					에러 코드
	 */
	public int getLastError() {
		return this.errorCode;
	}
	
	/**
	 * 에러 메시지 반환
	 */
	public String getMessage() {
		return this.message;
	}
	
	/**
	 * 에러 메시지 반환
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(this.message);
		buffer.append("[");
		buffer.append(this.errorCode);
		buffer.append("]");
		
		return buffer.toString();
	}
}
