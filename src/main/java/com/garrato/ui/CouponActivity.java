/*
 * Runs a two-page coupon screen in one activity: a grid of merchants for the current city and,
 * after a merchant is tapped, that merchant's coupon list. Both pages are inflated once and
 * swapped with setContentView, and mCurrentView records which one is showing. Each list is first
 * filled from local storage on the UI thread. An AsyncTask then fetches from the server, rereads
 * local storage and posts a result, which is applied only if it still matches the query city or
 * the clicked merchant. A shared loading popup covers each load, and broadcasts for city,
 * connectivity and picture-mode changes trigger reloads or adapter refreshes.
 */
package com.garrato.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallefen.framework.app.PdwActivityBase;
import com.rallefen.framework.business.model.AreaModel;
import com.rallefen.framework.business.service.BaseDataService;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.NetUtil;
import com.rallefen.framework.widget.EvtPopupWindow;
import com.garrato.R;
import com.garrato.library.CouponAdapter;
import com.garrato.library.CustomerAdapter;
import com.garrato.model.CouponModel;
import com.garrato.model.CustomerModel;
import com.garrato.service.CouponService;
import com.garrato.service.CustomerService;
import com.garrato.service.DownloadService;
import com.garrato.util.ConstantSet;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务活动，优惠券
 */
public class CouponActivity extends PdwActivityBase {
    /**
     * Used by some log calls; most of the others pass the literal "CouponActivity" or
     * "CouponService" tag instead.
     */
    private static final String TAG = "CouponActivity";

    /**
     * 从优惠券列表向优惠券详情跳转的标志
     */
    public static final String COUPON_TODETAIL_FLAG = "couponlist";
    /**
     * jumpToCouponDetail sends this as the value of the "stringposition" extra, alongside
     * COUPON_TODETAIL_FLAG under "list".
     */
    public static final String COUPON_POSITION = "stringcouponposition";

    private View mCustomerView; // 商家列表View
    private View mCouponView; // 优惠券列表View
    /**
     * Decides what the back key does and which reload the error-prompt refresh buttons run; only
     * changeToCouponList and changeToCustomer change it.
     */
    private int mCurrentView = CUSTOMER; // 当前视图 默认显示商家列表
    /**
     * Set true before each merchant load started from onResume, changeCurrentCity or a
     * connectivity broadcast, and cleared only in GetCustomerTask.onPostExecute when the result's
     * city matches mQueryCity; while it is true, onResume and connectivity changes start no
     * further load.
     */
    private boolean mIsUpdataNow; // 是否正在更新商家列表

    private final static int CUSTOMER = 1; // 商家列表
    private final static int COUPONLIST = 2; // 优惠券列表

    /**
     * Passed to the download started from the advertise image; onDestroy cancels notification id 1
     * through it.
     */
    private NotificationManager mNotificationManager; // 通报管理器

    /**
     * Hidden by showCustomerErrorPrompt and made visible again by hideCustomerErrorPrompt.
     */
    private GridView mGridElectronic; // 电子券商家列表
    private ListView mListviewCoupon; // 优惠券列表

    // 商家列表适配器
    private CustomerAdapter mCustomerAdapter;

    // 优惠券列表适配器
    private CouponAdapter mCouponAdapter;

    // 当前点击的商家
    private CustomerModel mClickedCustomer;

    // 记录上次刷新的时间, 3秒钟内不重复刷新商家列表
    private long mTimestamp;

    /**
     * City of the latest refreshCustomerList call, used both as the lock object and to drop late
     * results for other cities; onCreate assigns it before any refresh, since synchronizing on
     * null would throw.
     */
    private AreaModel mQueryCity;// 当前查询的城市

    // 优惠券类型为电子类型
    private final static int COUPON_TYPE_ELECTRONIC = 1;

    /** 电子券对应的商家列表 */
    private ArrayList<CustomerModel> mCustomerEleList = new ArrayList<CustomerModel>();
    /** 优惠券列表 */
    private ArrayList<CouponModel> mCouponList = new ArrayList<CouponModel>();

    /**
     * One popup shared by both pages; each showPopup is ended by a finished load, an error prompt,
     * onPause or changeToCustomer.
     */
    private EvtPopupWindow mPopup = new EvtPopupWindow(this);

