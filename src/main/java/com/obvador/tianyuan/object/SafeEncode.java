/*
 * Reversibly scrambles text. Encoding adds each UTF-8 byte of the input to the matching byte of
 * the key's MD5 string, with the key bytes repeating cyclically, and then Base64-encodes the
 * result. Decoding Base64-decodes the text and subtracts the same key bytes. Both directions wrap
 * modulo 256 through the byte cast, so decode reverses encode.
 */
package com.obvador.tianyuan.object;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class SafeEncode {
	
	private static String key = "ENCODE_KEY_PLACEHOLDER";
	private static String md5Key = MD5.getCodeMd5(key);
	
	
	/** 逐字节加上密钥的MD5后再Base64编码 */
	public static String encodeZhaocai(String jsonStr){
		 try {
			byte[] rbytes = jsonStr.getBytes("UTF-8");
			byte[] kbytes = md5Key.getBytes("UTF-8");
			int klen = kbytes.length;
			int rlen = rbytes.length;
			byte[] encbytes = new byte[rlen];
			for (int i = 0; i < rlen; i++) {
				byte b0 = rbytes[i];
				byte b1 = kbytes[i%klen];
				// Worked case: 100 + 50 = 150, which casts to -106; decoding gives -106 - 50 =
				// -156, which casts back to 100.
				int sum = b0+b1;
				byte b2 = (byte)sum;
				encbytes[i] = b2;
			}
			byte[] base64bytes = Base64.encodebyte(encbytes);
			String enc = new String(base64bytes,0, base64bytes.length);
			return enc;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/** Base64解码后逐字节减去密钥的MD5 */
	public static String decodeZhaocai(String encstr) throws IOException{
		byte[] bytes = encstr.getBytes("UTF-8");
		byte[] base64Bytes = Base64.decode(bytes);
		byte[] kbytes = md5Key.getBytes("UTF-8");
		int klen = kbytes.length;
		byte[] decbytes = new byte[base64Bytes.length];
		for (int i = 0,rlen = base64Bytes.length; i < rlen; i++) {
			byte b0 = base64Bytes[i];
			byte b1 = kbytes[i%klen];
			int sum = b0-b1;
			byte b2 = (byte)sum;
			decbytes[i] = b2;
		}
		String dec = new String(decbytes,0, decbytes.length);
		return dec;
	}
}
