/*
 * Counts and converts rows staged in the temporary coupon, customer and shop tables, and starts an
 * app download. updateDownDataSum opens a DataManager, reads both temp tables, and closes the
 * manager itself. It then saves their combined size as a system item. The three changeTo methods
 * map one temporary record to its permanent model by copying fields, with no database access.
 * downLoadPMH checks the network first and builds and runs a download dialog only when one is
 * available.
 */
package com.garrato.service;

import android.app.Activity;
import android.app.NotificationManager;
import android.widget.Toast;

import com.rallefen.framework.business.model.SystemItem;
import com.rallefen.framework.business.service.SystemItemService;
import com.rallefen.framework.orm.DataAccessException;
import com.rallefen.framework.orm.DataManager;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.NetUtil;
import com.garrato.R;
import com.garrato.model.AppItem;
import com.garrato.model.CouponModel;
import com.garrato.model.CouponModelTemp;
import com.garrato.model.CustomerModel;
import com.garrato.model.CustomerModelTemp;
import com.garrato.model.ShopModel;
import com.garrato.model.ShopModelTemp;
import com.garrato.ui.DownAppDlg;
import com.garrato.util.DBUtil;

import java.util.List;

/**
 * Service of downloading
 * 
 */
public class DownloadService
{
	private static final String TAG = "DownloadService";
	/**
	 * Created lazily by instance(); the constructor keeps no state, so every caller shares one
	 * stateless object.
	 */
	private static DownloadService INSTANCE = null;

	private DownloadService()
	{
		;
	}

	public static DownloadService instance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new DownloadService();
		}

		return INSTANCE;
	}

	/**
	 * Recounts the staged rows and saves the total so other code can read it back by key. Example:
	 * 3 CustomerModelTemp rows and 5 CouponModelTemp rows give ItemValue "8". If a
	 * DataAccessException occurs, the counts gathered so far are still saved. A failed read
	 * therefore stores 0 or a partial total instead of skipping the save.
	 */
	public SystemItem updateDownDataSum()
	{
		EvtLog.d(TAG, "updateDownDataSum update...");

		int couponSize = 0;
		int customerSize = 0;

		DataManager dataManager = DBUtil.getDataManager();
		try
		{
			dataManager.open();

			// Null selection and arguments fetch every row; a null list counts as zero rows.
			List<CustomerModelTemp> customerlist = dataManager.getList(
					CustomerModelTemp.class, null, null);
			if (customerlist != null)
			{
				customerSize = customerlist.size();
			}

			List<CouponModelTemp> couponList = dataManager.getList(
					CouponModelTemp.class, null, null);
			if (couponList != null)
			{
				couponSize = couponList.size();
			}
		}
		catch (DataAccessException de)
		{
			EvtLog.e(TAG, de);
		}
		finally
		{
			// Closing in finally keeps the manager closed even when a query throws, before the
			// save below runs.
			dataManager.close();
		}

		SystemItem item = new SystemItem();
		item.ItemKey = "KEY_DOWN_DATE_SUM";
		item.ItemValue = String.valueOf(couponSize + customerSize);
		item.ModifiedOn = "";
		SystemItemService.instance().saveSystemItem(item);

		return item;
	}

	/**
	 * Builds a new CouponModel without changing the temp record; any field not copied keeps
	 * CouponModel's default.
	 */
	public CouponModel changeToCouponModelValue(CouponModelTemp model)
	{
		CouponModel couponModel = new CouponModel();
		couponModel.BeginDate = model.BeginDate;
		couponModel.CouponID = model.CouponID;
		couponModel.CouponName = model.CouponName;
		couponModel.CouponType = model.CouponType;
		couponModel.EndDate = model.EndDate;
		couponModel.ImageMobileSource = model.ImageMobileSource;
		couponModel.ImageMobileThumb = model.ImageMobileThumb;
		couponModel.LimitDescript = model.LimitDescript;
		couponModel.MerchantID = model.MerchantID;
		couponModel.OrderBy = model.OrderBy;
		couponModel.Price = model.Price;
		couponModel.Detail = model.Detail;
		couponModel.StatusCode = model.StatusCode;
		return couponModel;
	}

	public CustomerModel changeToCustomerModelValue(CustomerModelTemp model)
	{
		CustomerModel customerModel = new CustomerModel();
		customerModel.CouponType = model.CouponType;
		customerModel.MerchantID = model.MerchantID;
		customerModel.MerchantName = model.MerchantName;
		customerModel.MobileLogoPath = model.MobileLogoPath;
		customerModel.CouponType = model.CouponType;
		customerModel.OrderBy = model.OrderBy;
		customerModel.Detail = model.Detail;
		customerModel.StatusCode = model.StatusCode;
		return customerModel;
	}

	public ShopModel changeToShopModelValue(ShopModelTemp model)
	{
		ShopModel shopModel = new ShopModel();

		shopModel.MerchantID = model.MerchantID;
		shopModel.ShopID = model.ShopID;
		shopModel.ShopName = model.ShopName;
		shopModel.CouponType = model.CouponType;
		// The source field is spelled AreaId while the target field is AreaID.
		shopModel.AreaID = model.AreaId;
		shopModel.Address = model.Address;
		shopModel.Latitude = model.Latitude;
		shopModel.Longitude = model.Longitude;
		shopModel.StatusCode = model.StatusCode;
		shopModel.OrderBy = model.OrderBy;
		shopModel.Distance = model.Distance;
		shopModel.Telephone = model.Telephone;
		return shopModel;
	}

	/**
	 * download the PMH app
	 * 
	 * @param act
	 */
	public void downLoadPMH(Activity act, NotificationManager nManager)
	{
		// Without a network only a short toast is shown and no dialog is created.
		if (!NetUtil.isNetworkAvailable())
		{
			Toast.makeText(act, R.string.network_is_available, Toast.LENGTH_SHORT).show();
		}
		else
		{
			AppItem item = AppListService.instance().getPMH();
			// The app item comes from AppListService, and its AppSign and the fixed string "1.1"
			// are handed to the dialog before doNewApp is called.
			DownAppDlg dlg = new DownAppDlg(act, "1.1", item.AppSign, nManager);
			dlg.doNewApp();
		}
	}
}
