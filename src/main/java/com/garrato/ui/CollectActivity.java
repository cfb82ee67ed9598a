/*
 * Shows the user's saved coupons in a list and lets them open one or clear them all. The layout is
 * set up in onCreate, which also shows a loading popup. onResume starts RefreshCollectTask, which
 * reads the saved coupons from local storage off the UI thread, then refills the shared list,
 * switches between the has-data and empty views, notifies the adapter and closes the popup. The
 * mIsUpdata flag keeps a second refresh from starting while one is pending, and the task clears it
 * when done. Tapping a row looks up the coupon's merchant and opens CouponDetailActivity, and the
 * back key asks before leaving.
 */
package com.garrato.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallefen.framework.app.PdwActivityBase;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.widget.EvtPopupWindow;
import com.garrato.R;
import com.garrato.library.CollectAdapterNew;
import com.garrato.model.CouponModel;
import com.garrato.model.CustomerModel;
import com.garrato.service.CouponService;
import com.garrato.service.CustomerService;

import java.util.ArrayList;

/**
 * 我的收藏
 * 
 */
public class CollectActivity extends PdwActivityBase {
	private static final String TAG = "CollectActivity";
	public static final String COLLECT_TODETAIL_FLAG = "collectlist";
	public static final String COLLECT_POSITION = "stringcollectposition";
	public static final String COLLECT_CUSTOMER_TODETAIL = "collectcustodetail";
	/**
	 * Cleared and refilled in place rather than reassigned, so the instance handed to the adapter
	 * in init stays the one being updated; item clicks index into it by position.
	 */
	private ArrayList<CouponModel> mCouponModels = new ArrayList<CouponModel>();
	private CollectAdapterNew mCollectAdapter;
	
	private EvtPopupWindow mPopupWindow = new  EvtPopupWindow(this);;

	/** 布局信息 */
	private RelativeLayout mLayout;
	/** 头部标题 */
	private Button mBackImageView;
	private TextView mTitleTextView;
	private Button mClearButton;
	
