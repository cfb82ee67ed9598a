/*
 * Builds the "more" menu: five rows, each styled, labelled and given an icon from parallel arrays
 * by position, with a click action chosen by index. Rows 0 to 2 start the activity listed in
 * mItemActivityClass, row 3 opens the applications list only when the network is up, and row 4
 * starts an upgrade check. A static IS_CLICKED flag keeps row 4 from starting repeat checks; it is
 * cleared when the window regains focus, after a failed network check, or six seconds after
 * waiting() is called, and it is set when focus is lost. Back asks for confirmation through a
 * managed dialog before finishing.
 */
package com.garrato.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallefen.framework.app.PdwActivityBase;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.NetUtil;
import com.garrato.R;
import com.garrato.service.CheckNewVersionService;
import com.garrato.util.ConstantSet;

/**
 * 更多页面
 */
public class MoreActivity extends PdwActivityBase {

	private static final String TAG = "MoreActivity";

	/**
	 * Static, so it is shared by every instance and by the static helpers below; while it is true,
	 * taps on the version row are ignored.
	 */
	private static boolean IS_CLICKED = false;// 供更新程序是否业已点击使用
	private RelativeLayout mLayout;
	/**
	 * This array, the two below and mItemActivityClass are parallel: index i of each describes the
	 * same row, so all must keep the length and order of mItemLayoutIds.
	 */
	private int[] mItemImgIds = { R.drawable.system_set_bk, R.drawable.more_about_us_bk, 
			R.drawable.more_feedback,R.drawable.more_applications, R.drawable.more_version };
	private int[] mItemLayoutIds = { R.id.system_setting, R.id.more_about,
			R.id.more_advice_feedback, R.id.more_applications, R.id.more_check_version };
	private int[] mItemStringIds = { R.string.more_system_setting,
			R.string.more_about, R.string.more_advice_feedback,
			R.string.more_applications, R.string.more_check_version };
	private NotificationManager mNotificationManager;

	/**
	 * The last entry is null because row 4 has its own click case in findViews and never reaches
	 * the default branch that starts cls.
	 */
	private Class<?>[] mItemActivityClass = new Class<?>[] {//
	SystemSettingActivity.class,//
			MoreAboutUsActivity.class, //
			FeedbackActivity.class, //
			MoreApplicationsActivity.class, //
			null //
	};

