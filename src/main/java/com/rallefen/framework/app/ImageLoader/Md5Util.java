/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the 32-character lowercase hex form, or null
 * when hashing fails.
 */
package com.rallefen.framework.app.ImageLoader;

import com.rallefen.framework.util.EvtLog;

import java.security.MessageDigest;

/**
 * MD5
 */
public class Md5Util {
	private static final String TAG = "Md5Util";

	/**
	 * 字符串(UTF-8)的MD5，32位小写十六进制
	 */
	public static String strToMd5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns a negative byte such as -1 into 255, so %02x prints "ff"
				// instead of a sign-extended value.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			EvtLog.e(TAG, e);
			// Any failure, including a null str, is logged and gives null, so callers must handle
			// a null result.
			return null;
		}
	}
}
