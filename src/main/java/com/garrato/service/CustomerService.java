/*
 * Syncs merchant (customer) and shop lists between a server API and the local database, and reads
 * them back per city. Each server fetch sends a last-sync timestamp kept as a system item, keyed
 * per city for merchants and per city plus merchant for shops. The returned rows are inserted,
 * replaced or deleted by their status code, and the server's current time is stored only when the
 * save step reports success. City membership lives in relation tables, so deletes remove the city
 * link first and drop the row itself only when no other city still links it. Local reads gather a
 * city's IDs from a relation table, then query the model table with a quoted IN list.
 */
package com.garrato.service;

import android.database.Cursor;

import com.google.gson.reflect.TypeToken;
import com.rallefen.framework.app.JsonResult;
import com.rallefen.framework.business.model.AreaModel;
import com.rallefen.framework.business.model.SystemItem;
import com.rallefen.framework.business.service.BaseDataService;
import com.rallefen.framework.business.service.SystemItemService;
import com.rallefen.framework.location.LocateUtil;
import com.rallefen.framework.orm.DataAccessException;
import com.rallefen.framework.orm.DataManager;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.HttpClientUtil;
import com.garrato.library.GlobalApplication;
import com.garrato.model.CustomerModel;
import com.garrato.model.CustomerModelTemp;
import com.garrato.model.RelationForCityCoupon;
import com.garrato.model.RelationForCityCustomer;
import com.garrato.model.RelationForCityShop;
import com.garrato.model.ShopModel;
import com.garrato.model.ShopModelTemp;
import com.garrato.util.ConstantSet;
import com.garrato.util.DBUtil;
import com.garrato.util.ServerAPIConstant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CustomerService {
	/**
	 * Log tag passed to every EvtLog call in this class.
	 */
	private static final String TAG = "CustomerService";



	/**
	 * Suffix appended to area ID plus merchant ID to form the shop-list timestamp key, so it does
	 * not clash with the merchant-list key, which is the bare area ID.
	 */
	private static final String SHOP_LIST_LAST_TIME = "SHOP_LIST";

	/**
	 * Lazily created on the first call to instance(); every later call returns the same object.
	 */
	private static CustomerService INSTANCE = null;

	private CustomerService() {
	}

	public static CustomerService instance() {
		if (INSTANCE == null) {
			INSTANCE = new CustomerService();
		}
		return INSTANCE;
	}

	// 转义SQL字符串中的双引号
	private static String escapeSql(String value) {
		// Doubles each double quote so a value can sit inside a double-quoted SQL literal, e.g.
		// a"b becomes a""b. String.valueOf turns a null ID into the text null rather than
		// throwing.
		return String.valueOf(value).replace("\"", "\"\"");
	}

	/**
	 * 获取所选城市下载商家列表的最后服务器时间
	 * App版本默认为：
	 * LastTime="1970-01-01 00:00:00"即下载全部商品列表
	 * */
	private String getLastServerTimeCustomerList(final String areaId) {
		// The merchant-list key is the bare area ID. With no stored item, the default floor
		// timestamp is sent, which requests the full list.
		String MyLastTime = "1970-01-01 00:00:00";
		final SystemItem lastTime = SystemItemService.instance()
				.getSystemItem(areaId);
		if (lastTime != null) {
			MyLastTime = lastTime.ItemValue;
		}
		String DownAllTime = "1970-01-01 00:00:00";
		// The stored and floor values share one fixed-width format, so string order matches time
		// order. A stored value that sorts at or after the floor is used; anything that sorts
		// earlier is replaced by the floor.
		int iRs = MyLastTime.compareToIgnoreCase(DownAllTime);//string 的比较
		return iRs >= 0 ? MyLastTime : DownAllTime;
	}
	
	/**
	 * 保存所选城市下载商家列表的最后服务器时间
	 * */
	private void saveLastServerTimeCustomerList(String areaId,
			String lastServerTime) {
		SystemItem lastTime = new SystemItem();
		// Overwrites the item keyed by the area ID, which getLastServerTimeCustomerList reads on
		// the next fetch.
		lastTime.ItemKey = areaId;
		lastTime.ItemValue = lastServerTime;
		SystemItemService.instance().saveSystemItem(lastTime);
	}
	
	/**
	 * 获取所选商家下载门店列表的最后服务器时间
	 * */
	private String getLastServerTimeShopList(String areaId, String merchantID) {
		String lastServerTime = "1970-01-01 00:00:00";
		final SystemItem lastTime = SystemItemService.instance()
				.getSystemItem(areaId + merchantID + SHOP_LIST_LAST_TIME);
		if (lastTime != null) {
			EvtLog.d(TAG, "当前有系统时间:  " + lastTime.ItemValue);
			lastServerTime = lastTime.ItemValue;
		}else{
			EvtLog.d(TAG, "当前没有系统时间:  ");
		}
		return lastServerTime;
	}

	/**
	 * 保存所选商家下载门店列表的最后服务器时间
	 */
	private void saveLastServerTimeShopList(String areaId, String merchantID,
			String lastServerTime) {
		SystemItem lastTime = new SystemItem();
		// Must build the same key as getLastServerTimeShopList, or the next fetch would not find
		// this time.
		lastTime.ItemKey = areaId + merchantID + SHOP_LIST_LAST_TIME;
		lastTime.ItemValue = lastServerTime;
		SystemItemService.instance().saveSystemItem(lastTime);
	}


	// 按分号拆分电话号码，生成拨打列表
	public ArrayList<String> getTelephoneArray(String telephones) {
		ArrayList<String> telephoneList = new ArrayList<String>();
		// Null or empty input gives an empty list rather than null, so callers can bind it
		// directly.
		if (telephones == null || telephones.equals("")) {
			return telephoneList;
		}

		// Splitting "a; b;" gives two entries, because split drops trailing empty strings. Each
		// entry is trimmed and prefixed with the dial label.
		String[] str = telephones.split(";");

		for (int i = 0; i < str.length; i++) {
			str[i] = str[i].trim();
			telephoneList.add("拨打: " + str[i]);
		}

		return telephoneList;
	}

	// 根据MerchantID查找Customer
	public CustomerModel getCustomerByMerchantId(final String merchantId) {
		// A null ID returns null without touching the database. A query failure also yields null,
		// so callers cannot tell "not found" from "error".
		if (merchantId == null) {
			return null;
		}

		CustomerModel customer = null;

		DataManager dm = DBUtil.getDataManager();
		try {
			dm.open();
			// Returns one CustomerModel matched on merchant_id; the manager is closed in finally
			// whether or not the query succeeds.
			customer = dm.get(CustomerModel.class, "merchant_id = ?",
					new String[] { merchantId });

		} catch (DataAccessException e) {
			EvtLog.e(TAG, e);
			customer = null;
		} finally {
			dm.close();
		}

		return customer;
	}

	/**
	 * 获取某一城市的所有有优惠券的商家列表
	 */
	public ArrayList<CustomerModel> getCustomerListFromLocal(AreaModel city,
			boolean bNeedPrint) {
		EvtLog.d(TAG, "getCustomerListFromLocal, " + city.AreaName);
		List<CustomerModel> list = null;
		List<RelationForCityCustomer> rels = null;
		DataManager dm = DBUtil.getDataManager();
		try {
			dm.open();
			// First pass: collect the merchant IDs linked to this city. The manager is closed and
			// later reopened for the second query.
			rels = dm.getList(RelationForCityCustomer.class, true,
					"area_id = ?", new String[] { city.AreaID }, null, null,
					null, null);
		} catch (DataAccessException e) {
			EvtLog.e(TAG, e);

		} finally {
			dm.close();
		}

		// Returning early also protects the list builder below, which reads rels.get(i) even when
		// the loop body never runs.
		if (rels == null || rels.size() == 0) {
			return null;
		}

		StringBuffer sb = new StringBuffer("(");
		int i = 0;
		// Every ID but the last gets a trailing comma, and the last closes the list. Three
		// relations give ("m1", "m2", "m3").
		for (i = 0; i < rels.size() - 1; i++) {
			sb.append("\"" + escapeSql(rels.get(i).MerchantID) + "\", ");
		}

		sb.append("\"" + escapeSql(rels.get(i).MerchantID) + "\")");
		Integer coupontype = CustomerModel.COUPON_TYPE_ELECTRONIC;
		// Print coupons are selected when bNeedPrint is set; otherwise electronic coupons are.
		if (bNeedPrint) {
			coupontype = CustomerModel.COUPON_TYPE_PRINT;
		}
		try {
			dm.open();
			// Matches merchants in the city's ID list with the chosen coupon type, ordered by the
			// order_by column descending.
			list = dm.getList(CustomerModel.class, true, "merchant_id in "
					+ sb.toString() + " and coupon_type = ?",
					new String[] { coupontype.toString() }, null, null,"order_by desc",null);
		} catch (DataAccessException e) {
			EvtLog.e(TAG, e);
			return null;
		} finally {
			dm.close();
		}
		return list == null ? null : new ArrayList<CustomerModel>(list);
	}

	/**
	 * Overwrites MerchantID on every shop with the merchant the list was requested for; a null
	 * list or ID leaves everything unchanged.
	 */
	private void fixedMerchantIDForShopList(final List<ShopModel> shopList,
			final String merchantID) {
		if (shopList == null || merchantID == null) {
			return;
		}

		for (int i = 0; i < shopList.size(); i++) {
			ShopModel shop = shopList.get(i);
			shop.MerchantID = merchantID;
		}
	}
	
	/**
	 * Stamps each shop with the requested area ID, matching the relation rows saveShop creates.
	 */
	private void fixedAreaIDForShopList(final List<ShopModel> shopList,
			final String areaID) {
		if (shopList == null || areaID == null) {
			return;
		}

		for (int i = 0; i < shopList.size(); i++) {
			ShopModel shop = shopList.get(i);
			shop.AreaID = areaID;
		}
	}

	/**
	 * 某一商家下的所有店铺 若有新的－－》新增 若在状态，则更新 若状态为删除，则删除
	 */
	private boolean saveShopList(List<ShopModel> shopList, AreaModel city) {
		EvtLog.d(TAG, "saveShops");
		boolean bSaveOk = false;
		// A null list or city returns false, and so does an empty list, since no shop sets
		// bSaveOk. The caller therefore does not advance the shop timestamp when the server sends
		// nothing.
		if (shopList == null || city == null) {
			EvtLog.w(TAG, "saveShops, empty shoplist or city null");
			return bSaveOk;
		}

		EvtLog.d(TAG, "saveShops, area: " + city.AreaName + ", shopsize: "
				+ shopList.size());

		ShopModel shop = null;
		DataManager dm = DBUtil.getDataManager();
		// All shops share one manager and transaction. The result is true if at least one saveShop
		// call succeeded, even when others failed.
		dm.beginTransaction();
		for (int i = 0; i < shopList.size(); i++) {
			shop = shopList.get(i);
			boolean bRet = saveShop(shop, city, dm);
			if (bRet) {
				bSaveOk = true;
			}
		}
		dm.endTransaction();
		return bSaveOk;
	}

	private boolean deleteShopFromRelation(ShopModel shop, AreaModel city,
			DataManager dm) {
		// Removes only this city's link for the shop; links to other cities stay.
		return dm.delete(RelationForCityShop.class,
				"area_id = ? and shop_id = ?", new String[] { city.AreaID,
						shop.ShopID });
	}

	private boolean deleteShopFromLocal(ShopModel shop, DataManager dm) {
		boolean bRet = true;

		try {
			// Looks for links to any city. This must run after deleteShopFromRelation; otherwise
			// this city's own link would still exist and the shop row would be kept.
			List<RelationForCityShop> rs = dm.getList(
					RelationForCityShop.class, "Shop_ID=?",
					new String[] { shop.ShopID });
			// 该门店已没有任何城市关系时才删除门店
			if (rs == null || rs.size() == 0) {
				dm.delete(ShopModel.class, "Shop_ID=?",
						new String[] { shop.ShopID });
			}

		} catch (DataAccessException e) {
			bRet = false;
			EvtLog.e(TAG, e);
		}

		return bRet;
	}

	/**
	 * 直接更新即可（先删除再插入）
	 */
	private boolean updateShopToLocal(ShopModel shop, DataManager dm) {
		boolean bRet = true;

		try {
			// Replaces the whole row by deleting and then inserting, so no column of the old row
			// survives.
			dm.delete(ShopModel.class, "shop_id = ?",
					new String[] { shop.ShopID });
			dm.insert(shop);
		} catch (DataAccessException e) {
			bRet = false;
			EvtLog.e(TAG, e);
		}

		return bRet;
	}

	private boolean updateShopToRelation(ShopModel shop, AreaModel city,
			DataManager dm) {
		boolean bRet = true;

		try {
			// Deleting the area and shop pair before inserting leaves exactly one relation row per
			// pair, even when the shop was found locally but had no link to this city yet.
			RelationForCityShop rel = generateRelation(shop, city);
			dm.delete(RelationForCityShop.class,
					"area_id = ? and shop_id = ?", new String[] { rel.AreaID,
							rel.ShopID });
			dm.insert(rel);
		} catch (DataAccessException e) {
			bRet = false;
			EvtLog.e(TAG, e);
		}

		return bRet;
	}

	public boolean saveShop(ShopModel shop, AreaModel city, DataManager dm) {
		boolean bRet = false;

		if (shop == null || city == null) {
			return bRet;
		}

		EvtLog.d(TAG, "saveShop, status: " + shop.StatusCode + ", name: "
				+ shop.ShopName + ", id: " + shop.ShopID + ", city: "
				+ city.AreaName + ", " + city.AreaID);
		boolean bFind = findShopFromLocal(shop, dm);
		// Any status other than the OK value counts as a removal. A shop missing locally is then
		// simply skipped, and that counts as success.
		if ( shop.StatusCode.intValue() != ConstantSet.STATUS_OK_VALUE) {
			if (bFind) {
				// The && short-circuits, so the shop row is not deleted if the relation delete
				// returns false.
				bRet = deleteShopFromRelation(shop, city, dm)
						&& deleteShopFromLocal(shop, dm);
				EvtLog.d(TAG, "saveShop, delete");
			} else {
				bRet = true;
				// 本地没有，就不同步了
				EvtLog.d(TAG, "saveShop, not delete");
			}
		} else {
			if (bFind) {
				// Update and insert both write the shop row first and the city link second; a
				// failed row write skips the link.
				bRet = updateShopToLocal(shop, dm)
						&& updateShopToRelation(shop, city, dm);
				EvtLog.d(TAG, "saveShop, update");
			} else {
				bRet = insertShopToLocal(shop, dm)
						&& insertShopToRelation(shop, city, dm);
				EvtLog.d(TAG, "saveShop, insert");

			}
		}

		return bRet;
	}
	
	
	public boolean saveShopTemp(ShopModelTemp shopTemp, AreaModel city,
			DataManager dm) {
		boolean bRet = false;

		if (shopTemp == null || city == null) {
			return bRet;
		}

		EvtLog.d(TAG, "saveShop, status: " + shopTemp.StatusCode + ", name: "
				+ shopTemp.ShopName + ", id: " + shopTemp.ShopID + ", city: "
				+ city.AreaName + ", " + city.AreaID);

		try {
			// Any positive return from save counts as success.
			if (dm.save(shopTemp) > 0L) {
				bRet = true;
			}
		} catch (DataAccessException e) {
			EvtLog.e(TAG, e);
		} finally {
			// Closes the caller's manager in finally, so the manager must be reopened before it is
			// used again after this call.
			dm.close();
		}

		return bRet;
	}

	public boolean deleteLocalShop(ShopModel shop, AreaModel city) {
		boolean bRet = false;
		if (shop == null || city == null) {
			return bRet;
		}
		DataManager dm = DBUtil.getDataManager();
		// Uses the same order as the delete branch of saveShop: city link first, then the shop row
		// only if no other city links it.
		bRet = deleteShopFromRelation(shop, city, dm)
				&& deleteShopFromLocal(shop, dm);
		return bRet;
	}

	private boolean insertShopToRelation(ShopModel shop, AreaModel city,
			DataManager dm) {
		boolean bRet = true;
		try {
			RelationForCityShop rel = generateRelation(shop, city);
			dm.insert(rel);
		} catch (DataAccessException e) {
			bRet = false;
			EvtLog.e(TAG, e);
		}
		return bRet;
	}

	private boolean insertShopToLocal(ShopModel shop, DataManager dm) {
		boolean bRet = true;

		try {
			dm.insert(shop);
		} catch (DataAccessException e) {
			bRet = false;
			EvtLog.e(TAG, e);
		}

		return bRet;
	}

	/**
	 * 本地是否已有该门店
	 */
	private boolean findShopFromLocal(ShopModel shop, DataManager dm) {
		try {
			// A query failure is logged and treated as "not found", which sends saveShop down the
			// insert path.
			ShopModel tmp = dm.get(ShopModel.class, "shop_id = ?",
					new String[] { shop.ShopID });
			if (tmp != null && tmp.ShopID.equals(shop.ShopID)) {
				return true;
			}
		} catch (DataAccessException e) {
			EvtLog.e(TAG, e);
		}
		return false;
	}

	/**
	 * 获取某一城市的某一商家的所有店铺的列表
	 */
	public ArrayList<ShopModel> getShopListFromLocal(AreaModel city,CustomerModel customer) {
		List<ShopModel> list = null;
		List<RelationForCityShop> rels = null;
		DataManager dm = DBUtil.getDataManager();
		// Checked after the manager is obtained but before it is opened.
		if (city == null) {
			EvtLog.e(TAG, "getShopListFromLocal, but city is null", false);
			return null;
		}

		try {
			dm.open();
			// Gathers the shop IDs linked to the city; an empty result ends the method with null.
			rels = dm.getList(RelationForCityShop.class, "area_id = ?",
					new String[] { city.AreaID });

		} catch (DataAccessException e) {
			EvtLog.e(TAG, e);

		} finally {
			dm.close();
		}
		if (rels == null || rels.size() == 0) {
			EvtLog.w(TAG, "cannot get relation_for_city_shop");
			return null;
		}

		StringBuffer sb = new StringBuffer("(");
		int i = 0;
		for (i = 0; i < rels.size() - 1; i++) {
			sb.append("\"" + escapeSql(rels.get(i).ShopID) + "\", ");
		}
		// Same quoted-list construction as in getCustomerListFromLocal; two IDs give ("s1", "s2").
		sb.append("\"" + escapeSql(rels.get(i).ShopID) + "\")");

		try {
			dm.open();
			// Filters by the customer's merchant and coupon type as well as the city's shop IDs.
			// The database orders by the stored DISTANCE, and fixDistance may then recompute
			// distances and re-sort the list in memory.
			list = dm.getList(ShopModel.class, true, "merchant_id = ? and coupon_type = ? and shop_id in "
					+ sb.toString(), new String[] {customer.MerchantID,customer.CouponType.toString()}, null,
					null, "DISTANCE asc", null);
			fixDistance(list);
		} catch (DataAccessException e) {
			EvtLog.e(TAG, e);
			return null;
		} finally {
			dm.close();
		}

		return list == null ? null : new ArrayList<ShopModel>(list);
	}

	private void fixDistance(List<ShopModel> allShopsList) {
		AreaModel selectCity = BaseDataService.instance().getCurrentCity();
		// If any city information is missing, distances and database order stay as loaded.
		if (GlobalApplication.mCurrCity == null ||
				GlobalApplication.mCurrCity.AreaID == null||
				selectCity == null||selectCity.AreaID == null) {
			// 城市信息不全时不处理距离
		} else if (selectCity.AreaID.equals(GlobalApplication.mCurrCity.AreaID)) {
			// 计算和排序
			calculateDistance(allShopsList);
			// Runs only when the selected city is the city the app is currently in, so distances
			// are measured from the current position.
			sortByDistanceAsc(allShopsList);
		} else {
			for (int i = 0; i < allShopsList.size(); i++) {
				// For a different city, every shop gets Double.MAX_VALUE, so distances from the
				// current position are not compared against shops in another city.
				allShopsList.get(i).Distance = Double.MAX_VALUE;
			}
		}
	}

	private void calculateDistance(List<ShopModel> allShopsList) {
		// With either coordinate equal to NULL_POINT, nothing is recalculated and each shop keeps
		// the Distance it was loaded with.
		if (GlobalApplication.mAppCoorderLatitude != ConstantSet.NULL_POINT
				&& GlobalApplication.mAppCoorderLongitude != ConstantSet.NULL_POINT) {
			for (ShopModel shop : allShopsList) {
				// Distance in metres from the app's stored coordinates to the shop's latitude and
				// longitude.
				shop.Distance = (double) LocateUtil
						.calcDistanceInMeter(
								GlobalApplication.mAppCoorderLatitude,
								GlobalApplication.mAppCoorderLongitude,
								shop.Latitude, shop.Longitude);
			}
		}
	}

	private void sortByDistanceAsc(List<ShopModel> allShopsList) {
		if (allShopsList == null || allShopsList.size() == 0) {
			return;
		}

		Comparator<ShopModel> ascComparator = new Comparator<ShopModel>() {

			@Override
			public int compare(ShopModel object1, ShopModel object2) {
				// Nulls sort first. Equal distances return 0, and Collections.sort is stable, so
				// ties keep their database order.
				if (object1 == null)
					return -1;
				if (object2 == null)
					return 1;

				try {
					if (object1.Distance > object2.Distance)
						return 1;
					else if (object1.Distance < object2.Distance)
						return -1;
				} catch (Exception e) {
				}
				return 0;
			}

		};
		Collections.sort(allShopsList, ascComparator);
	}

	/**
	 * 获取某一城市某一商家下下属的店铺列表
	 */
	public List<ShopModel> getShopListFromServer(AreaModel city,
			CustomerModel cModel,double latitude,double Longitude) {

		String methodName = "Shop/GetChainShopList";
		String url = "";
		url = ServerAPIConstant.getAPIUrl(methodName);

		try {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();

			paramList.add(new BasicNameValuePair("AreaID", city.AreaID));
			paramList.add(new BasicNameValuePair("MerchantID",
					cModel.MerchantID));
			//参数设置
			paramList.add(new BasicNameValuePair("Latitude",String.valueOf(latitude)));
			paramList.add(new BasicNameValuePair("Longitude",String.valueOf(Longitude)));
			// Sends the per-city, per-merchant timestamp, so the server can return only changes
			// since the last successful save.
			paramList.add(new BasicNameValuePair("LastTime",
					getLastServerTimeShopList(city.AreaID, cModel.MerchantID)));
			paramList.add(new BasicNameValuePair("AppSign",
					"PYH"));

			// A null or non-OK result falls through and returns null, as does any exception.
			JsonResult jResult = HttpClientUtil.get(url, null, paramList);
			if (jResult != null && jResult.isOK()) {
				List<ShopModel> shopList = jResult.getData(
						"ShopList",
						new TypeToken<List<ShopModel>>() {
						}.getType());
				// The server's shop entries are stamped with the requested merchant and area
				// before saving, so stored rows and relations match what getShopListFromLocal
				// queries.
				fixedMerchantIDForShopList(shopList, cModel.MerchantID);
				fixedAreaIDForShopList(shopList, city.AreaID);
				
				boolean bRet = saveShopList(shopList, city);
				// The server's current time is stored only when at least one shop saved. The
				// fetched list is returned even if saving failed.
				if (bRet) {
					saveLastServerTimeShopList(city.AreaID, cModel.MerchantID,
							jResult.getDataString("ServerCurrentTime"));
				}
				return shopList;
			}
		} catch (Exception e) {
			EvtLog.e(TAG, e);
		}
		EvtLog.d(TAG, "getShopListFromServer catch end");
		return null;
	}

	/**
	 * 获取某一城市的所有有优惠券的商家列表
	 */
	public List<CustomerModel> getCustomerListFromServer(AreaModel city) {
		EvtLog.d(TAG, "getCustomerListFromServer, " + city.AreaName);
		String methodName = "Merchant/GetList";
		String url = ServerAPIConstant.getAPIUrl(methodName);

		try {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();

			paramList.add(new BasicNameValuePair("AreaID", city.AreaID));
			// Merchant lists use the area-only timestamp key, with the floor check applied.
			paramList.add(new BasicNameValuePair("LastTime",
					getLastServerTimeCustomerList(city.AreaID)));
			paramList.add(new BasicNameValuePair("AppSign",
					"PYH"));

			JsonResult jResult = HttpClientUtil.get(url, null, paramList);
			EvtLog.d(TAG, "getCustomerListFromServer, jsonResult.isOK() " + city.AreaName); 
			if (jResult != null && jResult.isOK()) {
				List<CustomerModel> customerList = jResult.getData(
						"MerchantList",
						new TypeToken<List<CustomerModel>>() {
						}.getType());

				// Null Detail values become empty strings before saving.
				fixDetail(customerList);
				//过滤一下，只保留电子卷
				List<CustomerModel> lsCoupon = getECoupons(customerList);
				
				EvtLog.d(TAG, "getCustomerListFromServer, saveCustomers " + city.AreaName); 
				// Only electronic-coupon merchants are saved and returned. saveCustomers returns
				// true for an empty list, so the timestamp still advances when no electronic
				// merchants arrive.
				boolean bRet = saveCustomers(lsCoupon, city);
				EvtLog.d(TAG, "getCustomerListFromServer, isOk "+bRet); 
				if (bRet) {
					saveLastServerTimeCustomerList(city.AreaID,
							jResult.getDataString("ServerCurrentTime"));
				}
				EvtLog.d(TAG, "getCustomerListFromServer end "); 
				return lsCoupon;
			}
		} catch (Exception e) {
			EvtLog.e(TAG, e);
		}

		EvtLog.d(TAG, "getCustomerListFromServer catch end");
		return null;
	}

	//过滤出电子卷
	private List<CustomerModel> getECoupons(
			List<CustomerModel> customerModels) {
		List<CustomerModel> result = new ArrayList<CustomerModel>();
		// Keeps merchants whose CouponType equals the electronic constant, preserving server
		// order.
		for( CustomerModel customerModel : customerModels){
			if(customerModel.CouponType.intValue() == CustomerModel.COUPON_TYPE_ELECTRONIC){
				result.add(customerModel);
			}
		}
		return result;
	}

	private void fixDetail(List<CustomerModel> customerModels) {
		if(customerModels == null ||customerModels.size() == 0){
			return;
		}
		for( CustomerModel customerModel : customerModels){
			if( customerModel.Detail == null ){
				customerModel.Detail = "";
			}
		}
	}

	/**
	 * 根据返回的商家列表来对本地Customer进行增删改操作，并更新关系表 -----
	 * 表现为更新一个城市优惠券列表时，每个商家自动更新
	 */
	public boolean saveCustomers(List<CustomerModel> customerList, AreaModel city) {
		EvtLog.d(TAG, "saveCustomers");
		boolean bSaveOk = true;

		// A null or empty list counts as success and opens no transaction.
		if (customerList == null||customerList.size()== 0) {
			return bSaveOk;
		}
		EvtLog.d(TAG, "saveCustomers, " + city.AreaName 
				+ ", " + customerList.size());

		CustomerModel customer = null;

		DataManager dm = DBUtil.getDataManager();
		dm.beginTransaction();
		for (int i = 0; i < customerList.size(); i++) {
			customer = customerList.get(i);
			// saveCustomer(AreaModel) returns false only for a null customer or city. So one null
			// entry in, for example, a three-item list stops the loop and rolls back every change
			// made before it.
			boolean bRet = saveCustomer(customer, city, dm);
			if (!bRet) {
				bSaveOk = false;
				break;
			}
		}

		if (bSaveOk) {
			dm.endTransaction();
		} else {
			dm.rollBack();
		}

		return bSaveOk;
	}

	/**
	 * 操作一个customer , 根据状态值进行增删改 ，并处理关系表
	 */
	public boolean saveCustomer(CustomerModel customer, String areaId,
			DataManager dm) {
		// Only AreaID is set, which is the only field of the city that the save path below reads.
		final AreaModel city = new AreaModel();
		city.AreaID = areaId;
		return saveCustomer(customer, city, dm);
	}
	
	/**
	 * 操作一个customerTemp，本地已有则更新，否则插入
	 */
	public long saveCustomerTemp(CustomerModelTemp customerTemp,
			DataManager dm) {
		long _id = 0;
		try {
			// Found by merchant_id, the existing _id is copied onto the new object so update
			// rewrites the same row. The method returns that _id after an update, or 0 after an
			// insert or a failure. It also closes the caller's manager.
			CustomerModelTemp model = dm.get(CustomerModelTemp.class,
					"merchant_id = ?", new String[] { customerTemp.MerchantID });
			if (model!= null) {
				customerTemp._id = model._id;
				dm.update(customerTemp);
				_id = model._id;
			} else {
				dm.insert(customerTemp);
			}

		} catch (DataAccessException e) {
			EvtLog.e(TAG, e);
		} finally{
			dm.close();
		}

		return _id;
	}

	// 各步骤的结果不影响返回值，参数有效即返回true
	public boolean saveCustomer(CustomerModel customer, AreaModel city,
			DataManager dm) {
		boolean bRet = true;
		// The return value is false only for null arguments; failures of the individual steps
		// below are logged but do not change it.
		if (customer == null || city == null) {
			return false;
		}

		boolean bFind = findCustomerFromLocal(customer, dm);
		if (customer.StatusCode.intValue() != ConstantSet.STATUS_OK_VALUE) {
			if (bFind) {
				// Coupons for this merchant in this city are removed only if the city link was
				// deleted. The merchant row is then deleted only if no other city still links it.
				if (deleteCustomerFromRelation(customer, city, dm)) {
					deleteCustomerCoupons(customer, city, dm);
				}
				deleteCustomerFromLocal(customer, dm);
			}
		} else {
			if (bFind) {
				// A found merchant has its row replaced, then its city link rewritten. A new
				// merchant is inserted and linked. A failed row write skips the link.
				if (updateCustomerToLocal(customer, dm)) {
					updateCustomerToRelation(customer, city, dm);
				}
			} else {
				if (insertCustomerToLocal(customer, dm)) {
					insertCustomerToRelation(customer, city, dm);
				}
			}
		}

		return bRet;
	}

	
	public boolean deleteCustomerFromLocalTemp(ArrayList<CustomerModel> list,
			DataManager dm) {
		String merchantIDs = "";
		boolean bRet = true;
		if (list != null) {
			try {
				// 每个商户一个占位符
				String marks = "";
				ArrayList<String> ids = new ArrayList<String>();
				for( CustomerModel customer : list ){
					merchantIDs += "'" + customer.MerchantID + "',";
					marks += ",?";
					ids.add(customer.MerchantID);
				}

				// An empty list leaves merchantIDs empty, so nothing is deleted. The quoted
				// merchantIDs string only feeds the log; the delete binds the IDs through
				// placeholders.
				if (!"".equals(merchantIDs)) {
					merchantIDs = merchantIDs.substring(0,
							merchantIDs.lastIndexOf(','));
					dm.delete(CustomerModelTemp.class, "merchant_id not in ( " + marks.substring(1) + " )",
							ids.toArray(new String[ids.size()]));
				}
				EvtLog.d(TAG, merchantIDs);
			} catch (Exception e) {
				EvtLog.e(TAG, e);
				bRet = false;
			}
		}
		return bRet;
	}
	
	public boolean deleteShopFromLocalTemp(ArrayList<CustomerModel> list,
			DataManager dm) {
		String merchantIDs = "";
		boolean bRet = true;
		if (list != null) {
			try {
				// 每个商户一个占位符
				String marks = "";
				ArrayList<String> ids = new ArrayList<String>();
				for( CustomerModel customer : list ){
					merchantIDs += "'" + customer.MerchantID + "',";
					marks += ",?";
					ids.add(customer.MerchantID);
				}

				if (!"".equals(merchantIDs)) {
					merchantIDs = merchantIDs.substring(0,
							merchantIDs.lastIndexOf(','));
					// Same rule as deleteCustomerFromLocalTemp, applied to temp shops: rows whose
					// merchant is not listed are removed.
					dm.delete(ShopModelTemp.class, "merchant_id not in ( " + marks.substring(1) + " )",
							ids.toArray(new String[ids.size()]));
				}
				EvtLog.d(TAG,"delete Shop From LocalTemp where: "+ merchantIDs);
			} catch (Exception e) {
				EvtLog.e(TAG, e);
				bRet = false;
			}
		}
		return bRet;
	}

	private boolean findCustomerFromLocal(CustomerModel customer, DataManager dm) {
		boolean bRet = false;
		try {
			// Like findShopFromLocal, an error counts as "not found", which leads to an insert.
			CustomerModel tmp = dm.get(CustomerModel.class,
					"merchant_id = ?", new String[] { customer.MerchantID });
			if (tmp != null && tmp.MerchantID.equals(customer.MerchantID)) {
				bRet = true;
			}
		} catch (DataAccessException e) {
			bRet = false;
			EvtLog.e(TAG, e);
		}
		return bRet;
	}

	private boolean insertCustomerToLocal(CustomerModel customer, DataManager dm) {
		EvtLog.d(TAG, "insertCustomerToLocal, " + customer.MerchantID); 
		boolean bRet = true;
		try {
			dm.insert(customer);
		} catch (DataAccessException e) {
			bRet = false;
			EvtLog.e(TAG, e);
		} 

		return bRet;
	}

	private boolean deleteCustomerFromLocal(CustomerModel customer,
			DataManager dm) {
		boolean bRet = true;
		// The NOT EXISTS subquery deletes the merchant only when no city relation row for it
		// remains. That is why the relation delete must run first.
		String sql = "DELETE FROM customer_model WHERE Merchant_ID=\""
				+ escapeSql(customer.MerchantID)
				+ "\" and not exists (SELECT * from relation_for_city_customer where relation_for_city_customer.Merchant_ID = customer_model.Merchant_ID)";
		EvtLog.d(TAG, "deleteCustomerFromLocal, " + sql);
		dm.execSQL(sql);
		return bRet;
	}

	private boolean updateCustomerToLocal(CustomerModel customer, DataManager dm) {
		boolean bRet = true;
		EvtLog.d(TAG, "updateCustomerToLocal, " + customer.MerchantID );

		try {
			// Delete-then-insert replaces the row wholesale by merchant_id.
			dm.delete(CustomerModel.class,
					"merchant_id = ?", new String[] { customer.MerchantID });
			dm.insert(customer);
		} catch (DataAccessException e) {
			bRet = false;
			EvtLog.e(TAG, e);
		} 

		return bRet;
	}

	private boolean insertCustomerToRelation(CustomerModel customer,
			AreaModel city, DataManager dm) {
		EvtLog.d(TAG, "insertCustomerToRelation, " + customer.MerchantID);
		boolean bRet = true;
		try {
			RelationForCityCustomer rel = generateRelation(customer, city);
			dm.insert(rel);
		} catch (DataAccessException e) {
			bRet = false;
			EvtLog.e(TAG, e);
		}
		return bRet;
	}

	private boolean deleteCustomerFromRelation(CustomerModel customer,
			AreaModel city, DataManager dm) {
		EvtLog.d(TAG, "deleteCustomerFromRelation, " + customer.MerchantID + ", " + city.AreaID 
				);
		// Removes the link for this city only.
		return dm.delete(RelationForCityCustomer.class,
				"area_id = ? and merchant_id = ?", new String[] { city.AreaID,
						customer.MerchantID });
	}

	private boolean deleteCustomerCoupons(CustomerModel customer,
			AreaModel city, DataManager dm) {
		EvtLog.d(TAG, "deleteCustomerCoupons, " + customer.MerchantID + ", " + city.AreaID); 
		// Coupon IDs are collected before their city links are deleted, because getCouponIds joins
		// through those links.
		String delCouponIds = getCouponIds(customer, city, dm); // (c1, c2, c3)
		EvtLog.d(TAG, "deleteCustomerCoupons, delete: " + delCouponIds);
		String sql = "delete from relation_for_city_coupon where Area_ID=\""
				+ escapeSql(city.AreaID) + "\" and Coupon_ID in " + delCouponIds;
		EvtLog.d(TAG, "deleteCustomerCoupons, " + sql);
		dm.execSQL(sql);

		// 是否有将要删除的优惠卷同时和其他城市关联 (c2)
		String notDelCouponIds = "(";
		try {
			// Any coupon still linked after this city's links are gone belongs to another city.
			// Example: with c1, c2 and c3, where c2 is also linked elsewhere, the kept list is
			// ("c2"), and only c1 and c3 are removed from coupon_model and collect_info.
			List<RelationForCityCoupon> rs = dm.getList(
					RelationForCityCoupon.class, "Coupon_ID in "
							+ delCouponIds, null);
			if (rs != null) {
				EvtLog.d(TAG, "count: " + rs.size());
				for (int i = 0; i < rs.size(); i++) {
					if (i == rs.size() - 1) {
						notDelCouponIds += "\"" + escapeSql(rs.get(i).CouponID) + "\"";
					} else {
						notDelCouponIds += "\"" + escapeSql(rs.get(i).CouponID) + "\", ";
					}
				}
			}

			notDelCouponIds += ")";
			EvtLog.d(TAG, "deleteCustomerCoupons, not delete: "
					+ notDelCouponIds);
		} catch (DataAccessException e) {
			EvtLog.e(TAG, e);
			// Returns false if the remaining-link query fails, after this city's coupon links were
			// already deleted and before any coupon or collect row is touched.
			return false;
		}

		sql = "delete from coupon_model where Coupon_ID in " + delCouponIds
				+ " and Coupon_ID not in " + notDelCouponIds;
		EvtLog.d(TAG, "deleteCustomerCoupons, " + sql);
		dm.execSQL(sql);

		sql = "delete from collect_info where Coupon_ID in " + delCouponIds
				+ " and Coupon_ID not in " + notDelCouponIds;
		EvtLog.d(TAG, "deleteCustomerCoupons, " + sql);
		dm.execSQL(sql);
		return true;
	}

	private String getCouponIds(CustomerModel customer, AreaModel city,
			DataManager dm) {
		// Selects IDs of this merchant's coupons that are linked to this city; the single selected
		// column is why index 0 is read below.
		String sql = "select coupon_model.Coupon_ID "
				+ "from coupon_model, relation_for_city_coupon "
				+ "where coupon_model.Coupon_ID=relation_for_city_coupon.Coupon_ID "
				+ "and coupon_model.Merchant_ID=\"" + escapeSql(customer.MerchantID)
				+ "\" and relation_for_city_coupon.Area_ID=\"" + escapeSql(city.AreaID)
				+ "\"";
		EvtLog.d(TAG, "getCouponIds, " + sql);

		Cursor c = dm.rawQuery(sql);
		EvtLog.d(TAG, "getCouponIds, result count: " + c.getCount());
		StringBuffer sb = new StringBuffer("(");
		if (c.moveToFirst()) {
			do {
				int columnIndex = 0;
				EvtLog.d(TAG, "getCouponIds, Coupon_ID columnIndex: " + columnIndex);
				// isLast decides whether a separator follows; two rows give ("c1", "c2"). With no
				// rows the result is ().
				if (c.isLast()) {
					sb.append("\"" + escapeSql(c.getString(columnIndex)) + "\"");
				} else {
					sb.append("\"" + escapeSql(c.getString(columnIndex)) + "\", ");
				}
			} while (c.moveToNext());
		}

		// The cursor is closed before returning, so only the built string leaves this method.
		c.close();
		sb.append(")");

		return sb.toString();
	}

	private boolean updateCustomerToRelation(CustomerModel customer,
			AreaModel city, DataManager dm) {
		EvtLog.d(TAG, "updateCustomerToRelation, " + customer.MerchantID + ", " + city.AreaID); 
		boolean bRet = true;
		try {
			RelationForCityCustomer rel = generateRelation(customer, city);
			// Delete-then-insert keeps exactly one relation row per area and merchant pair across
			// repeated syncs.
			dm.delete(RelationForCityCustomer.class,
					"area_id = ? and merchant_id = ?", new String[] { rel.AreaID,
							rel.MerchantID });
			dm.insert(rel);
		} catch (DataAccessException e) {
			bRet = false;
			EvtLog.e(TAG, e);
		}

		return bRet;
	}

	private RelationForCityCustomer generateRelation(CustomerModel customer,
			AreaModel city) {
		// Builds an unsaved relation row from the city's AreaID and the merchant's ID.
		RelationForCityCustomer rel = new RelationForCityCustomer();
		rel.AreaID = city.AreaID;
		rel.MerchantID = customer.MerchantID;
		return rel;
	}

	private RelationForCityShop generateRelation(ShopModel shop,
			AreaModel city) {
		// Shop counterpart of the overload above; the caller inserts it.
		RelationForCityShop rel = new RelationForCityShop();
		rel.AreaID = city.AreaID;
		rel.ShopID = shop.ShopID;
		return rel;
	}

}
