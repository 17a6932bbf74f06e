package com.soltato.smarttsaclient;

import com.soltato.common.exception.DVException;
import com.soltato.common.exception.ErrorCode;

/**
 * SmartTSA PDF 서명 정보(PdfSignatureData)
 */
public final class PdfSignatureData {

	/**
	 * 원본 PDF 데이터
	 */
	private byte[] pdfData = null;
	/**
	 * 입력 데이터
	 */
	private byte[] data = null;
	/**
	 * 전자서명 FildName
	 */
	private String fieldName = "";
	/**
	 * 바이트 범위 정보
	 */
	private int[] byteRange = null;
	/**
	 * contents의 붙이기 위한 offset
	 */
	public int offset= -1;
	
	/**
	 * 전자서명의 index
	 */
	public int index = 0;
	
	/**
	 * PDF 전자서명 ByteRange Key
	 */
	public String byteRangeKey = "/ByteRange";
    /**
     * PDF 전자서명 ByteRange 패딩
     */
    public String padding = " +";
	/**
	 * PDF 전자서명 Contents Key
	 */
	public String contentsKey = "/Contents";
	
	/**
	 * 원본 PDF 데이터를 이용해서 생성자.
	 * @param pdfData 원본 PDF Data
	 * @throws DVException
	 */
	public PdfSignatureData(byte[] pdfData) throws DVException {
		
		if(pdfData == null){
			throw new DVException(ErrorCode.ERR_NOT_OBJECT, "PDF data is null");
		}
		
		this.pdfData = pdfData;
	}
	
	/**
	 * 기본 생성자
	 */
	public PdfSignatureData(){
		//nothing.
	}
	
	/**
	 * 입력데이터 설정
	 * @param data 입력데이터(Byte[])
	 * @throws DVException
	 */
	public final void setData(byte[] data) throws DVException{
		if(data.length <= 0){
			throw new DVException(ErrorCode.ERR_NOT_OBJECT, "Input Data is null");
		}
		
		this.data = data;
	}
	
	/**
	 * 필드이름 설정
	 * @param fieldName 필드이름(String)
	 * @throws DVException
	 */
	public final void setFieldName(String fieldName) throws DVException{
		if("".equals(fieldName)){
			throw new DVException(ErrorCode.ERR_NOT_OBJECT, "Input Data is null");
		}
		
		this.fieldName = fieldName;
	}
	
	/**
	 * contents의 전자서명 데이터의 byte range
	 * @param byteRange contents를 제외한 byteRange의 모음
	 * @throws DVException
	 */
	public final void setByteRange(int[] byteRange) throws DVException{
		if(byteRange == null || byteRange.length <= 0){
			throw new DVException(ErrorCode.ERR_NOT_OBJECT, "Input Data is null");
		}
		
		this.byteRange = byteRange;
	}
	
	/**
	 * 입력데이터 반환
	 * @return 입력데이터
	 */
	public final byte[] getData(){
		return this.data;
	}
	
	/**
	 * 원본 PDF 데이터 반환
	 * @return 원본 PDF 데이터
	 */
	public final byte[] getPdfData(){
		return this.pdfData;
	}
	
	/**
	 * 필드이름 반환
	 * @return 필드이름
	 */
	public final String getFieldName(){
		return this.fieldName;
	}
	
	/**
	 * contents의 전자서명 데이터의 byte range
	 * @return contents의 바이트 범위
	 */
	public final int[] getByteRange(){
		return this.byteRange;
	}	
}
