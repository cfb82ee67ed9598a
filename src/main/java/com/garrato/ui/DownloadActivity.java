/*
 * Lets the user pick merchants of the current city from a grid and download their merchant, coupon
 * and shop data, with images, into the local database. A download click runs updateClick on a
 * background thread, which posts the selected merchant IDs and their last update times to the
 * server. insertTempTab saves rows with an OK status to temporary tables and writes other rows
 * straight to the permanent tables. startDownThread then launches MyThread, which downloads
 * images, moves rows to the permanent tables and reports progress and the outcome through
 * mHandler. mHandler calls downStop to reset the buttons and notification, while mQuit, mThread
 * and mDownThreadnRun coordinate stopping and restarting the worker.
 */
package com.garrato.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.rallefen.framework.app.BottomTab;
import com.rallefen.framework.app.ImageLoader.ImageLoader;
import com.rallefen.framework.app.JsonResult;
import com.rallefen.framework.app.PdwActivityBase;
import com.rallefen.framework.business.model.AreaModel;
import com.rallefen.framework.business.model.SystemItem;
import com.rallefen.framework.business.service.BaseDataService;
import com.rallefen.framework.business.service.SystemItemService;
import com.rallefen.framework.orm.DataAccessException;
import com.rallefen.framework.orm.DataManager;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.HttpClientUtil;
import com.rallefen.framework.util.MessageException;
import com.rallefen.framework.util.NetUtil;
import com.rallefen.framework.util.NetworkException;
import com.rallefen.framework.widget.EvtPopupWindow;
import com.garrato.R;
import com.garrato.library.DownloadAdapter;
import com.garrato.library.GlobalApplication;
import com.garrato.model.CouponModel;
import com.garrato.model.CouponModelTemp;
import com.garrato.model.CustomerModel;
import com.garrato.model.CustomerModelTemp;
import com.garrato.model.ShopModel;
import com.garrato.model.ShopModelTemp;
import com.garrato.service.CouponAutoGetService;
import com.garrato.service.CouponService;
import com.garrato.service.CustomerService;
import com.garrato.service.DownloadService;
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

/**
 * Screen for the download flow; besides the usual lifecycle callbacks it overrides
 * ProcessBroadReceiver to react to city and connectivity broadcasts.
 */
public class DownloadActivity extends PdwActivityBase {
	/**
	 * Assigned in onCreate; updateNotification, downStop and the exit dialog use it to show or
	 * cancel the single notification NOTIFICATION_ID.
	 */
	private NotificationManager mNotificationManager;
	/**
	 * One Notification object is reused for every status update, so each call of
	 * updateNotification overwrites the previous text.
	 */
	private Notification mNotification = new Notification();
	private static final String TAG = "DownloadActivity";
	/**
	 * Number of items MyThread has finished, whether saved or dropped as expired; it is reset at
	 * the start of each run and sent as the payload of every progress message.
	 */
	private int mDowneddateSum;
	/**
	 * Expected item count read after insertTempTab; a value of 0 makes MyThread report
	 * DOWN_Noupdate instead of DOWN_Over.
	 */
	private int mDowndateSum;
	/**
	 * Message codes that MyThread sends to mHandler, and also the cases downStop maps to
	 * notification text.
	 */
	public final static int DOWN_Pause = 1;
	public final static int DOWN_Error = 0;
	public final static int DOWN_Over = 2;
	public final static int DOWN_Noupdate = 3;
	public final static int DOWN_NoNetWork = 4;
	public final static int DOWN_STOP = 6;
	/**
	 * The progress message. It shares the value 5 with DOWN_UpdateView_Handler, so it does not
	 * reach downStop, and a pause message reaches its own branch.
	 */
	public static final int DOWNLOAD_UPDATE_VIEW = 5;
	public final static int DOWN_UpdateView_Handler = 5; // 更新view 消息
	
