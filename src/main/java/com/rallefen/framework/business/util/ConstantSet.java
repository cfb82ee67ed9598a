/*
 * Shared constants: a status flag in int and string form, earliest and latest date strings,
 * setting keys, a city key, and the default city's pinyin, area id and name.
 */
package com.rallefen.framework.business.util;

public class ConstantSet {
    
    public static final int STATUS_OK_VALUE = 1;
    public static final String STATUS_OK_STRING = "1";
    public static final String MAX_DATE = "9999-12-31";
    public static final String MIN_DATE = "1970-01-01";
    
    
    public static final String KEY_AUTO_DOWNLOAD = "KEY_AUTO_DOWNLOAD";
    public static final String KEY_AUTO_CLEAN_OVER_DATE = "KEY_AUTO_CLEAN_OVER_DATE";
    public static final String KEY_SHOW_MODE = "KEY_SHOW_MODE";

    
    /**
     * The stored key string ends in _NAME, unlike the field name, and anything that reads or
     * writes by this key depends on that exact value.
     */
    public static final String KEY_CURRENT_CITY = "KEY_CURRENT_CITY_NAME";
    public static final String DEFAULT_CITY_PINYIN = "shenzhen";
    public static final String DEFAULT_CITY_AREAID = "00040015";
    public static final String DEFAULT_CITY_NAME = "深圳";
    
    
    public static final String SERVER_TIME_GET_CITY = "SERVER_TIME_GET_CITY";
}
