/*
 * Small string helpers for stripping whitespace and escaping HTML.
 */
package com.rallefen.framework.util;

/**
 * 字符串工具
 */
public class StringUtil {

	/**
	 * 去掉空格、制表符和回车换行
	 */
	public static String replaceBlank(String str) {
		return str.replaceAll("\\s", "");
	}

	/**
	 * html编码：& < > " 转为实体
	 */
	public static String htmEncode(String str) {
		// "&" is replaced first, so "<" ends up as "&lt;", not "&amp;lt;".
		return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
