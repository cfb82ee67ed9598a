/*
 * Fetches a city's merchant, coupon and shop changes since its last stored sync time, then moves
 * them into the main tables once their images are downloaded, while showing progress in a status
 * bar notification. downLoadStart requests the data on a background thread and posts the parsed
 * lists to the handler. insertTempTab then fills the temp tables on another thread and, unless
 * doQuit was called, starts the MyThread worker through startDownThread. The worker downloads
 * images entry by entry, promotes each finished entry and ends the run through downStop, which
 * writes the counters and the sync time. The singleton's fields (city, server time, pending and
 * done counts, quit flags) carry state between these threads and stages.
 */
package com.garrato.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.google.gson.reflect.TypeToken;
import com.rallefen.framework.app.ImageLoader.ImageLoader;
import com.rallefen.framework.app.JsonResult;
import com.rallefen.framework.business.model.AreaModel;
import com.rallefen.framework.business.model.SystemItem;
import com.rallefen.framework.business.service.BaseDataService;
import com.rallefen.framework.orm.DataAccessException;
import com.rallefen.framework.orm.DataManager;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.HttpClientUtil;
import com.rallefen.framework.util.MessageException;
import com.rallefen.framework.util.NetUtil;
import com.rallefen.framework.util.NetworkException;
import com.garrato.R;
import com.garrato.library.GlobalApplication;
import com.garrato.model.CouponModel;
import com.garrato.model.CouponModelTemp;
import com.garrato.model.CustomerModel;
import com.garrato.model.CustomerModelTemp;
import com.garrato.model.ShopModel;
import com.garrato.model.ShopModelTemp;
import com.garrato.util.ConstantSet;
import com.garrato.util.DBUtil;
import com.garrato.util.ServerAPIConstant;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;

public class CouponAutoGetService {
	private static final String TAG ="CouponAutoGetService";
	/**
	 * Set by getCurrentTime at the start of each run and read by every later stage, including the
	 * sync-time write and the worker's shop saves.
	 */
	private AreaModel mCurCity;
	/**
	 * Cleared by downLoadStart and set by doQuit; read once the temp tables are filled, to decide
	 * whether the image worker starts.
	 */
	private boolean mQuit; 
	
	/**
	 * Server time from the last OK response. It becomes the next request's LastTime through
	 * updateUpdataTime, is the "today" used for coupon expiry, and is stored as ModifiedOn on the
	 * counter rows.
	 */
	private String mServerCurrentTime;
	private  static CouponAutoGetService INSTANCE;
	/**
	 * Number of OK-status merchants and coupons staged in the temp tables during this run; shops
	 * are not counted.
	 */
	private  int mDowndateSum;
	/**
	 * Number of staged entries the worker has promoted or discarded as expired.
	 */
	private  int mDowneddateSum;
	private  JsonResult mJsonResult;
	/**
	 * The running worker, or null. MyThread sets it back to null when its loop ends, and
	 * startDownThread waits for that before creating the next one.
	 */
	private  MyThread mThread;
	private  Handler mHandler;
	private  NotificationManager mNotificationManager;	
	private  Notification mNotification = new Notification();
	private  DownloadNotifier mNotifier = new DownloadNotifier();
	
	/**
	 * One fixed id, so each update replaces the previous notification and cancel removes it.
	 */
	private static final int NOTIFICATION_ID = 1000;
	/**
	 * Status codes passed to downStop and updateNotification; any other value falls to the
	 * notification's default failure text.
	 */
	public static final int DOWN_Error = 0;
	public static final int DOWN_Pause = 1;
	public static final int DOWN_Over = 2;
	public static final int DOWN_Noupdate = 3;
	public static final int DOWN_NoNetWork = 4;
	public static final int DOWN_UpdateView_Handler = 5;
	public static final int DOWN_STOP = 6;
	public static final int DOWN_Start = -1;
	public static final int DOWNLOAD_UPDATE_VIEW = 1;
	
	/**
	 * True while a run is in progress; set at the start of downLoadStart and MyThread.run, cleared
	 * by doQuit.
	 */
	public static boolean mDownThreadnRun = false;
	
	private CouponAutoGetService(Handler mhandler) {
		mHandler = mhandler;
	}
	
	/**
	 * Only the handler given to the first call is stored; later calls return the existing instance
	 * and ignore their argument.
	 */
	public static CouponAutoGetService instance(Handler mhandler) {
		if(INSTANCE == null) {
			INSTANCE = new CouponAutoGetService(mhandler);
		}
		return INSTANCE;
	}
	
