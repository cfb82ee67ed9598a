package com.rallefen.framework.business.util;

import com.rallefen.framework.util.PackageUtil;

/**
 * 服务器接口地址
 */
public class ServerAPIConstant {

	/** 接口根地址的配置项(manifest meta-data)，以"/"结尾 */
	public static final String API_ROOT_URL_KEY = "api_root_url";

	/**
	 * @param appSign 应用标识(请求参数里另行传递)
	 * @param method 接口路径，如"Sys/GetBaseData"
	 */
	public static String getAPIUrl(String appSign, String method) {
		return PackageUtil.getConfigString(API_ROOT_URL_KEY) + method;
	}
}
