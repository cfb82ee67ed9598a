/*
 * Feeds a list view with coupon rows, optionally grouped under merchant headers, and lets each row
 * toggle its coupon in the local collection. getView inflates or reuses a row. It decides whether
 * to show a merchant header by comparing the coupon's MerchantID with the previous row's, then
 * fills in the name, limit text, expiry and price. Positions that have shown a header are kept in
 * mPositionList, so a later redraw of that row keeps its header. The notify methods clear that
 * list unless told otherwise. Thumbnails load through ImageLoader, whose callback posts through
 * mHandle to redraw the container.
 */
package com.garrato.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallefen.framework.app.ImageLoader.CachedImageLoader;
import com.rallefen.framework.app.ImageLoader.ImageLoader;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.StringUtil;
import com.garrato.R;
import com.garrato.model.CollectInfo;
import com.garrato.model.CouponModel;
import com.garrato.model.CustomerModel;
import com.garrato.service.CouponService;
import com.garrato.service.CustomerService;
import com.garrato.ui.PYHActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class CollectAdapterNew extends BaseAdapter {

	private static final String TAG = "CollectAdapter";

	private Context mContext;
	/**
	 * The caller's list is kept by reference. The click handler also locks on it, so toggles from
	 * different rows run one at a time.
	 */
	private ArrayList<CouponModel> mCouponModels;
	private LayoutInflater mLayoutInflater;
	private Handler mHandle = new Handler();
	/**
	 * Redrawn when a thumbnail finishes loading.
	 */
	private AbsListView mContainerView;
	private boolean mIsShowHead;
	/**
	 * Names longer than 16 characters are cut to 14 plus "...", so at most 17 characters show.
	 * Descriptions longer than 20 are cut to 17 plus "...", so at most 20 show.
	 */
	private static final int SUB_DSP_LENGTH = 17;
	private static final int SUB_NAME_LENG = 14;
	private static final int MAX_NAME_LENGTH = 16;
	private static final int MAX_DSP_LENGTH = 20;
	private static String ELLIPSIS = "...";
	// positions at which a merchant group header has been shown
	private ArrayList<Integer> mPositionList = new ArrayList<Integer>();
	/**
	 * When isShowHead is false, every row hides the merchant header and divider.
	 */
	public CollectAdapterNew(Context context, ArrayList<CouponModel> couponModels,AbsListView containerView,boolean isShowHead) {
		mContext = context;
		mCouponModels = couponModels;
		mLayoutInflater = LayoutInflater.from(context);
		mContainerView = containerView;
		mIsShowHead = isShowHead;
	}
	@Override
	public int getCount() {
		// A null list and an empty list both count as zero rows.
		return (mCouponModels != null && mCouponModels.size() > 0) ? mCouponModels.size()
				: 0;
	}

	@Override
	public CouponModel getItem(int position) {
		// Null only for a null or empty list; otherwise an out-of-range position throws from
		// ArrayList.get.
		return (mCouponModels != null && mCouponModels.size() > 0) ? mCouponModels.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Adds position only if it is absent, so the list never holds duplicates.
	 */
	public void addList(int position){
		for(int i = 0 ; i < mPositionList.size() ;i++){
			if(position == mPositionList.get(i)){
				return;
			}
		}
		mPositionList.add(Integer.valueOf(position));
	}
	
	/**
	 * True if getView has shown a header at this position since the list was last cleared.
	 */
	public boolean isHeader(int position){
		boolean mflag = false;
		for(int i = 0 ; i < mPositionList.size() ;i++){
			if(position == mPositionList.get(i)){
				mflag = true;
				return mflag;
			}
		}
		return mflag;
	}
	
	/**
	 * True only while no header position is recorded; the position argument is not consulted.
	 */
	public boolean orHeader(int position){
		return mPositionList.size()<=0;
	}
	/**
	 * Passing true keeps the recorded header positions across the refresh; false clears them so
	 * headers are worked out afresh.
	 */
	public void notifyDataSetChanged(boolean isIN){
		if(!isIN){
			mPositionList.clear();
		}
		super.notifyDataSetChanged();
	}
	@Override
	public void notifyDataSetChanged() {
		notifyDataSetChanged(false);
	}
	
	public void notifyDataSetInvalidated(boolean isIN){
		if(!isIN){
			mPositionList.clear();
		}
		super.notifyDataSetInvalidated();
	}
	@Override
	public void notifyDataSetInvalidated() {
		notifyDataSetInvalidated(false);
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		EvtLog.d(TAG, "getView");
		final CouponModel mCouponModel = getItem(position);
		ViewHolder holder;
		// Child views are looked up only for a newly inflated row; recycled rows reuse the holder
		// stored as their tag.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(
					R.layout.coupon_list_item_add, null);
			holder = new ViewHolder();
			holder.mIvGroupDivide = (TextView)convertView.findViewById(R.id.iv_divide_coupon); 
			holder.mTvGroupName = (TextView)convertView.findViewById(R.id.tv_customer_name_head);
			holder.mIv = (ImageView) convertView
					.findViewById(R.id.list_item_image);
			holder.mName = (TextView) convertView.findViewById(R.id.tv_list_item_name);
			holder.mDescription = (TextView) convertView
					.findViewById(R.id.list_item_limit_description);
			holder.mAvailablePeriod = (TextView) convertView
					.findViewById(R.id.list_item_available_period);
			holder.mTvPriceMark = (TextView) convertView
					.findViewById(R.id.list_item_price_image);
			holder.mPrice = (TextView) convertView
					.findViewById(R.id.list_item_price);
			holder.mImgCollect = (ImageView) convertView
					.findViewById(R.id.list_item_right_collect);
			holder.mLinearClick = (LinearLayout) convertView.findViewById(R.id.linearlayout_list_item_clickable);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A null result is handled below by showing the raw MerchantID as the group title.
		CustomerModel cusModel = CustomerService.instance().getCustomerByMerchantId(mCouponModel.MerchantID);
		EvtLog.d("debug", mCouponModel.CouponName + ", couponId: " + mCouponModel.CouponID + ", customerId: " + mCouponModel.MerchantID);
		String mMerchantID = null;
		// There are three cases. If the position is unrecorded and headers are on, compare with
		// the previous row. If it is already recorded, show the header as-is. If headers are off,
		// hide both views.
		if(!isHeader(position) && mIsShowHead){
			// Row 0 has no predecessor, so mMerchantID stays null, equals fails, and row 0 always
			// starts a group.
			if(position > 0){
				mMerchantID = mCouponModels.get(position-1).MerchantID;
			}
			if(!mCouponModel.MerchantID.equals(mMerchantID)){
				// The divider is 6 px tall. At row 0 it is INVISIBLE, so it keeps its space but no
				// line shows above the first group.
				if(position == 0){
					holder.mIvGroupDivide.setHeight(6);
					holder.mIvGroupDivide.setVisibility(View.INVISIBLE);
				}else{
					holder.mIvGroupDivide.setHeight(6);
					holder.mIvGroupDivide.setVisibility(View.VISIBLE);
				}
				holder.mTvGroupName.setVisibility(View.VISIBLE);
				String mCustomerName = mCouponModel.MerchantID;
				if (null != cusModel){
					mCustomerName = cusModel.MerchantName;
				}
				holder.mTvGroupName.setText(mCustomerName);
				// Recording the position lets later redraws show the header without rechecking the
				// previous row.
				addList(position);
			}else{
				// For the same merchant as the previous row, both views are set to GONE
				// explicitly, because a recycled row may still show a header.
				holder.mIvGroupDivide.setVisibility(View.GONE);
				holder.mTvGroupName.setVisibility(View.GONE);
			}
		}else if(mIsShowHead){
				if(position == 0){
					holder.mIvGroupDivide.setHeight(6);
					holder.mIvGroupDivide.setVisibility(View.INVISIBLE);
				}else{
					holder.mIvGroupDivide.setHeight(6);
					holder.mIvGroupDivide.setVisibility(View.VISIBLE);
				}
				holder.mTvGroupName.setVisibility(View.VISIBLE);
				if (null != cusModel){
					holder.mTvGroupName.setText(cusModel.MerchantName);
				} else {
					holder.mTvGroupName.setText(mCouponModel.MerchantID);
				}
		}else{
			holder.mTvGroupName.setVisibility(View.GONE);
			holder.mIvGroupDivide.setVisibility(View.GONE);
		}
		// The initial icon reflects whether the coupon is already stored locally.
		boolean mIsCollected = CouponService.instance().isExisted(mCouponModel.CouponID);
		if (mIsCollected) {
			holder.mImgCollect.setBackgroundResource(R.drawable.collected_button_bk);
		} else {
			holder.mImgCollect.setBackgroundResource(R.drawable.collect_non_button_bk);
		}
		if (null != mCouponModel) {
			// The listener is passed so that a finished download triggers a redraw.
			ImageLoader
					.instance(GlobalApplication.CONTEXT)
					.displaySmallImage(position, holder.mIv, mCouponModel.EndDate, mCouponModel.ImageMobileThumb,
							android.R.color.transparent, "CollectAdapterNew", listener);

			String strCoponName = mCouponModel.CouponName;
			strCoponName.trim();
			// Blanks are replaced before measuring, so truncation counts the cleaned text. For
			// example, a 20-character name becomes its first 14 characters plus "...", while a
			// 16-character name is kept whole.
			strCoponName = StringUtil.replaceBlank(strCoponName);
			if(strCoponName.length() > MAX_NAME_LENGTH){
				strCoponName = strCoponName.substring(0, SUB_NAME_LENG);
				strCoponName = strCoponName + ELLIPSIS;
			}
			holder.mName.setText(strCoponName);
			String strDescript = mCouponModel.LimitDescript;
			strDescript.trim();
			strDescript = StringUtil.replaceBlank(strDescript);
			// For example, a 25-character description becomes 17 characters plus "...", 20 in all.
			if(strDescript.length() > MAX_DSP_LENGTH){
				strDescript = strDescript.substring(0, SUB_DSP_LENGTH);
				strDescript = strDescript + ELLIPSIS;
			}
			holder.mDescription.setText(strDescript);
			holder.mAvailablePeriod.setText(CouponService.instance().getCouponExpiry(mCouponModel));
			// A zero price blanks the text and hides the price mark.
			if(Double.valueOf(mCouponModel.Price) != 0){
				// One decimal place is always shown: 9.96 formats as "10.0" and 8 as "8.0".
				DecimalFormat formater = new DecimalFormat("#0.0");
				holder.mPrice.setText(formater.format(Double
						.valueOf(mCouponModel.Price)));
				holder.mTvPriceMark.setVisibility(View.VISIBLE);
			}else{
				holder.mPrice.setText("");
				holder.mTvPriceMark.setVisibility(View.INVISIBLE);
			}
		}
		// Captured so the click handler updates this row's icon.
		final ViewHolder finalHolder = holder;
		// Each getView sets a new listener, replacing the one from the row's previous position, so
		// a recycled row toggles its current coupon.
		holder.mLinearClick.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The lock keeps the existence check and the save or delete together against other
				// clicks.
				synchronized (mCouponModels) {
					CollectInfo mCollectInfo = new CollectInfo();
					mCollectInfo.CouponID = mCouponModel.CouponID;
					// The state is re-read at click time, because earlier clicks may have changed
					// it since getView ran.
					final boolean mIsCollected = CouponService.instance().isExisted(
							mCouponModel.CouponID);
					if (mIsCollected) {
						EvtLog.d(TAG,"点击按钮");
						CouponService.instance().deleteCollectFromLocal(
								mCollectInfo);
						finalHolder.mImgCollect.setBackgroundResource(R.drawable.collect_non_button_bk);
						PYHActivity.toast(mContext.getResources().getString(R.string.collect_coupon_cancel));
						EvtLog.d(TAG,"设为非收藏状态");
					} else {
						CouponService.instance().saveCollectInfo(mCollectInfo);
						finalHolder.mImgCollect.setBackgroundResource(R.drawable.collected_button_bk);
						PYHActivity.toast(mContext.getResources().getString(R.string.collect_coupon_add));
					}
				}

			}
		});
		return convertView;
	}


	private final class ViewHolder {
		private ImageView mIv;
		private TextView mName;
		private TextView mDescription;
		private TextView mAvailablePeriod;
		private TextView mPrice;
		private TextView mIvGroupDivide;
		private TextView mTvGroupName;
		private TextView mTvPriceMark;
		private ImageView mImgCollect;
		private LinearLayout mLinearClick;
	}


	/**
	 * Posts through mHandle so the container view is touched on that Handler's thread.
	 */
	CachedImageLoader.GetImageListener listener = new CachedImageLoader.GetImageListener() {

		@Override
		public void onGetImage(final String imageUrl, final Bitmap bmp) {
			mHandle.post(new Runnable() {

				@Override
				public void run() {
					if (bmp != null) {
						// invalidateViews redraws every visible row so the newly loaded image is
						// picked up; a null bitmap is only logged.
						mContainerView.invalidateViews();
					} else {
						EvtLog.e("ImageLoader", "getView, listener, bmp == null, " + imageUrl, false);
					}
				}
			});
		}
	};

}
