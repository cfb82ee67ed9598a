/*
 * Voucher record whose public fields hold one coupon's images, name, validity dates, price text,
 * conditions, merchant link, type, status and sort order. The dates and the price are kept as
 * strings. Static constants give the two coupon type codes and the table and column names for
 * every field.
 */
package com.garrato.model;

import com.rallefen.framework.orm.BaseModel;

public class CouponModel extends BaseModel {
	public String CouponID; // 代金券ID
	public String ImageMobileSource; // 代金券图片原图
	public String ImageMobileThumb; // 代金券图片略缩图
	public String CouponName; // 代金券名称
	public String BeginDate; // 开始时间
	public String EndDate; // 结束时间
	public String Price; // 可用价格
	public String Detail; // 详细说明/使用条件
	public String MerchantID; // 商户ID
	public Integer CouponType; // 代金券类型（1 电子券 2 打印券）
	public String LimitDescript; // 限制说明
	public Integer StatusCode; // 状态
	public Double OrderBy; // 排序

	/**
	 * CouponType is an Integer, so besides these two codes it is null until set.
	 */
	public static final int COUPON_TYPE_ELECTRONIC = 1;
	public static final int COUPON_TYPE_PRINT = 2;

	/**
	 * Column names put underscores between the words of each field name, for example CouponID
	 * becomes Coupon_ID and Price stays Price.
	 */
	public static final String Table = "coupon_model";
	public static final String Column_CouponID = "Coupon_ID";
	public static final String Column_ImageMobileSource = "Image_Mobile_Source";
	public static final String Column_ImageMobileThumb = "Image_Mobile_Thumb";
	public static final String Column_CouponName = "Coupon_Name";
	public static final String Column_BeginDate = "Begin_Date";
	public static final String Column_EndDate = "End_Date";
	public static final String Column_Price = "Price";
	public static final String Column_Detail = "Detail";
	public static final String Column_MerchantID = "Merchant_ID";
	public static final String Column_CouponType = "Coupon_Type";
	public static final String Column_LimitDescript = "Limit_Descript";
	public static final String Column_StatusCode = "Status_Code";
	public static final String Column_OrderBy = "Order_By";
}
