/*
 * Carries one application's listing as public string fields; AppInfoService fills it from server
 * JSON and saves or reloads it through DataManager.
 */
package com.rallefen.framework.business.model;

import com.rallefen.framework.orm.BaseModel;

public class AppInfo extends BaseModel
{
	public String	AppSign;	// --所属应用标识
	public String	AppName;	// --应用名称
	public String	AppDetails;	// --应用介绍明细
	public String	AppUrl;	// --应用下载链接
	public String	AppLogoPath;
	public String	VersionNo;	// --app版本信息
	public String	AppSize;	// --appSize 应用大小信息

}
