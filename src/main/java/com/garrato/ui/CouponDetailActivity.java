/*
 * Shows the coupons of one merchant as a swipeable gallery, with each coupon displayed either as
 * text or as an image, and lets the user add or remove the current coupon from the local
 * collection. onCreate reads the intent extras to get the start index and the merchant, and
 * finishes early if there is no merchant. It then wires the views in init and starts MyThread,
 * which loads the list from CouponService off the UI thread. MyThread posts message 1 to
 * myhandler, which binds the adapter and enables the collect button, or closes the screen if the
 * list is null or empty.
 */
package com.garrato.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallefen.framework.app.PdwActivityBase;
import com.rallefen.framework.business.service.AppSettingService;
import com.rallefen.framework.business.service.BaseDataService;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.widget.FlingView;
import com.garrato.R;
import com.garrato.library.GallaryImageAdapter;
import com.garrato.model.CollectInfo;
import com.garrato.model.CouponModel;
import com.garrato.model.CustomerModel;
import com.garrato.service.CouponService;
import com.garrato.service.CustomerService;

import java.util.ArrayList;

/**
 * @Description 优惠券详情展示类，展示其中包含的所有MR信息.<br />
 *              展示形式分为2种：<br />
 *              文字展示模式： 展示文字信息.<br />
 *              图片展示模式： 展示图片.<br />
 */

public class CouponDetailActivity extends PdwActivityBase {
    private static final String TAG = "CouponDetailActivity";
    /**
     * Intent extras, kept so that MyThread can read KEY_LIST_FROM again on the background thread
     * after onCreate has returned.
     */
    private Bundle mBundle;

    /**
     * Index of the last in-range item reported by onItemSelected; the collect button acts on the
     * coupon at this index, and it stays 0 until the first selection.
     */
    private int mCurrentPosition;

    /** 优惠券详情list */
    private ArrayList<CouponModel> mCouponModels;

    /** 优惠券详情viewflow */
    private FlingView mFlingView;

    // 顶部栏目
    private Button mBackImageView;// 返回按钮
    private Button mRightBtn;
    private TextView mCoupondetailTitleTextView;

    private ImageView mNextImageView;

    private ImageView mPrevImageView;

    /**
     * Taken from the global AppSettingService setting in initMode and resetMode; the per-coupon
     * display actually follows the adapter's AllowDisplayPic entry.
     */
    public boolean mIsImage;

    // 页码
    private TextView mTvCurrentPage;

    // 商户名称
    private String mMerchantName;

    /**
     * Index the gallery opens at; it stays 0 when the KEY_STRING_FOR_ID extra matches neither
     * known tag.
     */
    private int mGalleryPosition;

    public static int screenWidth;

    public static int screenHeight;

    public static int limitWidth;

    public static int limitHeight;

    /**
     * Whether the selected coupon is in the local collection; it is refreshed from CouponService
     * on each selection and flipped by the collect button.
     */
    private boolean mIsCollected = true;

    /**
     * Set to true for the duration of the collect button's synchronized block and reset at its
     * end.
     */
    private boolean mIsUpdating = false;

    /**
     * Set by myhandler once the list is bound; until then the collect button ignores clicks.
     */
    private boolean mIsFinishLoad;

    private Button mCollectButton;

    private CollectInfo mCollectInfo;

    /**
     * Stays null until setAdapter runs, so the mode button returns early before loading finishes.
     */
    private GallaryImageAdapter mImageAdapter;

    // 存放从其他activity传入的信息,用来判断要读取那个商家的coupons
    public static final String KEY_POSITION = "galleryposition";

    /**
     * The value of this extra, KEY_FROM_COLLECT or KEY_FROM_COUPONLIST, selects both the merchant
     * key in getCoupons and the list source in MyThread.
     */
    public static final String KEY_LIST_FROM = "list";

    public static final String KEY_GALLERYPOSITION_FROM_COLLECT = "collectposition";

    /**
     * Has the same string value as KEY_GALLERYPOSITION_FROM_COLLECT, so both constants address the
     * same extra.
     */
    public static final String KEY_COLLECT_POSITION = "collectposition";

