// Plain stand-in for the Mapbar map SDK (a map renderer; here no tiles), written here from its callers.
package com.mapbar.android.maps;

import android.graphics.drawable.Drawable;

/**
 * ItemizedOverlay上的一个点：位置、标题、摘要和可选的标记
 */
public class OverlayItem {

	/** getMarker()的状态位 */
	static final int ITEM_STATE_PRESSED_MASK = 1;
	static final int ITEM_STATE_SELECTED_MASK = 2;
	static final int ITEM_STATE_FOCUSED_MASK = 4;

	private final GeoPoint mPoint;

	private final String mTitle;

	private final String mSnippet;

	private Drawable mMarker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	/**
	 * null时ItemizedOverlay用它的默认标记
	 */
	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	/**
	 * 按状态位设置标记的状态后返回它，没有设置标记时返回null
	 */
	public Drawable getMarker(int stateBitset) {
		if (mMarker != null) {
			setState(mMarker, stateBitset);
		}
		return mMarker;
	}

	static void setState(Drawable drawable, int stateBitset) {
		drawable.setState(new int[] {
				(stateBitset & ITEM_STATE_PRESSED_MASK) != 0 ? android.R.attr.state_pressed : -android.R.attr.state_pressed,
				(stateBitset & ITEM_STATE_SELECTED_MASK) != 0 ? android.R.attr.state_selected : -android.R.attr.state_selected,
				(stateBitset & ITEM_STATE_FOCUSED_MASK) != 0 ? android.R.attr.state_focused : -android.R.attr.state_focused});
	}
}
