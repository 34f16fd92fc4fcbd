/*
 * Encodes bytes to Base64 ASCII with '=' padding and decodes it back, 6 bits per character,
 * skipping whitespace.
 */
package com.obvador.tianyuan.object;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 标准Base64编解码（带'='补位，不换行），不依赖android.util.Base64
 */
public class Base64 {

	private static final byte[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

	/** 编码，返回Base64文本的ASCII字节 */
	public static byte[] encodebyte(byte[] raw) {
		int len = raw.length;
		// Every started group of three bytes gives four characters, e.g. 4 bytes give 8.
		byte[] out = new byte[(len + 2) / 3 * 4];
		for (int i = 0, j = 0; i < len; i += 3, j += 4) {
			// Up to three bytes are packed into 24 bits; missing bytes stay zero.
			int n = (raw[i] & 0xff) << 16;
			if (i + 1 < len)
				n |= (raw[i + 1] & 0xff) << 8;
			if (i + 2 < len)
				n |= raw[i + 2] & 0xff;
			out[j] = ALPHABET[n >> 18 & 63];
			out[j + 1] = ALPHABET[n >> 12 & 63];
			// With one byte in the last group both last characters are '=', with two only the
			// last, e.g. 4 bytes end in "==".
			out[j + 2] = i + 1 < len ? ALPHABET[n >> 6 & 63] : (byte) '=';
			out[j + 3] = i + 2 < len ? ALPHABET[n & 63] : (byte) '=';
		}
		return out;
	}

	/** 解码，忽略空白，遇到'='结束；非法字符抛出IOException */
	public static byte[] decode(byte[] ascii) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(ascii.length * 3 / 4);
		int buff = 0;
		int bits = 0;
		for (byte b : ascii) {
			if (b == '=')
				break;
			if (b == ' ' || b == '\r' || b == '\n' || b == '\t')
				continue;
			int v = indexOf(b);
			if (v < 0)
				throw new IOException("illegal base64 character: " + (char) b);
			// Each character adds 6 bits; once 8 are pending the top 8 are written. For "TQ==",
			// T=19 and Q=16 give (19<<6|16)>>4 = 77, and the last 4 bits are dropped at '='.
			buff = buff << 6 | v;
			bits += 6;
			if (bits >= 8) {
				bits -= 8;
				out.write(buff >> bits & 0xff);
			}
		}
		return out.toByteArray();
	}

	/**
	 * Maps a character to its value 0..63, or -1 for any other byte.
	 */
	private static int indexOf(byte b) {
		if (b >= 'A' && b <= 'Z')
			return b - 'A';
		if (b >= 'a' && b <= 'z')
			return b - 'a' + 26;
		if (b >= '0' && b <= '9')
			return b - '0' + 52;
		if (b == '+')
			return 62;
		if (b == '/')
			return 63;
		return -1;
	}
}
