package com.rallefen.framework.business.model;

/**
 * 客户端升级信息
 * 
 */
public class VersionInfo {
	/** 必须升级 */
	public static final String UPGRADE_MUST = "1";
	/** 发布日期 */
	public String PubDate;
	/** 版本号,VersionNo与AppSign终端应用的唯一标识 */
	public String VersionNo;
	/** 0: 建议更新，1：强制更新 */
	public String VersionRequest;
	/** 版本说明 */
	public String Details;
	/** 文件大小 */
	public String AppSize;
	/** 下载地址 */
	public String DownloadUrl;
}
