/*
 * Serves a list of MapUtil.MapObj entries to Mapbar's ItemizedOverlay as tappable markers.
 * populate() is called only after mGeoList is assigned, because size() and createItem read it. A
 * tap optionally animates the map to the item and then shows a tip for it through the shared
 * TipItemizedOverlay. The tip is shown only when the list's first entry has a shop id.
 */
package com.garrato.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.mapbar.android.maps.GeoPoint;
import com.mapbar.android.maps.ItemizedOverlay;
import com.mapbar.android.maps.MapController;
import com.mapbar.android.maps.MapView;
import com.mapbar.android.maps.OverlayItem;
import com.rallefen.framework.util.EvtLog;

import java.util.ArrayList;
import java.util.List;

public class OverItemT extends ItemizedOverlay<OverlayItem> {

	private static final String TAG = "MapUtil";

	private Drawable mMarker;

	private TipItemizedOverlay mTipItemizedOverlay;

	private MapController mMapController;

	private List<MapUtil.MapObj> mGeoList;

	private boolean mSetCenter;

	public OverItemT(Drawable marker, boolean setcenter,
			TipItemizedOverlay mtipItemizedOverlay,
			MapController mapController, ArrayList<MapUtil.MapObj> mListPaiduiOnly,
			Context context) {
		// boundCenterBottom sets the marker's bounds so its bottom centre sits on the item's
		// point.
		super(boundCenterBottom(marker));
		this.mSetCenter = setcenter;
		this.mTipItemizedOverlay = mtipItemizedOverlay;
		this.mMapController = mapController;
		this.mMarker = marker;

		this.mGeoList = mListPaiduiOnly;
		populate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Passing false for shadow means the overlay draws no shadow pass, whatever the caller
		// asks for.
		super.draw(canvas, mapView, false);

		boundCenterBottom(mMarker);
	}

	@Override
	protected OverlayItem createItem(int i) {
		EvtLog.d(TAG, "createItem ,get Item");

		// A null list or an index past its end yields null instead of throwing.
		if (mGeoList != null && i < mGeoList.size()) {
			return mGeoList.get(i).mOverlayItemObj;
		}
		EvtLog.d(TAG, "createItem ,null");
		return null;
	}

	@Override
	public int size() {
		// A null list counts as zero items, which matches the guard in createItem.
		return mGeoList != null ? mGeoList.size() : 0;
	}

	@Override
	protected boolean onTap(int i) {
		Log.d("TAG", "onTap");

		// Without a tip overlay or a list, the tap is still consumed but nothing happens.
		if (mGeoList != null && mTipItemizedOverlay != null) {
			animateTo(this.mGeoList.get(i).mOverlayItemObj.getPoint());

			mTipItemizedOverlay.clean();

			// The check uses the first entry, not the tapped one. The user's own overlay holds one
			// item with a null id, so tapping it shows no tip.
			if (mGeoList.get(0).mShopID != null) { //如果当前有数据
				setFocus(mGeoList.get(i).mOverlayItemObj);

				EvtLog.d(TAG, "mShopID:" + mGeoList.get(i).mShopID
						+ "    getLatitudeE6: "
						+ mGeoList.get(i).mOverlayItemObj.getPoint().getLatitudeE6()
						+ "    getLongitudeE6: "
						+ mGeoList.get(i).mOverlayItemObj.getPoint().getLongitudeE6());

				mTipItemizedOverlay.addOverlay(mGeoList.get(i).mOverlayItemObj,
						mGeoList.get(i).mShopID);

			}
		}
		// Returns true in every case, marking the tap as handled.
		return true;
	}

	/**
	 * 设置自动居中 并没有设置地图中心点
	 * 
	 * @param pt
	 */
	public void animateTo(GeoPoint pt) {
		// When the flag is false, taps leave the map where it is.
		if (mSetCenter) {
			mMapController.animateTo(pt);
		}
	}

}
