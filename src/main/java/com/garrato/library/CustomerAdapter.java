/*
 * Shows customer logos in a GridView as fixed-size rounded image cells. It counts and indexes only
 * the entries whose CouponType equals the type given to the constructor, so positions refer to
 * that filtered subset. The last cell always shows an add-customer icon instead of a logo. Logos
 * load through the image loader, and each loaded bitmap triggers a grid redraw through a Handler.
 */
package com.garrato.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.rallefen.framework.app.ImageLoader.CachedImageLoader;
import com.rallefen.framework.app.ImageLoader.ImageLoader;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.widget.RoundCornerImageView;
import com.garrato.R;
import com.garrato.model.CustomerModel;

import java.util.ArrayList;

/**
 * 客户Adapter
 */
public class CustomerAdapter extends ArrayAdapter<CustomerModel> {

	private final static String TAG = "CustomerAdapter";
	private Activity mActivity;
	private ArrayList<CustomerModel> mList;
	private int mCouponType;
	private GridView mGridElectronic;

	public CustomerAdapter(Activity act,
			int textViewResourceId, ArrayList<CustomerModel> cusomterList, int couponType,
			GridView gridElectronic) {
		super(act, textViewResourceId, cusomterList);
		mActivity = act;
		mList = cusomterList;
		mGridElectronic = gridElectronic;
		// Fixed for the adapter's lifetime; getCount and getItem filter mList by it on every call.
		mCouponType = couponType;
	}

	/**
	 * 根据手机的分辨率从dip的单位转成为px(像素)
	 */
	public static int dip2px(Context context, float dipValue) {
		// dip to px with round-to-nearest: at density 2.0, 4.5dip gives 4.5*2+0.5 = 9.5, truncated
		// to 9 px.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	private Handler mHandler = new Handler();

	CachedImageLoader.GetImageListener listener = new CachedImageLoader.GetImageListener() {
		@Override
		public void onGetImage(String url, final Bitmap bmp) {
			// Posted even when bmp is null, but the grid is redrawn only when a bitmap arrived.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (bmp != null) {
						CustomerAdapter.this.mGridElectronic
								.invalidateViews();
					}
				}
			});
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RoundCornerImageView imageView;
		// A new cell is built in code at the size given by the dimension resources; a recycled
		// cell is cast back to the same class and keeps its size.
		if (convertView == null) {
			imageView = new RoundCornerImageView(mActivity);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			int sizew = mActivity.getResources().getDimensionPixelSize(R.dimen.customer_img_size_w);
			int sizeh = mActivity.getResources().getDimensionPixelSize(R.dimen.customer_img_size_h);
			imageView
					.setLayoutParams(new AbsListView.LayoutParams(
							sizew,
							sizeh));
		} else {
			imageView = (RoundCornerImageView) convertView;
		}
		imageView.setBackgroundResource(R.drawable.image_thumb_businiss_background);

		// At density 2.0 this gives 9 px on three sides and 7.8*2+0.5 = 16.1, truncated to 16 px,
		// at the bottom.
		int padding = dip2px(mActivity, 4.5f);
		int paddingbottom = dip2px(mActivity, 7.8f);
		imageView.setPadding(padding, padding, padding, paddingbottom);

		CustomerModel customer = getItem(position);
        // The last shown cell, counted among the entries of mCouponType as positions are.
        if(position == (getCount() - 1))
        {
            // 最后一项显示新增客户图标
            imageView.setImageResource(R.drawable.new_customer);
            imageView.setTag("new_customer");
        }else{
    		// Positions are passed to the loader as filtered positions, not indexes into mList.
    		ImageLoader.instance(GlobalApplication.CONTEXT).displaySmallImage(position, imageView, null, customer.MobileLogoPath, android.R.color.transparent,
    		        TAG, listener);
        }

        EvtLog.d(TAG, "getView, pos: " + position + ", size: " + mList.size());
		return imageView;
	}

	@Override
	public int getCount() {
		// Scans the whole list on every call: for types [1, 2, 1] with mCouponType 1 it returns 2.
		int second = 0;
		for (int i = 0; i < mList.size(); i++) {
			if (mList.get(i).CouponType.intValue() == mCouponType) {
				second++;
			}
		}
		return second;
	}

	@Override
	public CustomerModel getItem(int position) {
		// Returns the (position+1)th entry of the matching type: for types [2, 1, 1] and position
		// 1 the count reaches 2 at i = 2, so mList.get(2) is returned. It returns null when there
		// are too few matches.
		CustomerModel customer = null;
		int second = 0;
		for (int i = 0; i < mList.size(); i++) {
			if (mList.get(i).CouponType.intValue() == mCouponType) {
				second++;
			}
			if (second - 1 == position) {
				customer = mList.get(i);
				break;
			}
		}
		return customer;
	}
}
