/*
 * Checked exception for failures reaching a server, carrying only a message.
 */
package com.rallefen.framework.util;

/**
 * 网络连接失败
 */
public class NetworkException extends Exception {
	private static final long serialVersionUID = -3162512075932207348L;

	public NetworkException(String detailMessage) {
		super(detailMessage);
	}
}