    /**
     * 当前城市改变后，清空并刷新商家列表
     */
    private void changeCurrentCity() {

        // Emptying the grid first keeps the old city's merchants from showing under the loading
        // popup; refreshCustomerList clears the list again before filling it.
        if (mCustomerEleList != null) {
            // 清空商家列表
            mCustomerEleList.clear();
        }
        if (mCustomerAdapter != null) {
            // 通知优惠券商家列表更新
            mCustomerAdapter.notifyDataSetChanged();
        }

        // 获取当前城市
        AreaModel city = BaseDataService.instance().getCurrentCity();
        // getCurrentCity is dereferenced directly here, as it is in every other caller in this
        // class.
        EvtLog.d("CouponActivity", "current city changed, ==>" + city.AreaName);
        hideCustomerErrorPrompt();
        mPopup.showPopup("加载中...");
        EvtLog.d("CouponActivity", "show popup, changeCurrentCity");
        // Marked as loading before the refresh so that onResume and connectivity broadcasts do not
        // start a second load; mTimestamp is left unchanged on this path.
        mIsUpdataNow = true;
        refreshCustomerList();
        // Rewrites the title button so it shows the new city's name.
        setCustomerTitle();
    }

    /**
     * 在back按钮按下后, 会调用的事件: 如果处于商家列表页面, 提示确认退出; 如果是优惠券列表页, 返回商家列表页
     */
    @Override
    public void onBackPressed() {
        if (mCurrentView == CUSTOMER) {
            // The dialog is built in onCreateDialog from this id.
            showDialog(ConstantSet.DIALOG_ID_CONFIRM_QUIT);
        } else {
            changeToCustomer();
        }
    }

    /**
     * 创建确认退出的对话框
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
        case ConstantSet.DIALOG_ID_CONFIRM_QUIT:
            // setCancelable(true) lets the back key close the dialog without quitting.
            dialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.dialog_title))
                    .setMessage(
                            getResources().getString(R.string.ensure_exit))
                    .setCancelable(true)
                    .setNegativeButton(
                            getResources().getString(R.string.btn_txt_no),
                            new DialogInterface.OnClickListener() {
                                // Left empty because AlertDialog closes itself after a button
                                // click, so "no" only dismisses.
                                public void onClick(DialogInterface dialog,
                                        int which) {


                                }
                            })
                    .setPositiveButton(
                            getResources().getString(R.string.btn_txt_yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Only the positive button closes the activity.
                                    CouponActivity.this.finish();
                                }
                            }).create();
            break;
        default:
            // Any other id is handled by the base class.
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both pages are inflated up front and kept, so swapping between them keeps their
        // adapters, listeners and scroll state.
        mCustomerView = LayoutInflater.from(this).inflate(R.layout.coupon_customer, null);
        mCouponView = LayoutInflater.from(this).inflate(R.layout.coupon_couponlist, null);

        // The activity starts on the merchant page.
        setContentView(mCustomerView);
        // Activity.findViewById searches the current content view, so this binding is repeated
        // after every setContentView.
        initPMHAdvertiseClick();

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        mGridElectronic = (GridView) mCustomerView
                .findViewById(R.id.coupon_customer_electronic);
        // The adapter keeps this same list object; later updates clear and refill it, then call
        // notifyDataSetChanged, so the field must never be replaced.
        mCustomerAdapter = new CustomerAdapter(this, 0, mCustomerEleList,
                COUPON_TYPE_ELECTRONIC, mGridElectronic);
        mGridElectronic.setAdapter(mCustomerAdapter);
        mGridElectronic.setOnItemClickListener(mEleCusClickListener);

        findViewForCustomer();
        // Creates mCouponAdapter, which onResume uses on every resume, so it must run here.
        findViewForCoupon();

        // Gives mQueryCity a value before the first refreshCustomerList locks on it.
        mQueryCity = BaseDataService.instance().getCurrentCity();
    }

    private void initPMHAdvertiseClick(){
        // Finds the image in whichever page is the current content view, which is why callers
        // rebind it after each page swap.
        ImageView ivPMHAdvertise = (ImageView) findViewById(R.id.iv_pmh_advertise);
        ivPMHAdvertise.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The notification manager is handed to the download so it can post progress;
                // onDestroy cancels notification id 1.
                DownloadService.instance().downLoadPMH(CouponActivity.this, mNotificationManager);
            }
        });

    }
    
    @Override
    protected void onResume() {
        EvtLog.d("CouponActivity", "onResume");
        super.onResume();
        // Rereads the current city each resume, because it may have changed while the activity was
        // paused.
        setCustomerTitle();
        long curtimestamp = System.currentTimeMillis();
        EvtLog.d("CouponActivity", "onResume, cur: " + curtimestamp + ", stamp: "
                + mTimestamp + ", " + (curtimestamp - mTimestamp));
        // 如果距上次刷新相隔3秒钟以上, 并且现在不是更新商家列表的状态, 则更新商家列表
        if (((curtimestamp - mTimestamp) > 3000) && !mIsUpdataNow) {
            // Throttle example: mTimestamp starts at 0, so the first resume always loads. A resume
            // 2500 ms after the last load is skipped, while one 3500 ms after reloads, but only if
            // no load is running.
            mIsUpdataNow = true;
            hideCustomerErrorPrompt();
            mTimestamp = curtimestamp;
            mPopup.showPopup("加载中...");
            EvtLog.d("CouponActivity", "show popup, onResume");
            refreshCustomerList();
        }
        // Runs on every resume, whichever page is showing.
        mCouponAdapter.notifyDataSetInvalidated();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The popup is dismissed on pause; a reload in onResume shows it again.
        mPopup.dismiss();
    }

    @Override
    protected void onDestroy() {
        EvtLog.d("CouponActivity", "onDestroy");
        super.onDestroy();
        mNotificationManager.cancel(1);
    }

    /**
     * 找到商家列表页面上的控件
     */
    private void findViewForCustomer() {
        Button mLeftNavigation = (Button) mCustomerView
                .findViewById(R.id.title_with_back_title_btn_left);
        // The merchant page is the top level, so it has no back button.
        mLeftNavigation.setVisibility(View.GONE);

        setCustomerTitle();
        TextView mMiddleTitle = (TextView) mCustomerView
                .findViewById(R.id.title_with_back_title_btn_mid);
        mMiddleTitle.setVisibility(View.VISIBLE);
        // The middle title is a fixed prefix; the city name goes on the right-hand button set by
        // setCustomerTitle.
        mMiddleTitle.setText(getResources().getString(
                R.string.coupon_customer_title_prefix));

    }
    
