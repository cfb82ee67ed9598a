/*
 * Holds one key/value setting with its modification time as text; the constants give each field's
 * snake-case name, such as Item_Key.
 */
package com.rallefen.framework.business.model;

import com.rallefen.framework.orm.BaseModel;

/**
 * 系统配置属性
 * 
 */
public class SystemItem extends BaseModel
{
	public final static String	Column_ItemKey		= "Item_Key";
	public final static String	Column_ItemValue	= "Item_Value";
	public final static String	Column_ModifiedOn	= "Modified_On";

	public String	ItemKey;
	public String	ItemValue;
	public String	ModifiedOn;
}
