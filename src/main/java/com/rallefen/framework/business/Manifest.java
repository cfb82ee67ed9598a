/*
 * Exposes one permission-name string through a nested permission class, laid out like the
 * platform's Manifest.permission.
 */
package com.rallefen.framework.business;

/**
 * business模块的Manifest信息
 */
public final class Manifest {
	public static final class permission 
	{
		public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
	}

}
