/*
 * Hashes a string to 32 lowercase hex characters by delegating to MD5.
 */
package com.obvador.tianyuan.utils;

import com.obvador.tianyuan.object.MD5;

/**
 * 文件名摘要（崩溃日志、下载缓存）
 */
public class Encryptor {

	/** 32位小写十六进制MD5 */
	public static String md5(String s) {
		return MD5.getCodeMd5(s);
	}
}
