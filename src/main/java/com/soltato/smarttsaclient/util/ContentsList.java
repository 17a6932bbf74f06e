/*
 * Packs byte arrays into one length-prefixed block and reads single items back by index. Each add
 * writes a 4-byte size from TsaCertVerifier.intToBytes, then the bytes. build puts a 4-byte item
 * count in front, so the layout is the count followed by size/data pairs in the order they were
 * added. extractItem walks that layout from the start, so it expects a block made by build.
 */
package com.soltato.smarttsaclient.util;

import com.soltato.common.exception.DTException;
import com.soltato.common.exception.ErrorCode;
import com.soltato.smarttsaclient.TsaCertVerifier;

import java.io.ByteArrayOutputStream;

public final class ContentsList {

	private int count = 0;
	private ByteArrayOutputStream buffer = null;
	
	public ContentsList() {
		this.buffer = new ByteArrayOutputStream();
	}
	
	public final void add(byte[] data) throws DTException {
		try {
			int size = 0;
			// A null item is stored with size 0, so extractItem returns it as an empty array, not
			// null.
			if (data != null) {
				size = data.length;
			}
			byte[] sizeData = TsaCertVerifier.intToBytes(size);
			
			byte[] item = new byte[size + 4];
			System.arraycopy(sizeData, 0, item, 0, 4);
			if (data != null) {
				System.arraycopy(data, 0, item, 4, size);
			}

			this.buffer.write(item);
			
			this.count++;
		} catch (Exception e) {
			throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "데이터 추가를 실패하였습니다.\n"+e.getMessage(), e.getStackTrace());
		}
	}
	
	public static byte[] extractItem(byte[] data, int index) throws DTException {
		try {
			int pos = 0;
			
			byte[] sizeData = new byte[4];
			System.arraycopy(data, 0, sizeData, 0, sizeData.length);
			int count = TsaCertVerifier.bytesToInt(sizeData);
			pos += 4;
			
			// Rejects an index at or past the stored count; with a count of 2, only indexes 0 and
			// 1 are allowed.
			if (count < 0 || count <= index) {
				throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "아이템 갯수가 맞지 않습니다.");
			}
			
			// Skips earlier items by reading each size and jumping over its prefix and payload.
			// For index 1 with a first item of size 3, the next size is read at offset 4+4+3=11.
			for (int i = 0; i < index; i++) {
				System.arraycopy(data, pos, sizeData, 0, sizeData.length);
				pos += 4;
				
				int size = TsaCertVerifier.bytesToInt(sizeData);
				pos += size;
			}
			
			System.arraycopy(data, pos, sizeData, 0, sizeData.length);
			pos += 4;
			
			int size = TsaCertVerifier.bytesToInt(sizeData);
			
			byte[] item = new byte[size];
			System.arraycopy(data, pos, item, 0, size);
			
			return item;
		} catch (DTException de) {
			throw de;
		} catch (Exception e) {
			// Reads past the end of a short or malformed block fail here and are reported as a
			// DTException.
			throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "데이터 분해를 실패하였습니다.\n"+e.getMessage(), e.getStackTrace());
		}
	}
	
	public final byte[] build() throws DTException {
		byte[] item = this.buffer.toByteArray();
		
		try {
			byte[] result = TsaCertVerifier.intToBytes(this.count);
			byte[] itemResult = new byte[4 + (item == null ? 0 : item.length)];
			
			System.arraycopy(result, 0, itemResult, 0, 4);
			if (item != null) {
				System.arraycopy(item, 0, itemResult, 4, item.length);
			}
			
			return itemResult;
		} catch (Exception e) {
			throw new DTException(ErrorCode.ERR_INVALID_MESSAGE, "ContentsList를 가져오는 중 오류가 발생하였습니다.\n"+e.getMessage(), e.getStackTrace());
		}
	}
	
}
