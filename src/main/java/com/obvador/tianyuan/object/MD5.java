/*
 * Computes the MD5 digest of a string's UTF-8 bytes as 32 lowercase hex characters; any failure is
 * printed and yields "". GetMD5Code only forwards to getCodeMd5.
 */
package com.obvador.tianyuan.object;

import java.security.MessageDigest;

/**
 * MD5摘要，32位小写十六进制（与服务端PHP的md5()一致）
 */
public class MD5 {

	final static char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
			'9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public static String getCodeMd5(String s) {
		String s1 = "";
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] b = digest.digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(b.length * 2);
			for (int i = 0; i < b.length; i++) {
				// Masking keeps negative bytes from sign-extending: byte 0xAB gives indexes 10
				// then 11, so "ab".
				sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
				sb.append(HEX_DIGITS[b[i] & 0xf]);
			}
			s1 = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s1;
	}

	/** Same digest as getCodeMd5, used for file names. */
	public static String GetMD5Code(String s) {
		return getCodeMd5(s);
	}
}
