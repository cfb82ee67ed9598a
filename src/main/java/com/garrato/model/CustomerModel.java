/*
 * Merchant record with name, logo path, coupon type, status, sort order and details, plus table
 * and column name constants. It also implements Serializable.
 */
package com.garrato.model;

import com.rallefen.framework.orm.BaseModel;

import java.io.Serializable;

public class CustomerModel extends BaseModel implements Serializable {
	public String MerchantID; // 商户ID
	public String MerchantName; // 商户名称
	public String MobileLogoPath; // 商户Logo路径
	public Double OrderBy; // 排序
	public Integer CouponType; // 代金券类型（1 电子 2 打印）
	public Integer StatusCode; // 状态
	public String Detail; // 详细说明

	public static final String Column_MerchantID = "Merchant_ID";
	public static final String Column_MerchantName = "Merchant_Name";
	public static final String Column_MobileLogoPath = "Mobile_Logo_Path";
	public static final String Column_OrderBy = "Order_By";
	public static final String Column_CouponType = "Coupon_Type";
	public static final String Column_StatusCode = "Status_Code";
	public static final String Column_Detail = "Detail";

	public static final String Table = "customer_model";
	/**
	 * These codes have the same values as CouponModel's, so a CouponType from either class
	 * compares against either set.
	 */
	public static final int COUPON_TYPE_ELECTRONIC = 1;
	public static final int COUPON_TYPE_PRINT = 2;

}
