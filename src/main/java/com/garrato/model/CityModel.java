/*
 * City record with public fields for ID, name, pinyin, status, sort order and hot-city flag, plus
 * one string constant per field.
 */
package com.garrato.model;

import com.rallefen.framework.orm.BaseModel;

public class CityModel extends BaseModel {
	public String AreaID; // 城市ID
	public String AreaName; // 城市名称
	public String AreaPinyin; // 城市名称拼音
	public Integer StatusCode; // 状态
	public Double OrderBy; // 排序
	public Integer IsHotCity; // 是否热门城市

	/**
	 * Each Column_ constant spells its field's name with underscores between the words, for
	 * example AreaID becomes Area_ID.
	 */
	public static final String Column_AreaID = "Area_ID";
	public static final String Column_AreaName = "Area_Name";
	public static final String Column_AreaPinyin = "Area_Pinyin";
	public static final String Column_StatusCode = "Status_Code";
	public static final String Column_OrderBy = "Order_By";
	public static final String Column_IsHotCity = "Is_Hot_City";

}
