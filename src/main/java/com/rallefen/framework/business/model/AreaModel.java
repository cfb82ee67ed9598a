/*
 * Describes one area record through public fields, with int constants for the province, city and
 * district levels and string constants that give each field a snake-case name, such as Area_ID for
 * AreaID.
 */
package com.rallefen.framework.business.model;

import com.rallefen.framework.orm.BaseModel;

/**
 * @description 地区信息
 */
public class AreaModel extends BaseModel
{
	/** 省级 */
	public final static int	AREA_LEVEL_PROVINCE	= 1;
	/** 市级 */
	public final static int	AREA_LEVEL_CITY		= 2;
	/** 区级 */
	public final static int	AREA_LEVEL_DISTRICT	= 3;

	public final static String	Column_AreaID			= "Area_ID";
	public final static String	Column_AreaName			= "Area_Name";
	public final static String	Column_AreaPinyin		= "Area_Pinyin";
	public final static String	Column_OrderBy			= "Order_By";
	public final static String	Column_StatusCode		= "Status_Code";
	public final static String	Column_IsHotCity		= "Is_Hot_City";

	public String AreaID;
	public String AreaName;
	public String AreaPinyin;
	/**
	 * Boxed types let OrderBy, StatusCode and IsHotCity stay null when no value was set, which
	 * primitives could not.
	 */
	public Double OrderBy;
	public Integer StatusCode;
	public Integer IsHotCity;
	
}
