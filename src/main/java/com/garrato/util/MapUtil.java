/*
 * Drives a Mapbar MapView for shop lists. It keeps one overlay for the user's own position, one
 * for shop markers, and a shared TipItemizedOverlay that shows the bubble for a tapped shop.
 * Coordinates are stored in degrees and multiplied by 1E6 into integer GeoPoints. Each method that
 * adds a marker overlay first removes the previous one of that kind. It then removes and re-adds
 * the tip overlay, so the tip overlay stays last in the overlay list. currCoorderIsNotNull fills
 * in a fallback point for unset coordinates and returns true in every case.
 */
package com.garrato.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.mapbar.android.maps.GeoPoint;
import com.mapbar.android.maps.MapController;
import com.mapbar.android.maps.MapView;
import com.mapbar.android.maps.OverlayItem;
import com.rallefen.framework.util.EvtLog;
import com.garrato.R;
import com.garrato.library.GlobalApplication;
import com.garrato.model.MapShowDataModel;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName MapUtil
 */
public class MapUtil {

	private static final String TAG = "MapUtil";

	private Context mContext;

	private Resources mRes;

	private MapView mMapView;

	private MapController mMapController;

	/**
	 * Latitude and longitude in degrees. A value of 0 or NULL_POINT counts as unset, and
	 * currCoorderIsNotNull overwrites it.
	 */
	private double mLatitude;

	private double mLongitude;

	// overlay用于管理地图覆盖物
	private OverItemT mMeMapObj; // 本位置覆盖物

	/**
	 * Holds the shop-marker overlay; it is replaced on each list setMapTap call and removed by
	 * clearMapTap.
	 */
	private OverItemT mPaiduiMapObj; // 其它商家

	/**
	 * One instance is shared by every OverItemT this class creates, so tapping any marker reuses
	 * the same tip overlay.
	 */
	private TipItemizedOverlay mTipItemizedOverlay; // 覆盖物显示泡泡

	/**
	 * Used for the starting zoom and again whenever the map centres on a single selected shop.
	 */
	private final int	mMapZoom = 8;//默认map展示的放大级别

	/**
	 * 初始化地图资源 上下文、MapView、是否弹出浮层、点击监听[可已为空]
	 */
	public MapUtil(MapView mapView, Context context, boolean isShowTap,
			TipItemizedOverlay.TapClickDown mTapClickDown) {
		mContext = context;
		mMapView = mapView;
		mMapController = mMapView.getController();

		mRes = mContext.getResources();

		// A null listener is replaced by a no-op, so TipItemizedOverlay always receives a non-null
		// callback.
		if (mTapClickDown == null) {
			mTapClickDown = new TipItemizedOverlay.TapClickDown() {
				public void clickdown(String ShopID) {}
				public void longClick(float x,float y) {}
			};
		}

		mTipItemizedOverlay = new TipItemizedOverlay(mContext,
				mRes.getDrawable(R.drawable.tip_pointer_button_top), isShowTap,
				mTapClickDown);
		mTipItemizedOverlay.setDrawFocusedItem(true);

		mMapView.setBuiltInZoomControls(false);
		mMapController = mMapView.getController();

		// The starting centre is in micro-degrees, which is 22.538276, 113.957430, close to the
		// fallback point in currCoorderIsNotNull.
		GeoPoint point = new GeoPoint(22538276, 113957430);
		mMapController.setCenter(point);
		mMapController.setZoom(mMapZoom);

		// Loads the last coordinate from the database only when the global one is unset. If both
		// are missing, the fields stay 0 and currCoorderIsNotNull's fallback applies.
		if (!GlobalApplication.currCoorderIsNotNull()) {
			GlobalApplication.initCoorderFromDB();
		}

		// The coordinates are copied only when the global values are present. Otherwise the fields
		// keep their default 0 until setCurrCoorder is called.
		if (GlobalApplication.currCoorderIsNotNull()) {
			setCurrCoorder(GlobalApplication.mAppCoorderLatitude,
					GlobalApplication.mAppCoorderLongitude);
		}
	}

