/*
 * Signs order text with an RSA private key given as Base64 PKCS8 text, using SHA1withRSA, and
 * returns the signature as Base64.
 */
package com.obvador.tianyuan.object;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 支付宝订单RSA签名（SHA1withRSA，PKCS8私钥）
 */
public class AliSignUtils {

	/** 返回Base64编码的签名；私钥无效时返回""（调用方会直接URL编码结果） */
	public static String sign(String content, String privateKey) {
		try {
			// The key text is decoded to PKCS8 bytes; any character outside the Base64 alphabet
			// throws and ends in the catch below.
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKey.getBytes("UTF-8")));
			PrivateKey priKey = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(priKey);
			signature.update(content.getBytes("UTF-8"));
			// The signature bytes become Base64 ASCII, then a String.
			return new String(Base64.encodebyte(signature.sign()), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
