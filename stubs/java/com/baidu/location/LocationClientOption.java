// Plain stand-in for the Baidu location SDK, written here from its callers (BaiduLocationService).
package com.baidu.location;

/**
 * 定位参数
 */
public class LocationClientOption {

	/**
	 * 网络优先，否则GPS优先
	 */
	static final int NETWORK_FIRST = 2;

	String mAddrType;

	String mCoorType;

	int mPriority;

	public void setAddrType(String addrType) {
		mAddrType = addrType;
	}

	public void setCoorType(String coorType) {
		mCoorType = coorType;
	}

	public void setPriority(int priority) {
		mPriority = priority;
	}
}
