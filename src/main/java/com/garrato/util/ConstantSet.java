/*
 * Gathers app-wide keys, intent actions, default city values, date bounds and status codes in one
 * place. STATUS_OK_VALUE and STATUS_OK_STRING are not final, and the static block replaces their
 * starting values once, when the class loads.
 */
package com.garrato.util;

import com.rallefen.framework.util.PackageUtil;

public class ConstantSet {

    public static final String APP_SIGN           = "PYH";
    public static final String APPLICATION_NAME   = "PYH";

    public static final String ACTION_CITY_CHANGED = "CityService.City_Changed";
    public static final String ACTION_SEND_BROADCAST_ANIMATION = "com.garrato.intent.action.animation";
    public static final String KEY_BROADCAST_BIND_COLLECT_X = "com.garrato.intent.action.animation_x";
    public static final String KEY_BROADCAST_BIND_COLLECT_Y = "com.garrato.intent.action.animation_y";
    public static final String KEY_CURRENT_CITY   = "KEY_CURRENT_CITY_NAME";

    public static final String KEY_CITYLIST_INTENT = "KEY_CITYLIST_INTENT";

    //下载数据
    public static final String KEY_DOWN_DATA_SUM  = "KEY_DOWN_DATE_SUM";
    public static final String KEY_DOWN_DATA_DATE = "DOWN_DATA_DATE_";
    public static final String KEY_DOWNED_DATA_SUM = "KEY_DOWNED_DATE_SUM";
    //数据库translate专用KEY
    public static final String Key_DataBase_AREAID = "DBAreaID";
    public static final String Key_DataBase_Address = "DBAddress";
    public static final String Key_DataBase_Latitude = "DBLatitude";
    public static final String Key_DataBase_Longitude = "DBLongitude";


    public static final String SERVER_TIME_GET_CITY    = "SERVER_TIME_GET_CITY";
    public static final String SERVER_TIME_NEARBY_SHOP = "server_time_nearby_shop";

    public static final String DEFAULT_CITY_PINYIN = "shenzhen";
    public static final String DEFAULT_CITY_NAME  = "深圳";
    public static final String DEFAULT_CITY_AREAID = "00040015";

    public static final String MOBILE_TYPE            = "1.1";
    public static final String FEEDBACK_TYPE_FOR_CUSTOMER   = "2";//客户问题反馈类
    public static final String FEEDBACK_TYPE_FOR_SYSTEM     = "1";//系统问题反馈类
    public static final String KEY_AUTO_DOWNLOAD      = "com.garrato.KEY_AUTO_DOWNLOAD";
    public static final String ACTION_PIC_DISPLAYMODEL_CHANGED  = "SystemSettingActivity.picture-dispaly";
    public static final String KEY_SHOW_MODE          = "com.garrato.KEY_SHOW_MODE";


    /**
     * Both bounds use the "yyyy-MM-dd HH:mm:ss" layout, so they can be compared with date strings
     * in that form.
     */
    public static final String MIN_DATE                = "1970-01-01 00:00:00";
    public static final String MAX_DATE                = "9999-12-31 00:00:00";


    /**
     * Holds 1 only until the static block below runs; any read after class loading sees the
     * configured value.
     */
    public static int STATUS_OK_VALUE = 1;
    public static String STATUS_OK_STRING = "1";
    /**
     * MapUtil.currCoorderIsNotNull treats a latitude or longitude equal to this value, or equal to
     * 0, as unset and replaces it with a fallback point.
     */
    public static final int NULL_POINT = -1000;

    public static final int DIALOG_ID_CONFIRM_QUIT = 1;

    static {
        // Static initializers run in source order, so this runs after the field initializers above
        // and overwrites their defaults.
        STATUS_OK_VALUE = PackageUtil
            .getConfigInt("status_ok_value");
        // The string is built from the int, so the two always agree; for example, a configured
        // value of 2 gives "2".
        STATUS_OK_STRING = new Integer(STATUS_OK_VALUE).toString();

    }

}
