/*
 * Plain data holder for one app entry; AppListService fills it from the AppInfo entry or the
 * AppList array of a server JSON result.
 */
package com.garrato.model;

import com.rallefen.framework.orm.BaseModel;

public class AppItem extends BaseModel{
	public String AppID;
	public String AppDescription;// App的描述
	public String AppName;// App名称
	public String AppLogoPath;// App图标url
	public String AppUrl;// App下载地址URL
	public String AppSize;// 安装包大小
	public String MobileVersionID;
	public String VersionInnerID;
	public String AppSign;
}
