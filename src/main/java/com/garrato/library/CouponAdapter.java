/*
 * Shows coupons in a ListView, one recycled row per coupon, and lets the user collect or uncollect
 * each coupon. For each row it trims the name and limit text to a fixed length, formats the price,
 * and shows the collect icon that matches CouponService. Thumbnails are only requested when the
 * image-display setting is on. The image loader reports finished thumbnails to mListener. While
 * the list scrolls, those results are only queued, and the scroll listener then redraws once when
 * scrolling stops. Collecting a coupon also broadcasts the icon's window position.
 */
package com.garrato.library;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rallefen.framework.app.ImageLoader.CachedImageLoader;
import com.rallefen.framework.app.ImageLoader.ImageLoader;
import com.rallefen.framework.business.service.AppSettingService;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.StringUtil;
import com.garrato.R;
import com.garrato.model.CollectInfo;
import com.garrato.model.CouponModel;
import com.garrato.service.CouponService;
import com.garrato.ui.PYHActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;

/** 优惠券列表 */
public class CouponAdapter extends BaseAdapter
{
    private static final String TAG = "CouponAdapter";
    
    /**
     * The caller's list is stored as given, not copied, so the rows follow changes to it once a
     * notify method is called.
     */
    private ArrayList<CouponModel> mCouponList;
    private LayoutInflater mLayoutInflater;
    /**
     * Read from AppSettingService here and again on every notify call, so a changed setting takes
     * effect at the next refresh.
     */
    private boolean mIsDisPlayPic;
    
    /** 标示是否滑动状态 */
    private boolean mIsScrolled;
    
    /** 滑动过程中需要刷新的图片 */
    private ArrayList<String> mRefreshImages = new ArrayList<String>();
    /**
     * Row layout inflated for each new row; every view id looked up in getView must exist in it.
     */
    private int mItemResourceId = R.layout.coupon_list_item;
    
    /** 用于刷新图片界面的handler */
    Handler     mHanlder;
    /**
     * Window position of the collect icon from the most recent collect click; it is overwritten on
     * each click and sent in the broadcast.
     */
    private int mCollectX;
    private int mCollectY;
    private Activity mActivity;
    private ListView mListViewCoupon;
    
    public CouponAdapter(Activity act, ArrayList<CouponModel> objects, ListView listViewCoupon)
    {
        // The no-argument Handler binds to the looper of the thread that builds the adapter, so
        // list redraws posted through it run on that thread.
        mHanlder = new Handler();
        mActivity = act;

        mCouponList = objects;
        mListViewCoupon = listViewCoupon;
        
        mLayoutInflater = LayoutInflater.from(act);
        
        // This replaces any scroll listener the ListView already had, because a ListView keeps
        // only one.
        mListViewCoupon.setOnScrollListener(new ScrollListener());
        // 更新是否需要显示图片
        mIsDisPlayPic = AppSettingService.instance().isShowImageMode();
    }

