package com.garrato.model;

/**
 * Not a BaseModel; JsonResult.getData fills it from the "VersionInfo" reply.
 */
public class Version {
	/**
	 * int here, while AppItem.VersionInnerID is a String.
	 */
	public int VersionInnerID; // 最新版本的内部版本号
	public String MobileVersionID; // 最新版本的版本号
	public String PubDate; // 版本发布时间
	public String Description; // 版本信息说明
	public String DownloadUrl; // 版本下载路径
	public int VersionRequest; // 版本更新类型
	public String AppSize; // 升级包apk文件大小
}
