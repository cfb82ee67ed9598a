package com.rallefen.framework.location;

import android.location.Location;

/**
 * 设置定位监听
 *
 */
public interface OnLocatedListener {
	/**
	 * 根据经纬度获取地址时回调该函数（需要调用locateAddress函数）
	 * @param address
	 */
	abstract void onGetAddress(Address address);
	/**
	 * 获取经纬度时回调该函数（需要调用locatePosition函数）
	 * @param location
	 */
	abstract void onGetPosition(Location location);
}
