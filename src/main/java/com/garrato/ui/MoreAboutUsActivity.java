/*
 * Shows the about screen: it wires the shared title bar so the left button closes the activity and
 * the right one is hidden, then fills a text view with a version label followed by the installed
 * version name. onCreate must set the layout and cache the resources before findViews runs,
 * because findViews looks up views in that layout and reads the label through mRes.
 */
package com.garrato.ui;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallefen.framework.app.PdwActivityBase;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.PackageUtil;
import com.garrato.R;

public class MoreAboutUsActivity extends PdwActivityBase {

	private static final String TAG = "MoreAboutActivity";
	private TextView mTvSoftwareVersion;
	/**
	 * Set in onCreate before findViews, which reads the version label through it.
	 */
	private Resources mRes;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		mRes = getResources();
		findViews();
	}

	private void findViews() {
		RelativeLayout layoutTitle = (RelativeLayout) findViewById(R.id.tv_more_about_topline);
		Button imgtitle = (Button) layoutTitle.findViewById(R.id.title_with_back_title_btn_left);
		imgtitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tvTitle = (TextView) layoutTitle.findViewById(R.id.title_with_back_title_btn_mid);
		tvTitle.setText(getResources().getString(R.string.more_about));
		Button title_next = (Button) layoutTitle.findViewById(R.id.title_with_back_title_btn_right);
		title_next.setVisibility(View.INVISIBLE);

		mTvSoftwareVersion = (TextView) findViewById(R.id.tv_software_version);
		EvtLog.d(TAG, "dd" + mTvSoftwareVersion);
		String version = mRes.getString(R.string.more_about_us_version);
		// If the version name can't be looked up, the error is logged and the text view keeps the
		// text from the layout.
		try {
			mTvSoftwareVersion.setText(version + "\t" + PackageUtil.getVersionName());
		} catch (PackageManager.NameNotFoundException e) {
			EvtLog.e(TAG, e);
		}

	}
}
