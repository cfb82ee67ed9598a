/*
 * Serializable record pairing one coupon with one shop, with the IDs and names of both and the
 * shop's latitude and longitude.
 */
package com.garrato.model;

import com.rallefen.framework.orm.BaseModel;

import java.io.Serializable;

public class MapShowDataModel extends BaseModel implements Serializable {
	/** 代金券ID **/
	public String CouponID;
	/** 商家ID **/
	public String ShopID;
	/** 代金券名称 **/
	public String CouponName;
	/** 商家名称 **/
	public String ShopName;
	/** 纬度 **/
	public Double Latitude;
	/** 经度 **/
	public Double Longitude;
}
