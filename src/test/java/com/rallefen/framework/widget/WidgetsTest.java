package com.rallefen.framework.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garrato.AppTest;
import com.garrato.R;
import com.garrato.ui.SystemSettingActivity;
import com.rallefen.framework.business.service.AppSettingService;

/**
 * The switches of the settings screen (job 15) and the pager of the coupon detail (job 6): SlipButton tells its
 * listener on a tap only, FlingView tells of each item it shows.
 */
public class WidgetsTest extends AppTest {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger from (x0, y0) to (x1, y1) within 60 ms; a tap when it does not move. */
	private static void swipe(View v, float x0, float x1, float y0, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 3; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, i < 3 ? MotionEvent.ACTION_MOVE
					: MotionEvent.ACTION_UP, x0 + (x1 - x0) * i / 3, y0 + (y1 - y0) * i / 3, 0));
		idle();
	}

	/** The actions of the app's own broadcasts sent so far. */
	private static List<String> sent() {
		List<String> rs = new ArrayList<String>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (i.getAction().equals("TestCustomBroadCast"))
				rs.add(i.getStringExtra("action"));
		return rs;
	}

	/** The screen sets each switch from its setting without telling the listener; a tap toggles and tells. */
	@Test
	public void slipButtonTellsOfTapsOnly() {
		Activity a = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();
		SlipButton show = (SlipButton) a.findViewById(R.id.btn_right_show_pattern);
		show.setCheck(false);
		assertTrue(AppSettingService.instance().isShowImageMode()); // on by default
		assertEquals(0, sent().size());
		swipe(show, 5, 5, 5, 5); // a tap, from the state set
		assertTrue(AppSettingService.instance().isShowImageMode());
		assertEquals(Arrays.asList("SystemSettingActivity.picture-dispaly"), sent());
		swipe(show, 5, 5, 5, 5);
		assertFalse(AppSettingService.instance().isShowImageMode());
		assertEquals(2, sent().size());
	}

	@Test
	public void flingViewTellsOfEachItemShown() {
		Activity a = Robolectric.buildActivity(SystemSettingActivity.class).setup().get();
		FlingView fling = (FlingView) a.getLayoutInflater().inflate(R.layout.coupondetail, null)
				.findViewById(R.id.viewflow);
		final List<Integer> told = new ArrayList<Integer>();
		fling.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				assertEquals(parent.getSelectedView(), view);
				told.add(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		fling.setAdapter(new ArrayAdapter<String>(a, R.layout.citylist_listitem, R.id.citylist_item_name,
				new String[] { "甲", "乙", "丙" }), 2);
		assertEquals(2, fling.getSelectedItemPosition());
		assertEquals("丙", ((TextView) fling.getSelectedView().findViewById(R.id.citylist_item_name)).getText());
		fling.setSelection(0);
		swipe(fling, 300, 20, 100, 100); // to the left: the next one
		swipe(fling, 300, 300, 20, 300); // up and down: none
		assertEquals(Arrays.asList(2, 0, 1), told);
		swipe(fling, 20, 300, 100, 100);
		assertEquals(0, fling.getSelectedItemPosition());
	}
}
