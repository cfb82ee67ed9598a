// Plain stand-in for the Mapbar map SDK (a map renderer; here no tiles), written here from its callers.
package com.mapbar.android.maps;

/**
 * 经纬度点，单位为百万分之一度
 */
public class GeoPoint {

	private final int mLatitudeE6;

	private final int mLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		mLatitudeE6 = latitudeE6;
		mLongitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return mLatitudeE6;
	}

	public int getLongitudeE6() {
		return mLongitudeE6;
	}
}