	/**
	 * If the city has no stored sync time, a placeholder item carrying the 1970-01-01 00:00:00
	 * time is returned instead. This item is not saved; the row is written only when a run
	 * finishes.
	 */
	private SystemItem getCurrentTime() {
		SystemItem currentTime = null;
		
		mCurCity = BaseDataService.instance().getCurrentCity();
		currentTime = getServerCurrentTime(mCurCity);
		EvtLog.d(TAG, "cityid :" + mCurCity.AreaID);
		if(currentTime == null) {
			currentTime = new SystemItem();
			//初始时间为1970-01-01 00:00:00
			currentTime.ItemValue = String.valueOf("1970-01-01 00:00:00");
			currentTime.ItemKey= "DOWN_DATA_DATE_" + mCurCity.AreaID;
			currentTime.ModifiedOn = String.valueOf("1970-01-01 00:00:00");
		}	
		return currentTime;
	} 
	
	/**
	 * The key is built per city, e.g. AreaID "21" gives "DOWN_DATA_DATE_21". A DataAccessException
	 * is logged and gives null, and the manager is closed in every case.
	 */
	private SystemItem getServerCurrentTime(AreaModel area) {
		DataManager dm = DBUtil.getDataManager();
		SystemItem sItem=null;
		dm.open();
		try {
			sItem = dm.get(SystemItem.class, "Item_Key = ?",
					new String[] { "DOWN_DATA_DATE_" + area.AreaID });
		} catch (DataAccessException ex) {
			EvtLog.e(TAG, ex);
		} finally {
			dm.close();
		}
		
		return sItem;
	}
	
