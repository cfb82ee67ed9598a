package com.rallefen.framework;

/**
 * A class that defines all Permissions required in AndroidManifest.xml
 */
public final class Manifest {
    /**
     * Permission names as constants for code; only the location service permission is listed.
     */
    public static final class permission {
        static public final String  BAIDU_LOCATION_SERVICE          = "android.permission.BAIDU_LOCATION_SERVICE";
    }
}