	// 设置当前坐标
	public void setCurrCoorder(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	// 设置当前坐标
	public void setCurrCoorder(String latitude, String longitude) {
		// If either argument is null, the call is ignored and the current coordinates stay as they
		// were.
		if (latitude == null || longitude == null) {
			return;
		}
		//转换成浮点型
		try {
			// Trimming first lets padded strings such as " 22.5 " parse. The Double results unbox
			// into the double overload.
			setCurrCoorder(Double.valueOf(latitude.trim()), Double.valueOf(longitude.trim()));
		} catch (NumberFormatException e) {
			// 无效坐标时保持原值
		}

	}

	// 检查当前坐标
	public boolean currCoorderIsNotNull() {
		// 当前点是空时
		if (mLatitude == ConstantSet.NULL_POINT
				|| mLongitude == ConstantSet.NULL_POINT
				|| mLatitude == 0 || mLongitude == 0) {
			//使用深圳的默认坐标点
			mLatitude = 22.538393;
			mLongitude = 113.95748;
		}

		// Returns true in every case, so calling it mainly has the effect of replacing unset
		// coordinates with the fallback point.
		return true;
	}

	// 设置list中选中地图坐标，自我标记[点选中]
	public void setMapTap(MapShowDataModel mShowdata) {
		Drawable mark = mContext.getResources().getDrawable(
				R.drawable.map_merchant);

		setMapTap(mShowdata, true, mark);
	}

	// 设置list中选中地图坐标，自我标记[点选中|设置中心点｜设置标记]
	public void setMapTap(MapShowDataModel mShowData, boolean b, Drawable mark) {
		// Wraps the single item in a list so the list overload builds its overlay. The zoom and
		// centring on that item follow only when b is true.
		List<MapShowDataModel> t = new ArrayList<MapShowDataModel>();

		t.add(mShowData);

		setMapTap(t, b, mark);

		if (b) {
			//因为需要转换成整型，所以放大1E6
			GeoPoint point = new GeoPoint((int)(mShowData.Latitude*1E6),(int)( mShowData.Longitude*1E6));
			mMapController.setZoom(mMapZoom);
			setCenter(point);
		}
	}

	// 自我标记清除
	public void clearMapTap() {
		// The field keeps its reference after removal, and the tip overlay is emptied before it is
		// detached, so no bubble remains.
		if (mPaiduiMapObj != null)
			mMapView.getOverlays().remove(mPaiduiMapObj);

		mTipItemizedOverlay.clean();
		mMapView.getOverlays().remove(mTipItemizedOverlay);
	}

	/**
	 * Pairs a map item with its shop id. OverItemT reads mShopID to decide whether a tap opens a
	 * tip; addMyTap never sets it, so the user's own marker has a null id.
	 */
	public class MapObj {

		public OverlayItem mOverlayItemObj;
		public String mShopID;
	}

	// 设置mShowdata到地图里
	public void setMapTap(List<MapShowDataModel> mShowdata) {
		Drawable mark = mContext.getResources().getDrawable(
				R.drawable.map_merchant);

		setMapTap(mShowdata, true, mark);
	}

	// 设置mShowdata到地图里
	public void setMapTap(List<MapShowDataModel> mShowdata, boolean b,
			Drawable mark) {

		//非当前位置并且有数据
		if (b && !currCoorderIsNotNull()
				&& mShowdata != null && mShowdata.size() > 0) {
			GeoPoint point = new GeoPoint((int)(mShowdata.get(0).Latitude*1E6), (int)(mShowdata.get(0).Longitude*1E6));
			setCenter(point);
		}


		// mShowdata must be non-null here. An empty list still replaces the old overlay, with a
		// new one that has no items.
		ArrayList<MapObj> mListPaiduiOnly = new ArrayList<MapObj>();

		MapObj mObj = null;
		/*  显示list所有商家信息 */
		for (int i = 0; i < mShowdata.size(); i++) {
			MapShowDataModel mShowData = mShowdata.get(i);
			mObj = new MapObj();
			EvtLog.d(TAG, "Longitude :" + mShowData.Longitude+ "Latitude: " + mShowData.Latitude);

			GeoPoint p = new GeoPoint(
					(int) (mShowData.Latitude * 1E6),
					(int) (mShowData.Longitude * 1E6));

			mObj.mOverlayItemObj = new OverlayItem(p,
					mShowData.ShopName, mShowData.CouponName);

			mObj.mShopID = mShowData.ShopID;
			mListPaiduiOnly.add(mObj);
		}

		// The marker is given its intrinsic size before OverItemT's boundCenterBottom shifts it to
		// sit above the point.
		mark.setBounds(0, 0, mark.getIntrinsicWidth(), mark.getIntrinsicHeight());

		// 设置其它商家的标记
		if (mPaiduiMapObj != null)
			mMapView.getOverlays().remove(mPaiduiMapObj);

		EvtLog.d(TAG, "mListPaiduiOnly.size():" + mListPaiduiOnly.size());

		// b is passed as OverItemT's setCenter flag, so taps on these markers animate the map only
		// when b is true.
		mPaiduiMapObj = new OverItemT(mark, b, mTipItemizedOverlay,
				mMapController, mListPaiduiOnly, mContext);
		mMapView.getOverlays().add(mPaiduiMapObj);

		// Removing and re-adding moves the tip overlay to the end of the list, after the shop
		// markers just added.
		mMapView.getOverlays().remove(mTipItemizedOverlay);
		mMapView.getOverlays().add(mTipItemizedOverlay);
		// Forces a redraw so the new overlays appear at once.
		mMapView.invalidate();

	}

	// 设置自已位置标记
	public void setMyTap() {
		// The check always passes, so this centres on the stored point, or on the fallback point
		// if none was set.
		if (currCoorderIsNotNull()) {
			GeoPoint p = new GeoPoint((int) (mLatitude * 1E6),
					(int) (mLongitude * 1E6));
			setCenter(p);
			addMyTap(p, true);
			 EvtLog.d(TAG, "set latitude:" + mLatitude +
			 " longitude:" + mLongitude);
		}
	}

	// 设置自已位置标记
	public void setMyTap(boolean isbirng) {
		// With false, the marker is added without centring, and its overlay does not animate to
		// the point when tapped.
		if (isbirng) {
			setMyTap();
		} else {
			if (currCoorderIsNotNull()) {
				GeoPoint p = new GeoPoint((int) (mLatitude * 1E6),
						(int) (mLongitude * 1E6));
				addMyTap(p, isbirng);
			}
		}
	}

	// 设置地图到一指定点
	public void setCenter(GeoPoint p) {
		mMapController.setCenter(p);
	}

	// 设置自已位置的覆盖物
	private void addMyTap(GeoPoint p, boolean setCenter) {
		// The user's position uses its own drawable, set to its intrinsic size like the shop
		// markers.
		Drawable markerRed = mRes.getDrawable(R.drawable.map_me);

		markerRed.setBounds(0, 0, markerRed.getIntrinsicWidth(), markerRed
				.getIntrinsicHeight());

		MapObj mObj = new MapObj();
		mObj.mOverlayItemObj = new OverlayItem(p, "", "");

		ArrayList<MapObj> mList = new ArrayList<MapObj>();

		mList.add(mObj);
		// When the view or its overlay list is missing, nothing is added and mMeMapObj keeps its
		// previous value.
		if (mMapView != null && mMapView.getOverlays() != null) {
			// 设置我自己的标记
			if (mMeMapObj != null && mMapView.getOverlays().contains(
					mMeMapObj))
				mMapView.getOverlays().remove(mMeMapObj);

			// The previous self marker is removed first, so repeated calls leave only one; the tip
			// overlay is then moved back to the end.
			mMeMapObj = new OverItemT(markerRed, setCenter,
					mTipItemizedOverlay, mMapController, mList, mContext);
			mMapView.getOverlays().add(mMeMapObj);
			mMapView.getOverlays().remove(mTipItemizedOverlay);
			mMapView.getOverlays().add(mTipItemizedOverlay);
		}

	}

}
