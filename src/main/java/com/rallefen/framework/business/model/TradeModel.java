/*
 * Describes one trade record through public fields; each string constant gives a field's name in
 * snake case, such as Trade_ID for TradeID.
 */
package com.rallefen.framework.business.model;

import com.rallefen.framework.orm.BaseModel;

/**
 * 行业
 */
public class TradeModel extends BaseModel
{
	public final static String	Column_TradeID		= "Trade_ID";
	public final static String	Column_TradeName	= "Trade_Name";
	public final static String	Column_OrderBy		= "Order_By";
	public final static String	Column_StatusCode	= "Status_Code";

	public String TradeID;
	public String TradeName;
	/**
	 * Boxed so an unset order or status stays null.
	 */
	public Double OrderBy;
	public Integer StatusCode;
	
}