    /**
     * The value of this extra selects which int extra getCoupons reads as the start index.
     */
    public static final String KEY_STRING_FOR_ID = "stringposition";

    public static final String KEY_GALLERYPOSITION_FROM_COUPON = "couponposition";

    public static final String KEY_COLLECT_STRING_FOR_ID = "stringcollectposition";

    private CustomerModel mCustomerModel;

    public static final String KEY_CUSTOMER_FROM_COLLECT = "collectcustomer";

    public static final String KEY_FROM_COLLECT = "collectlist";

    public static final String KEY_COLLECT_LIST = "couponmodels";

    public static final String KEY_FROM_COUPONLIST = "couponlist";

    public static final String KEY_CUSTOMER_FROM_COUPON = "couponcustomer";

    public static final String KEY_CUSTOMER_FROM_COUPONLIST = "couponcoustomer";

    public static final String KEY_CUSTOMER_FROM_COLLECTLIST = "collectcoustomer";

    /**
     * Coupon at the current selection; the collect button builds its CollectInfo from this.
     */
    private CouponModel mCouponModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coupondetail);
        // getCoupons may already have called finish and left mCustomerModel null; init
        // dereferences it, so setup stops here in that case.
        getCoupons();
        // 没有商户信息时界面已关闭，不再继续初始化
        if (mCustomerModel == null) {
            return;
        }
        init();
        // The list is loaded off the UI thread, and the result comes back through myhandler.
        Thread mThread = new Thread(new MyThread());
        mThread.start();
    }

    /** 获取当前的Coupon列表和商户信息 */
    public void getCoupons() {
        // The extras and the KEY_STRING_FOR_ID and KEY_LIST_FROM strings must be present, because
        // equals is called directly on the values that getString returns.
        mBundle = getIntent().getExtras();// 传递参数过来的信息
        // For example, the value "stringcollectposition" reads the int stored under
        // "collectposition", and "stringcouponposition" reads the one under "couponposition".
        if (mBundle.getString(KEY_STRING_FOR_ID).equals(KEY_COLLECT_STRING_FOR_ID)) {
            mGalleryPosition = mBundle.getInt(KEY_COLLECT_POSITION);
        } else if (mBundle.getString(KEY_STRING_FOR_ID).equals("stringcouponposition")) {
            mGalleryPosition =
                    mBundle.getInt(KEY_GALLERYPOSITION_FROM_COUPON);
            EvtLog.d(TAG, mGalleryPosition + "");
        }
        // Coupons from the collection take the merchant from "collectcustomer", and coupons from a
        // coupon list take it from "couponcustomer"; any other source value leaves the merchant
        // null.
        if (mBundle.getString(KEY_LIST_FROM).equals(KEY_FROM_COLLECT)) {
            mCustomerModel =
                    (CustomerModel)mBundle
                            .getSerializable(KEY_CUSTOMER_FROM_COLLECT);
        } else if (mBundle.getString(KEY_LIST_FROM).equals(KEY_FROM_COUPONLIST)) {
            mCustomerModel =
                    (CustomerModel)mBundle
                            .getSerializable(KEY_CUSTOMER_FROM_COUPON);
        }
        if (mCustomerModel == null) {
            PYHActivity.toast(getResources()
                    .getString(R.string.coupon_is_not_available));
            // finish only queues the close, and execution returns to onCreate, which checks for
            // null again.
            finish();
        }
    }

    /**
     * @Description 初始化适配器并通过当前的点击位置来显示该位置的coupon
     */
    private void setAdapter() {
        if (mCouponModels != null) {
            mImageAdapter = new GallaryImageAdapter(this, mCouponModels);
            // The gallery opens at the index taken from the extras.
            mFlingView.setAdapter(mImageAdapter, mGalleryPosition);
        }
    }

    /** 初始化文字/图片显示模式 */
    public void initMode() {
        // The button label always names the mode the user can switch to, so image mode shows the
        // text-mode label and text mode shows the image-mode label.
        mIsImage = AppSettingService.instance().isShowImageMode();
        if (mIsImage) {
            mRightBtn.setText(getResources().getString(
                    R.string.coupon_detail_topline_btn_text_show_way));
        } else {
            mRightBtn.setText(getResources().getString(
                    R.string.coupon_detail_topline_btn_img_show_way));
        }
    }

    private void setImageDisplay(boolean isImageShow) {
        mIsImage = isImageShow;
    }

    /** 重置文字/图片显示模式 */
    public void resetMode() {
        // Does the same as initMode; the extra setImageDisplay call writes back the value mIsImage
        // already holds.
        mIsImage = AppSettingService.instance().isShowImageMode();
        if (mIsImage) {
            mRightBtn.setText(getResources().getString(
                    R.string.coupon_detail_topline_btn_text_show_way));
            setImageDisplay(true);
        } else {
            mRightBtn.setText(getResources().getString(
                    R.string.coupon_detail_topline_btn_img_show_way));
            setImageDisplay(false);
        }
    }

    /**
     * 显示图片
     * 
     * @param view
     */
    private void displayImage(View view) {
        ImageView mProgressImageView =
                (ImageView)view.findViewById(R.id.gallery_image);
        LinearLayout mTextLayout =
                (LinearLayout)view.findViewById(R.id.detail_gallery_text);
        // The switch happens only when the image is hidden and the text is showing, so a repeated
        // call does not download the image again.
        if (mProgressImageView.getVisibility() != View.VISIBLE
                && mTextLayout.getVisibility() == View.VISIBLE) {
            mProgressImageView.setVisibility(View.VISIBLE);
            mTextLayout.setVisibility(View.GONE);
            // The coupon comes from the gallery's selected position, not from whichever view was
            // passed in.
            int currentPosition = mFlingView.getSelectedItemPosition();
            CouponModel couponModel = mCouponModels.get(currentPosition);
            mImageAdapter.downAndDisplayImage(mProgressImageView,
                    currentPosition, couponModel);
        }

    }

    private void displayImage() {
        View view = mFlingView.getSelectedView();
        displayImage(view);
    }

    /**
     * 隐藏图片
     * 
     * @param view
     */
    private void hideImage(View view) {
        ImageView mImageView =
                (ImageView)view.findViewById(R.id.gallery_image);
        LinearLayout mTextLayout =
                (LinearLayout)view.findViewById(R.id.detail_gallery_text);
        // Switches back to text only if the image is currently shown; no data is reloaded.
        if (mImageView.getVisibility() == View.VISIBLE
                && mTextLayout.getVisibility() != View.VISIBLE) {
            mTextLayout.setVisibility(View.VISIBLE);
            mImageView.setVisibility(View.GONE);
        }
    }

    private void hideImage() {
        View view = mFlingView.getSelectedView();
        hideImage(view);
    }

    /**
     * 根据当前项记录的模式信息设置显示模式
     */
    public void resetDisplayMode(View view, int position) {
        EvtLog.d("MRDetailAdapter",
                "当前显示模式状态为: "
                        + mImageAdapter.AllowDisplayPic
                                .get(position));
        // Each position keeps its own flag in AllowDisplayPic, so when the user swipes back to a
        // coupon, its last chosen mode and the matching button label are restored.
        if (mImageAdapter.AllowDisplayPic.get(position)) {
            mRightBtn
                    .setText(R.string.coupon_detail_topline_btn_text_show_way);
            displayImage(view);
        } else {
            mRightBtn
            .setText(R.string.coupon_detail_topline_btn_img_show_way);
            hideImage(view);
        }
    }

    /**
     * 初始化界面参数，包括顶部栏目，界面文字，图片显示参数等
     */
    public void init() {
        // Called only after getCoupons has set mCustomerModel, which is read below for the title.
        mBackImageView = (Button)findViewById(R.id.title_with_back_title_btn_left);
        mRightBtn = (Button)findViewById(R.id.title_with_back_title_btn_right);

        // The label has to be set before the listener runs, because the listener decides the
        // toggle direction by comparing the label text.
        initMode();

        mRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 优惠券还没载入完成时不切换
                if (mImageAdapter == null) {
                    return;
                }
                // If the label shows the image-mode text, the coupon is currently in text mode, so
                // it switches to image mode; otherwise it switches back to text.
                if (mRightBtn.getText().toString().trim()
                        .equals(getString(R.string.coupon_detail_topline_btn_img_show_way))) {
                    mRightBtn
                            .setText(getResources()
                                    .getString(
                                            R.string.coupon_detail_topline_btn_text_show_way));
                    // The choice is stored for the selected position so that resetDisplayMode can
                    // apply it again when the item is reselected.
                    mImageAdapter.AllowDisplayPic.set(mFlingView
                            .getSelectedItemPosition(), true);
                    displayImage();
                } else {
                    mRightBtn
                            .setText(getResources()
                                    .getString(
                                            R.string.coupon_detail_topline_btn_img_show_way));
                    mImageAdapter.AllowDisplayPic.set(mFlingView
                            .getSelectedItemPosition(), false);
                    hideImage();

                }

            }
        });

        mPrevImageView = (ImageView)findViewById(R.id.galleryprev);
        mNextImageView = (ImageView)findViewById(R.id.gallerynext);

        mBackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mCoupondetailTitleTextView = (TextView)findViewById(R.id.title_with_back_title_btn_mid);
        // 商户名称

        mMerchantName = mCustomerModel.MerchantName;

        mCoupondetailTitleTextView.setText(mMerchantName);

        mFlingView = (FlingView)findViewById(R.id.viewflow);

        mPrevImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // At index 0 there is no earlier coupon, so the click does nothing.
                if (mFlingView.getSelectedItemPosition() >= 1) {
                    mFlingView.scrollToPrevious();

                }
            }
        });

        mNextImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int selectposition = mFlingView.getSelectedItemPosition();
                // With five coupons, the last index is 4, so a click on item 4 does not scroll.
                if (selectposition < mCouponModels.size() - 1) {
                    mFlingView.scrollToNext();

                }
            }
        });

        mFlingView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // An index past the end is clamped; for example, with three coupons a selection of
                // 3 becomes setSelection(2), which reports the selection again.
                if (position > mCouponModels.size() - 1) {
                    mFlingView.setSelection(mCouponModels.size() - 1);

                } else {
                    resetDisplayMode(view, position);
                    mCurrentPosition = position;
                    mNextImageView.setPressed(false);
                    mPrevImageView.setPressed(false);
                    // On the first item the previous arrow stays visible but is disabled, not
                    // hidden.
                    if (position == 0) {
                        mPrevImageView.setVisibility(View.VISIBLE);
                        mPrevImageView.setEnabled(false);
                    } else {
                        mPrevImageView.setEnabled(true);

                    }

                    if (position >= mCouponModels.size() - 1) {
                        mNextImageView.setEnabled(false);
                    } else {
                        mNextImageView.setEnabled(true);

                    }
                    mCouponModel = mCouponModels.get(position);
                    // The title follows the merchant of each coupon, which matters for collection
                    // lists that mix merchants; if the lookup returns null, mCustomerModel becomes
                    // null and the title keeps its previous text.
                    mCustomerModel = CustomerService.instance().getCustomerByMerchantId(mCouponModel.MerchantID);
                    if (mCustomerModel != null) {
                        mCoupondetailTitleTextView.setText(mCustomerModel.MerchantName);
                    }
                    // The collected state comes from the local store each time, so the button also
                    // reflects changes made outside this screen.
                    mIsCollected = CouponService.instance().isExisted(mCouponModel.CouponID);
                    // 检测该item是否已被收藏,未被收藏显示白色的收藏按钮,已经被收藏蓝色收藏按钮
                    if (mIsCollected) {
                        mCollectButton.setBackgroundResource(R.drawable.putinto_pocket_btn_bk);
                        mCollectButton.setTextColor(getResources().getColor(R.color.black));
                        mCollectButton.setText(getResources()
                                .getString(R.string.collect_have_put_into_pocket));
                    } else {
                        mCollectButton.setTextColor(getResources().getColor(R.color.white));
                        mCollectButton.setBackgroundResource(R.drawable.putinto_pocket_btn_non_bk);
                        mCollectButton.setText(getResources()
                                .getString(R.string.collect_put_into_pocket));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        mCollectButton = (Button)findViewById(R.id.collectbutton);
        mCollectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks made before myhandler has bound the list are ignored.
                if (mIsFinishLoad) {
                    if (mCurrentPosition < mCouponModels.size()) {
                        mCouponModel = mCouponModels.get(mCurrentPosition);
                    } else {
                        PYHActivity.toast(getResources()
                                .getString(R.string.coupon_is_not_available));
                        finish();
                    }
                    // The CollectInfo carries only the CouponID; it is used either to save the
                    // coupon or to delete it.
                    mCollectInfo = new CollectInfo();
                    mCollectInfo.CouponID = mCouponModel.CouponID;
                    // The whole toggle runs while holding the list's monitor, with mIsUpdating set
                    // until notify is called on the same list at the end.
                    synchronized (mCouponModels) {
                        if (mIsUpdating) {
                            try {
                                mCollectInfo.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        mIsUpdating = true;
                        // When the coupon is collected, the click removes it and shows the
                        // uncollected button style; otherwise it saves the coupon and shows the
                        // collected style.
                        if (mIsCollected) {
                            // 收藏按钮已被点击,需要取消收藏,因此将其恢复成未被收藏的状态
                            CouponService.instance()
                                    .deleteCollectFromLocal(mCollectInfo);
                            mIsCollected = false;
                            mCollectButton.setTextColor(getResources().getColor(R.color.white));
                            mCollectButton.setText(getResources()
                                    .getString(R.string.collect_put_into_pocket));
                            mCollectButton.setBackgroundResource(R.drawable.putinto_pocket_btn_non_bk);
                            Toast.makeText(CouponDetailActivity.this, getResources()
                                            .getString(R.string.collect_coupon_cancel), 500).show();
                        } else {
                            // 未被点击,需要在点击后标记已被收藏,需要重新设置收藏按钮的状态
                            CouponService.instance().saveCollectInfo(mCollectInfo);
                            mCollectButton.setTextColor(getResources().getColor(R.color.black));
                            mCollectButton.setText(getResources()
                                    .getString(R.string.collect_have_put_into_pocket));
                            mCollectButton.setBackgroundResource(R.drawable.putinto_pocket_btn_bk);
                            mIsCollected = true;
                            Toast.makeText(CouponDetailActivity.this, getResources()
                                            .getString(R.string.collect_coupon_add), 500).show();
                        }
                        mIsUpdating = false;
                        mCouponModels.notify();
                    }
                }
            }
        });
        // Starts with an empty list, which MyThread replaces; if the source matches neither known
        // value, it stays empty and myhandler closes the screen.
        mCouponModels = new ArrayList<CouponModel>();
    }

    /**
     * 处理coupon载入完成的消息
     */
    Handler myhandler = new Handler() {
        // 重写消息处理函数
        public void handleMessage(Message msg) {
            // Only message 1, sent by MyThread, is handled.
            switch (msg.what) {
                case 1:
                    // The adapter is bound before mIsFinishLoad is set, so the collect button
                    // cannot act before items exist.
                    setAdapter();
                    mIsFinishLoad = true;
                    if (mCouponModels != null) {
                        // A null or empty list shows the unavailable message and closes the
                        // screen.
                        if (mCouponModels.size() <= 0) {
                            PYHActivity.toast(getResources()
                                    .getString(
                                            R.string.coupon_is_not_available));
                            finish();
                        }
                    } else {
                        PYHActivity.toast(getResources().getString(
                                R.string.coupon_is_not_available));
                        finish();
                    }
            }
        }
    };

    /**
     * 在后台线程中载入coupon
     */
    public class MyThread implements Runnable {

        @Override
        public void run() {
            // The source extra picks between the user's collected coupons and the coupons of this
            // merchant.
            if (mBundle.getString(KEY_LIST_FROM).equals(KEY_FROM_COLLECT)) {
                mCouponModels =
                        CouponService.instance().getExistCollectCouponList();
            } else if (mBundle.getString(KEY_LIST_FROM).equals(
                    KEY_FROM_COUPONLIST)) {
                mCouponModels =
                        CouponService.instance().getCouponListFromLocal(BaseDataService.instance().getCurrentCity(), mCustomerModel);
            }
            // myhandler is created along with the activity, so handleMessage runs on the UI
            // thread, where views may be touched.
            myhandler.sendEmptyMessage(1);
        }
    }
}
