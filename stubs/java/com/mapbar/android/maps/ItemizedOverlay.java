// Plain stand-in for the Mapbar map SDK (a map renderer; here no tiles), written here from its callers.
package com.mapbar.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * 一组点的覆盖物：populate()通过size()/createItem(i)取得各点，画它们的标记，找出被点击的点
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable mDefaultMarker;

	private final List<Item> mItems = new ArrayList<Item>();

	private int mLastFocusedIndex = -1;

	private boolean mDrawFocusedItem = true;

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/**
	 * 设置bounds，使标记的底边中点在(0, 0)
	 */
	protected static Drawable boundCenterBottom(Drawable balloon) {
		int width = balloon.getIntrinsicWidth();
		int height = balloon.getIntrinsicHeight();
		balloon.setBounds(-width / 2, -height, width - width / 2, 0);
		return balloon;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * 重新取得所有的点，数据变化后调用
	 */
	protected final void populate() {
		mItems.clear();
		int size = size();
		for (int i = 0; i < size; i++) {
			mItems.add(createItem(i));
		}
	}

	public void setFocus(Item item) {
		mLastFocusedIndex = mItems.indexOf(item);
	}

	protected void setLastFocusedIndex(int lastFocusedIndex) {
		mLastFocusedIndex = lastFocusedIndex;
	}

	/**
	 * 是否以focused状态画焦点所在的点
	 */
	public void setDrawFocusedItem(boolean drawFocusedItem) {
		mDrawFocusedItem = drawFocusedItem;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();
		for (int i = 0; i < mItems.size(); i++) {
			int state = mDrawFocusedItem && i == mLastFocusedIndex ? OverlayItem.ITEM_STATE_FOCUSED_MASK : 0;
			Point point = projection.toPixels(mItems.get(i).getPoint(), null);
			drawAt(canvas, getMarker(mItems.get(i), state), point.x, point.y, shadow);
		}
	}

	/**
	 * 点击落在某点标记的范围内（标记bounds以该点的像素为原点）时调用onTap(int)，后画的点优先
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		for (int i = mItems.size() - 1; i >= 0; i--) {
			Point point = projection.toPixels(mItems.get(i).getPoint(), null);
			if (getMarker(mItems.get(i), 0).getBounds().contains(tap.x - point.x, tap.y - point.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	/**
	 * 第index个点被点击，返回true表示已处理
	 */
	protected boolean onTap(int index) {
		return false;
	}

	private Drawable getMarker(Item item, int stateBitset) {
		Drawable marker = item.getMarker(stateBitset);
		if (marker == null) {
			marker = mDefaultMarker;
			OverlayItem.setState(marker, stateBitset);
		}
		return marker;
	}
}
