/*
 * Shows the branch shops of one merchant, passed in through the launching intent as a
 * CustomerModel. onCreate fills the header and logo, then loads shops from local storage in the
 * background. If the network is up, it also requests the device location. When the location
 * arrives, it is saved and GetShopListTask runs, which renders the list again. Tapping a shop
 * stores its map data and phone list in shared fields, then either opens the map directly or shows
 * a dialog offering the map or a call. Connectivity broadcasts restart loading, and mPopup is
 * shown while loading and dismissed once shops appear, a location arrives or the activity pauses.
 */
package com.garrato.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.rallefen.framework.app.ImageLoader.CachedImageLoader;
import com.rallefen.framework.app.ImageLoader.ImageLoader;
import com.rallefen.framework.business.model.AreaModel;
import com.rallefen.framework.business.service.BaseDataService;
import com.rallefen.framework.business.service.PositionLocationService;
import com.rallefen.framework.business.service.PositionLocationService.ReceiveLocationListener;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.NetUtil;
import com.rallefen.framework.util.UIUtil;
import com.rallefen.framework.widget.EvtPopupWindow;
import com.garrato.R;
import com.garrato.library.GlobalApplication;
import com.garrato.model.CustomerModel;
import com.garrato.model.MapShowDataModel;
import com.garrato.model.ShopModel;
import com.garrato.service.CustomerService;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class NearByShopActivity extends ActivityMapBase {
	private static final String TAG = "NearByShopActivity";
	public static final String KEY_CUSTOMER_FROM_COUPON_LIST = "getcustomerfromcouponlist";
	public static final String KEY_CHAINSHOPLIST_FROM_COUPON_LIST = "KEY_CHAINSHOPLIST_FROM_COUPON_LIST";
	
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog for the address/telephone
	 * chooser.
	 */
	private static final int SHOW_TELEPHONE_NUM = 2;
	/** 距离的单位，超过此单位按公里显示，单位: m */
	private static final int DISTANCE_UNIT = 1000;
	/** 最大显示距离，超过此距离显示为 >30 km，单位: m */
	private static final int MAX_PRECISION_SHOW_DISTANCE = 30000;
	
	/** A Data Model that users need to show , include coupon */
	private CustomerModel mCustomerModel;
	/** Customer Logo*/
	private ImageView mIvCustomer;
	/** the chain shop parent linearlayout for show */
	private LinearLayout mShopChainParent;
	/** the chain shop linearlayout for show */
	private LinearLayout mShopChainLayout;
	/** the data source of the chain shop data for show */
	private List<ShopModel> mShops = new ArrayList<ShopModel>();
	/** the  no network layout*/
	private LinearLayout mNetworkErrorLayout;
	/** the main layout*/
	private LinearLayout mNearByLayout;
	/** coupon supply shop text view */
	private TextView mTvShopName;
	
	/** the data sources of the telephone for show */
	private ArrayList<String> mListTelephones = new ArrayList<String>();
	/** telephone adapter */
	private ArrayAdapter<String> mTelephoneAdapter;
	/** a dialog select when user click the telephone number.*/
	private AlertDialog mDialog;
	
	/** Data interface */
	private CustomerService mCustomerService;
	/** current map show shop name*/
	private String mCurrentShopName;
	/** current data for map show */
	private MapShowDataModel mCurrentMapShowData;

	/**
	 * Picks the placeholder text for an empty list: GetShopListTask sets it true before rendering,
	 * and the location callback resets it to false before starting that task.
	 */
	private boolean mIsNull;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearby_branch_shop);
		bindViews();
		// The popup stays up until addChainShopView renders at least one shop, GetShopListTask
		// finishes with a list, a location result arrives, or onPause runs.
		mPopup.showPopup();
		initCustomerInfo();
		initShopList();
		showChainShopView();
		
		if(NetUtil.isNetworkAvailable())
		{
			// Offline, only the local shop list is shown; the location listener is what triggers
			// the server-backed reload.
			PositionLocationService.instance().locateCurrentPosition(mReceiveLocationListener);
		}
	}
	
	private void showChainShopView()
	{
		// Each call rebuilds the whole list: addChainShopView clears the layout first, and the
		// empty-state placeholder is added only after that clearing.
		if(mShops != null )
		{
			mTvShopName.setText(getString(R.string.coupon_nearby_branch_shop)+"("+mShops.size()+")");
		}
		addChainShopView();
		if(mShops.size()>0)
		{
			mShopChainParent.setVisibility(View.VISIBLE);
			mShopChainLayout.setVisibility(View.VISIBLE);
		}else
		{
			mShopChainParent.setVisibility(View.VISIBLE);
			mShopChainLayout.setVisibility(View.VISIBLE);
			mTvShopName.setText(getString(R.string.coupon_nearby_branch_shop));
			// Empty list: shows a single centred 200dp message row instead of shop rows, and the
			// header drops the count.
			LinearLayout mChainShopItem = new LinearLayout(this);
			LayoutParams psl = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
			mChainShopItem.setGravity(Gravity.CENTER);
			mChainShopItem.setLayoutParams(psl);
			mChainShopItem.setBackgroundResource(R.drawable.customer_info_item_bottom);
			
			LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,UIUtil.dip2px(this, 200));
			TextView mTvDateNote = new TextView(this);
			mTvDateNote.setLayoutParams(ps);
			if(mIsNull)
			mTvDateNote.setText(this.getResources().getString(R.string.nearshop_collecting));
			else
			mTvDateNote.setText(this.getResources().getString(R.string.nearshop_loading));
			mTvDateNote.setGravity(Gravity.CENTER);
			mChainShopItem.addView(mTvDateNote);
			mShopChainLayout.addView(mChainShopItem);
		}
	}
	
	/**
	 * chain shop view for show
	 */
	private void addChainShopView() {
		// Clears previous rows so repeated calls, from the local task and then the server task, do
		// not duplicate entries.
		if(mShopChainLayout == null) return;
		mShopChainLayout.removeAllViews();
		for(int i=0;i<mShops.size();i++)
		{			
			final ShopModel shopInfoModel = mShops.get(i);
			EvtLog.d("test1","当前的店铺名  : " + mShops.get(i).ShopName);
			View chainShopView = View.inflate(this, R.layout.customer_info_item, null);
			final LinearLayout mChainShopItem = (LinearLayout) chainShopView;
			// The last row gets the bottom background plus a 10dp spacer; every other row uses the
			// middle background.
			if (i == mShops.size()-1)
			{
				mChainShopItem.setBackgroundResource(R.drawable.customer_info_item_bottom_bk);
				mChainShopItem.addView(new View(this), ViewGroup.LayoutParams.FILL_PARENT, UIUtil.dip2px(this, 10));
			}
			else
				mChainShopItem.setBackgroundResource(R.drawable.customer_info_item_middle_bk);
			
			TextView mTvAddress = (TextView) chainShopView.findViewById(R.id.tv_customer_address);
			TextView mTvChainShopName = (TextView) chainShopView.findViewById(R.id.tv_chain_shop_name);
			TextView mTvTelephoneContent = (TextView) chainShopView.findViewById(R.id.tv_customer_telephone);
			TextView mTvDistance = (TextView) chainShopView.findViewById(R.id.tv_distance_mk);
			
			final ShopModel mSupplyShopInfo = mShops.get(i);
			
			mTvChainShopName.setText(mSupplyShopInfo.ShopName);
			
			mTvAddress.setText("地址:  " +mSupplyShopInfo.Address);
			
			// 设置店铺距离
			if(NetUtil.isNetworkAvailable())
			{
				mTvDistance.setVisibility(View.VISIBLE);
				String distance;
				// Distance is in metres. For example, 45000 shows greater_than_30km; 800 is below
				// DISTANCE_UNIT and shows "800" plus distance_m; values from 1000 to 30000 are
				// divided by 1000 and shown with at most one decimal plus distance_km.
				if(mSupplyShopInfo.Distance > MAX_PRECISION_SHOW_DISTANCE)
				{
					distance = getString(R.string.greater_than_30km);
				}
				else if(mSupplyShopInfo.Distance >= DISTANCE_UNIT)
				{
					DecimalFormat formater=new DecimalFormat("#0.#");
					distance = formater.format(mSupplyShopInfo.Distance/DISTANCE_UNIT) + getString(R.string.distance_km);
				}
				else
				{
					DecimalFormat formater=new DecimalFormat("#0");
					distance = formater.format(mSupplyShopInfo.Distance) + getString(R.string.distance_m);
				}
				mTvDistance.setText(distance);
			}
			else
			mTvDistance.setVisibility(View.GONE);
			
			// The phone row is hidden when Telephone is null or empty; the click handler still
			// runs getTelephoneArray on the raw value.
			if(mSupplyShopInfo.Telephone != null&&!mSupplyShopInfo.Telephone.equals("")){
				mTvTelephoneContent.setText(mSupplyShopInfo.Telephone);
			}
			else
				chainShopView.findViewById(R.id.relative_tel).setVisibility(View.GONE);

			// Each row captures its own shop in the final locals, so the click builds map data for
			// that shop rather than for whatever the loop last held.
			mChainShopItem.setOnClickListener(new OnClickListener(){

				public void onClick(View v) {
						MapShowDataModel mapShowData = new MapShowDataModel();
						mapShowData.Latitude = mSupplyShopInfo.Latitude;
						mapShowData.Longitude = mSupplyShopInfo.Longitude;
						mapShowData.ShopName = mSupplyShopInfo.ShopName;
						mapShowData.ShopID = mSupplyShopInfo.ShopID;
						String telephone = shopInfoModel.Telephone;
						ArrayList<String> telephones = mCustomerService.getTelephoneArray(telephone);
						// The display_address entry is put at index 0 so the dialog's first item
						// always means "show on map". This is why showShopDetailInfo treats a list
						// of size one or less as having no phone numbers.
						telephones.add(0, getString(R.string.display_address)); 
						showShopDetailInfo(telephones,mapShowData,shopInfoModel.ShopName);
				}
			});
			mShopChainLayout.addView(chainShopView);
		}
		
		// The popup is dismissed here only when rows were actually added; an empty list leaves it
		// showing until another path dismisses it.
		if(mShops!=null&&mShops.size()>0){
		mPopup.dismiss();
		}
	}

	/**
	 * initiate a list of shops thats supply the Coupon
	 */
	private void initShopList() {
				mCustomerService = CustomerService.instance();
				// The adapter wraps mListTelephones by reference, so showShopDetailInfo refreshes
				// the dialog by mutating that list and notifying, not by creating a new adapter.
				mTelephoneAdapter = new ArrayAdapter<String>(NearByShopActivity.this,
						android.R.layout.simple_dropdown_item_1line, mListTelephones);
				new GetLocalShopListTask().execute();
	}
	
	private void bindViews() {
		Intent intent = getIntent();
		// The CustomerModel extra is required: MerchantName is dereferenced below and in
		// initCustomerInfo, and finish() does not stop the rest of this method from running.
		mCustomerModel = (CustomerModel) intent.getExtras().getSerializable(KEY_CUSTOMER_FROM_COUPON_LIST);
		if(mCustomerModel==null){
			finish();
		}
		
		mNetworkErrorLayout = (LinearLayout) findViewById(R.id.tv_error_box);
		mNearByLayout = (LinearLayout)findViewById(R.id.ll_customer_info);
		mShopChainParent = (LinearLayout) findViewById(R.id.ll_chain_shop_parent);
		mShopChainLayout = (LinearLayout) findViewById(R.id.ll_chain_shop_detail_info);
		mTvShopName = (TextView) findViewById(R.id.tv_coupon_supply_shop);
		Button mBtnBack = (Button) findViewById(R.id.title_with_back_title_btn_left);
		mBtnBack.setText(R.string.back);
		mBtnBack.setVisibility(Button.VISIBLE);
		mBtnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		TextView tvTitle = (TextView) findViewById(R.id.title_with_back_title_btn_mid);
		tvTitle.setText(mCustomerModel.MerchantName.toString());
		Button mBtnSetting = (Button) findViewById(R.id.title_with_back_title_btn_right);
		mBtnSetting.setVisibility(Button.INVISIBLE);
	}
	
	private void initCustomerInfo(){

	// Restores the normal layout, so calling this after showNoNetwork swaps the error box back
	// out.
	mNetworkErrorLayout.setVisibility(View.GONE);
	mNearByLayout.setVisibility(View.VISIBLE);
	mIvCustomer = (ImageView)findViewById(R.id.customer);
	
	TextView mTvDetail = (TextView)findViewById(R.id.customer_detail);
	
	// The logo loads asynchronously; the bitmap arrives through mImageListener, which posts the
	// update onto mHandler.
	ImageLoader.instance(GlobalApplication.CONTEXT).displaySmallImage(0, mIvCustomer, 
			null, mCustomerModel.MobileLogoPath,
		R.drawable.image_thumb_background, "nearBy",mImageListener);
	if(mCustomerModel.Detail != null)
	{
		mTvDetail.setText("\t"+mCustomerModel.Detail.toString());
		EvtLog.d(TAG,"customer detail : "+mCustomerModel.MerchantName.toString());
	}
	
	}

	/**
	 * 当无网络的时候需要进行显示处理
	 */
	private void showNoNetwork()
	{
		
		// Swaps in the error layout. The refresh button re-runs loading only when the network is
		// available at click time; otherwise the click does nothing.
		mNetworkErrorLayout.setVisibility(View.VISIBLE);
		mNearByLayout.setVisibility(View.GONE);
		Button btnRefresh = (Button) findViewById(R.id.bt_refresh_coupon_list);
		btnRefresh.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
				if(NetUtil.isNetworkAvailable())
				{
					initCustomerInfo();
					PositionLocationService.instance().locateCurrentPosition(mReceiveLocationListener);
				}
			}
		});
		
    }

	/**
	 * Relies on mCurrentMapShowData having been set by showShopDetailInfo. It also closes the
	 * chooser dialog if it has been created.
	 */
	private void jumpToMapAddress() {
		Intent intent = new Intent(this, DetailMapActivity.class);
		intent.putExtra("MapShowData", mCurrentMapShowData);
		startActivity(intent);
		if(mDialog != null)
		{
			mDialog.dismiss();
		}
	}

	public void showShopDetailInfo(ArrayList<String> mTelephones,MapShowDataModel mapShowDataModel,String shopName) {
		mCurrentMapShowData = mapShowDataModel;
		mCurrentShopName = shopName;
		// onCreateDialog runs only the first time showDialog uses this id, and later calls reuse
		// that dialog, so the title must be refreshed here for each new shop.
		if(mDialog != null)
		{
			mDialog.setTitle(shopName);
		}
		// Replaces the contents in place, keeping the same list instance the adapter holds.
		mListTelephones.clear();
		mListTelephones.addAll(mTelephones);
		mTelephoneAdapter.notifyDataSetChanged();
		
		if(mListTelephones.size() <= 1)
		{
			jumpToMapAddress();
		}
		else
		{
			showDialog(SHOW_TELEPHONE_NUM);
		}
	}

	/**
	 * Builds the chooser once and keeps it in the field mDialog; the local variable of the same
	 * name is only the return value.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog mDialog;
		switch (id) {
		case SHOW_TELEPHONE_NUM:
			View view = View.inflate(this, R.layout.telephone_dialog_item, null);
			ListView lv = (ListView) view.findViewById(R.id.telephone_number_lv);
			this.mDialog = new AlertDialog.Builder(this).create();
			this.mDialog.setView(view, 0, 0, 0, 0);
			this.mDialog.setIcon(0);
			this.mDialog.setTitle(mCurrentShopName);
			lv.setAdapter(mTelephoneAdapter);
			lv.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					// Index 0 is the display_address entry prepended in the row click handler.
					if(position == 0) //是显示地址
					{
						jumpToMapAddress();
					}
					else
					{
						// The number is taken from the last space to the end of the entry's text
						// and dialled directly with the CALL action.
						Intent intent = new Intent("android.intent.action.CALL",
								Uri.parse("tel:"+mListTelephones.get(position).substring(mListTelephones.get(position).lastIndexOf(" "))));
						
						startActivity(intent);
						
						NearByShopActivity.this.mDialog.dismiss();
					}
				}
			});
			// The empty listener is enough because an AlertDialog button dismisses the dialog
			// after its click.
			this.mDialog.setButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			mDialog = this.mDialog;
			break;
		default:
			mDialog = super.onCreateDialog(id);
			break;
		}
		return mDialog;
	}
	
	@Override
	protected void ProcessBroadReceiver(String action,String data) {
		super.ProcessBroadReceiver(action,data);
		// Only connectivity changes matter here; loss of network is ignored and the current
		// content stays.
		if (action.equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) 
		{
			boolean bAvailable = NetUtil.isNetworkAvailable();
			if(bAvailable)
			{
				// The loading popup reappears only if no shops have been rendered yet.
				if(mShops.size() <= 0)
				{
					mPopup.showPopup();
				}
				initCustomerInfo();
				PositionLocationService.instance().locateCurrentPosition(mReceiveLocationListener);
			}
		}
	}

	
/**
 * First, offline-capable load: it queries local storage for the current city and merchant, or
 * returns null when no city is selected.
 */
