/*
 * Holds the shared constants for the logging code. These are preference and metadata key names,
 * the JSON field names sent to the server, relative request paths, and timing values in
 * milliseconds. The session and send intervals are not final, so other code can change them at
 * runtime. CONTINUE_SESSION_MILLIS is 1200000 ms, which is 20 minutes. MIN_SEND_MILLIS is 10 *
 * 1000 ms, which is 10 seconds.
 */
package com.rallefen.framework.log;

/**
 * 
 * Log用到的常量定义
 */
public class LogConstants {

	/** 接口返回成功代码 */
	public static final int SUCCESS_CODE = 200;
	public static final String APP_ROOT_URL = "AppRootUrl";

	/** 元数据key，在AndroidMainfest.xml文件中必须写入 */
	public static final String LOG_ROOT_URL_MEATA_DATA_KEY = "log_root_url";

	// 任务AppSign
	public static final String APP_SIGN = "AppSign";

	// 会话Id(服务器端生成)
	public static final String SESSION_ID = "SessionId";

	// 会话首次启动的时间(本地)
	public static final String FIRST_START_Mills = "FirstStartTime";

	// 当前页面
	public static final String CURRENT_PAGE = "CurrentPage";

	// 日志策略，用于保存在SharePreferences里面
	public static final String LOG_POLICY = "LogPolicy";

	// 会话延续的时间(毫秒)
	public static long CONTINUE_SESSION_MILLIS = 1200000L;

	// 最少发送间隔时间
	public static long MIN_SEND_MILLIS = 10 * 1000;

	// ---------------------------------------------------------------
	// 以下是发在http中json的key值，为了节省流量，应该尽量短。和后台同步

	public final static String HEADER = "Header";

	/**
	 * DeviceInfo.getDeviceInfo writes these same key names as string literals instead of using
	 * these constants. Renaming a key here does not change what the header holds, so both places
	 * must be kept in step.
	 */
	public final static String DEVICE_MODEL = "DeviceModel";

	public final static String OS_VERSION = "OSVersion";

	public static final String CPU = "Cpu";

	public final static String PACKAGE = "Package";

	public static final String VERSION_CODE = "VersionCode";

	public static final String LNG = "Lng";

	public static final String LAT = "Lat";
	
	public final static String COUNTRY = "Country";

	public final static String LANGUAGE = "Language";

	/**
	 * The header value for this key is a whole-hour offset from UTC, not a zone id.
	 */
	public final static String TIME_ZONE = "TimeZone";

	public static final String RESOLUTION = "Resolution";

	public static final String CARRIER = "Carrier";

	public final static String TRDN = "Trdn";

	public static final String ID_MD5 = "IDMd5";

	/**
	 * Values written for this key are "Unknown", "Wi-Fi" or "2G/3G", as returned by
	 * DeviceInfo.getNetwork.
	 */
	public final static String ACCESS = "Access";

	public final static String BODY = "Body";

	public final static String TYPE = "Type";

	public final static String TERMINATE = "Terminate";

	public final static String LAUNCH = "Launch";

	public final static String EVENTS = "Events";

	public final static String PAGES = "Pages";

	public final static String DURATION = "Duration";

	public final static String START_TIME = "StartTime";

	public static final String END_TIME = "EndTime";

	public final static String START_MILLIS = "StartMillis";

	public final static String END_MILLIS = "EndMillis";

	public final static String PAGE_NAME = "PageName";

	public static final String TRUP = "Trup";

	public static final String LOGS = "Logs";

	public static final String REQ_TIME = "ReqTime";

	public static final String DATE_TIME = "DateTime";

	// 在线配置请求的URL
	public static final String CONFIG_URL = "Common/Log/CheckConfigUpdate";

	// 上次请求在线配置的时间
	public static final String LAST_CONFIG_TIME = "LastConfigTime";

	// 返回在线配置的key
	public static final String ONLINE_CONFIG = "OnlineConfig";

	// 在线配置里面记录策略的key
	public static final String REPORT_POLICY = "ReportPolicy";

	// 是否打开压缩功能开关
	public static final boolean COMPRESS_DATA = true;

	/**
	 * Like CONFIG_URL, this path is relative and has no leading slash.
	 */
	public static final String APP_LOG_URL = "Common/Log/RecrodAppLogs";

}
