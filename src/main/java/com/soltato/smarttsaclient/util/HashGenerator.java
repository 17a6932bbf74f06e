package com.soltato.smarttsaclient.util;

import com.soltato.jcaos.util.ByteUtil;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * HashGenerator.java 해쉬생성기를 이용해서 해쉬값을 생성한다.
 * 입력 데이터를 인자로 받을 수 있다.
 * 알고리즘 명을 인자로 설정할 수 있다.
 */
public class HashGenerator {
	/**
	 * SHA-1 알고리즘 이름을 의미
	 */
	public static final String ALGORITHM_SHA1 = "SHA-1";
	public static final String ALGORITHM_SHA256 = "SHA-256";
	/**
	 * SHA-512 알고리즘 이름을 의미
	 */
	public static final String ALGORITHM_SHA512 = "SHA-512";
	
	/**
	 * 기본 알고리즘
	 */
	private static String defaultAlgorithm = ALGORITHM_SHA256;
	/**
	 * 버퍼 사이즈
	 */
	private static int bufferSize = 4096;
	
	/**
	 * 기본 알고리즘인 SHA-256을 이용해서 해쉬값을 생성
	 * @param msg byte[] 입력 데이터
	 * @return 해쉬값 생성
	 */
	public static byte[] genHash(byte[] msg) throws Exception {
		return genHash(msg, defaultAlgorithm);
	}
	
	/**
	 * 입력된 byte[]과 알고리즘이름으로 해쉬값을 생성
	 * @param msg byte[] 입력 데이터
	 * @param algorithm 해쉬알고리즘 이름
	 * @return 해쉬값 생성
	 */
	public static byte[] genHash(byte[] msg, String algorithm) throws NoSuchAlgorithmException, IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(msg);
		return genHash(bais, algorithm);
	}
	
	/**
	 * 기본 알고리즘 SHA-256을 이용해서 해쉬값을 생성
	 * @param in InputStream 입력 스트림
	 * @return 해쉬값 생성
	 */
	public static byte[] genHash(InputStream in) throws NoSuchAlgorithmException, IOException {
		return genHash(in, defaultAlgorithm);
	}
	
	/**
	 * 입력된 입력 스트림으로 해쉬값을 생성 
	 * @param in InputStream 입력 스트림
	 * @param algorithm 해쉬알고리즘 이름
	 * @return 해쉬값 생성
	 */
	public static byte[] genHash(InputStream in, String algorithm) throws NoSuchAlgorithmException, IOException {
		MessageDigest digester = MessageDigest.getInstance(algorithm);
		
		return digestStream(in, digester);
	}
	
	
	/**
	 * MessageDigest를 이용하여 digest 생성
	 * @param in InputStream 입력 스트림
	 * @param digester 입력 해쉬함수
	 * @return 해쉬값 생성
	 * @throws IOException
	 */
	private static byte[] digestStream(InputStream in, MessageDigest digester)
			throws IOException {
		int total = 0;
		byte[] buffer = new byte[bufferSize];
		try {
			if (in.markSupported()) { 
				in.mark(Integer.MAX_VALUE); 
            }

			int size;
			while ((size = in.read(buffer)) > 0) {
				if(size < buffer.length) {
					digester.update(ByteUtil.subBytes(buffer, 0, size));
				} else {
					digester.update(buffer);
				}
				
				total += size;
			}
		} finally {
			if (in.markSupported()) {
				in.reset();
			}
		}
		
		if(total > 0) {
			return digester.digest();
		} else {
			throw new EOFException("Content is EOF for generate hash!");
		}
	}
}
