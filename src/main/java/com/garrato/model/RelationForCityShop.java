/*
 * Link record joining one city to one shop by ID, with table and column name constants.
 */
package com.garrato.model;

import com.rallefen.framework.orm.BaseModel;

public class RelationForCityShop extends BaseModel {
	public String AreaID; // 城市ID
	public String ShopID; // 门店ID

	public static final String Table = "relation_for_city_shop";
	public static final String Column_AreaID = "Area_ID";
	public static final String Column_ShopID = "Shop_ID";
}
