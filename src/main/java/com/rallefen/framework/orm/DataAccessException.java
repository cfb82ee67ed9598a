/*
 * Checked exception thrown by DataManager's typed reads and model writes, carrying the underlying
 * cause.
 */
package com.rallefen.framework.orm;

/**
 * 数据库读写失败，包着 SQLite 或反射抛出的原始异常。
 */
public class DataAccessException extends Exception {
	private static final long serialVersionUID = -3081264471583562712L;

	public DataAccessException(Throwable cause) {
		super(cause);
	}
}
