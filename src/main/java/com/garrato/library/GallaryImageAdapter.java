/*
 * Supplies gallery item views for a list of coupons. Each item shows either an image or a text
 * panel, chosen per position from the AllowDisplayPic flags that the constructor fills from the
 * image-mode setting. getView recycles views through ViewHolder, binds the name, price and detail,
 * and hands image work to downAndDisplayImage. That method tries a local bitmap first, then starts
 * a download whose result is posted back through mImgHandler. Each ImageView's tag holds the url
 * of the coupon it was last bound to, and the download callback checks that tag before touching
 * the view.
 */
package com.garrato.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallefen.framework.app.ImageLoader.CachedImageLoader;
import com.rallefen.framework.app.ImageLoader.ImageLoader;
import com.rallefen.framework.business.service.AppSettingService;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.NetUtil;
import com.garrato.R;
import com.garrato.model.CouponModel;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class GallaryImageAdapter extends BaseAdapter {
	private static final String TAG = "GallaryImageAdapter";
	private Context mContext;
	private ArrayList<CouponModel> mCouponModels;
	private CouponModel mCouponModel;
	/**
	 * One flag per coupon, indexed by position; getView calls get(position), so this list must
	 * stay at least as long as the coupon list.
	 */
	public ArrayList<Boolean> AllowDisplayPic = new ArrayList<Boolean>();
	private ImageLoader mImageLoader;
	private MyHandler mHandler;
	private ArrayList<String> mDownloadImage;
	private Handler mImgHandler = new Handler();
	private static final int UPDATE_IMAGE = 1;

	public GallaryImageAdapter(Context c, ArrayList<CouponModel> GalleryList) {
		this.mContext = c;

		this.mCouponModels = GalleryList;
		// Every entry gets the same value from the setting, and the list passed in must not be
		// null, since size() is called on it here.
		for (int i = 0; i < GalleryList.size(); i++) {
			if (AppSettingService.instance().isShowImageMode()) {
				AllowDisplayPic.add(true);
			} else {
				AllowDisplayPic.add(false);
			}
		}
		mImageLoader = ImageLoader.instance(GlobalApplication.CONTEXT);
		mHandler = new MyHandler();

		mDownloadImage = new ArrayList<String>();

	}

	@Override
	public int getCount() {
		// A null or empty list gives 0, so no views are requested.
		if (mCouponModels != null && mCouponModels.size() > 0) {
			return mCouponModels.size();
		} else {
			return 0;
		}

	}

	@Override
	public Object getItem(int position) {

		if (mCouponModels != null && mCouponModels.size() > 0) {
			return mCouponModels.get(position);
		} else {
			return null;
		}

	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	class ViewHolder {
		private ImageView mImageView;
		private LinearLayout mTextLayout;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.galleryitem, null);
			holder = new ViewHolder();
			holder.mImageView = (ImageView) convertView
					.findViewById(R.id.gallery_image);
			holder.mTextLayout = (LinearLayout) convertView
					.findViewById(R.id.detail_gallery_text);
			convertView.setTag(holder);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Shared field, overwritten on each call; with an empty list it keeps whatever coupon it
		// last held.
		if (mCouponModels != null && mCouponModels.size() > 0) {
			mCouponModel = mCouponModels.get(position);
		}

		if (AllowDisplayPic.get(position)) {
			holder.mTextLayout.setVisibility(View.GONE);
			holder.mImageView.setVisibility(View.VISIBLE);
			downAndDisplayImage(holder.mImageView, position, mCouponModel);

		} else {
			holder.mImageView.setVisibility(View.GONE);
			holder.mTextLayout.setVisibility(View.VISIBLE);
		}

		TextView tvName = (TextView) convertView
				.findViewById(R.id.coupon_name);
		TextView tvPrice = (TextView) convertView
				.findViewById(R.id.coupon_price);
		TextView tvDetail = (TextView) convertView
				.findViewById(R.id.coupon_detail);
		ImageView iv = (ImageView) convertView
				.findViewById(R.id.ivLine);
		
		EvtLog.d("line length:", iv.getWidth()+"");
		
		tvName.setText(mCouponModel.CouponName.toString());
		// Price is turned into text and parsed back to a double; "#0.0" keeps one decimal, so 12
		// shows as "12.0" and 7.56 as "7.6".
		DecimalFormat formater = new DecimalFormat("#0.0");
		tvPrice.setText(formater.format(Double.valueOf(mCouponModel.Price
				.toString())));

		// Detail is optional; without one the text is cleared, since the view may be recycled.
		if (mCouponModel.Detail != null)
			tvDetail.setText(mCouponModel.Detail.toString());
		else
			tvDetail.setText("");

		return convertView;
	}

	public void downAndDisplayImage(final ImageView imageview,
			final int position, final CouponModel mCouponModel) {
		Bitmap bitmap = null;
		if (mCouponModel != null) {
			final String url = mCouponModel.ImageMobileSource;
			// The local lookup is keyed by the coupon's end date and url.
			bitmap = mImageLoader.getBitmapFromLocal(mCouponModel.EndDate, url,
					600, 680);

			if (bitmap == null) {
				if (NetUtil.isNetworkAvailable()) {
					// Placeholder shown until the download callback replaces it.
					imageview.setImageResource(R.drawable.image_loading_bg);

					mImageLoader.displayBigImage(position, null,
							mCouponModel.EndDate, url,
							R.drawable.image_loading_bg, TAG,
							new CachedImageLoader.GetImageListener() {

								@Override
								public void onGetImage(final String url,
										final Bitmap bmp) {

									// The Handler was created with no looper argument, so these
									// updates run on the looper of the thread that built the
									// adapter. A view rebound to another coupon meanwhile (its tag
									// is that coupon's url) is left alone.
									mImgHandler.post(new Runnable() {

										@Override
										public void run() {
											// Null-safe comparison: a null url matches only a null
											// tag.
											if (url == null ? imageview.getTag() != null : !url.equals(imageview.getTag())) {
												return;
											}
											if (bmp != null) {
												EvtLog.d(TAG, "下载完成  " + url);

												// mHandler was also built without a looper argument,
												// so the bitmap is set in a second post on the same
												// looper.
												mHandler.post(new Runnable() {

													@Override
													public void run() {

														imageview
																.setImageBitmap(bmp);

													}
												});

											} else {
												EvtLog.d(TAG, "下载失败  " + url);
												imageview
														.setImageResource(R.drawable.image_source_detail_default);
											}
										}
									});
								}
							});

					mDownloadImage.add(url);
				} else {
					imageview
							.setImageResource(R.drawable.image_source_detail_default);
				}
			} else {
				imageview.setImageBitmap(bitmap);
			}
			// The tag is set on every path, both cache hit and download, so later callbacks
			// compare against the coupon most recently bound to this view.
			imageview.setTag(mCouponModel.ImageMobileSource);

		}
	}

	/**
	 * Refreshes the whole adapter on UPDATE_IMAGE; any other message code is ignored.
	 */
	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE_IMAGE:
				notifyDataSetChanged();
				break;
			}
		}

	}

}