class GetLocalShopListTask extends AsyncTask<String, Void, List<ShopModel>>
	{

		@Override
		protected List<ShopModel> doInBackground(
				String... params) {
			List<ShopModel> shops;
			AreaModel selectCity = BaseDataService.instance().getCurrentCity();

			if(selectCity == null)
			{
				EvtLog.e(TAG,"select city is null",false);
				shops = null;
			}
			else
			{
				shops = mCustomerService.getShopListFromLocal(selectCity, mCustomerModel); 
				
				if(shops != null)
				EvtLog.d(TAG,"GetLocalShopListTask, 数据库返回的商家数量为:  " +shops.size());
				else
				EvtLog.d(TAG,"GetLocalShopListTask, 数据库返回的商家数量为"+"null");
			}
			
			return shops;
		}
		
		@Override
		protected void onPostExecute(List<ShopModel> result) {
			// A null result changes the screen only when offline; online, the view is left as is
			// for the location-driven reload to fill.
			if(result == null)
			{
				if(!NetUtil.isNetworkAvailable())
				{
					showNoNetwork();
				}
			}
			else
			{
				EvtLog.d(TAG,"刷新数据");
				mShops.clear();
				mShops.addAll(result);
				EvtLog.d(TAG,"数据库中查到的数据数量为:  "+mShops.size() );
				showChainShopView();
			}
		}
	}

	class GetShopListTask extends AsyncTask<String, Void, List<ShopModel>>
	{

		@Override
		protected List<ShopModel> doInBackground(
				String... params) {
			List<ShopModel> shops;
			AreaModel selectCity = BaseDataService.instance().getCurrentCity();
			// The server is queried only when online and a city is selected. Its list is just
			// logged, because shops is then reassigned from the local query, so onPostExecute
			// always receives local data.
			if(NetUtil.isNetworkAvailable() && selectCity != null)
			{
				shops = mCustomerService.getShopListFromServer(selectCity, mCustomerModel, 
						GlobalApplication.mAppCoorderLatitude,GlobalApplication.mAppCoorderLongitude); 
				
				if(shops != null)
				EvtLog.d(TAG,"GetShopListTask, 服务器返回的商家数量为:  " +shops.size());
				else
				EvtLog.d(TAG,"GetShopListTask, 服务器返回的商家数量为"+"null");
			}
			shops = mCustomerService.getShopListFromLocal(selectCity, mCustomerModel); 
			
			if(shops != null)
			EvtLog.d(TAG,"GetShopListTask, 数据库返回的商家数量为:  " +shops.size());
			else
			EvtLog.d(TAG,"GetShopListTask, 数据库返回的商家数量为"+"null");
			
			return shops;
		}

		@Override
		protected void onPostExecute(List<ShopModel> result) {
			if(result == null)
			{
				if(!NetUtil.isNetworkAvailable())
				{
					showNoNetwork();
				}
			}
			else
			{
				// Setting this before rendering makes an empty result show the nearshop_collecting
				// text rather than the loading text.
				mIsNull = true;
				mPopup.dismiss();
				EvtLog.d(TAG,"刷新数据");
				mShops.clear();
				mShops.addAll(result);
				showChainShopView();
			}
		}
		
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Prevents the loading popup from staying attached while the activity is not in the
		// foreground.
		mPopup.dismiss();
	}
	/**
	 * when get the coordinate, it should do this networking backgound and get the shops.
	 */
	private ReceiveLocationListener mReceiveLocationListener = new ReceiveLocationListener() {
		
		@Override
		public void onReceiveLocation(Location location) {
			// Any location result ends the wait indicator; a null location only shows a toast and
			// no server load starts.
			mPopup.dismiss();
			if (location == null) {
				PYHActivity.toast(getString(R.string.citylist_title_no_result));
			} else {
				EvtLog.d(TAG,"onReceiveCity:" + location.toString());
				// Saving the location and starting the AsyncTask are done on the UI thread, where
				// onPostExecute will later touch the views.
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						GlobalApplication.saveCurrLocation(location);
						mIsNull = false;
						new GetShopListTask().execute();
					}
				});
			}
		}
	};
	private CachedImageLoader.GetImageListener mImageListener = new CachedImageLoader.GetImageListener() {
		// Posts through mHandler, created with the activity, so the ImageView is updated on that
		// thread; a null bitmap is only logged and the placeholder image stays.
		public void onGetImage(final String url, final Bitmap bmp) {
			mHandler.post(new Runnable() {
				public void run() {
					if(bmp!=null)
					{
						mIvCustomer.setImageBitmap(bmp);
					}
					else
					{
						EvtLog.e(ImageLoader.class.getSimpleName(), "getView, listener, bmp == null, " + url, false);
					}
				}
			});
		}
	};

	private Handler mHandler;
	private EvtPopupWindow mPopup;
	{
		// The instance initializer runs at construction, so mHandler and mPopup already exist when
		// onCreate calls mPopup.showPopup and when mImageListener first posts.
		mHandler = new Handler();
		mPopup = new EvtPopupWindow(this);
	}
}
