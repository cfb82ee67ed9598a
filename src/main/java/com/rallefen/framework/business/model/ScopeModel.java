/*
 * Describes one scope record through public fields; each string constant gives a field's name in
 * snake case, such as scope_id for ScopeID.
 */
package com.rallefen.framework.business.model;

import com.rallefen.framework.orm.BaseModel;

/**
 * 范围
 */
public class ScopeModel extends BaseModel
{
	public final static String	Column_ScopeID			= "scope_id";
	public final static String	Column_ScopeName		= "scope_name";
	public final static String	Column_OrderBy			= "Order_By";
	public final static String	Column_StatusCode		= "Status_Code";

	public String ScopeID;
	public String ScopeName;
	/**
	 * Boxed so an unset order or status stays null.
	 */
	public Double OrderBy;
	public Integer StatusCode;
	
}
