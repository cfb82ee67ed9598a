/*
 * Shows a grid of other applications: findViews wires the title bar, starts GetAppListTask to
 * fetch the list off the main thread, and sets an item click handler. When the task finishes,
 * onPostExecute attaches an AppImageAdapter over the list, which names each cell and asks the
 * shared ImageLoader for its icon. Each loaded bitmap comes back through mImgListener, which posts
 * to mHandler so the grid is redrawn on the main thread. Tapping a cell while the network is up
 * builds a DownAppDlg for that item's AppSign. mArrayList is shared: the task writes it and the
 * click handler reads it by position.
 */
package com.garrato.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallefen.framework.app.ImageLoader.CachedImageLoader;
import com.rallefen.framework.app.ImageLoader.ImageLoader;
import com.rallefen.framework.app.PdwActivityBase;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.NetUtil;
import com.garrato.R;
import com.garrato.library.GlobalApplication;
import com.garrato.model.AppItem;
import com.garrato.service.AppListService;

import java.util.List;

public class MoreApplicationsActivity extends PdwActivityBase {

	/**
	 * Written by GetAppListTask on its worker thread and read by the click handler; it is null
	 * until the task has run, and stays null if the service returns null.
	 */
	private List<AppItem> mArrayList;
	private static String TAG = "MoreApplicationsActivity";
	private GridView mGridView;
	/**
	 * Created during field setup on the main thread, so runnables posted to it run there.
	 */
	private Handler mHandler = new Handler();
	private NotificationManager mNotificationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_applications);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		findViews();
	}

	private void findViews() {
		RelativeLayout layoutTitle = (RelativeLayout) findViewById(R.id.tv_more_applications_topline);
		Button imgtitle = (Button) layoutTitle.findViewById(R.id.title_with_back_title_btn_left);
		imgtitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tvTitle = (TextView) layoutTitle.findViewById(R.id.title_with_back_title_btn_mid);
		tvTitle.setText(getResources().getString(R.string.more_applications));
		Button title_next = (Button) layoutTitle.findViewById(R.id.title_with_back_title_btn_right);
		title_next.setVisibility(View.INVISIBLE);

		mGridView = (GridView) findViewById(R.id.more_apps_grid);
		// The task's single parameter is kept as mType; the list itself comes from AppListService.
		new GetAppListTask().execute("1.1");

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!NetUtil.isNetworkAvailable()) {
					Toast.makeText(getApplicationContext(), R.string.network_is_available,
							Toast.LENGTH_LONG).show();
				} else {
					// Grid positions match indices in mArrayList because the adapter was built
					// from the same list the task stored there.
					final AppItem appItem = mArrayList.get(position);
					new DownAppDlg(MoreApplicationsActivity.this, "1.1", appItem.AppSign,
							mNotificationManager).doNewApp();
					EvtLog.d(TAG, "ss");
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 清除通知栏
		mNotificationManager.cancel(1);
	}

	class GetAppListTask extends AsyncTask<String, Void, List<AppItem>> {

		String mType = "";

		@Override
		protected List<AppItem> doInBackground(String... params) {
			mType = params[0];
			mArrayList = AppListService.instance().getAppList();
			if (mArrayList != null) {
				EvtLog.d(TAG, "更多应用的大小：" + mArrayList.size());
			}
			return mArrayList;
		}

		@Override
		protected void onPostExecute(List<AppItem> result) {
			// Only a null result is skipped; an empty list still gets an adapter and shows an
			// empty grid.
			if (result != null && (result.size() == 0 || result != null)) {
				EvtLog.d(TAG, "gridview" + mGridView);
				EvtLog.d(TAG, "result==" + result);
				mGridView.setAdapter(new AppImageAdapter(MoreApplicationsActivity.this, result));
			}
		}
	}

	// 图片内容列表
	class AppImageAdapter extends BaseAdapter {

		private Activity mActivity;
		private List<AppItem> mAppList;
		private LayoutInflater mInflater;

		public AppImageAdapter(Activity aty, List<AppItem> list) {
			mActivity = aty;
			mAppList = list;
			mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mAppList.size();
		}

		@Override
		public Object getItem(int position) {
			return mAppList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item id is simply the row position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// Cells are recycled: a new one is inflated only when the grid has none to reuse, and
			// its views are cached in a ViewHolder tag so later calls skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.appitem, null);
				holder.mIvIcon = (ImageView) convertView.findViewById(R.id.more_appitem_img);
				holder.mTvTitle = (TextView) convertView.findViewById(R.id.more_appitem_tvname);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			AppItem appItem = mAppList.get(position);
			holder.mTvTitle.setText(appItem.AppName);
			// The icon is requested when AppLogoPath is set; a reused row without one gets the
			// placeholder back.
			if (appItem.AppLogoPath != null) {
				ImageLoader image = ImageLoader.instance(GlobalApplication.CONTEXT);
				// The loader gets the position, the target view, the placeholder resource, a
				// "moreApps" tag and mImgListener for the callback.
				image.displaySmallImage(position, holder.mIvIcon, null, appItem.AppLogoPath,
						R.drawable.image_thumb_background, "moreApps", mImgListener);
			} else {
				holder.mIvIcon.setImageResource(R.drawable.image_thumb_background);
			}

			return convertView;
		}

		class ViewHolder {
			ImageView mIvIcon;
			TextView mTvTitle;

		}
	}

	/**
	 * 图片监听器
	 */
	private CachedImageLoader.GetImageListener mImgListener = new CachedImageLoader.GetImageListener() {
		@Override
		public void onGetImage(String url, final Bitmap bmp) {
			// The redraw is posted through mHandler so it runs on the main thread; invalidating
			// the views makes getView run again for the visible cells. A null bitmap triggers no
			// redraw.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (bmp != null) {
						mGridView.invalidateViews();
					}

				}
			});

		}
	};
}
