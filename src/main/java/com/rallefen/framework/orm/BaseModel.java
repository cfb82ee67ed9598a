package com.rallefen.framework.orm;

/**
 * 所有数据表模型的基类。
 * Only the row id lives here: Gson fills the models from the server's JSON, which has no _id, so
 * it stays 0 until the row is stored.
 */
public class BaseModel {
	/** 行号，数据表的自增主键 */
	public long _id;

	public BaseModel() {
	}

	public long getID() {
		return _id;
	}
}
