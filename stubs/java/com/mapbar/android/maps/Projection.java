// Plain stand-in for the Mapbar map SDK (a map renderer; here no tiles), written here from its callers.
package com.mapbar.android.maps;

import android.graphics.Point;

/**
 * 线性投影：地图中心在视图中央，每度的像素数为 256 * 2^zoom / 360（经纬度相同）
 */
public class Projection {

	private final GeoPoint mCenter;

	private final double mPixelsPerE6;

	private final int mCenterX;

	private final int mCenterY;

	Projection(GeoPoint center, int zoom, int width, int height) {
		mCenter = center;
		mPixelsPerE6 = 256 * Math.pow(2, zoom) / 360E6;
		mCenterX = width / 2;
		mCenterY = height / 2;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		out.x = mCenterX + (int) Math.round((in.getLongitudeE6() - mCenter.getLongitudeE6()) * mPixelsPerE6);
		out.y = mCenterY - (int) Math.round((in.getLatitudeE6() - mCenter.getLatitudeE6()) * mPixelsPerE6);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		return new GeoPoint(mCenter.getLatitudeE6() - (int) Math.round((y - mCenterY) / mPixelsPerE6),
				mCenter.getLongitudeE6() + (int) Math.round((x - mCenterX) / mPixelsPerE6));
	}
}