	/**
	 * Returns at once. The request runs on a new thread, and the parsed lists go to the handler
	 * thread through mHandler.post.
	 */
	public void downLoadStart(){
		mQuit = false;
		new Thread(){
			@Override
			public void run() {
				// The staged count is reset before insertTempTab adds to it; the done count is
				// left as it is here.
				mDowndateSum=0;
				mDownThreadnRun = true;
				final SystemItem currentTime = getCurrentTime();
				//更新状态栏通知
				mNotifier.updateNotification(DOWN_Start,true);
				try {
					List<NameValuePair> param = new ArrayList<NameValuePair>();
					param.add(new BasicNameValuePair("AreaID", mCurCity.AreaID));
					param.add(new BasicNameValuePair("LastTime", currentTime.ItemValue));
					param.add(new BasicNameValuePair("AppSign", "PYH"));
					
					HttpParams httpParams  = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParams, 10000); //设置连接超时
					HttpConnectionParams.setSoTimeout(httpParams, 100000); //设置传输超时
					
					// The request sends the city, the last sync time and a fixed app sign. It uses
					// a 10 s connect timeout and a 100 s read timeout.
					mJsonResult = HttpClientUtil.get(ServerAPIConstant.getAPIUrl("Coupon/GetAllInfo2"), httpParams, param);
					
					if (mJsonResult != null && mJsonResult.isOK()) {
						mServerCurrentTime = mJsonResult.getDataString("ServerCurrentTime");
						final List<CustomerModelTemp> cusromers = mJsonResult.getData("MerchantList",
								new TypeToken<List<CustomerModelTemp>>() {
								}.getType());
						
						final List<CouponModelTemp> coupons = mJsonResult.getData("CouponList",
								new TypeToken<List<CouponModelTemp>>() {
							
							}.getType());
						
						final List<ShopModelTemp> shops = mJsonResult.getData("ShopList",
								new TypeToken<List<ShopModelTemp>>() {
							
							}.getType());
						
						EvtLog.d(TAG,"coupons.size:  "
								+ coupons.size()+"  ,customers.size : "+cusromers.size()+" , curentTime: "+mServerCurrentTime);
						
						// The handler only starts insertTempTab, which spawns its own thread, so
						// the database writes stay off the handler's thread.
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								insertTempTab(cusromers, coupons,
										shops, mCurCity,mHandler);
							}
						});
							
					}else{
						// A status of 100 matches no case, so the default failure text is shown.
						// Because isupdate is false, the notification is posted and then cancelled
						// straight away.
						mNotifier.updateNotification(100,false);
					}
				} catch (JSONException ex) {
					handlerPostError(null);
				} catch (NetworkException ex) {
					handlerPostError(ex);
				} catch (MessageException ex) {
					handlerPostError(ex);
				} catch (Exception ex) {
					handlerPostError(ex);
				}
			}
		}.start();
	}

	/**
	 * Stopping with DOWN_Error resets only the done count and keeps the stored sync time, so the
	 * next run asks again from the same LastTime.
	 */
	private void handlerPostError(Throwable ex) {
		if (ex != null) {
			EvtLog.e(TAG, ex);
		}
		downStop(DOWN_Error);
	}
	
	/**
	 * 初始化临时表
	 * @param cusromers
	 * @param coupons
	 * @param shops
	 * @param curCity
	 * @param mHandlerT 
	 */
	private void insertTempTab(final List<CustomerModelTemp> cusromers,final List<CouponModelTemp> coupons,	final List<ShopModelTemp> shops,final AreaModel curCity,final Handler mHandlerT) {
		// After the tables are written, the handler decides the next step. If doQuit was not
		// called and the network is up, the image worker starts; with no network the run stops as
		// DOWN_NoNetWork. After a quit, only the running flag is cleared.
		new Thread(){
			@Override
			public void run() {
				EvtLog.d(TAG,"开始下载图片:  "
						+ "cusromer:"
						+ cusromers.size()
						+ "  , coupons:"
						+ coupons.size()
						+ " ,shops: "
						+ shops.size()
						+ " , cityID:"
						+ curCity.AreaID);
				
				insertTempTab(cusromers, coupons, shops,curCity);
				mHandlerT.post(new Runnable() {
					
					@Override
					public void run() {
						EvtLog.d(TAG, "mQuit: "+mQuit);
						if (!mQuit) {
							if (NetUtil.isNetworkAvailable()) {
								startDownThread();
							} else {
								downStop(DOWN_NoNetWork);
							}

						}else{
							mDownThreadnRun = false;
						}
					}
				});
			}
		}.start();
	}
	
	/**
	 * 初始化临时表
	 * @param cusromers
	 * @param coupons
	 * @param shops
	 * @param curCity
	 */
	private void insertTempTab(final List<CustomerModelTemp> cusromers,final List<CouponModelTemp> coupons,	final List<ShopModelTemp> shops,final AreaModel curCity) {
		// Each list is written in its own transaction. An OK-status entry is tagged with the city
		// and staged in its temp table, and merchants and coupons also add to mDowndateSum. Any
		// other status is converted and saved straight to the main table, and its cached images
		// are deleted. Example: 3 merchants with 2 OK plus 4 coupons with 1 OK give mDowndateSum
		// 3.
		CustomerService customerservice = CustomerService.instance();
		DataManager dm = DBUtil.getDataManager();
		if (cusromers != null) {
			dm.beginTransaction();
			for(int i = 0; i < cusromers.size(); i++) {
	        	if (cusromers.get(i).StatusCode.intValue() == ConstantSet.STATUS_OK_VALUE) {//状态正常的数据先存入临时表，其余直接更新商家表
	        		mDowndateSum = mDowndateSum+1;
			        	CustomerModelTemp customertemp = cusromers.get(i);
			        	customertemp.AreaID = curCity.AreaID;
		        	//临时数据插入商家临时表
			        	customerservice.saveCustomerTemp(customertemp, dm);
			    }else {
	        		CustomerModel customer = DownloadService.instance().changeToCustomerModelValue(cusromers.get(i));
	        		//更新商家状态和不在临时表中的信息
		        	customerservice.saveCustomer(customer, curCity,dm);
	    			
		        	String customerlogopath = cusromers.get(i).MobileLogoPath;

					if (customerlogopath != null) {
						deleteCacheImage(customerlogopath);// 删除已经存在的本地缓存
					}
			    }
	        }
			dm.endTransaction();
		}
		if (coupons != null) {
			dm.beginTransaction();
			for(int i = 0; i < coupons.size(); i++) {
	        	if (coupons.get(i).StatusCode.intValue() == ConstantSet.STATUS_OK_VALUE) {
	        		mDowndateSum = mDowndateSum+1;
			        	CouponModelTemp coupontemp = coupons.get(i);
			        	coupontemp.AreaID = curCity.AreaID;
		        	//临时数据插入优惠券临时表
			        	CouponService.instance().saveCouponTemp(coupontemp, dm);
			    }else {
	        		CouponModel coupon = DownloadService.instance().changeToCouponModelValue(coupons.get(i));
	        		//更新状态和不在临时表中的信息
		        	CouponService.instance().saveCoupon(coupon, curCity,dm);
	    			
		        	//判断图片是否存在，存在就删除
		        	String couponpath_source = coupons.get(i).ImageMobileSource;
		        	String couponpath_thumb = coupons.get(i).ImageMobileThumb;
					
					if (couponpath_source != null) {
						deleteCacheImage(couponpath_source);// 删除已经存在的本地缓存
					}
					if (couponpath_thumb != null) {
						deleteCacheImage(couponpath_thumb);// 删除已经存在的本地缓存
					}
			    }
	        }
			dm.endTransaction();
		    
		}

		if (shops != null) {
			dm.beginTransaction();
			for(int i = 0; i < shops.size(); i++) {
	        	if (shops.get(i).StatusCode.intValue() == ConstantSet.STATUS_OK_VALUE) {
		        	ShopModelTemp shoptemp = shops.get(i);
		        	shoptemp.AreaId = curCity.AreaID;
		        	//临时数据插入门店临时表
		        	customerservice.saveShopTemp(shoptemp, curCity,dm);
		    	}else {
	        		ShopModel shop = DownloadService.instance().changeToShopModelValue(shops.get(i));
	        		//更新门店状态和不在临时表中的信息
		        	customerservice.saveShop(shop, curCity,dm);
			    }
	        }
			dm.endTransaction();
		}
		//更新已同步数据信息
		DownloadService.instance().updateDownDataSum();
		
	}

	
	
	
	
	/**
	 * 下载数据结束，更新时间
	 */
	private void updateUpdataTime(){
		DataManager dm = DBUtil.getDataManager();
		ContentValues values = new ContentValues();
		values.put("Item_Value", mServerCurrentTime);
		values.put("Modified_On", mServerCurrentTime);
		dm.open();
		int update =  dm.updateByClause(SystemItem.class, values, "Item_Key = ?",  new String[] { "DOWN_DATA_DATE_" + mCurCity.AreaID});
		if ( update == 0 ) {
			SystemItem currentTime = new SystemItem();
			currentTime.ItemKey = "DOWN_DATA_DATE_" + mCurCity.AreaID;
			currentTime.ItemValue = mServerCurrentTime;
			currentTime.ModifiedOn = mServerCurrentTime;
			try {
				dm.insert(currentTime);
			} catch (DataAccessException e) {
				EvtLog.e(TAG, e);
			}
		}
		dm.close();
	}
	
	
	

		/**
		 * 删除已经存在的本地缓存
		 * @param logopath
		 */
		private void deleteCacheImage(String logopath) {
			// Removes the cached file for that image path through the shared ImageLoader; the
			// first argument is passed as null.
			ImageLoader.instance(GlobalApplication.CONTEXT).deleteFileCache(null,logopath);
		}

	    /**
	     * 校验商家或则优惠券
	     * @param valueop
	     * @return
	     */
	    public boolean checkStatus(Integer valueop) {
			// Only a value of exactly 1 gives true; a null argument throws from intValue.
			boolean ishas = false;
			if (valueop.intValue() == 1) {
				ishas = true;
			} else {
				ishas = false;
			}
			return ishas;
		}
	    
	    /**
	     * Flags both the service and the current worker. The worker checks its flag at the top of
	     * each loop pass, so the entry in progress is finished first.
	     */
	    public void doQuit(){
	    	mQuit = true;
	    	mDownThreadnRun = false;
	    	if(mThread != null){
	    		mThread.domQuitTrue();
	    	}
	    }
	 
		/**
		 * 更新需要下载的数据总数
		 */
		private SystemItem updateDownDataSum(int sum, DataManager dm) {
			// When dm is null, a manager is opened and closed here; otherwise the caller's manager
			// is used as it stands. The row is updated, or saved if no row matched. The built item
			// is returned either way.
			boolean mIsCreateDM = (dm == null );
			EvtLog.d(TAG, "downData sum :" + sum);
			SystemItem downDateSum = new SystemItem();
			downDateSum.ItemKey = "KEY_DOWN_DATE_SUM";
			downDateSum.ItemValue = String.valueOf(sum);
			downDateSum.ModifiedOn = mServerCurrentTime;
			ContentValues values = new ContentValues();
			values.put("Item_Value", String.valueOf(sum));
			values.put("Modified_On", mServerCurrentTime);
			int update = 0;
			if (mIsCreateDM) {
				dm = DBUtil.getDataManager();
				dm.open();
			}
			update = dm.updateByClause(SystemItem.class, values,
					"Item_Key = ?", new String[] { "KEY_DOWN_DATE_SUM" });
			if (update == 0) {
				try {
					dm.save(downDateSum);
				} catch (DataAccessException e) {
					EvtLog.e(TAG, e);
				}
			}
			if (mIsCreateDM) {
				dm.close();
			}

			return downDateSum;
		}

		/**
		 * 更新已下载的数据总数
		 */
		private SystemItem updateDownedDataSum(int sum)
		{
			// Writes the KEY_DOWNED_DATE_SUM row with dm.save on a new item, without an update
			// first; the returned ItemValue is sum as decimal text.
			DataManager dm;
			dm = DBUtil.getDataManager();
			SystemItem downedDateSum = new SystemItem();
			downedDateSum.ItemKey = "KEY_DOWNED_DATE_SUM";
			downedDateSum.ItemValue = String.valueOf(sum);
			downedDateSum.ModifiedOn = mServerCurrentTime;
			ContentValues values = new ContentValues();
			values.put("Item_Value", String.valueOf(sum));
			values.put("Modified_On", mServerCurrentTime);
			dm.open();
			try {
				dm.save(downedDateSum);
			} catch (DataAccessException e) {
				EvtLog.e(TAG, e);
			}
			dm.close();

			return downedDateSum;
		}
		
		/**
		 * 获取需要下载的数据总数
		 */
		private SystemItem getDownDataSum(DataManager dm)
		{
			// The manager is opened and closed here only when the caller passed null.
			boolean mIsOwnDM = false;
			SystemItem downDate = null;
			if (dm == null){
				dm =DBUtil.getDataManager();
				mIsOwnDM = true;
			}
			if(mIsOwnDM){
				dm.open();
			}
			try {
				downDate = dm.get(SystemItem.class, "Item_Key = ?", new String[]{"KEY_DOWN_DATE_SUM"});
			} catch (DataAccessException e) {
				EvtLog.e(TAG, e);
			}
			if(mIsOwnDM){
				dm.close();
			}
			return downDate;
		}
		
		/**
		 * 获取已下载的数据总数
		 */
		private SystemItem getDownedDataSum()
		{
			// Always uses its own manager and closes it in finally, even after a
			// DataAccessException.
			DataManager dm;
			
			SystemItem downedDate = null;
			dm =DBUtil.getDataManager();
			try {
				dm.open();
				downedDate = dm.get(SystemItem.class, "Item_Key = ?", new String[]{"KEY_DOWNED_DATE_SUM"});
			} catch (DataAccessException e) {
				EvtLog.e(TAG, e);
			}
			finally{
				dm.close();
			}
			return downedDate;
		}
		
		/**
		 * 更新已下载的数据总数
		 */
		private SystemItem updateDownedData(int index)
		{
			// Adds index to the stored done count: a stored "4" with index 1 writes "5" and sets
			// mDowneddateSum to 5. With no row yet, the in-memory count is written as it is. The
			// worker posts this on the handler after raising mDowneddateSum itself, so the field
			// ends up holding the stored total.
			SystemItem downedDate= new SystemItem();
			SystemItem downedDateSum = null;
			int updateSum = 0; 
			downedDate = getDownedDataSum();
			if (downedDate != null) {
				// Throws NumberFormatException if the stored value is not a whole number.
				updateSum = Integer.parseInt(downedDate.ItemValue);
				downedDateSum = updateDownedDataSum(updateSum + index);
				mDowneddateSum = Integer.parseInt(downedDateSum.ItemValue);
			}else {
				downedDateSum = updateDownedDataSum(mDowneddateSum);
			}
			EvtLog.d(TAG,
					"downedDateSum.ItemValue:" + downedDateSum.ItemValue
							+ "  mDowndateSum:" + mDowndateSum);
			return downedDateSum;
			
		}
		
		public boolean checkdowned(){
			boolean isRequest = false;
			// Uses mCurCity, which only getCurrentTime sets, so this needs a prior downLoadStart
			// on this instance.
			if(getServerCurrentTime(mCurCity) != null){
				isRequest = true;
			}
			return isRequest;
		}
		
		public void downStop(int statusCase) {
			// doQuit comes first, so the worker and the run flags are stopped before the counters
			// are written.
			doQuit();
			// A finished or empty run zeroes both counters and advances the sync time. Any other
			// status zeroes only the done count and keeps the pending total and the old sync time.
			if(statusCase == DOWN_Over ||
				statusCase == DOWN_Noupdate ){
				mDowndateSum = 0;
				mDowneddateSum = 0;
				updateDownDataSum(mDowndateSum,null);
				updateDownedDataSum(mDowneddateSum);
				updateUpdataTime();
			}else{
				mDowneddateSum = 0;
				updateDownedDataSum(mDowneddateSum);
			}
			// With isupdate false, the status text is posted and then cancelled at once.
			mNotifier.updateNotification(statusCase,false); 
		}
		
		private void startDownThread() {
			// Polls every 50 ms until the previous worker has cleared mThread. It then creates a
			// fresh worker with its quit flag cleared and starts it from the handler.
			new Thread() {
				public void run() {
					// 等待上一个下载线程结束
					while (mThread != null) {
						try {
							this.sleep(50);
						} catch (InterruptedException e) {
							EvtLog.e(TAG, e);
						}
					};
					mThread = new MyThread(mHandler);
					mThread.domQuitFalse();
					mHandler.post(new Runnable() {
						public void run() {
							mThread.start();
						}
					});
				}
			}.start();
		}
		
		/**
		 * Worker that promotes staged entries once their images are downloaded. It handles index i
		 * of all three temp lists in the same loop pass.
		 */
		class MyThread extends Thread{
			private Handler mHandler;
			private List<CustomerModelTemp> mCustomerDateList;
			private List<CouponModelTemp> mCouponDateList;
			private List<ShopModelTemp> mShopModelList;
			/**
			 * Set by doQuit through domQuitTrue, or by the worker itself when the network is lost;
			 * it ends the loop at the next pass.
			 */
			private boolean mThreadQuite ;
			private int mCountError ;
			/**
			 * The loop stops after five consecutive image failures; any success resets the count
			 * to zero.
			 */
			private final int mCOUNTERROR = 5;
			public MyThread(Handler handler) {
				mHandler = handler;
			}
			
			public void domQuitFalse(){
				mThreadQuite = false;
				EvtLog.d(TAG, "thread:" + String.valueOf(mThread)+ " dofalse");
			}
			
			public void domQuitTrue(){
				mThreadQuite = true;
				EvtLog.d(TAG, "thread:" + String.valueOf(mThread)+" dotrue");
			}
			
			@Override
			public void run() {
				mCountError = 0;
				mDownThreadnRun = true;
				CustomerModelTemp customertemp = null;
				CouponModelTemp coupontemp = null;
				ShopModelTemp shoptemp = null;
				ImageLoader imageDown = ImageLoader.instance(GlobalApplication.CONTEXT);
				DataManager dm = DBUtil.getDataManager();
				try {
					
					dm.open();
					// Reads every row of each temp table with no filter, so entries staged in an
					// earlier interrupted run are handled too.
					mCustomerDateList = dm.getList(CustomerModelTemp.class,null, null);
					mCouponDateList = dm.getList(CouponModelTemp.class,null, null);
					mShopModelList = dm.getList(ShopModelTemp.class,null, null);
				} catch (DataAccessException e1) {
					e1.printStackTrace();
				}finally{
					dm.close();
				}
				
				// A failed read leaves a list null; empty lists keep the size checks below valid.
				if(mCustomerDateList == null){
					mCustomerDateList = new ArrayList<CustomerModelTemp>();
				}
				if(mCouponDateList == null){
					mCouponDateList = new ArrayList<CouponModelTemp>();
				}
				if(mShopModelList == null){
					mShopModelList = new ArrayList<ShopModelTemp>();
				}
					
				int currentItem = 0;
				// 循环次数取三个列表中最大的长度
				int max  = mCouponDateList.size();
				
				if(mCustomerDateList.size()>=max){
					if(mCustomerDateList.size()>= mShopModelList.size()){
						max = mCustomerDateList.size();
					}else{
						max = mShopModelList.size();
					}
				}else if( mShopModelList.size()>= max){
					max = mShopModelList.size();
				}
				for (; currentItem < max ; currentItem++) {
					if (mThreadQuite) {
						break;
					}else if(mCountError >= mCOUNTERROR){
						break;
					} 
					
					if(currentItem == 0 ){
						// Shown once on the first pass; isupdate true keeps it on screen.
						mNotifier.updateNotification(DOWN_UpdateView_Handler,true);
					}
					
					
					if(currentItem < mCustomerDateList.size()){
						customertemp = mCustomerDateList.get(currentItem );
					}else{
						customertemp = null;
					}
					if(customertemp != null){
						String customerpath = customertemp.MobileLogoPath;
						// The network is checked before the download, so nothing is fetched
						// offline. A failed download while online counts as an error; going
						// offline sets the quit flag, which ends the loop at the next pass.
						long imageSize = 176;
						if (NetUtil.isNetworkAvailable() && imageDown.downLoadImage(null, customerpath , (int)imageSize,(int)imageSize)) {//图片下载成功进行数据的交换
							CustomerModel customer = DownloadService.instance().changeToCustomerModelValue(customertemp);
							
							CustomerService customerservice=CustomerService.instance();
							//图片下载成功进行数据的交换
						
							dm.open();
							//更新商家状态和不在临时表中的信息
							customerservice.saveCustomer(customer, customertemp.AreaID,dm);
							// The temp row is deleted only after the main-table save, so an
							// interrupted run retries the entry next time.
							boolean t = dm.delete(CustomerModelTemp.class, customertemp.getID());
							dm.close();
							EvtLog.d(TAG, "customer:" + customertemp + "  customer.AreaID:" +customertemp.MerchantID);
							EvtLog.d(TAG, "CustomerModelTemp delete is " + t);
							mDowneddateSum = mDowneddateSum + 1;
							mCountError = 0;
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									updateDownedData(1);
								}
							});
							EvtLog.d(TAG,"downimage is succeed!");
						} else if(NetUtil.isNetworkAvailable()){
							mCountError ++;
							EvtLog.d(TAG,"downloadImage  is fail!");
						}else{
							mThreadQuite = true;
						}
					}
					
					// Short pauses separate the merchant, coupon and shop steps of each pass.
					try {
						this.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					if(currentItem < mCouponDateList.size()){
						coupontemp = mCouponDateList.get(currentItem);
					}else{
						coupontemp = null;
					}
					
					if (coupontemp != null	) {
						String 	couponpath_source = coupontemp.ImageMobileSource;
						String	couponpath_thumb = coupontemp.ImageMobileThumb;
						boolean couponisupdate_source = false;
						boolean couponisupdate_thumb = false;
						// Dates are compared by day using the yy-MM-dd pattern, so a coupon ending
						// today still counts as valid, as does one whose dates cannot be read.
						SimpleDateFormat dateformat = new SimpleDateFormat("yy-MM-dd");
						Date enddate = null;
						Date currentdate = null;
						try {
							enddate = dateformat.parse(coupontemp.EndDate);
							currentdate = dateformat.parse(mServerCurrentTime);
						} catch (ParseException e) {
							EvtLog.e(TAG, e);
						}
						// A valid coupon needs both its full-size image (0,0) and its 176x176
						// thumbnail. Both downloads are tried before the network check.
						if(enddate == null || currentdate == null || enddate.getTime() >= currentdate.getTime()){
							couponisupdate_source = imageDown.downLoadImage(coupontemp.EndDate, couponpath_source , 0,0);
							couponisupdate_thumb = imageDown.downLoadImage(coupontemp.EndDate, couponpath_thumb , 176,176);
							if (NetUtil.isNetworkAvailable() && couponisupdate_source && couponisupdate_thumb) {//图片下载成功进行数据的交换
							     
								CouponModel coupon = DownloadService.instance().changeToCouponModelValue(coupontemp);
								
								CouponService couponservice=CouponService.instance();
								//图片下载成功进行数据的交换
								dm.open();
								//更新优惠券状态和不在临时表中的信息
								couponservice.saveCoupon(coupon, coupontemp.AreaID, dm);
								EvtLog.d(TAG, "coupon:" + coupon + "  couponDate.AreaID:" +coupontemp.AreaID);
								boolean t = dm.delete(CouponModelTemp.class, coupontemp.getID());
								dm.close();
								EvtLog.d(TAG, "CouponModelTemp delete is " + t);
								mDowneddateSum = mDowneddateSum + 1;
								mCountError = 0;
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										updateDownedData(1);
									}
								});
							} else if(NetUtil.isNetworkAvailable()){
								mCountError ++ ;
								EvtLog.d(TAG, "downloadImage is fail!");
							}else{
								mThreadQuite = true;
							}
							
						}else{
							// An expired coupon is dropped from the temp table and counted as done
							// without any download, and it leaves the error count unchanged.
							dm.open();
							//优惠券已过期，删除临时数据
							boolean t = dm.delete(CouponModelTemp.class, coupontemp.getID());
							dm.close();
							EvtLog.d(TAG, "time CouponModelTemp delete is " + t);
							mDowneddateSum = mDowneddateSum + 1;
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									updateDownedData(1);
								}
							});
							EvtLog.d(TAG, "past due");
						}
					
					}
					try {
						this.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					if (currentItem < mShopModelList.size()) {
						shoptemp = mShopModelList.get(currentItem);
					}else{
						shoptemp = null;
					}
					
					// Shops need no image: each one is converted, saved under mCurCity, removed
					// from the temp table and counted in neither sum.
					if(shoptemp != null	){
						dm.open();
						CustomerService.instance().saveShop(DownloadService.instance().changeToShopModelValue(shoptemp),mCurCity,dm);
						dm.delete(ShopModelTemp.class, shoptemp.getID());
						EvtLog.d(TAG, "ShopModelTemp is save");
						dm.close();
					}
						
					
				}
				// Clearing this releases any startDownThread that is waiting to launch the next
				// worker.
				mThread = null;
				EvtLog.d(TAG, "download is over!" + "  sendmessage mDowneddateSum: "+mDowneddateSum);
				// The outcome is decided from the counts. Nothing staged gives DOWN_Noupdate. An
				// early break with fewer done than staged gives DOWN_Error after five failures or
				// DOWN_NoNetWork when offline; a plain quit only clears the run flag. Otherwise
				// the result is DOWN_Over, even if, say, 2 of 3 staged entries were done after a
				// full pass.
				if(mDowndateSum == 0){//无更新数据
					downStop(DOWN_Noupdate);
					EvtLog.d(TAG, "无更新数据下载！");
				} else if(mDowneddateSum < mDowndateSum  && currentItem<max){
					if(mCountError >= mCOUNTERROR){
						downStop(DOWN_Error);
						EvtLog.d(TAG, "下载失败，下载失败次数超过5次！");
					}else if(mThreadQuite && !NetUtil.isNetworkAvailable()){
						downStop(DOWN_NoNetWork);
						EvtLog.d(TAG, "无网络！");
					}else if(mThreadQuite){
						mDownThreadnRun = false;
						EvtLog.d(TAG, "下载中断！"+"mThreadQuite :"+mThreadQuite);
					}
				}else{//下载完成
					downStop(DOWN_Over);
					EvtLog.d(TAG, "下载完成！");
				}
				mThreadQuite = true;
			}
			
		}
		
		class DownloadNotifier extends Activity{
			DownloadNotifier(){
				// Sets the outer manager, which the mNotifier field initializer relies on before any
				// updateNotification call.
				mNotificationManager = (NotificationManager) GlobalApplication.CONTEXT.getSystemService(Context.NOTIFICATION_SERVICE);
			}
			/**
			 * Maps the status to a string resource and reuses the one shared Notification.
			 * DOWN_STOP leaves the text empty, so nothing is posted, though a false isupdate still
			 * cancels.
			 */
			private void updateNotification(int status,Boolean isupdate) {
				EvtLog.d(TAG, "updateNotification status: "+status);
				String contentText = "";
				final String contentTitle = GlobalApplication.CONTEXT.getResources().getString(R.string.app_name);
				// The PendingIntent wraps an empty Intent with request code 0 and no flags.
				Intent notificationIntent = new Intent();
				final PendingIntent contentIntent = PendingIntent
						.getActivity(GlobalApplication.CONTEXT, 0, notificationIntent, 0);
				mNotification.icon = R.drawable.loading;
				
				
				switch(status){
				case DOWN_Start:
					contentText  = GlobalApplication.CONTEXT.getResources().getString(R.string.download_requesting);
					break;
				case DOWN_Error:
					contentText  = GlobalApplication.CONTEXT.getResources().getString(R.string.msg_operate_fail_try_again);
					break;
				case DOWN_NoNetWork:
					contentText  = GlobalApplication.CONTEXT.getResources().getString(R.string.network_is_available);
					break;
				case DOWN_Over:
					contentText  = GlobalApplication.CONTEXT.getResources().getString(R.string.download_over_succeed);
					break;
				case DOWN_Noupdate:
					contentText  = GlobalApplication.CONTEXT.getResources().getString(R.string.download_noupdate);
					break;
				case DOWN_Pause:
					contentText  = GlobalApplication.CONTEXT.getResources().getString(R.string.download_dialog_down_stop);
					break;
				case DOWN_UpdateView_Handler:
					contentText  = GlobalApplication.CONTEXT.getResources().getString(R.string.download_dialog_down_step);
					break;
				case DOWN_STOP:
					break;
				default :
					contentText  = GlobalApplication.CONTEXT.getResources().getString(R.string.download_dialog_down_fail);
					break;
				}
				mNotification.tickerText = contentText;
				mNotification.when = System.currentTimeMillis();
				mNotification.setLatestEventInfo(GlobalApplication.CONTEXT, contentTitle, contentText, contentIntent);
				if(!"".equals(contentText)){
					mNotificationManager.notify(NOTIFICATION_ID, mNotification);	
				}
				if(!isupdate){
					mNotificationManager.cancel(NOTIFICATION_ID);
				}
		        
			}
		}

	

	
	
	
}