    /**
     * 设置顶端城市显示
     */
    private void setCustomerTitle() {
        Button mRightNavigation = (Button) mCustomerView
        .findViewById(R.id.title_with_back_title_btn_right);
        mRightNavigation.setVisibility(View.VISIBLE);
        // Reads the city fresh each call; the listener is also reattached each call and opens the
        // city picker.
        mRightNavigation.setText(BaseDataService.instance().getCurrentCity().AreaName);
        mRightNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CouponActivity.this, CityListActivity.class);
                startActivity(intent);
            }
        });
    }
    
    /**
     * 设置顶端商家显示
     */
    private void setCouponTitle() {
        // Does nothing during onCreate, when no merchant has been tapped yet; changeToCouponList
        // calls it again later.
        if (mClickedCustomer != null) {
            TextView mMiddleTitle = (TextView) mCouponView
            .findViewById(R.id.title_with_back_title_btn_mid);
            mMiddleTitle.setVisibility(View.VISIBLE);
            mMiddleTitle.setText(mClickedCustomer.MerchantName);
        }
    }

    /**
     * 找到优惠券列表页面上的控件
     */
    private void findViewForCoupon() {
        Button mLeftNavigation = (Button) mCouponView
                .findViewById(R.id.title_with_back_title_btn_left);
        mLeftNavigation.setVisibility(View.VISIBLE);
        // The on-screen back button does the same as the back key on this page.
        mLeftNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeToCustomer();
            }
        });
        setCouponTitle();
        Button nearbyShopBtn = (Button) mCouponView
                .findViewById(R.id.title_with_back_title_btn_right);
        nearbyShopBtn.setVisibility(View.VISIBLE);
        nearbyShopBtn
                .setText(getResources().getString(R.string.coupon_nearby_branch_shop));
        nearbyShopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast shows only when offline and no coupons are loaded; with coupons
                // listed, the nearby-shop screen opens even offline.
                if (!NetUtil.isNetworkAvailable() && mCouponList.size() == 0) {
                    Toast.makeText(CouponActivity.this,
                            R.string.network_is_available,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(CouponActivity.this, NearByShopActivity.class);
                    // The tapped merchant is passed under the "getcustomerfromcouponlist" key.
                    intent.putExtra("getcustomerfromcouponlist",
                            mClickedCustomer);
                     startActivity(intent);
                }
            }
        });

        mListviewCoupon = (ListView) mCouponView
                .findViewById(R.id.coupon_listview);
        // Same pattern as the merchant grid: the adapter holds mCouponList, which is refilled in
        // place.
        mCouponAdapter = new CouponAdapter(this, mCouponList, mListviewCoupon);
        mListviewCoupon.setAdapter(mCouponAdapter);
        mListviewCoupon.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view,
                    int position, long arg3) {
                EvtLog.d(TAG, "listView被点击");
                // Only the row index and the merchant are sent; the detail screen gets no coupon
                // object.
                jumpToCouponDetail(position, mClickedCustomer);
            }
        });
    }

    /**
     * 点击优惠券后, 跳转到优惠券详情页面
     * 
     * @param positon
     *            点击的位置
     * @param customer
     *            点击的商家
     */
    private void jumpToCouponDetail(int positon, CustomerModel customer) {
        Intent intent = new Intent();

        Bundle bundle = new Bundle();
        // Keys read by CouponDetailActivity: the merchant, the row index and two marker strings
        // naming the source list.
        bundle.putSerializable("couponcustomer", customer);
        bundle.putInt("couponposition", positon);
        bundle.putString("list", COUPON_TODETAIL_FLAG);
        bundle.putString("stringposition", COUPON_POSITION);

        intent.putExtras(bundle);
        intent.setClass(this, CouponDetailActivity.class);
        startActivity(intent);
    }

    /**
     * 转化至优惠券列表页面
     */
    private void changeToCouponList() {
        // Guards the later MerchantID reads in this method and in refreshCouponList.
        if (mClickedCustomer != null) {
            hideCouponErrorPrompt();
            // 显示彈出框
            mPopup.showPopup("加载中...");
            EvtLog.d("CouponActivity", "show popup, changeToCouponList");
            // 清空原始的数据
            mCouponList.clear();
            // The previous merchant's coupons are cleared and the adapter told at once, so they
            // never show for the new merchant.
            mCouponAdapter.notifyDataSetChanged();
            EvtLog.d("CouponService", "changeToCouponList, mClickedCustomer: " + mClickedCustomer.MerchantID);
            // 请求服务活动优惠券
            refreshCouponList(BaseDataService.instance().getCurrentCity(), mClickedCustomer);
            // The page is swapped after the local load and the server task have started, and the
            // advertise image is then rebound in the new view.
            setContentView(mCouponView);
            setCouponTitle();
            mCurrentView = COUPONLIST;
            initPMHAdvertiseClick();

            // Forces the list visible after refreshCouponList may have hidden it for an empty
            // list; GetCouponTask's onPostExecute sets visibility again from the data.
            mListviewCoupon.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 转化到商家列表
     */
    private void changeToCustomer() {
        // Dismisses the coupon load's popup; a pending GetCouponTask still finishes and updates
        // the now-hidden coupon page.
        mPopup.dismiss();
        setContentView(mCustomerView);
        mCurrentView = CUSTOMER;
        initPMHAdvertiseClick();
    }

    /**
     * 先从本地、再从服务端获取商家列表
     */
    private void refreshCustomerList() {

        // 得到当前城市
        final AreaModel city = BaseDataService.instance().getCurrentCity();
        // Stale-result example: the user picks city A and then city B before A's task returns.
        // mQueryCity becomes B, so A's onPostExecute sees a different AreaID and drops its result.
        // Only B's result is applied and clears mIsUpdataNow.
        synchronized (mQueryCity) {
            mQueryCity = city;
        }
        EvtLog.d("CouponActivity", "refreshCustomerList, " + city.AreaName
                + ", query: " + mQueryCity.AreaName);

        // 首先从本地获取商家数据
        List<CustomerModel> tmpList = CustomerService.instance().getCustomerListFromLocal(city, false);
        // Cleared even when local storage returns null, which leaves the grid empty until the
        // server task answers.
        mCustomerEleList.clear();
        if (tmpList != null) {
            EvtLog.d("CouponActivity", "Clear original customer list");
            mCustomerEleList.addAll(tmpList);
            // A blank CustomerModel with only CouponType set is added as the last item; the grid
            // click treats it as the customer-waiting entry. For example, 5 stored merchants give
            // 6 cells, and tapping position 5 opens CustomerWantedActivity.
            CustomerModel customerModel = new CustomerModel();
            customerModel.CouponType = COUPON_TYPE_ELECTRONIC;
            mCustomerEleList.add(customerModel);
            mCustomerAdapter.notifyDataSetChanged();
            EvtLog.d("CouponActivity", "refreshCustomerList, getCustomerListFromLocal, " + tmpList.size());
        } else {
            EvtLog.d("CouponActivity",
                    "refreshCustomerList, getCustomerListFromLocal null");
        }

        // 如果有数据则隐藏popup
        if (mCustomerEleList.size() > 0) {
            // The list is non-empty only when local data existed, since the placeholder is added
            // only then; otherwise the popup stays until the task's onPostExecute.
            mPopup.dismiss();
            EvtLog.d("CouponActivity", "dismiss popup, refreshCustomerList");
        }

        // 异步方式从网络获取数据，并更新相关布局
        new GetCustomerTask().execute(city);

    }

    /**
     * 获取当前点击商家的优惠券列表
     * 
     * @param city
     *            当前城市
     * @param customer
     *            当前点击的商家
     */
    private void refreshCouponList(final AreaModel city, final CustomerModel customer) {
        // On entry the caller has just cleared mCouponList, so this hides the list until data
        // arrives.
        showCouponListAccordingToData();
        EvtLog.d("CouponService", "refreshCouponList, from local: " + mClickedCustomer.MerchantID);
        // Reads cached coupons on the UI thread.
        List<CouponModel> tmpCoupons = CouponService.instance().getCouponListFromLocal(city, customer);

        mCouponList.clear();
        if (tmpCoupons != null) {
            mCouponList.addAll(tmpCoupons);
            mCouponAdapter.notifyDataSetChanged();
            showCouponListAccordingToData();
            EvtLog.d("CouponActivity", "get from local: " + tmpCoupons.size());
        } else {
            // A null local result while offline shows the network error and returns without
            // starting GetCouponTask; while online, the server task still runs.
            if (!NetUtil.isNetworkAvailable() && mCouponList.size() == 0) {
                showCouponErrorPrompt(R.string.coupon_network_error);
                mPopup.dismiss();
                return;
            }
        }
        // 如果有数据则隐藏popup
        if (mCouponList.size() > 0) {
            // With cached coupons the popup goes away at once and the list scrolls to the top; the
            // server task may still replace the rows.
            mPopup.dismiss();
            // 设定列表项的默认选中项
            mListviewCoupon.setSelectionFromTop(0, 0);
        }

        // 异步方式从网络获取数据，并更新相关布局
        new GetCouponTask().execute(customer);
        
    }
    
    /**
     * 根据数据多少，显示不同的布局
     */
    private void showCouponListAccordingToData () {
        // The list is GONE when empty, so the error box or no-data text laid out on the same page
        // can show.
        if (mCouponList.size() > 0) {
            mListviewCoupon.setVisibility(View.VISIBLE);
        } else {
            mListviewCoupon.setVisibility(View.GONE);
        }
    }
    
    /**
     * 显示网络错误的提示，并提供刷新按钮重新请求网络数据
     */
    private void showCouponErrorPrompt(int resourceId) {
        EvtLog.d("CouponActivity", "showCouponErrorPrompt");
        // The network state, not resourceId, chooses the branch: offline shows the refresh box and
        // ignores resourceId, while online shows the text named by resourceId.
        mPopup.dismiss();
        // 设定列表项显示状态
        if (!NetUtil.isNetworkAvailable()) {
            LinearLayout ltErrorBox = (LinearLayout)mCouponView.findViewById(R.id.tv_error_box);
            ltErrorBox.setVisibility(View.VISIBLE);

            Button btRefresh = (Button) mCouponView.findViewById(R.id.bt_refresh_coupon_list);
            btRefresh.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The refresh does nothing while still offline; once the network is back it
                    // reloads whichever page mCurrentView names.
                    if (NetUtil.isNetworkAvailable()) {
                        if (mCurrentView == COUPONLIST) {
                            // changeToCouponList clears the coupons and refetches them for
                            // mClickedCustomer.
                            changeToCouponList();
                        } else if (mCurrentView == CUSTOMER) {
                            refreshCustomerList();
                        }
                    }
                }
            });
        } else {
            TextView tvErrorPrompt = (TextView)mCouponView.findViewById(R.id.tv_no_data);
            tvErrorPrompt.setVisibility(View.VISIBLE);
            // Either coupon_network_error or coupon_couponlist_no_coupon, as chosen by the
            // callers.
            tvErrorPrompt.setText(getResources().getString(
                    resourceId));
        }
    }
    /**
     * 隐藏网络错误提示
     */
    private void hideCouponErrorPrompt() {
        EvtLog.d("CouponActivity", "hideCouponErrorPrompt");
        // Hides both kinds of prompt, since only one of them was shown.
        LinearLayout ltErrorBox = (LinearLayout)mCouponView.findViewById(R.id.tv_error_box);
        ltErrorBox.setVisibility(View.GONE);
        TextView tvErrorPrompt = (TextView)mCouponView.findViewById(R.id.tv_no_data);
        tvErrorPrompt.setVisibility(View.GONE);
    }
    
    /**
     * 显示网络错误的提示，并提供刷新按钮重新请求网络数据
     */
    private void showCustomerErrorPrompt() {
        mPopup.dismiss();
        EvtLog.d("CouponActivity", "showCustomerErrorPrompt");
        // The grid is hidden so the prompt can take its place; hideCustomerErrorPrompt restores
        // it.
        mGridElectronic.setVisibility(View.GONE);
        
        // 设定列表项显示状态
        if (!NetUtil.isNetworkAvailable()) {
            LinearLayout ltErrorBox = (LinearLayout)mCustomerView.findViewById(R.id.tv_error_box);
            ltErrorBox.setVisibility(View.VISIBLE);

            Button btRefresh = (Button) mCustomerView.findViewById(R.id.bt_refresh_coupon_list);
            btRefresh.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (NetUtil.isNetworkAvailable()) {
                        if (mCurrentView == COUPONLIST) {
                            changeToCouponList();
                        } else if (mCurrentView == CUSTOMER) {
                            // Unlike onResume and changeCurrentCity, this retry does not set
                            // mIsUpdataNow or show the popup before reloading.
                            refreshCustomerList();
                        }
                    }
                }
            });
        } else {
            TextView tvErrorPrompt = (TextView)mCustomerView.findViewById(R.id.tv_no_data);
            tvErrorPrompt.setVisibility(View.VISIBLE);
            // Online, an empty result means the city has no merchants, so a fixed no-merchant
            // message is shown.
            tvErrorPrompt.setText(getResources().getString(
                    R.string.coupon_customerlist_no_customer));
        }
    }
    
    /**
     * 隐藏网络错误提示
     */
    private void hideCustomerErrorPrompt() {
        EvtLog.d("CouponActivity", "hideCustomerErrorPrompt");
        LinearLayout ltErrorBox = (LinearLayout)mCustomerView.findViewById(R.id.tv_error_box);
        ltErrorBox.setVisibility(View.GONE);
        
        TextView tvErrorPrompt = (TextView)mCustomerView.findViewById(R.id.tv_no_data);
        tvErrorPrompt.setVisibility(View.GONE);
        // Makes the grid visible again after showCustomerErrorPrompt hid it.
        mGridElectronic.setVisibility(View.VISIBLE);
    }

    /**
     * 商家列表区域：Icon的点击
     */
    private AdapterView.OnItemClickListener mEleCusClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View view,
                int position, long arg3) {
            // 点击最后一个“顾客等候”，跳转到“顾客等候”界面
            if(position == (mCustomerEleList.size() - 1)){
                // The last position is always the blank placeholder appended after each fill.
                startActivity(new Intent(CouponActivity.this, CustomerWantedActivity.class));                
            }else{
                // mClickedCustomer is stored before the page change, because changeToCouponList,
                // the coupon title and both coupon tasks read it.
                mClickedCustomer = mCustomerEleList.get(position);
                changeToCouponList();
            }
        }
    };

    /**
     * 后台处理获得商家列表
     */
    class GetCustomerTask extends AsyncTask<AreaModel, Void , GetCustomerTaskParam> {

        /**
         * The server list is used only to decide whether to reread local storage. A null or empty
         * server answer leaves result.list null, which tells onPostExecute to keep the list
         * already shown.
         */
        @Override
        protected GetCustomerTaskParam doInBackground(AreaModel... params) {
            // 从服务端获取商家列表，成功后再从本地读取
            final AreaModel city = params[0];
            GetCustomerTaskParam result = new GetCustomerTaskParam();
            result.list = null;
            // The city is carried in the result so onPostExecute can compare it with mQueryCity.
            result.city = city;
            EvtLog.d("CouponActivity", "GetCustomerTask, " + city.AreaName);
            List<CustomerModel> tmpList = CustomerService.instance().getCustomerListFromServer(city);
            if (tmpList != null) {
                EvtLog.d("CouponActivity",
                        "GetCustomerTask, from server, " + tmpList.size());
            } else {
                EvtLog.d("CouponActivity",
                        "GetCustomerTask, from server, tmpList == null");
            }

            if ((tmpList != null) && (tmpList.size() > 0)) {
                // The grid is filled from the local store after a successful fetch, not directly
                // from the server list.
                tmpList = CustomerService.instance().getCustomerListFromLocal(city, false);
                if (tmpList != null) {
                    EvtLog.d("CouponActivity",
                            "GetCustomerTask, from local, " + tmpList.size());
                } else {
                    EvtLog.d("CouponActivity",
                            "GetCustomerTask, from local, tmpList == null");
                }

                result.list = tmpList;
                
            }
            EvtLog.d("CouponActivity", "GetCustomerTask end");
            return result;
        }

        @Override
        protected void onPostExecute(GetCustomerTaskParam result) {
            // 只处理当前查询城市的结果
            EvtLog.d("CouponActivity", "GetCustomerTask, " + result.city.AreaName + ", query: " + mQueryCity.AreaName);
            synchronized (mQueryCity) {
                // Compared by AreaID, so a different AreaModel object for the same city still
                // matches.
                if ((mQueryCity != null) && result.city.AreaID.equals(mQueryCity.AreaID)) {
                    // A null list means no new data, so the local entries shown earlier, if any,
                    // stay.
                    if ((result != null) && (result.list != null)) {
                        mCustomerEleList.clear();
                        mCustomerEleList.addAll(result.list);
                        // The same placeholder is re-added after a refill, so the last-cell rule
                        // in mEleCusClickListener still holds.
                        CustomerModel customerModel = new CustomerModel();
                        customerModel.CouponType = COUPON_TYPE_ELECTRONIC;
                        mCustomerEleList.add(customerModel);
                        mCustomerAdapter.notifyDataSetChanged();
                    }
                    
                    // The size is zero only when neither local storage nor the server produced
                    // merchants, since any fill adds the placeholder.
                    if (mCustomerEleList.size() == 0) {
                        showCustomerErrorPrompt();
                    } else {
                        hideCustomerErrorPrompt();
                    }
                    // Only the current query city's result ends the load; a later task for it is
                    // still pending otherwise.
                    mPopup.dismiss();
                    // Lets onResume and connectivity broadcasts start the next load.
                    mIsUpdataNow = false;
                }
            }
        }
    }
    
    /**
     * 获得商家列表任务的结果
     */
    class GetCustomerTaskParam {
        /**
         * The city the task was started for, not the city current when it finishes.
         */
        public AreaModel city;
        /**
         * Null when the server returned nothing; otherwise the reread local list.
         */
        public List<CustomerModel> list;
    }
    
    /**
     * 后台处理获得优惠券列表
     */
    class GetCouponTask extends AsyncTask<CustomerModel, Void, GetCouponTaskParam> {

        /**
         * Fetches from the server, deletes overdue coupons, then reads the merchant's coupons from
         * local storage. The server call's return value is not used, and the city is reread here
         * rather than passed in. It runs off the UI thread, yet reads mClickedCustomer for its log
         * line.
         */
        @Override
        protected GetCouponTaskParam doInBackground(CustomerModel... params) {
            EvtLog.d("CouponService", "refreshCouponList, from server: " + mClickedCustomer.MerchantID);
            final AreaModel city = BaseDataService.instance().getCurrentCity();
            CouponService.instance().getCouponListFromServer(city, params[0]);

            CouponService.instance().deleteOverdue();
            List<CouponModel> tmpCoupons = CouponService.instance().getCouponListFromLocal(city, params[0]);
            
            // The merchant is kept with the coupons so onPostExecute can check it is still the one
            // shown.
            return new GetCouponTaskParam(params[0], tmpCoupons);
        }
        
        @Override
        protected void onPostExecute(GetCouponTaskParam result) {
            synchronized (mClickedCustomer) {
                // Example: the user taps merchant A, goes back and taps B before A's task ends;
                // A's result has a different MerchantID and is dropped.
                if (result.customer.MerchantID.equals(mClickedCustomer.MerchantID)) {
                    hideCouponErrorPrompt();
                    // A null result keeps whatever the local load already put in the list.
                    if (result.coupons != null) {
                        EvtLog.d("CouponActivity", "get from local 2: "
                                + result.coupons.size());
                        mCouponList.clear();
                        mCouponList.addAll(result.coupons);
                        mCouponAdapter.notifyDataSetChanged();
                    }
                    // An empty list shows the network error when offline and the no-coupon text
                    // when online.
                    if (mCouponList.size() == 0) {
                        if (!NetUtil.isNetworkAvailable()) {
                            showCouponErrorPrompt(R.string.coupon_network_error);
                        } else {
                            showCouponErrorPrompt(R.string.coupon_couponlist_no_coupon);
                        }
                    }
                    // Reapplied after the forced-visible list in changeToCouponList, so an empty
                    // list is hidden again.
                    showCouponListAccordingToData();
                    EvtLog.d("CouponActivity", ""+mCouponList.size());
                    mPopup.dismiss();
                }
            }
        }
        
    }
    
    /**
     * 获得优惠券列表任务的结果
     */
    class GetCouponTaskParam {
        CustomerModel customer;
        List<CouponModel> coupons;
        
        /**
         * Holds the merchant and coupon list handed from doInBackground to onPostExecute.
         */
        public GetCouponTaskParam(CustomerModel cus, List<CouponModel> cou) {
            this.customer = cus;
            this.coupons = cou;
        }
    }

    /**
     * 当收到广播时的处理方式
     */
    @Override
    protected void ProcessBroadReceiver(String action, String data) {
        // Broadcast hook from the base activity. It handles city changes; a connectivity change
        // reloads merchants or warns offline, and a picture-display-mode change redraws coupon
        // rows through the adapter.
        EvtLog.d(TAG, "Action: " + action);
        // 城市改变的响应
        if (action.equals("CityService.City_Changed")) {
            // Reloads merchants for the new city; a coupon page that is showing is not switched
            // back.
            changeCurrentCity();
            EvtLog.d(TAG, "City_Changed:  " + action);
        }
        // 网络状态改变
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // When the network returns, a merchant reload starts only if none is running. If the
            // merchant page is showing an empty grid, its error prompt is hidden and the popup
            // shown.
            boolean bAvailable = NetUtil.isNetworkAvailable();
            EvtLog.d(TAG, "network changed, status: " + bAvailable
                    + ", mIsUpdataNow: " + mIsUpdataNow);
            if (bAvailable) {
                if (!mIsUpdataNow) {
                    mIsUpdataNow = true;
                    // Reuses the normal local-then-server path.
                    refreshCustomerList();
                }
                if ((mCurrentView == CUSTOMER) && (mCustomerEleList.size() == 0)) {
                    hideCustomerErrorPrompt();
                    EvtLog.d("CouponActivity", "show popup, network change");
                    // Called without text, unlike the other calls, which pass the loading message.
                    mPopup.showPopup();
                }
            } else {
                // 网络不可用的标志
                Toast.makeText(CouponActivity.this,
                        getResources().getString(R.string.network_is_available),
                        Toast.LENGTH_SHORT).show();

            }
        // 接收到系统设置中图片显示模式改变的标志
        } else if (action
                .equals("SystemSettingActivity.picture-dispaly")) {
            // 刷新优惠券列表的图片显示
            mCouponAdapter.notifyDataSetChanged();
        }
    }
}
