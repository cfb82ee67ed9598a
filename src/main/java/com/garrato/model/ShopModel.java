package com.garrato.model;

import com.rallefen.framework.orm.BaseModel;

/**
 * One shop row. Distance is declared apart from the stored fields and has no column constant.
 */
public class ShopModel extends BaseModel {
	public String ShopID; // 门店ID
	public String MerchantID; // 所属商户ID
	public String ShopName; // 门店名称
	public String AreaID; // 所属城市ID
	public String Address; // 地址
	public Double Latitude; // 纬度
	public Double Longitude; // 经度
	public String Telephone; // 联系电话
	public Integer CouponType; // 代金券类型（1 电子 2 打印）
	public Double OrderBy; // 排序
	public Integer StatusCode; // 状态

	/**
	 * Mixed-case table name, unlike the lower-case names of the other tables.
	 */
	public static final String Table = "Shop_Model";
	public static final String Column_ShopID = "Shop_ID";
	public static final String TEL_BREAK = ";";
	
	public Double Distance; // 距离
	
}