	/**
	 * Row indices into the parallel arrays: the first row and the version row get their own
	 * backgrounds, and rows 3 and 4 get their own click handlers.
	 */
	private static final int systemSet = 0;
	private static final int moreApplications = 3;
	private static final int moreCheckVersion = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		findViews();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// The exit confirmation from onBackPressed. "Yes" finishes the activity, and "no"
		// only dismisses the dialog.
		case ConstantSet.DIALOG_ID_CONFIRM_QUIT:
			dialog = new AlertDialog.Builder(this).setTitle(
					getResources().getString(R.string.dialog_title)).setMessage(
					getResources().getString(R.string.ensure_exit)).setCancelable(true)
					.setNegativeButton(
							getResources().getString(R.string.btn_txt_no),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							})
					.setPositiveButton(
							getResources().getString(R.string.btn_txt_yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onBackPressed() {
		// showDialog builds the dialog through onCreateDialog the first time and reuses that
		// dialog on later presses.
		showDialog(ConstantSet.DIALOG_ID_CONFIRM_QUIT);
	}

	public void findViews() {
		RelativeLayout layoutTitle = (RelativeLayout) findViewById(R.id.tv_more);
		Button imgtitle = (Button) layoutTitle.findViewById(R.id.title_with_back_title_btn_left);
		Button title_next = (Button) layoutTitle.findViewById(R.id.title_with_back_title_btn_right);
		TextView tvTitle = (TextView) layoutTitle.findViewById(R.id.title_with_back_title_btn_mid);
		imgtitle.setVisibility(View.INVISIBLE);
		title_next.setVisibility(View.INVISIBLE);
		tvTitle.setText(getResources().getString(R.string.more));
		// Example: for i = 4 the row R.id.more_check_version gets the version-update background,
		// the more_check_version label, the more_version icon and the upgrade-check listener.
		for (int i = 0; i < mItemLayoutIds.length; i++) {
			// Final so the default listener can start it later; rows 3 and 4 read it but their
			// listeners don't use it.
			final Class<?> cls = mItemActivityClass[i];
			mLayout = (RelativeLayout) findViewById(mItemLayoutIds[i]);
			if (i == systemSet) {
				mLayout.setBackgroundResource(R.drawable.more_listitem_about_us_bk);
			} else {
				if (i == moreCheckVersion) {
					mLayout.setBackgroundResource(R.drawable.more_listitem_version_update_bk);
				} else {
					mLayout.setBackgroundResource(R.drawable.more_listitem_bk);
				}
			}
			TextView tv = (TextView) mLayout.findViewById(R.id.tv);
			tv.setText(getResources().getString(mItemStringIds[i]));
			ImageView iView = (ImageView) mLayout.findViewById(R.id.img_left_more_listitem);
			iView.setBackgroundResource(mItemImgIds[i]);
			switch (i) {
			case moreApplications:
				mLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!NetUtil.isNetworkAvailable()) {
							Toast.makeText(getApplicationContext(),
									R.string.network_is_available, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(MoreActivity.this,
									MoreApplicationsActivity.class);
							startActivity(intent);
						}
					}
				});
				break;
			// The listener is synchronized and checks then sets IS_CLICKED, so a second tap while
			// a check is running does nothing. With no network the flag is reset at once so the
			// user can try again.
			case moreCheckVersion:
				mLayout.setOnClickListener(new View.OnClickListener() {
					public synchronized void onClick(View v) {
						if (!IS_CLICKED) {
							IS_CLICKED = true;
							if (!NetUtil.isNetworkAvailable()) {
								Toast.makeText(getApplicationContext(),
										R.string.network_is_available, Toast.LENGTH_LONG).show();
								setClickStateChange(false);
							} else {
								Toast.makeText(getApplicationContext(),
										R.string.more_check_newversion_doing_prompt,
										Toast.LENGTH_SHORT).show();
								// A new service object is built on each accepted tap; IS_CLICKED
								// stays true until focus returns, waiting() runs out, or
								// setClickStateChange is called.
								CheckNewVersionService instance = new CheckNewVersionService(
										MoreActivity.this, mNotificationManager);
								instance.checkUpgrade(true);
							}
						}
					}
				});
				break;
			default:
				// Reached by rows 0, 1 and 2, which each start the activity class at their index.
				mLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(MoreActivity.this, cls));
						EvtLog.d("xx", "1, " + cls.getName() + ", " + cls.toString());
					}
				});
				break;
			}

		}
	}

	// 清除是否已更新配置
	public static void waiting() {
		// The thread sleeps 6000 ms and then resets IS_CLICKED; if it is interrupted it logs the
		// error and resets the flag straight away.
		Thread waiting = new Thread() {// 搞个线程，用以在更新到时清除标识
			@Override
			public void run() {
				try {
					sleep(6000);
				} catch (InterruptedException e) {
					EvtLog.e(TAG, e);
				}
				setClickStateChange(false);
			}
		};
		waiting.start();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Losing focus, for example to a dialog or another activity, blocks version-check taps;
		// regaining it lets them through again.
		if (hasFocus) {
			setClickStateChange(false);
		} else {
			IS_CLICKED = true;
		}
		super.onWindowFocusChanged(hasFocus);
	}

	public static void setClickStateChange(boolean flag) {
		IS_CLICKED = flag;
	}

	/**
	 * mNotificationManager is set in onCreate, so it is present by the time this runs.
	 */
	@Override
	protected void onDestroy() {
		// 清除通知栏
		mNotificationManager.cancel(1);
		super.onDestroy();
	}

}