	private ImageView mNoCollectTipsLayout;
	/**
	 * True from the moment onResume or onPause starts a refresh until onPostExecute finishes it.
	 */
	private boolean mIsUpdata;
	private ListView mCollectListView;
	/**
	 * Set on each row click just before jumpToCouponDetail puts it in the bundle.
	 */
	private CustomerModel mCustomerModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.collect_main);
		super.onCreate(savedInstanceState);
		// init must run before setView, because setView uses the views that init finds.
		init();
		setView();
	}

	/** 设置头部等信息 */
	private void init() {
		mLayout = (RelativeLayout) findViewById(R.id.collect_layout);
		mBackImageView = (Button) findViewById(R.id.title_with_back_title_btn_left);
		mClearButton = (Button) findViewById(R.id.title_with_back_title_btn_right);
		mTitleTextView = (TextView) findViewById(R.id.title_with_back_title_btn_mid);
		mNoCollectTipsLayout = (ImageView) findViewById(R.id.no_collect_tips);
		mCollectListView = (ListView) findViewById(R.id.collect_list);
		

		mCollectAdapter = new CollectAdapterNew(this, mCouponModels, mCollectListView, true);
		// Whenever the adapter reports a change while it holds zero items, the empty-state view is
		// shown, whatever caused the change.
		mCollectAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				if(mCollectAdapter.getCount() == 0){
					promptNoDatas();
				}
			}
		});
		
		// Closed either by onPostExecute or by onPause when a refresh is already pending.
		mPopupWindow.showPopup("加载中....");
		
		mCollectListView.setAdapter(mCollectAdapter);
		mCollectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The clicked position indexes mCouponModels directly, so the list order must
				// match the adapter's rows.
				mCustomerModel = CustomerService.instance().getCustomerByMerchantId(mCouponModels.get(position).MerchantID);
				jumpToCouponDetail(position);
			}
		});
	}

	/** 跳转到优惠券详情 */
	private void jumpToCouponDetail(int position) {
		Bundle bundle = new Bundle();
		bundle.putInt("collectposition", position);
		bundle.putString("list",
				CollectActivity.COLLECT_TODETAIL_FLAG);
		bundle.putString("stringposition", COLLECT_POSITION);
		bundle.putSerializable("collectcustomer", mCustomerModel);
		Intent intent = new Intent(CollectActivity.this,
				CouponDetailActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/** 清空收藏 */
	private void clearCollection() {
		// Local storage is cleared first, so a later refresh does not bring the items back.
		CouponService.instance().clearCollectFromLocal(); // 清空本地缓存收藏数据
		mCouponModels.clear();
		notifyDataSetChanged();
		promptNoDatas();
	}

	/** 设置头部信息 */
	private void setView() {
		mBackImageView.setVisibility(View.INVISIBLE);
		mClearButton.setText(getResources().getString(R.string.clear_btn_text));
		mClearButton.setVisibility(View.VISIBLE);
		mClearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With nothing to clear, no confirmation dialog is shown.
				if (!(mCouponModels != null && mCouponModels.size() != 0))
					return;
				new AlertDialog.Builder(CollectActivity.this)
						.setTitle(getString(R.string.delete_tip))
						.setMessage(getString(R.string.clear_content))
						.setNegativeButton(getString(R.string.btn_txt_no), null)
						.setPositiveButton(getString(R.string.btn_txt_yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										clearCollection();
									}
								}).show();
			}
		});
		mTitleTextView.setText(R.string.collect_title);
	}

	/** 通知列表改变 */
	private void notifyDataSetChanged() {
		mCollectAdapter.notifyDataSetChanged(false);
	}

	/** 提示有数据 */
	private void promptHasDatas() {
		EvtLog.d(TAG, "promptHasDatas");
		mLayout.setBackgroundResource(R.drawable.bg_repeat_drawable);
		mClearButton.setVisibility(View.VISIBLE);
		mNoCollectTipsLayout.setVisibility(View.GONE);
	}

	/** 提示无数据 */
	private void promptNoDatas() {
		EvtLog.d(TAG, "promptNoDatas");
		mNoCollectTipsLayout.setVisibility(View.VISIBLE);
		mClearButton.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 如果不是刚好更新之后
		if (!mIsUpdata) {
			mIsUpdata = true;
			new RefreshCollectTask().execute();
			mNoCollectTipsLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The Handler is created on the main thread, so the delayed runnable starts the AsyncTask
		// from that thread.
		Handler hd = new Handler();
		// 如果不是刚好更新之后
		if (!mIsUpdata) {
			mIsUpdata = true;
			// The refresh is delayed by 300 ms. If one is already running, only the popup is
			// closed.
			hd.postDelayed(new Runnable() {
				@Override
				public void run() {
					new RefreshCollectTask().execute();
				}
			}, 300);
			mNoCollectTipsLayout.setVisibility(View.GONE);
		} else {
			mPopupWindow.dismiss();
		}
	}

	class RefreshCollectTask extends
			AsyncTask<Void, Void, ArrayList<CouponModel>> {
		@Override
		protected ArrayList<CouponModel> doInBackground(Void... params) {
			// Runs on a background thread and may return null, which onPostExecute treats as no
			// data.
			return CouponService.instance()
					.getCollectCouponListFromLocal();
		}

		@Override
		protected void onPostExecute(ArrayList<CouponModel> result) {
			mCouponModels.clear();
			// A non-null result, even an empty one, switches to the has-data view. A null result
			// shows the empty state.
			if (result != null) {
				EvtLog.d(TAG, "rs: " + result.size());
				mCouponModels.addAll(result);
				mNoCollectTipsLayout.setVisibility(View.GONE);
				promptHasDatas();
			} else {
				EvtLog.d(TAG, "rs: null");
				promptNoDatas();
			}
			notifyDataSetChanged();
			mPopupWindow.dismiss();
			// Cleared last, so the next onResume or onPause can start a fresh refresh.
			mIsUpdata = false;
		}
	}

	/**
	 * Asks the user to confirm before leaving. Choosing yes calls finish, and choosing no only
	 * closes the dialog.
	 */
	private void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.ensure_exit));
		builder.setTitle(getResources().getString(R.string.dialog_title));
		String sure = getResources().getString(R.string.btn_txt_yes);
		String cancel = getResources().getString(R.string.btn_txt_no);
		builder.setPositiveButton(sure, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			dialog();
			// Returning true consumes the back key, so the activity closes only through the
			// dialog's confirm button.
			return true;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
