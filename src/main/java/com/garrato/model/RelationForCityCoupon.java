/*
 * Link record joining one city to one coupon by ID, with table and column name constants for both
 * keys.
 */
package com.garrato.model;

import com.rallefen.framework.orm.BaseModel;

public class RelationForCityCoupon extends BaseModel {
	public String AreaID; // 城市ID
	public String CouponID; // 代金券ID
	public static final String Column_AreaID = "Area_ID";
	public static final String Column_CouponID = "Coupon_ID";
	public static final String Table = "relation_for_city_coupon";
}
