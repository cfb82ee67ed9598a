// Plain stand-in for the Mapbar map SDK (a map renderer; here no tiles), written here from its callers.
package com.mapbar.android.maps;

/**
 * 改变MapView的中心和缩放级别
 */
public class MapController {

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.invalidate();
	}

	public void setZoom(int zoomLevel) {
		mMapView.mZoom = zoomLevel;
		mMapView.invalidate();
	}

	/**
	 * 本替身不做动画，直接移到该点
	 */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}
}