    class ScrollListener implements AbsListView.OnScrollListener
    {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            // Both touch scrolling and flinging count as scrolling.
            mIsScrolled = (scrollState != SCROLL_STATE_IDLE);
            EvtLog.d(TAG, "onScrollStateChanged mScrollState: " + scrollState);
            // 滚动停止后，刷新滑动过程中加载完成的图片
            if(scrollState == SCROLL_STATE_IDLE)
            {
                // Only whether the queue is empty matters; a single invalidateViews redraws every
                // visible row, whatever URLs were queued.
                if(mRefreshImages != null && mRefreshImages.size() > 0)
                {
                    mListViewCoupon.invalidateViews();
                    // Cleared after the redraw so that the next scroll starts with an empty queue.
                    mRefreshImages.clear();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
        }
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final CouponModel localCoupon = this.getItem(position);
        CouponListViewHolder couponListViewHolder;
        // Views are looked up once per inflated row and cached in its tag; a recycled row reuses
        // the cached holder.
        if (convertView == null)
        {
            convertView = mLayoutInflater.inflate(mItemResourceId, null);
            couponListViewHolder = new CouponListViewHolder();

            couponListViewHolder.CouponImageView = (ImageView) convertView.findViewById(R.id.list_item_image);
            couponListViewHolder.Name            = (TextView) convertView.findViewById(R.id.tv_list_item_name);
            couponListViewHolder.Description     = (TextView) convertView.findViewById(R.id.list_item_limit_description);
            couponListViewHolder.AvailablePeriod = (TextView) convertView.findViewById(R.id.list_item_available_period);
            couponListViewHolder.Price           = (TextView) convertView.findViewById(R.id.list_item_price);
            couponListViewHolder.mImgCollect     = (ImageView) convertView.findViewById(R.id.list_item_right_collect);
            couponListViewHolder.mTxtPriceMark   = (TextView) convertView.findViewById(R.id.list_item_price_image);
            couponListViewHolder.mLinearLayoutClick = (LinearLayout) convertView.findViewById(R.id.linearlayout_list_item_clickable);

            
            convertView.setTag(couponListViewHolder);
        } else
        {
            couponListViewHolder = (CouponListViewHolder) convertView.getTag();
        }
        
        // The icon is reset on every bind because a recycled row may still show the previous
        // coupon's state.
        final boolean mIsCollected = CouponService.instance().isExisted(localCoupon.CouponID);
        
        if(mIsCollected){
            couponListViewHolder.mImgCollect.setBackgroundResource(R.drawable.collected_button_bk);
        }else{
            couponListViewHolder.mImgCollect.setBackgroundResource(R.drawable.collect_non_button_bk);
        }
        
        final CouponListViewHolder holder = couponListViewHolder;
        // The listener is replaced on every bind so that a recycled row acts on the coupon it now
        // shows, not the one it showed before.
        couponListViewHolder.mLinearLayoutClick.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                EvtLog.d(TAG, "点击按钮");
                CollectInfo mCollectInfo = new CollectInfo();
                mCollectInfo.CouponID = localCoupon.CouponID;
                // Read again at click time rather than using the value from bind time, because
                // earlier clicks on the same row may have changed it.
                final boolean mIsCollected = CouponService.instance().isExisted(localCoupon.CouponID);
                
                if(mIsCollected){
                    //显示取消收藏的提示
                    PYHActivity.toast(mActivity.getResources().getString(R.string.collect_coupon_cancel));
                    CouponService.instance().deleteCollectFromLocal(mCollectInfo);
                    EvtLog.d(TAG, "设为非收藏状态");
                    holder.mImgCollect.setBackgroundResource(R.drawable.collect_non_button_bk);
                }else{
                    CouponService.instance().saveCollectInfo(mCollectInfo);
                    EvtLog.d(TAG, "设为收藏状态");
                    holder.mImgCollect.setBackgroundResource(R.drawable.collected_button_bk);
                    
                    // getLocationInWindow fills location with the icon's x and y in window
                    // coordinates, which become the animation start point in the broadcast.
                    int[] location = new int[2];
                    holder.mImgCollect.getLocationInWindow(location);
                    mCollectX = location[0];
                    mCollectY = location[1];
                    EvtLog.d("PYHActivity", "mCollectX:" + mCollectX + "mCollectY:" + mCollectY);
                    Intent localIntent = new Intent().setAction("com.garrato.intent.action.animation");
                    localIntent.putExtra("com.garrato.intent.action.animation_x",
                            mCollectX);
                    localIntent.putExtra("com.garrato.intent.action.animation_y",
                            mCollectY);
                    mActivity.sendBroadcast(localIntent);
                }
            }
        });
        
        EvtLog.d(TAG, "in getView, " + position + ", " + convertView.hashCode() + ", "
                + localCoupon.CouponName + ", " + couponListViewHolder.CouponImageView.hashCode());
        String strCoponName = localCoupon.CouponName;
        strCoponName.trim();
        // Blanks are removed before measuring the length, so the length limit counts only visible
        // characters.
        strCoponName = StringUtil.replaceBlank(strCoponName);
        // A name over 16 characters is cut to 14 plus "...": a 20-character name shows as 17
        // characters, while one of exactly 16 is left as it is.
        if(strCoponName.length() > 16){
            strCoponName = strCoponName.substring(0, 14);
            strCoponName = strCoponName + "...";
        }
        couponListViewHolder.Name.setText(strCoponName);
        
        String strDescript = localCoupon.LimitDescript;
        strDescript.trim();
        strDescript = StringUtil.replaceBlank(strDescript);
        // A description over 20 characters keeps 17 plus "...", so the text shown is exactly 20
        // characters long.
        if(strDescript.length() > 20){
            strDescript = strDescript.substring(0, 17);
            strDescript = strDescript + "...";
        }
        couponListViewHolder.Description.setText(strDescript);
        
        couponListViewHolder.AvailablePeriod.setText(getAvailablePeriod(this.getItem(position)));
        
        // Price is a string parsed on each bind; text that is not a number makes Double.valueOf
        // throw. A zero price hides both the price text and its mark.
        if(Double.valueOf(localCoupon.Price).doubleValue() != 0){
            // "#0.0" gives one decimal place and at least one integer digit: "12.34" shows as
            // "12.3" and ".5" shows as "0.5".
            DecimalFormat formater = new DecimalFormat("#0.0");
            couponListViewHolder.mTxtPriceMark.setVisibility(View.VISIBLE);
            couponListViewHolder.Price.setText(formater.format(Double.valueOf(localCoupon.Price)));
        }else{
            couponListViewHolder.Price.setText("");
            couponListViewHolder.mTxtPriceMark.setVisibility(View.INVISIBLE);
        }

        if (mIsDisPlayPic)
        {
            couponListViewHolder.CouponImageView.setVisibility(View.VISIBLE);
            // The position, the coupon's EndDate, TAG and mListener go to the loader together with
            // the thumbnail URL; a transparent placeholder is shown until the image arrives.
            ImageLoader.instance(GlobalApplication.CONTEXT).displaySmallImage(position, couponListViewHolder.CouponImageView, localCoupon.EndDate,
                    localCoupon.ImageMobileThumb, android.R.color.transparent, TAG, mListener);
        } else
        {
            couponListViewHolder.CouponImageView.setVisibility(View.GONE);
        }
        
        return convertView;
    }

    /**
     * Called back by the loader with each URL and bitmap. A null bitmap is ignored.
     */
    CachedImageLoader.GetImageListener mListener = new CachedImageLoader.GetImageListener()
    {
        @Override
        public void onGetImage(String url, Bitmap bmp)
        {
            EvtLog.d(TAG, "onGetImage, bmp: " + bmp + ", iscroll: "
                    + mIsScrolled);
            if (bmp != null)
            {
                // Drawing during a scroll would interrupt it, so the URL is queued;
                // onScrollStateChanged redraws once when the list becomes idle.
                if (mIsScrolled)
                {
                    // 滑动中先记录下来，等滚动停止后再统一刷新
                    mRefreshImages.add(url);
                } else
                {
                    // When the list is not scrolling, the redraw is posted to the constructor's
                    // Handler so that it runs on that Handler's thread.
                    mHanlder.post(new Runnable()
                    {
                        public void run()
                        {
                            mListViewCoupon.invalidateViews();
                        }
                    });
                }
            }
        }
    };

    @Override
    public void notifyDataSetChanged()
    {
        this.mIsDisPlayPic = AppSettingService.instance().isShowImageMode();
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated()
    {
        this.mIsDisPlayPic = AppSettingService.instance().isShowImageMode();
        super.notifyDataSetInvalidated();
    }

    @Override
    public long getItemId(int position)
    {
        return 0L;
    }

    @Override
    public int getCount()
    {
        return mCouponList.size();
    }

    @Override
    public CouponModel getItem(int position)
    {
        return mCouponList.get(position);
    }

    /**
     * The expiry text is worked out by CouponService, not by the adapter.
     */
    private String getAvailablePeriod(CouponModel coupon)
    {
        return CouponService.instance().getCouponExpiry(coupon);
    }
    
    private String getPrice(CouponModel coupon)
    {
        return coupon.Price;
    }
    
    /**
     * Holds the views found in one inflated row so they are looked up only once. It is stored in
     * that row's tag.
     */
    private final class CouponListViewHolder
    {
        public ImageView CouponImageView;
        public TextView Name;
        public TextView Description;
        public TextView AvailablePeriod;
        public TextView Price;
        public TextView mTxtPriceMark;
        public ImageView mImgCollect;
        public LinearLayout mLinearLayoutClick;
    }
}
