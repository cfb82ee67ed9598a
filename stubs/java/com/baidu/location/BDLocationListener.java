// Plain stand-in for the Baidu location SDK, written here from its callers (BaiduLocationService).
package com.baidu.location;

/**
 * 接收定位结果
 */
public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
