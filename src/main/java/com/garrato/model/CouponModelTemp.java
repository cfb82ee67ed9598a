package com.garrato.model;

import com.rallefen.framework.orm.BaseModel;

/**
 * Same fields as CouponModel plus AreaID. It declares no table or column constants.
 */
public class CouponModelTemp extends BaseModel {
	public String AreaID; // 城市ID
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
}
