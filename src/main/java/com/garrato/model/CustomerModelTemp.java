package com.garrato.model;

import com.rallefen.framework.orm.BaseModel;

/**
 * Merchant fields of CustomerModel plus AreaID. It declares no table or column constants.
 */
public class CustomerModelTemp extends BaseModel {
	public String MerchantID; // 商户ID
	public String AreaID; // 所属城市ID
	public String MerchantName; // 商户名称
	public String MobileLogoPath; // 商户Logo路径
	public Double OrderBy; // 排序
	public Integer CouponType; // 代金券类型（1 电子 2 打印）
	public Integer StatusCode; // 状态
	public String Detail; // 详细说明
}
