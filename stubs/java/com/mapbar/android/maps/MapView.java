// Plain stand-in for the Mapbar map SDK (a map renderer; here no tiles), written here from its callers.
package com.mapbar.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图视图：保存中心点和缩放级别，画纯色背景和各层覆盖物（没有地图瓦片），
 * 触摸事件和点击交给覆盖物，最上层的先处理
 */
public class MapView extends View {

	private static final int BACKGROUND_COLOR = Color.rgb(0xEE, 0xEA, 0xDE);

	GeoPoint mCenter = new GeoPoint(0, 0);

	int mZoom = 1;

	private final MapController mController = new MapController(this);

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();

	private boolean mBuiltInZoomControls = false;

	// 按下的位置，抬起时离它不远就算一次点击
	private float mDownX;

	private float mDownY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		return new Projection(mCenter, mZoom, getWidth(), getHeight());
	}

	public void setBuiltInZoomControls(boolean on) {
		// Only stored: no zoom controls appear and touches never pan or zoom the map, unlike the
		// Mapbar MapView.
		mBuiltInZoomControls = on;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND_COLOR);
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 覆盖物处理时可能增删覆盖物，所以用副本
		List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, this)) {
				return true;
			}
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
			mDownY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - mDownX) <= slop && Math.abs(event.getY() - mDownY) <= slop) {
				GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, this)) {
						break;
					}
				}
				invalidate();
			}
		}
		return true;
	}
}
