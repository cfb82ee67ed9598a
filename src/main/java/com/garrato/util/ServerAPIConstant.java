/*
 * Builds a full server API URL by appending the given method path to the root URL read from
 * configuration under the framework's API root key.
 */
package com.garrato.util;

import com.rallefen.framework.util.PackageUtil;

/**
 * 服务器接口地址
 */
public class ServerAPIConstant {

	/**
	 * @param method 接口路径，如"Coupon/GetList"
	 */
	public static String getAPIUrl(String method) {
		return PackageUtil.getConfigString(com.rallefen.framework.business.util.ServerAPIConstant.API_ROOT_URL_KEY)
				+ method;
	}
}
