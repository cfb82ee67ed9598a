/*
 * Holds one collected coupon ID, with constants for its table name and column name.
 */
package com.garrato.model;

import com.rallefen.framework.orm.BaseModel;

public class CollectInfo extends BaseModel {
	public String CouponID;
	public static final String Table = "collect_info";
	public static final String Column_CouponID = "Coupon_ID";
}
