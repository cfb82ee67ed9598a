/*
 * Checked exception that carries only a text message for its callers.
 */
package com.rallefen.framework.util;

public class MessageException extends Exception {
	private static final long serialVersionUID = 4521612743569217434L;

	public MessageException(String detailMessage) {
		super(detailMessage);
	}
}