	/**
	 * The single image-download worker; it is non-null while a worker exists, MyThread sets it
	 * back to null when run ends, and startDownThread waits for that.
	 */
	private MyThread mThread; 
	/**非UI线程 */
	private boolean mQuit ;
	/**
	 * True means idle: the right button starts a download and grid taps and select-all are
	 * allowed; false means a download is running and the button stops it.
	 */
	private boolean mBtnStatue = true;
	private Button mBtnDownload;
	/**非UI线程 */
	public static boolean mDownThreadnRun;
	/**弹出对话框标识 */
	private boolean mShownCancelDiloag  ;
	private boolean mIsCustomerDataReady = false;
	/**是否已全选*/
	private boolean mIsSelectAll;
	private  Button mBtnSelect;
	private AreaModel mCurCity;
	/** The city of the last download request; its times are saved under it. */
	private AreaModel mDownCity;
	private String mCustomerId;
	/**
	 * Backing list of the adapter; it is always cleared and refilled in place, never replaced, so
	 * the adapter keeps seeing the same list.
	 */
	private ArrayList<CustomerModel> mCustomerList = new ArrayList<CustomerModel>();
	/**
	 * Snapshot of the checked merchants taken at each download click; the request, updateDownData
	 * and saveCustomerLastUpdateTime all use this same snapshot.
	 */
	private ArrayList<CustomerModel> mCustomerChecked = new ArrayList<CustomerModel>();
	private GridView mGridView;
	private DownloadAdapter mCustomerAdapter;
	private static final int NOTIFICATION_ID = 1000;
	private EvtPopupWindow mPopup = new EvtPopupWindow(this);
	/**
	 * Last server response; the cancel dialog's continue button restarts the worker only when a
	 * response exists.
	 */
	private JsonResult mJsonResult;
	/**
	 * Server time string from the last response; MyThread uses it as the coupon expiry cutoff and
	 * saves it as the last update time.
	 */
	private String mServerCurrentTime;
	/**
	 * Time of the last customer-list refresh; onResume and the broadcast handler skip any refresh
	 * that comes less than 2000 ms after it.
	 */
	private static long mTimestamp = 0;
	/**是否正在更新数据*/
	private boolean mIsUpdataNow = false;
	/**
	 * Builds the title bar (left: select all, right: download/stop), wires the click handlers and
	 * loads the merchant grid for the current city.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download);
		ImageView ivPMHAdvertise = (ImageView) findViewById(R.id.iv_pmh_advertise);
		ivPMHAdvertise.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// mNotificationManager is assigned further down in onCreate, and no click can
				// arrive before onCreate returns.
				DownloadService.instance().downLoadPMH(DownloadActivity.this, mNotificationManager);
			}
		});
		mBtnSelect = (Button) findViewById(R.id.title_with_back_title_btn_left);
		mBtnSelect.setBackgroundResource(R.drawable.green_btn_bk);
		mBtnSelect.setPadding(15, 0, 15, 0);// 设置button内间距;
		mBtnSelect.setText(getResources().getString(R.string.download_title_selectall_text));
		mBtnSelect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EvtLog.d(TAG,"Click the SelectAll Button once, mIsCustomerDataReady: " + mIsCustomerDataReady);
				// Select-all works only while idle and after the merchant list has loaded;
				// otherwise the user is asked to refresh.
				if (mBtnStatue) {
					if (!mIsCustomerDataReady) {
						BottomTab.toast(getResources().getString(R.string.download_refresh_customer_data));
					} else {
						if (mIsSelectAll) {
							mBtnSelect.setText(getResources().getString(R.string.download_title_selectall_text));
							mCustomerAdapter.cancleSelectAll();
							mIsSelectAll = false;
						} else {
							mBtnSelect.setText(getResources().getString(R.string.download_title_select_notall_text));
							mCustomerAdapter.selectAll();
							mIsSelectAll = true;
						}
					}
				}
			}
		});

		TextView text = (TextView) findViewById(R.id.title_with_back_title_btn_mid);
		text.setText(getResources().getString(R.string.download_title_text));

		mBtnDownload = (Button) findViewById(R.id.title_with_back_title_btn_right);

		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// The download button's label follows whether a worker object exists when the screen is
		// built.
		if (mThread == null) {
			// 没下载status为true。点击的时候去下载
			mBtnStatue = true;
			setButtonText();
		} else {
			// 正在下载status为false.点击的时候去取消下载
			mBtnStatue = false;
			setButtonText();
		}

		mBtnDownload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EvtLog.d(TAG,"Click the download Button once, mIsCustomerDataReady: " + mIsCustomerDataReady);
				// Without an adapter the selection counts as null, so the click ends in the
				// "nothing selected" toast below.
				if (mCustomerAdapter != null) {
					mCustomerChecked = mCustomerAdapter.getCheckData();
				} else {
					mCustomerChecked = null;
				}

				if (mCustomerChecked != null && mCustomerChecked.size() > 0) {
					mCustomerId = getCustomerId(mCustomerChecked);
					if (mBtnStatue) {
						// On a mobile network the DIALOG_Down confirmation is shown first; its
						// positive button starts the same request without the delay used here.
						if (NetUtil.isNetworkAvailable()) {
							// Wifi是否连接，没有连接开启提示dialog();
							// 网络正常执行的操作
							if (!NetUtil.isWifiAvailable()) {
								showDialog(DIALOG_Down);
							} else {
								// 启动下载
								// 下载时检查并终止下载优惠券线程
								if (mThread != null && !mQuit) {
									EvtLog.d(TAG,"The DownLoad Thread is Runing...");
									downStop(DOWN_STOP);
								}
								if (CouponAutoGetService.mDownThreadnRun) {
									EvtLog.d(TAG,"CouponAutoGetService is Runing...");
									CouponAutoGetService.instance(mHandler).downStop(DOWN_STOP);
								}
								try {
									// mQuit must be false again, otherwise the step posted after
									// insertTempTab would not start the worker.
									mQuit = false;
									mBtnStatue = false;
									setButtonText();
									// 延时0.2秒进行
									mHandler.postDelayed(new Runnable() {
										public void run() {
											updateClick();
										}
									}, 200);
								} catch (Exception e) {
									EvtLog.e(TAG, e);
								}
							}
						} else {
							// 网络异常操作
							BottomTab.toast(getResources().getString(R.string.network_is_available));
						}
					} else {
						// 停止下载
						doQuit();
						mShownCancelDiloag = true;
						showDialog(DIALOG_CancelDown);
					}
				} else {
					BottomTab.toast(getResources().getString(R.string.download_dialog_down_error));
				}
			}
		});

		mBtnDownload.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Every key event on the button is consumed because the listener returns true;
				// only KEYCODE_UNKNOWN also makes the button unclickable.
				if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
					EvtLog.d(TAG,"button down ");
					mBtnDownload.setClickable(false);
					
				}
				return true;
			}
		});
		// mCurCity must be set before initMerchantData, which loads the grid for that city.
		mCurCity = BaseDataService.instance().getCurrentCity();
		initMerchantData();
		// Stamping the time after the first refresh makes an onResume right after onCreate, within
		// 2000 ms, skip a second refresh.
		mTimestamp = System.currentTimeMillis();
	}

	// 返回键弹出退出对话框
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			showDialog(DIALOG_Back);

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Called from both worker threads and the main thread. The notification is always posted
	 * first; when isShow is false it is cancelled right after, so the message is only briefly
	 * shown.
	 */
	private void updateNotification(String sTitle, Boolean isShow) {
		Intent intent = new Intent();
		String title = GlobalApplication.CONTEXT.getResources().getString(R.string.app_name);
		// The PendingIntent wraps an empty Intent, so it only fills the required field of
		// setLatestEventInfo.
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
		mNotification.icon = R.drawable.loading;
		mNotification.tickerText = sTitle;
		mNotification.when = System.currentTimeMillis();
		mNotification.setLatestEventInfo(this, title, sTitle, pi);
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
		if (!isShow) {
			mNotificationManager.cancel(NOTIFICATION_ID);
		}
	}

	private void setButtonText() {
		if (mBtnStatue) {
			mBtnDownload.setText(this.getResources().getString(R.string.download_button_start));
		} else {
			mBtnDownload.setText(this.getResources().getString(R.string.download_button_stop));
		}
	}

