/*
 * Link record joining one city to one merchant by ID; it gives a table name but no column names.
 */
package com.garrato.model;

import com.rallefen.framework.orm.BaseModel;

public class RelationForCityCustomer extends BaseModel {
	public String AreaID; // 城市ID
	public String MerchantID; // 商户ID
	public static final String Table = "relation_for_city_customer";

}
