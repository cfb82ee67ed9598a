package com.garrato.model;

import com.rallefen.framework.orm.BaseModel;

/**
 * Shop fields plus Distance. The city field is spelled AreaId here, not AreaID as in ShopModel.
 */
public class ShopModelTemp extends BaseModel {
	public String ShopID; // 门店ID
	public String MerchantID; // 所属商户ID
	public String ShopName; // 门店名称
	public String AreaId; // 所属城市ID
	public String Address; // 地址
	public Double Latitude; // 纬度
	public Double Longitude; // 经度
	public String Telephone; // 联系电话
	public Integer CouponType; // 代金券类型（1 电子 2 打印）
	public Double OrderBy; // 排序
	public Integer StatusCode; // 状态
	public Double Distance; // 距离

	public static final String Table = "Shop_Model_Temp";

}