	@Override
	protected void onResume() {
		long nCurrentTime = System.currentTimeMillis();
		if (mCurCity != null) {
			AreaModel city = BaseDataService.instance().getCurrentCity();
			EvtLog.d(TAG, "onResume mCurCity: " + mCurCity.AreaID + "/" + mCurCity.AreaName + " city: " + city.AreaID + "/" + city.AreaName);

			if (!mCurCity.AreaID.equals(city.AreaID)) {
				mCurCity = city;
			}
			EvtLog.d(TAG, "nCurrentTime: " + nCurrentTime + " mTimestamp: " + mTimestamp + " Interval: " + (nCurrentTime - mTimestamp) + " isDownThreadnRun: " + mDownThreadnRun);
			if ((nCurrentTime - mTimestamp) >= 2000) {
				if (!mDownThreadnRun && !mIsUpdataNow) {
					hideCustomerErrorPrompt();
					EvtLog.d(TAG, "onResume refreshCustomerList()");
					mIsUpdataNow = true;
					refreshCustomerList();
				}
				// The stamp moves whenever the interval has passed, even when a running download
				// blocked the refresh.
				mTimestamp = nCurrentTime;
			}
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPopup.dismiss();
	}

	/*
	 * 从数据库中获得下载功能所需要的数据需求描述
	 */
	private SystemItem getServerCurrentTime(AreaModel curCity) {
		SystemItem lastTime = null;
		DataManager dataManager = DBUtil.getDataManager();

		dataManager.open();
		try {
			lastTime = dataManager.get(SystemItem.class, "Item_Key = ?", new String[] { "DOWN_DATA_DATE_" + curCity.AreaID });
		} catch (DataAccessException e) {
			EvtLog.e(TAG, e);
		} finally {
			dataManager.close();
		}

		return lastTime;
	}

	/*
	 * 向服务器请求选中商户的更新数据
	 */
	private void updateClick() {

		new Thread() {
			@Override
			public void run() {
				String lastTime = "";
				mDownThreadnRun = true;
				// The request city is recorded so the completion times are saved under it even if
				// the user switches city during the download.
				mDownCity = mCurCity;
				// The times are built from the same snapshot and in the same order as mCustomerId;
				// for merchants A and B the server gets "A|B" and "tA|tB", and matching positions
				// pair each merchant with its time.
				lastTime = getCustomerLastUpdateTime(mCustomerChecked, mCurCity.AreaID);
				updateNotification(getResources().getString(R.string.download_requesting), true);
				try {
					List<NameValuePair> param = new ArrayList<NameValuePair>();
					param.add(new BasicNameValuePair("AreaID", mCurCity.AreaID));
					param.add(new BasicNameValuePair("MerchantID", mCustomerId));
					param.add(new BasicNameValuePair("LastTime", lastTime));
					param.add(new BasicNameValuePair("AppSign", "PYH"));
					HttpParams httpParams = new BasicHttpParams();
					// 10 s to connect and 100 s to wait for the response data.
					HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
			        HttpConnectionParams.setSoTimeout(httpParams, 100000); //超时设置
					mJsonResult = HttpClientUtil.post(ServerAPIConstant.getAPIUrl("Coupon/GetAllInfo2"),httpParams,param);
					if (mJsonResult != null && mJsonResult.isOK()) {
						mServerCurrentTime = mJsonResult.getDataString("ServerCurrentTime");
						final List<CustomerModelTemp> cusromers = mJsonResult.getData("MerchantList", new TypeToken<List<CustomerModelTemp>>() {
						}.getType());
						final List<CouponModelTemp> coupons = mJsonResult.getData("CouponList", new TypeToken<List<CouponModelTemp>>() {
						}.getType());
						final List<ShopModelTemp> shops = mJsonResult.getData("ShopList", new TypeToken<List<ShopModelTemp>>() {
						}.getType());
						EvtLog.d(TAG, "coupons.size: " + coupons.size() + " cusromers.size : " + cusromers.size() + " shops.size: " + shops.size());
						// Posted to the main thread, where the public insertTempTab immediately
						// moves the database work onto another thread.
						mHandler.post(new Runnable() {
							public void run() {
								DownloadActivity.this.insertTempTab(cusromers, coupons, shops, mCurCity, mHandler);
							}

						});
					} else {
						updateNotification(getResources().getString(R.string.download_toast_json_null), false);
						DownloadActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mDownThreadnRun = false;
								updateButtonStatus(true);
							}
						});
					}
				} catch (JSONException e) {
					handlerPostError(null);
					EvtLog.d(TAG, " updateClick() error :" + e.getStackTrace());
				} catch (NetworkException e) {
					handlerPostError(e);
					EvtLog.d(TAG, " updateClick() error :" + e.getStackTrace());					
				} catch (MessageException e) {
					handlerPostError(e);
					EvtLog.d(TAG, " updateClick() error :" + e.getStackTrace());					
				}
			}
		}.start();
	}

	
	/**
	 * Writes the response on a background thread and then returns to the thread of mHandlerT to
	 * decide whether to start the worker. The worker starts only if stop was not pressed in the
	 * meantime and the network is still up; otherwise the running flag is cleared.
	 */
	public void insertTempTab(final List<CustomerModelTemp> cusromers,
			final List<CouponModelTemp> coupons, final List<ShopModelTemp> shops,
			final AreaModel curCity, final Handler mHandlerT) {
		new Thread() {
			@Override
			public void run() {
				DownloadActivity.this.insertTempTab(cusromers, coupons, shops, curCity);
				mHandlerT.post(new Runnable() {
					@Override
					public void run() {
						//如果线程不是被中断的话开启一个下载线程。
						if (!mQuit) {
							if (NetUtil.isNetworkAvailable()) {
								// 启动一个下载线程
								startDownThread();
							} else {
								mDownThreadnRun = false;
								BottomTab.toast(getResources().getString(R.string.network_is_available));
							}
						} else {
							mDownThreadnRun = false;
						}
					}
				});
			}
		}.start();
	}
	
	/**
	 * Prepares the database for MyThread. It first removes any leftover temporary rows of the
	 * selected merchants, then handles each list in one transaction. Entries with STATUS_OK_VALUE
	 * are tagged with the city and queued in the temporary tables so MyThread can download their
	 * images. Every other entry is converted and saved straight to the permanent table, and the
	 * cached files for its image paths are deleted. Finally the expected item count is read into
	 * mDowndateSum.
	 */
	private void insertTempTab(List<CustomerModelTemp> cusromers, List<CouponModelTemp> coupons, List<ShopModelTemp> shops, AreaModel curCity) {
		DataManager dataManager = DBUtil.getDataManager();
		// 删除TMP里的无需求数据，同步到数据库
		updateDownData(mCustomerChecked, dataManager);
		if (cusromers != null) {
			dataManager.beginTransaction();
			CustomerModel customer;
			for (int i = 0; i < cusromers.size(); i++) {
				if (cusromers.get(i).StatusCode == ConstantSet.STATUS_OK_VALUE) {
					CustomerModelTemp temp = cusromers.get(i);
					temp.AreaID = curCity.AreaID;
					CustomerService.instance().saveCustomerTemp(temp, dataManager);
				} else {
					customer = DownloadService.instance().changeToCustomerModelValue(cusromers.get(i)); 
					CustomerService.instance().saveCustomer(customer, curCity, dataManager);
					String path = cusromers.get(i).MobileLogoPath;
					if (path != null) {
						deleteCacheImage(path);
					}
				}
			}
			dataManager.endTransaction();// 一个事务里处理多个餐厅
		}
		if (coupons != null) {
			dataManager.beginTransaction();
			CouponModel coupon;
			for (int i = 0; i < coupons.size(); i++) {
				if (coupons.get(i).StatusCode == ConstantSet.STATUS_OK_VALUE) {
					CouponModelTemp temp = coupons.get(i);
					temp.AreaID = curCity.AreaID;
					CouponService.instance().saveCouponTemp(temp, dataManager);
				} else {
					coupon = DownloadService.instance().changeToCouponModelValue(coupons.get(i)); 
					CouponService.instance().saveCoupon(coupon, curCity, dataManager);
					String pathSource = coupons.get(i).ImageMobileSource;
					String pathThumb = coupons.get(i).ImageMobileThumb;
					if (pathSource != null) {
						deleteCacheImage(pathSource);
					}
					if (pathThumb != null) {
						deleteCacheImage(pathThumb);
					}
				}
			}
			dataManager.endTransaction();// 一个事务里处理多张优惠券
		}
		// Shops carry no images, so the shop branches only choose between the temporary and the
		// permanent table.
		if (shops != null) {
			dataManager.beginTransaction();
			ShopModel shop;
			for (int i = 0; i < shops.size(); i++) {
				if (shops.get(i).StatusCode == ConstantSet.STATUS_OK_VALUE) {
					ShopModelTemp temp = shops.get(i);
					temp.AreaId = curCity.AreaID;
					CustomerService.instance().saveShopTemp(temp, curCity, dataManager);
				} else {
					shop = DownloadService.instance().changeToShopModelValue(shops.get(i));
					CustomerService.instance().saveShop(shop, curCity, dataManager);
				}
			}
			dataManager.endTransaction();
		}
		SystemItem sysitem = DownloadService.instance().updateDownDataSum();
		// Integer.parseInt throws NumberFormatException if the stored value is not a whole number.
		mDowndateSum = Integer.parseInt(sysitem.ItemValue);
		EvtLog.d(TAG, "insertTempTab\tDownDataSum: " + mDowndateSum);
	}

	/**
	 * A null argument, used for JSON errors, only skips the logging; the UI still goes through
	 * downStop(DOWN_Error) on the main thread.
	 */
	private void handlerPostError(Throwable e) {
		if (e != null) {
			EvtLog.e(TAG, e);
		}
		mHandler.post(new Runnable() {
			public void run() {
				mDownThreadnRun = false;
				downStop(DOWN_Error);
			}
		});
	}

	// 更新时间
	private void updateUpdataTime() {
		SystemItem currentTime = new SystemItem();
		currentTime.ItemKey = "DOWN_DATA_DATE_" + mDownCity.AreaID;
		currentTime.ItemValue = mServerCurrentTime;
		currentTime.ModifiedOn = mServerCurrentTime;
		SystemItemService.instance().saveSystemItem(currentTime);
	}

	/*
	 * 此方法用来删除image文件
	 */
	public void deleteCacheImage(String path) {
		ImageLoader.instance(GlobalApplication.CONTEXT).deleteFileCache(null, path);
	}

	/**
	 * True only for 1; a null argument throws NullPointerException when it is unboxed.
	 */
	public boolean checkStatus(Integer status) {
		return status == 1;
	}

	/**
	 * Ids for onCreateDialog: the mobile-network confirmation, the stop confirmation and the exit
	 * confirmation.
	 */
	private static final int DIALOG_Down = 0;
	private static final int DIALOG_CancelDown = 1;
	private static final int DIALOG_Back = 2;
	
	/**
	 * Does not interrupt or wait for the worker: MyThread checks its flag at the top of each loop
	 * pass, so the item it is working on is finished first.
	 */
	public void doQuit() {
		mQuit = true;
		// 当下载线程实例不为空时。终止线程。
		if (mThread != null) {
			mThread.domQuitFalse();
		}
	}

	/*
	 * 根据updatedate 更新数据集合,用于删除本地没下载成功的咨询息
	 */

	public void updateDownData(ArrayList<CustomerModel> customers, DataManager dataManager) {
		if (customers != null) {
			EvtLog.d(TAG, "updateDownData customers: " + customers.size());
			if (dataManager == null) {
				dataManager = DBUtil.getDataManager();
				dataManager.open();
			}

			CustomerService.instance().deleteCustomerFromLocalTemp(customers, dataManager);
			CouponService.instance().deleteCouponFromLocalTemp(customers, dataManager);
			CustomerService.instance().deleteShopFromLocalTemp(customers, dataManager);
			dataManager.close();
		}
	}

	/*
	 * 此方法用来判断当前是否是首次使用，数据库中是否缓存过咨询息
	 */
	public boolean checkdowned() {
		SystemItem lastTime = getServerCurrentTime(mCurCity);
		return lastTime != null;
	}

	/**
	 * 下载停止处理方法
	 * 
	 * @param statueCase
	 */
	public void downStop(int statueCase) {
		String message = "";
		//调用清除线程方法。清空非UI线程
		doQuit();
		switch (statueCase) {
		case DOWN_Over:
		case DOWN_Noupdate:
			message = getResources().getString(R.string.download_over_succeed);
			break;
		case DOWN_STOP:
			break;
		case DOWN_Pause:
			message = getResources().getString(R.string.download_dialog_down_stop);
			break;
		case DOWN_Error:
			message = getResources().getString(R.string.msg_operate_fail_try_again);
			break;
		default:
			message = getResources().getString(R.string.download_dialog_down_fail);
		}
		if (!"".equals(message)) {
			updateNotification(message, false);
		}

		// 取消下载对话框显示时关闭它
		if (mShownCancelDiloag) {
			mShownCancelDiloag = false;
			DownloadActivity.this.dismissDialog(DIALOG_CancelDown);
			mHandler.post(new Runnable() {
				public void run() {
					mNotificationManager.cancel(NOTIFICATION_ID);
				}
			});
		}
		mBtnStatue = true;
		setButtonText();
	}

	/**
	 * 下载线程开启方法。为耗时的下载操作开启一条非UI线程。
	 * 
	 */
	private void startDownThread() {
		//点击开启新线程时，先判断线程是否被终止了。防止多个线程被开启,造成数据错乱的情况
		new Thread() {
			@Override
			public void run() {
				while (mThread != null) {
					try {
						sleep(50);
					} catch (InterruptedException e) {
						EvtLog.e(TAG, e);
					}
				}
				mThread = new MyThread(mHandler);
				mThread.domQuitTrue();
				mHandler.post(new Runnable() {

					public void run() {
						mThread.start();
					}
				});
			}
		}.start();
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		super.onCreateDialog(id);
		Dialog dialog = null;
		switch (id) {
		case DIALOG_Down:
			dialog = buildDownDialog();
			break;
		case DIALOG_CancelDown:
			dialog = buildCancelDownDialog();
			break;
		case DIALOG_Back:
			dialog = buildBack();
			break;
		}
		return dialog;
	}

	private Dialog buildDownDialog() {
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
		mBuilder.setMessage(getResources().getString(R.string.download_dialog_down_msg));
		mBuilder.setTitle(getResources().getString(R.string.download_dialog_down_title));
		String sure = getResources().getString(R.string.download_dialog_down_sure);
		String cancel = getResources().getString(R.string.download_dialog_down_cancel);
		mBuilder.setPositiveButton(sure, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Same start as the Wi-Fi path in onCreate, but it runs at once and does not stop
				// a running worker or the coupon fetcher.
				mQuit = false;
				mBtnStatue = false;
				setButtonText();
				try {
					updateClick();
				} catch (Exception e) {
					EvtLog.e(TAG, e);
				}
				dialog.dismiss();
			}
		});
		mBuilder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});
		return mBuilder.create();
	}

	private Dialog buildCancelDownDialog() {
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
		mBuilder.setMessage(getResources().getString(R.string.download_dialog_canceldown_msg));
		mBuilder.setTitle(getResources().getString(R.string.download_dialog_canceldown_title));
		String sure = getResources().getString(R.string.download_dialog_canceldown_sure);
		String cancel = getResources().getString(R.string.download_dialog_canceldown_cancel);
		mBuilder.setPositiveButton(sure, new DialogInterface.OnClickListener() {
			// "Stop" ends the download for good: it clears the selection, returns both buttons to
			// idle and shows the pause notification through downStop.
			public void onClick(DialogInterface dialog, int which) {
				mIsSelectAll = false;
				mCustomerAdapter.cancleSelectAll();
				updateButtonStatus(true);
				
				mGridView.setClickable(true);
				downStop(DOWN_Pause);
				mShownCancelDiloag = false;
				dialog.dismiss();
			}
		});
		mBuilder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// "Continue": the stop click already told the worker to quit, so a new worker is
				// started only once the old one has cleared the running flag and a server response
				// exists. It picks up the temporary rows still left.
				if (mJsonResult != null && !mDownThreadnRun) {
					mQuit = false;
					startDownThread();
				}
				mShownCancelDiloag = false;
				dialog.dismiss();
			}
		});
		mBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Every key is consumed, so back does not close this dialog; back only clears the
				// flag that downStop checks.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					mShownCancelDiloag = false;
				}
				return true;
			}
		});
		return mBuilder.create();
	}

	private Dialog buildBack() {
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
		mBuilder.setTitle(getResources().getString(R.string.dialog_title));
		mBuilder.setMessage(getResources().getString(R.string.ensure_exit));
		String sure = getResources().getString(R.string.btn_txt_yes);
		String cancel = getResources().getString(R.string.btn_txt_no);
		mBuilder.setPositiveButton(sure, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Stops the worker and cancels the notification before leaving the screen.
				doQuit();
				mHandler.post(new Runnable() {
					public void run() {
						mNotificationManager.cancel(NOTIFICATION_ID);
					}
				});
				finish();
				dialog.dismiss();
			}
		});
		mBuilder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});
		return mBuilder.create();
	}

	/**
	 * Runs on the UI thread. Every message except DOWN_Pause and the progress messages ends in
	 * downStop, which resets the buttons. Every end of the download clears the running flag;
	 * DOWN_Over and DOWN_Noupdate also clear the selection.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Progress messages carry the finished count in obj but change nothing on screen.
			if (msg.what == DOWNLOAD_UPDATE_VIEW) {
				
			} else if (msg.what == DOWN_NoNetWork || msg.what == DOWN_Error) {
				mDownThreadnRun = false;
			} else if (msg.what == DOWN_Pause) {
				mDownThreadnRun = false;
			} else if (msg.what == DOWN_UpdateView_Handler) {
            } else if (msg.what == DOWN_Over) {
				// A finished download also marks the merchant list as ready.
				mIsCustomerDataReady = true;
            } else if (msg.what == DOWN_Noupdate) {
				mIsCustomerDataReady = true;
			} else super.handleMessage(msg);

			// A pause only clears mDownThreadnRun, so the cancel dialog can continue; progress
			// leaves the download state untouched.
			if (msg.what != DOWN_Pause && msg.what != DOWN_UpdateView_Handler) {
				downStop(msg.what);
			}

			// After a finished download the selection is reset so the next download starts from a
			// clear grid.
			if (msg.what == DOWN_Over || msg.what == DOWN_Noupdate) {
				mDowndateSum = 0;
				mIsSelectAll = false;
				mDownThreadnRun = false;
				mBtnSelect.setText(DownloadActivity.this.getResources().getString(R.string.download_title_selectall_text));
				if (mCustomerAdapter!=null) {
					mCustomerAdapter.cancleSelectAll();
				}
			}
		};
	};

	/**
	 * Worker that turns queued temporary rows into permanent rows once their images are
	 * downloaded, then reports the outcome to the handler passed in.
	 */
	class MyThread extends Thread {
		private Handler mHandler;
		/**
		 * Limit of consecutive failed downloads; every successful item resets the counter to 0.
		 */
		private final int mCOUNTERROR = 5;
		private int mCountError;
		/**
		 * True while the loop may continue; doQuit sets it to false to stop, and run sets it back
		 * to true when it ends.
		 */
		private boolean mThreadQuite;
		private List<CustomerModelTemp> mCustomerDateList;
		private List<CouponModelTemp> mCouponDateList;
		private List<ShopModelTemp> mShopModelList;

		public MyThread(Handler handler) {
			super();
			this.mHandler = handler;
		}

		public void domQuitFalse() {
			mThreadQuite = false;
			EvtLog.d(TAG, "thread:" + mThread + " do false");
		}

		public void domQuitTrue() {
			mThreadQuite = true;
			EvtLog.d(TAG, "thread:" + mThread + " do true");
		}

		@Override
		public void run() {
			int i = 0;
			mCountError = 0;
			mDowneddateSum = 0;
			mDownThreadnRun = true;
			ImageLoader imageDown = ImageLoader.instance(GlobalApplication.CONTEXT);

			DataManager dataManager = DBUtil.getDataManager();
			try {
				dataManager.open();
				mCustomerDateList = dataManager.getList(CustomerModelTemp.class, null, null);
				mCouponDateList = dataManager.getList(CouponModelTemp.class, null, null);
				mShopModelList = dataManager.getList(ShopModelTemp.class, null, null);
			} catch (DataAccessException e) {
				e.printStackTrace();
			} finally {
				dataManager.close();
			}

			// A failed read leaves the lists null; empty lists let the size logic below run
			// unchanged.
			if (mCustomerDateList == null) {
				mCustomerDateList = new ArrayList<CustomerModelTemp>();
			}
			if (mCouponDateList == null) {
				mCouponDateList = new ArrayList<CouponModelTemp>();
			}
			if (mShopModelList == null) {
				mShopModelList = new ArrayList<ShopModelTemp>();
			}
			// 获得商户、优惠券、门店三个list长度的最大值
			int count = mCouponDateList.size();
			if (mCustomerDateList.size() >= count) {
				if (mCustomerDateList.size() >= mShopModelList.size()) {
					count = mCustomerDateList.size();
				} else {
					count = mShopModelList.size();
				}
			} else {
				if (mShopModelList.size() >= count) {
					count = mShopModelList.size();
				}
			}
			EvtLog.d(TAG, "MyThread List Count:" + count);
			for (i = 0; i < count && mThreadQuite && mCountError < mCOUNTERROR; i++) {
				// 编辑notifaction事件
				if (i == 0) {
					updateNotification(getResources().getString(R.string.download_dialog_down_step), true);
				}
				CustomerModelTemp customerData = null;
				if (i < mCustomerDateList.size()) {
					customerData = mCustomerDateList.get(i);
				}
				if (customerData != null) {
					String path = customerData.MobileLogoPath;

					EvtLog.d(TAG, "MyThread customer imagepath: " + path);
					// 累计下载失败次数，达到5次则停止下载
					if (NetUtil.isNetworkAvailable() && imageDown.downLoadImage(null, path, 176, 176)) {
						CustomerModel customer = DownloadService.instance().changeToCustomerModelValue(customerData);
						// 保存操作
						dataManager.open();
						CustomerService.instance().saveCustomer(customer, customerData.AreaID, dataManager);
						EvtLog.d(TAG, "MyThread customer:" + customerData + "  customer.AreaID:" + customerData.MerchantID);
						boolean t = dataManager.delete(CustomerModelTemp.class, customerData.getID());
						dataManager.close();
						EvtLog.d(TAG, "MyThread CustomerModelTemp delete is " + t);
						mDowneddateSum++;
						mCountError = 0;
						Message msg = mHandler.obtainMessage(DOWNLOAD_UPDATE_VIEW, mDowneddateSum);
						mHandler.sendMessage(msg);
						EvtLog.d(TAG, "MyThread customerData downimage is succeed!");
					} else if (NetUtil.isNetworkAvailable()) {
						mCountError++;
						EvtLog.d(TAG, "MyThread customerData downloadImage  is fail!");
					} else {
						mThreadQuite = false;
					}
				}
				try {
					// A 50 ms pause between items on each pass.
					sleep(50);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				CouponModelTemp couponData = null;
				if (i < mCouponDateList.size()) {
					couponData = mCouponDateList.get(i);
				}
				if (couponData != null) {
					String pathSource = couponData.ImageMobileSource;
					String pathThumb = couponData.ImageMobileThumb;
					SimpleDateFormat dateformat = new SimpleDateFormat("yy-MM-dd");
					Date date1 = null;
					Date date2 = null;
					try {
						date1 = dateformat.parse(couponData.EndDate);
						date2 = dateformat.parse(mServerCurrentTime);
					} catch (ParseException e) {
						EvtLog.e(TAG, e);
					}
					// EndDate and the server time are both parsed with "yy-MM-dd", so only their
					// leading date part counts. A coupon ending on the server's current day is
					// still downloaded, as is one whose dates cannot be read.
					if (date1 == null || date2 == null || date1.getTime() >= date2.getTime()) {
						// The full-size image is requested at 0x0 and the thumbnail at 176x176;
						// both must succeed, with the network up, for the coupon to be saved.
						boolean bSource = imageDown.downLoadImage(couponData.EndDate, pathSource, 0, 0);
						boolean bThumb = imageDown.downLoadImage(couponData.EndDate, pathThumb, 176, 176);
						if (NetUtil.isNetworkAvailable() && bSource && bThumb) {
							CouponModel coupon = DownloadService.instance().changeToCouponModelValue(couponData);
							// 保存操作
							dataManager.open();
							CouponService.instance().saveCoupon(coupon, couponData.AreaID, dataManager);
							EvtLog.d(TAG, "MyThread coupon:" + coupon + "  couponDate.AreaID:" + couponData.AreaID);
							boolean t = dataManager.delete(CouponModelTemp.class, couponData.getID());
							dataManager.close();
							EvtLog.d(TAG, "MyThread CouponModelTemp delete is " + t);
							mDowneddateSum++;
							mCountError = 0;
							Message msg = mHandler.obtainMessage(DOWNLOAD_UPDATE_VIEW, mDowneddateSum);
							mHandler.sendMessage(msg);
						} else if (NetUtil.isNetworkAvailable()) {
							mCountError++;
							EvtLog.d(TAG, "MyThread couponData downloadImage is fail!");
						} else {
							mThreadQuite = false;
						}
					} else {
						// An expired coupon is removed from the queue without being saved, but it
						// still counts as finished and sends progress; the error count is not
						// touched.
						dataManager.open();
						boolean t = dataManager.delete(CouponModelTemp.class, couponData.getID());
						dataManager.close();
						EvtLog.d(TAG, "time CouponModelTemp delete is " + t);
						mDowneddateSum++;
						Message msg = mHandler.obtainMessage(DOWNLOAD_UPDATE_VIEW, mDowneddateSum);
						mHandler.sendMessage(msg);
						EvtLog.d(TAG, "past due");
					}
				}
				try {
					sleep(50);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// 下载shop表数据
				if (i < mShopModelList.size()) {
					ShopModelTemp shopTemp = mShopModelList.get(i);
					if (shopTemp != null) {
						// Shops need no download; each is saved under the city looked up from its
						// own area ID and is not counted in mDowneddateSum.
						dataManager.open();
						ShopModel shop = DownloadService.instance().changeToShopModelValue(shopTemp);
						CustomerService.instance().saveShop(shop, BaseDataService.instance().getCityFromAreaId(shopTemp.AreaId), dataManager);
						dataManager.delete(ShopModelTemp.class, shopTemp.getID());
						EvtLog.d(TAG, "ShopModelTemp is save");
						dataManager.close();
					}
				}
			}
			EvtLog.d(TAG, "download!  send message mDowneddateSum: " + mDowneddateSum + " mDownDataSum: " + mDowndateSum);
			// 下载成功二种处理，一、下载。二、无新数据
			if (mDowndateSum == 0) {
				Message msg = mHandler.obtainMessage(DOWN_Noupdate, mDowneddateSum);
				mHandler.sendMessage(msg);
				EvtLog.d(TAG, "download is over!DOWN_Noupdate,  send message mDowneddateSum: " + mDowneddateSum + " mDownDataSum: " + mDowndateSum);
			} else {
				// 下载不成功四种处理，一、下载错误。二、下载中断。三、无网络。四、下载数据不全
				if (mDowneddateSum < mDowndateSum && i < count) {
					if (mCountError >= mCOUNTERROR) {
						Message msg = mHandler.obtainMessage(DOWN_Error, mDowneddateSum);
						mHandler.sendMessage(msg);
						EvtLog.d(TAG, "下载失败，下载失败次数超过5次！");
					} else if (!mThreadQuite && !NetUtil.isNetworkAvailable()) {
						Message msg = mHandler.obtainMessage(DOWN_NoNetWork, mDowneddateSum);
						mHandler.sendMessage(msg);
						EvtLog.d(TAG, "无网络！");
					} else if (!mThreadQuite) {
						Message msg = mHandler.obtainMessage(DOWN_Pause, mDowneddateSum);
						mHandler.sendMessage(msg);
						EvtLog.d(TAG, "下载中断！mThreadQuite :" + mThreadQuite);
					}
					
				} else {
					//写入更新时间
					saveCustomerLastUpdateTime(mCustomerChecked, mDownCity.AreaID, mServerCurrentTime);
					if (mIsSelectAll) {
						updateUpdataTime();
					}
					Message msg = mHandler.obtainMessage(DOWN_Over, mDowneddateSum);
					mHandler.sendMessage(msg);
					EvtLog.d(TAG, "download is over!  send message mDowneddateSum: " + mDowneddateSum + " mDownDataSum: " + mDowndateSum);
				}
			}
			// Clearing mThread lets a waiting startDownThread create the next worker.
			mThreadQuite = true;
			mThread = null;
		}
	}
	
	/**
	 * Loads the locally stored merchants for mCurCity into the grid, then starts a refresh that
	 * also queries the server. Grid taps change the selection only while idle, and the select-all
	 * label flips when every merchant is checked.
	 */
	private void initMerchantData() {
		mPopup.showPopup();
		mGridView = (GridView)findViewById(R.id.coupon_customer_electronic);
		ArrayList<CustomerModel> tempList = CustomerService.instance().getCustomerListFromLocal(mCurCity,false);
		
		if(tempList != null) {
			mCustomerList.addAll(tempList);
		}
		
		mCustomerAdapter = new DownloadAdapter(this, mCustomerList, mGridView);
		mGridView.setAdapter(mCustomerAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mBtnStatue) {
					mCustomerAdapter.checkData(view, position);
					if (mCustomerAdapter.getCheckDataSize() == mCustomerList.size()) {
						mBtnSelect.setText(getResources().getString(R.string.download_title_select_notall_text));
						mIsSelectAll = true;
					} else {
						mBtnSelect.setText(getResources().getString(R.string.download_title_selectall_text));
						mIsSelectAll = false;
					}
				}
			}
		});
		EvtLog.d(TAG, "onCreate refreshCustomerList()");
		mIsUpdataNow = true;
		refreshCustomerList();
		mPopup.dismiss();
	}
	/*
	 * 商户list数据处理
	 */
	private void refreshCustomerList() {
		mIsCustomerDataReady = false;
		mPopup.showPopup();
		AreaModel city = BaseDataService.instance().getCurrentCity();
		EvtLog.d(TAG, "refreshCustomerList  city: " + city.AreaName + " , mCurCity:  " + mCurCity.AreaName);
		synchronized (mCurCity) {
			if (!mCurCity.AreaID.equals(city.AreaID)) {
				mCurCity = city;
			}
		}
		ArrayList<CustomerModel> tmpList = CustomerService.instance().getCustomerListFromLocal(city,false);
		if (mCustomerList!=null) {
			mCustomerList.clear();
		}
		if(tmpList != null){
			mCustomerList.addAll(tmpList);
			mCustomerAdapter.notifyDataSetChanged();
			EvtLog.d(TAG, "refreshCustomerList, getCustomerListFromLocal, " + tmpList.size());
		}else{
			EvtLog.d(TAG, "refreshCustomerList, getCustomerListFromLocal null");
		}
		if(mCustomerList != null && mCustomerList.size() > 0){
			mPopup.dismiss();
		}
		GetCustomerTask task = new GetCustomerTask();
		task.execute(city);
	}

	
	/*
	 * 后台asynctask
	 * 
	 */
	class GetCustomerTask extends AsyncTask<AreaModel, Void, GetCustomerTaskParam> {
		@Override
		protected GetCustomerTaskParam doInBackground(AreaModel... params) {
			AreaModel city = params[0];
			GetCustomerTaskParam result = new GetCustomerTaskParam();
			result.list = null;
			result.city = city;

			EvtLog.d(TAG, "GetCustomerTask, " + city.AreaName);
			List<CustomerModel> tmpList = CustomerService.instance().getCustomerListFromServer(city);
			if (tmpList != null) {
				EvtLog.d(TAG, "GetCustomerTask, from server, " + tmpList.size());
			} else {
				EvtLog.d(TAG, "GetCustomerTask, from server, tmpList == null");
			}
			if (tmpList != null && tmpList.size() > 0) {
				tmpList = CustomerService.instance().getCustomerListFromLocal(city,false);
				if (tmpList != null) {
					EvtLog.d(TAG, "GetCustomerTask, from local, updateCustomerListFromServer " + tmpList.size());
				} else {
					EvtLog.d(TAG, "GetCustomerTask, from local, tmpList == null");
				}
				result.list = tmpList;
			}
			EvtLog.d(TAG, "GetCustomerTask end");
			return result;
		}

		@Override
		protected void onPostExecute(GetCustomerTaskParam result) {
			EvtLog.d(TAG, "GetCustomerTask, " + result.city.AreaName + ", query: " + mCurCity.AreaName);
			synchronized (mCurCity) {
				if (mCurCity != null && result.city.AreaID.equals(mCurCity.AreaID)) {
					if (result != null && result.list != null) {
						mCustomerList.clear();
						mCustomerList.addAll(result.list);
						mCustomerAdapter.notifyDataSetChanged();
						EvtLog.d(TAG, "GetCustomerTask,onPostExecute :" + mCustomerList.size());
					}
				}
				if (mCustomerList != null && mCustomerList.size() > 0) {
					hideCustomerErrorPrompt();
					mIsCustomerDataReady = true;
				} else {
					showCustomerErrorPrompt();
					mIsCustomerDataReady = false;
				}
			}
			mPopup.dismiss();
			mIsUpdataNow = false;
		}

	}

	class GetCustomerTaskParam {
		public List<CustomerModel> list;
		public AreaModel city;
	}

	/*
	 * 获取Custom Id
	 */
	private String getCustomerId(ArrayList<CustomerModel> list) {
		String s = "";
		try {
			for (CustomerModel model : list) {
				if (model != null) {
					s += model.MerchantID + "|";
				}
			}
			if (s.length() > 0) {
				s = s.substring(0, s.lastIndexOf("|"));
				EvtLog.d(TAG, "MerchantID: " + s);
			}
		} catch (Exception e) {
			s = null;
		}
		return s;
	}
	
	/**
	 * Builds the per-merchant last refresh times in the same order and with the same null skipping
	 * as getCustomerId, so both strings line up by position. A failure is logged and gives null.
	 */
	private String getCustomerLastUpdateTime(ArrayList<CustomerModel> list, String areaId) {
		String s = "";
		try {
			for (CustomerModel model : list) {
				if (model != null) {
					String temp = CouponService.instance().getLastCouponRefreshTime(areaId, model.MerchantID);
					s += temp + "|";
				}
			}
			if (s.length() > 0) {
				s = s.substring(0, s.lastIndexOf("|"));
				EvtLog.d(TAG, "UpdateTime: " + s);
			}
		} catch (Exception e) {
			EvtLog.e(TAG, e.getMessage());
			s = null;
		}
		return s;
	}
	
	/**
	 * Writes the same server time for every selected merchant; getCustomerLastUpdateTime reads
	 * these values for the next request. The first exception is logged and ends the loop.
	 */
	private void saveCustomerLastUpdateTime(ArrayList<CustomerModel> list, String areaId, String updateTime) {
		try {
			for (CustomerModel model : list) {
				if (model != null) {
					CouponService.instance().saveLastCouponServerTime(areaId, model.MerchantID, updateTime);
				}
			}
		} catch (Exception e) {
			EvtLog.e(TAG, e.getMessage());
		}
	}
	
	@Override
	protected void ProcessBroadReceiver(String action, String data) {
		EvtLog.d(TAG, "Action:  " + action);
		long nCurrentTime = System.currentTimeMillis();
		if (action.equals("CityService.City_Changed")) {
			mIsSelectAll = false;
			updateButtonStatus(true);
			if ((nCurrentTime - mTimestamp) >= 2000 && !mIsUpdataNow) {
				mIsUpdataNow = true;
				EvtLog.d(TAG, "ProcessBroadReceiver refreshCustomerList() ACTION_CITY_CHANGED");
				refreshCustomerList();
				mTimestamp = System.currentTimeMillis();
			}
			if (mCustomerAdapter != null) {
				mCustomerAdapter.cancleSelectAll();
			}
		}
		if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
			if (NetUtil.isNetworkAvailable()) {
				hideCustomerErrorPrompt();
				if ((nCurrentTime - mTimestamp) >= 2000 && !mIsUpdataNow) {
					mIsUpdataNow = true;
					EvtLog.d(TAG, "ProcessBroadReceiver refreshCustomerList() CONNECTIVITY_ACTION");
					refreshCustomerList();
					mTimestamp = System.currentTimeMillis();
				}
			}
		}
	}

	/*
	 * 商户list数据空与网络异常重新加载机制
	 */

	private void showCustomerErrorPrompt() {
		mPopup.dismiss();
		EvtLog.d(TAG, "showCustomerErrorPrompt");
		TextView tvErrorPrompt = (TextView) findViewById(R.id.tv_no_data);
		LinearLayout ltErrorBox = (LinearLayout) findViewById(R.id.tv_error_box);
		
		mGridView.setVisibility(View.GONE);
		if (!NetUtil.isNetworkAvailable()) {
			ltErrorBox.setVisibility(View.VISIBLE);
			tvErrorPrompt.setVisibility(View.GONE);
			// 刷新按钮
			Button btRefresh = (Button) findViewById(R.id.bt_refresh_coupon_list);
			btRefresh.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (NetUtil.isNetworkAvailable()) {
						refreshCustomerList();
					}
				}
			});
		} else {
			tvErrorPrompt.setVisibility(View.VISIBLE);
			ltErrorBox.setVisibility(View.GONE);
			tvErrorPrompt.setText(getResources().getString(R.string.coupon_customerlist_no_customer));
		}
	}
	
	/**
	 * Undoes showCustomerErrorPrompt by hiding both prompts and showing the grid again.
	 */
	private void hideCustomerErrorPrompt() {
		EvtLog.d(TAG, "hideCustomerErrorPrompt");
		LinearLayout ltErrorBox = (LinearLayout) findViewById(R.id.tv_error_box);
		ltErrorBox.setVisibility(View.GONE);
		TextView tvErrorPrompt = (TextView) findViewById(R.id.tv_no_data);
		tvErrorPrompt.setVisibility(View.GONE);
		mGridView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Keeps both button labels and mBtnStatue in step: true gives the idle labels, false the
	 * labels shown during a download. mIsSelectAll is left unchanged.
	 */
	private void updateButtonStatus(boolean status) {
		if (status) {
			mBtnSelect.setText(this.getResources().getString(R.string.download_title_selectall_text));
			mBtnDownload.setText(this.getResources().getString(R.string.download_button_start));
			mBtnStatue = true;
		}else {
			mBtnSelect.setText(this.getResources().getString(R.string.download_title_select_notall_text));
			mBtnDownload.setText(this.getResources().getString(R.string.download_button_stop));
			mBtnStatue = false;
		}
	}

}
