/*
 * Keeps the app's reference data (areas, trades and scopes) in a local database and answers
 * lookups on it. getBaseDataFromServer fetches changes since the last stored server time and
 * merges each list through saveCity, saveTrade and saveScope. Each of these merges runs in its own
 * transaction, and the time is stored only if all three succeed. Area IDs grow four characters per
 * level, so SQL LIKE patterns of underscores pick provinces (four characters) or cities (eight),
 * and getAreaName cuts prefixes the same way. The current city is cached in a field, persisted as
 * a system item and announced by broadcast when it changes.
 */
package com.rallefen.framework.business.service;

import android.content.ContentValues;
import android.content.Intent;

import com.google.gson.reflect.TypeToken;
import com.rallefen.framework.app.JsonResult;
import com.rallefen.framework.app.PDWApplicationBase;
import com.rallefen.framework.business.model.AreaModel;
import com.rallefen.framework.business.model.ScopeModel;
import com.rallefen.framework.business.model.SystemItem;
import com.rallefen.framework.business.model.TradeModel;
import com.rallefen.framework.business.util.DBUtil;
import com.rallefen.framework.business.util.ServerAPIConstant;
import com.rallefen.framework.orm.DataAccessException;
import com.rallefen.framework.orm.DataManager;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.HttpClientUtil;
import com.rallefen.framework.util.MessageException;
import com.rallefen.framework.util.PackageUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 基础数据服务。
 * 城市、行业、业务维
 */
public class BaseDataService {
	/**
	 * Read from the package config "AppSign" key in the constructor; sent with server requests and
	 * used to build the API URL.
	 */
	private String mAppSign;
	private static final String TAG = "BaseDataService";
	
	private BaseDataService() {
		init(PackageUtil.getConfigString("AppSign"));
	}
	
	private static BaseDataService INSTANCE;
	/**
	 * Lazily builds the single shared instance on first call; the constructor reads the config at
	 * that moment.
	 */
	public static BaseDataService instance() {
		if (INSTANCE == null) {
			INSTANCE = new BaseDataService();
		}
		return INSTANCE;
	}
		
	private void init(String appSign) {
		mAppSign = appSign;
	}
	
	/**
	 * Guards server calls: if the config held no AppSign, the request is refused with a
	 * MessageException before any URL is built.
	 */
	private void checkInit() throws MessageException {
		if (mAppSign == null) {
			throw new MessageException("please invoke init() to set appsign first.");
		}
	}
	
// CurrentCity
	
	private AreaModel mCurrentChooseCity;
	/**
	 * Carried in the "action" extra of the broadcast sent by setCurrentCity, so receivers can tell
	 * a city change from other actions sent under the same intent name.
	 */
	public static final String ACTION_CITY_CHANGED = "CityService.City_Changed";
	
	public AreaModel getCurrentCity() {
		return getCurrentCity(true);
	}
	
	/**
	 * Returns the cached city when one is set; otherwise it resolves the stored area ID through
	 * getCityFromAreaId and caches the result. With defaultreturn true and nothing stored, it
	 * stores the fixed default ID and returns a city built from the fixed ID and name. With false
	 * it returns null.
	 */
	public AreaModel getCurrentCity(boolean defaultreturn) {
		if (mCurrentChooseCity != null) {
			return mCurrentChooseCity;
		}
		
		SystemItem item = SystemItemService.instance().getSystemItem("KEY_CURRENT_CITY_NAME");
		if (item == null) {
			if (defaultreturn) {
				item = new SystemItem();
				item.ItemKey = "KEY_CURRENT_CITY_NAME";
				item.ItemValue = "00040015";
				SystemItemService.instance().saveSystemItem(item);
				mCurrentChooseCity = new AreaModel();
				mCurrentChooseCity.AreaID = "00040015";
				mCurrentChooseCity.AreaName = "深圳";
				return mCurrentChooseCity;	
			}
			return null;
		}
		
		// Can be null if the stored ID is missing from the table and is not the fixed default ID;
		// the cache then stays empty and the next call repeats the lookup.
		mCurrentChooseCity = getCityFromAreaId(item.ItemValue);
		return mCurrentChooseCity;		
	}
	
	/**
	 * Persists first, then broadcasts, then replaces the cache; a null city throws at the log line
	 * before anything is saved.
	 */
	public void setCurrentCity(AreaModel city) {
		EvtLog.d(TAG, "setCurrentCity, " + city.AreaID + ", " + city.AreaName);
		SystemItem item = new SystemItem();
		item.ItemKey = "KEY_CURRENT_CITY_NAME";
		item.ItemValue = city.AreaID;
		SystemItemService.instance().saveSystemItem(item);
		
		{
			Intent intent = new Intent("TestCustomBroadCast");  
			intent.putExtra("action", ACTION_CITY_CHANGED);
			PDWApplicationBase.CONTEXT.sendBroadcast(intent);
		}
		
		mCurrentChooseCity = city;
	}
		
	public AreaModel getCityFromCityName(String cityName) {
		AreaModel rs = null;
		if (cityName == null) {
			return rs;
		}
		DataManager dataManager = DBUtil.getDataManager();
		try {
			dataManager.open();
			// Matches the name as a substring, limited to IDs of exactly eight characters (each
			// underscore matches one character), so only city-level rows qualify; one matching row
			// is returned.
			rs = dataManager.get(AreaModel.class, "Area_Name like ? and Area_ID like \"________\"", new String[]{"%" + cityName + "%"});
		} catch (DataAccessException e) {
			EvtLog.e(TAG, e);
		} finally {
			dataManager.close();
		}
		
		// When the table has no match, for example before the first server sync, the one fixed
		// city can still be resolved by name.
		if (rs == null) {
			if (cityName.equals("深圳")) {
				rs = new AreaModel();
				rs.AreaID = "00040015";
				rs.AreaName = "深圳";
				rs.AreaPinyin = "shenzhen";
			}
		}
		
		return rs;
	}
	
	public AreaModel getCityFromAreaId(String areaId) {
		AreaModel rs = null;
		if (areaId == null) {
			return rs;
		}
		DataManager dataManager = DBUtil.getDataManager();
		try {
			dataManager.open();
			rs = dataManager.get(AreaModel.class, "area_id = ?", new String[]{areaId});
		} catch (DataAccessException e) {
			EvtLog.e(TAG, e);
		} finally {
			dataManager.close();
		}
		
		if (rs == null) {
			// Same fallback as getCityFromCityName, keyed by the fixed ID.
			if (areaId.equals("00040015")) {
				rs = new AreaModel();
				rs.AreaID = "00040015";
				rs.AreaName = "深圳";
				rs.AreaPinyin = "shenzhen";
			}
		}
		
		return rs;
	}
	
// ProvinceCity
	public String getLastServerTime() {
		// With no stored time, the earliest date is sent as LastTime.
		SystemItem item = SystemItemService.instance().getSystemItem("SERVER_TIME_GET_CITY");
		if (item == null) {
			return "1970-01-01";
		}
		return item.ItemValue;
	}

	/**
	 * Synchronized so two syncs on the shared instance do not interleave. Returns true only when
	 * the server answered OK and all three lists merged. Exceptions thrown inside the try are
	 * logged and give false, while checkInit's exception propagates to the caller.
	 */
	public synchronized boolean getBaseDataFromServer() throws MessageException {
		boolean rs = false;
		EvtLog.d(TAG, "getBaseDataFromServer");
		checkInit();
		String url = ServerAPIConstant.getAPIUrl(mAppSign, "Sys/GetBaseData");
		
		JsonResult jsonResult = null;
		try {
			List<NameValuePair> getParams = new ArrayList<NameValuePair>();
			getParams.add(new BasicNameValuePair("LastTime", getLastServerTime()));
			getParams.add(new BasicNameValuePair("AppSign", mAppSign));
			
			jsonResult = HttpClientUtil.get(url, null, getParams);
			
			EvtLog.d(TAG, "getBaseDataFromServer, server responsed");
			
			if (jsonResult != null && jsonResult.isOK()) {
				List<AreaModel> cities = jsonResult.getData("AreaList", new TypeToken<List<AreaModel>>(){}.getType());
				boolean isCitysOk = saveCity(cities);
				
				List<TradeModel> trades = jsonResult.getData("TradeList", new TypeToken<List<TradeModel>>(){}.getType());
				boolean isTradeOk = saveTrade(trades);
				
				List<ScopeModel> scopes = jsonResult.getData("ScopeList", new TypeToken<List<ScopeModel>>(){}.getType());
				boolean isScopeOk = saveScope(scopes);
				
				// If any merge fails, the time is not advanced, so the next sync asks again from
				// the older time and the same changes are fetched again. Lists that did merge are
				// then re-applied; IDs that already exist take the update path.
				if (isCitysOk && isTradeOk && isScopeOk) {
					// save lasttime
					SystemItem item = new SystemItem();
					item.ItemKey = "SERVER_TIME_GET_CITY";
					// The server's own clock, not the device's, becomes the next LastTime.
					item.ItemValue = jsonResult.getDataString("ServerCurrentTime");
					SystemItemService.instance().saveSystemItem(item);
					rs = true;
					EvtLog.d(TAG, "save LastServerTime");
				}
			}
		} catch (Exception e) {
			EvtLog.e(TAG, e);
		}
		return rs;
	}
		
	/**
	 * 获得本地省份列表
	 * 
	 * @return
	 */
	public ArrayList<AreaModel> getProvinceFromLocal() {
		// Provinces are the rows whose area_id is exactly four characters, sorted by order_by
		// descending. Returns null on a database error.
		EvtLog.d(TAG, "getProvinceFromLocal");
		List<AreaModel> rs = null;
		DataManager dataManager = DBUtil.getDataManager();
		
		try {
			dataManager.open();
			rs = dataManager.getList(AreaModel.class, true, "area_id like ?", new String[]{"____"}, null, null,
					"order_by desc", null);
		} catch (DataAccessException e) {
			EvtLog.e(TAG, e);
			return null;
		} finally {
			dataManager.close();
		}
		
		return new ArrayList<AreaModel>(rs);
	}
	
	/**
	 * 获得本地省份下城市列表
	 * 
	 * @param province
	 * @return
	 */
	public ArrayList<AreaModel> getProvinceCityFromLocal(AreaModel province) {
		EvtLog.d(TAG, "getProvinceCityFromLocal, " + province.AreaID + ", " + province.AreaName);
		List<AreaModel> rs = null;
		DataManager dataManager = DBUtil.getDataManager();
		
		try {
			dataManager.open();
			// Children of a province are its ID followed by exactly four more characters, so a
			// four-character province gives eight-character city IDs and deeper levels are
			// excluded. Returns null on a database error.
			rs = dataManager.getList(AreaModel.class, true, "area_id like ?", new String[]{province.AreaID + "____"}, null, 
					null, "order_by desc", null);
		} catch (DataAccessException e) {
			EvtLog.e(TAG, e);
			return null;
		} finally {
			dataManager.close();
		}
		
		return new ArrayList<AreaModel>(rs);
	}
		
	private final static int IS_HOT = 1;
	/**
	 * 获得热门城市
	 * 
	 * @return
	 */
	public ArrayList<AreaModel> getHotCity() {
		EvtLog.d(TAG, "getHotCity");
		List<AreaModel> rs = null;
		DataManager dataManager = DBUtil.getDataManager();
		
		try {
			dataManager.open();
			// City-level (eight-character) rows flagged hot; IS_HOT is bound as the string "1".
			// Returns null on a database error.
			rs = dataManager.getList(AreaModel.class, true, "area_id like \"________\" and is_hot_city = ?", 
					new String[]{new Integer(IS_HOT).toString()}, null, null, 
					"order_by desc", null);
		} catch (DataAccessException e) {
			EvtLog.e(TAG, e);
		} finally {
			dataManager.close();
		}
		
		if (rs == null) {
			return null;
		}
		return new ArrayList<AreaModel>(rs);
	}
	
	/**
	 * 依据城市拼音搜索城市
	 * 
	 * @param cityPinyin
	 * @return
	 */
	public ArrayList<AreaModel> searchCityByPinyin(String cityPinyin) {
		List<AreaModel> rs = null;
		DataManager dataManager = DBUtil.getDataManager();
		
		try {
			dataManager.open();
			// Matches the text anywhere in the pinyin, at any area level.
			rs = dataManager.getList(AreaModel.class, "area_pinyin like ?", 
					new String[]{"%" + cityPinyin + "%"});
		} catch (DataAccessException e) {
			EvtLog.e(TAG, e);
		} finally {
			dataManager.close();
		}
		
		if (rs == null) {
			return null;
		}
		return new ArrayList<AreaModel>(rs);
	}
	
	/*
	 * save
	 */
	/**
	 * 保存省份城市
	 * 
	 * @param cityList
	 * @return
	 */
	private boolean saveCity(List<AreaModel> cityList) {
		// Merges a server area list in one transaction. StatusCode 1 means keep: update if the ID
		// exists locally, else insert. Any other code means delete the row if it is present. An
		// empty or null list counts as success and writes nothing.
		EvtLog.d(TAG, "saveCity");
		
		if (cityList == null ||  cityList.size() == 0) {
			EvtLog.w(TAG, "saveCity end, empty list");
			return true;
		}
		
		boolean isOk = true;
		boolean isAllOk = true;
		DataManager dataManager = DBUtil.getDataManager();
		
		try {
			dataManager.beginTransaction();
			AreaModel city;
			// Loaded once before the loop, so an ID inserted earlier in the same batch is not seen
			// as existing by a later entry with that ID.
			List<AreaModel> localCityList = dataManager.getList(AreaModel.class, null, null);
			for (int i = 0; i < cityList.size(); i++) {
				city = cityList.get(i);
				boolean isFound = isCityExist(city, localCityList);
				if (city.StatusCode != 1) {
					if (isFound) {
						isOk &= deleteCityFromLocal(city, dataManager);
					}
				} else {
					if (isFound) {
						isOk &= updateCityToLocal(city, dataManager);
					} else {
						isOk &= insertCityToLocal(city, dataManager);
					}
				}
			}
		} catch (Exception e) {
			EvtLog.e(TAG, e);
			dataManager.rollBack();
			isAllOk = false;
		} finally {
			EvtLog.d(TAG, "isOk: " + isOk + ", isAllOk: " + isAllOk);
			// Any failed delete or insert, accumulated through &=, rolls the whole batch back and
			// makes the method return false; otherwise the transaction is ended.
			if (!isOk) {
				dataManager.rollBack();
				isAllOk = false;
			} else {
				dataManager.endTransaction();
			}
		}
		
		EvtLog.d(TAG, "saveCity end, size: " + cityList.size());
		return isAllOk;
	}
	
	/**
	 * 保存行业
	 * @param tradeList
	 * @return
	 */
	private boolean saveTrade(List<TradeModel> tradeList) {
		// Same merge rules as saveCity, keyed by TradeID.
		EvtLog.d(TAG, "saveTrade");
		
		if (tradeList == null ||  tradeList.size() == 0) {
			EvtLog.w(TAG, "saveTrade end, empty list");
			return true;
		}
		
		boolean isOk = true;
		boolean isAllOk = true;
		DataManager dataManager = DBUtil.getDataManager();
		
		try {
			dataManager.beginTransaction();
			TradeModel trade;
			List<TradeModel> list = dataManager.getList(TradeModel.class, null, null);
			EvtLog.d("test", "size: " + tradeList.size());
			for (int i = 0; i < tradeList.size(); i++) {
				trade = tradeList.get(i);
				boolean isFound = isTradeExist(trade, list);
				if (trade.StatusCode != 1) {
					if (isFound) {
						isOk &= deleteTradeFromLocal(trade, dataManager);
					}
				} else {
					if (isFound) {
						isOk &= updateTradeToLocal(trade, dataManager);
					} else {
						isOk &= insertTradeToLocal(trade, dataManager);
					}
				}
			}
		} catch (Exception e) {
			EvtLog.e(TAG, e);
			dataManager.rollBack();
			isAllOk = false;
		} finally {
			EvtLog.d(TAG, "isOk: " + isOk + ", isAllOk: " + isAllOk);
			if (!isOk) {
				dataManager.rollBack();
				isAllOk = false;
			} else {
				dataManager.endTransaction();
			}
		}
		
		EvtLog.d(TAG, "saveTrade end, size: " + tradeList.size());
		return isAllOk;
	}
	
	/**
	 * 保存业务维
	 * 
	 * @param scopeList
	 * @return
	 */
	private boolean saveScope(List<ScopeModel> scopeList) {
		// Same merge rules as saveCity, keyed by ScopeID.
		EvtLog.d(TAG, "saveScope");
		
		if (scopeList == null ||  scopeList.size() == 0) {
			EvtLog.w(TAG, "saveScope end, empty list");
			return true;
		}
		
		boolean isOk = true;
		boolean isAllOk = true;
		DataManager dataManager = DBUtil.getDataManager();
		
		try {
			dataManager.beginTransaction();
			ScopeModel scope;
			List<ScopeModel> list = dataManager.getList(ScopeModel.class, null, null);
			EvtLog.d("test", "size: " + scopeList.size());
			for (int i = 0; i < scopeList.size(); i++) {
				scope = scopeList.get(i);
				boolean isFound = isScopeExist(scope, list);
				if (scope.StatusCode != 1) {
					if (isFound) {
						isOk &= deleteScopeFromLocal(scope, dataManager);
					}
				} else {
					if (isFound) {
						isOk &= updateScopeToLocal(scope, dataManager);
					} else {
						isOk &= insertScopeToLocal(scope, dataManager);
					}
				}
			}
		} catch (Exception e) {
			EvtLog.e(TAG, e);
			dataManager.rollBack();
			isAllOk = false;
		} finally {
			EvtLog.d(TAG, "isOk: " + isOk + ", isAllOk: " + isAllOk);
			if (!isOk) {
				dataManager.rollBack();
				isAllOk = false;
			} else {
				dataManager.endTransaction();
			}
		}
		
		EvtLog.d(TAG, "saveScope end, size: " + scopeList.size());
		return isAllOk;
	}
	
	/**
	 * Linear scan by AreaID; with n server rows and m local rows, a merge makes up to n×m
	 * comparisons.
	 */
	private boolean isCityExist(AreaModel city, List<AreaModel> localCityList) {
		for (AreaModel localCity : localCityList) {
			if (localCity.AreaID.equals(city.AreaID)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean deleteCityFromLocal(AreaModel city, DataManager dataManager) {
		EvtLog.d(TAG, "deleteCityFromLocal, " + city.AreaID + ", " + city.AreaName);
		return dataManager.delete(AreaModel.class, "area_id = ?", new String[]{city.AreaID});
	}
	
	private boolean insertCityToLocal(AreaModel city, DataManager dataManager) {
		boolean rs = false;
		try {
			dataManager.insert(city);
			rs = true;
		} catch (DataAccessException e) {
			EvtLog.e(TAG, e);
			rs = false;
		}
		return rs;
	}
	
	/**
	 * Overwrites every column of the row with that AreaID using the server record. It reports true
	 * without checking the update, so in a merge only deletes and inserts can fail the batch.
	 */
	private boolean updateCityToLocal(AreaModel city, DataManager dataManager) {
		EvtLog.d(TAG, "updateCityToLocal, " + city.AreaID + ", " + city.AreaName);
		ContentValues values = new ContentValues();
		values.put("Area_ID", city.AreaID);
		values.put("Area_Name", city.AreaName);
		values.put("Area_Pinyin", city.AreaPinyin);
		values.put("Is_Hot_City", city.IsHotCity);
		values.put("Order_By", city.OrderBy);
		values.put("Status_Code", city.StatusCode);
		dataManager.updateByClause(AreaModel.class, values, "Area_ID = ? "
				, new String[]{city.AreaID});
		return true;
	}
	
	private boolean isTradeExist(TradeModel model, List<TradeModel> list) {
		for (TradeModel tmpModel : list) {
			if (tmpModel.TradeID.equals(model.TradeID)) {
				return true;
			}
		}
		
		return false;
	}
	
	private boolean deleteTradeFromLocal(TradeModel trade, DataManager dataManager) {
		return dataManager.delete(TradeModel.class, "trade_id = ?", new String[]{trade.TradeID});
	}
	
	private boolean insertTradeToLocal(TradeModel trade, DataManager dataManager) {
		boolean rs = false;
		try {
			dataManager.insert(trade);
			rs = true;
		} catch (DataAccessException e) {
			EvtLog.e(TAG, e);
			rs = false;
		}
		return rs;
	}
	
	/**
	 * Like updateCityToLocal: overwrites the row with this TradeID and always reports true.
	 */
	private boolean updateTradeToLocal(TradeModel trade, DataManager dataManager) {
		ContentValues values = new ContentValues();
		values.put("Trade_ID", trade.TradeID);
		values.put("Trade_Name", trade.TradeName);
		values.put("Order_By", trade.OrderBy);
		values.put("Status_Code", trade.StatusCode);
		dataManager.updateByClause(TradeModel.class, values, "Trade_ID = ? "
				, new String[]{trade.TradeID});
		return true;
	}
	
	private boolean isScopeExist(ScopeModel model, List<ScopeModel> list) {
		for (ScopeModel tmpModel : list) {
			if (tmpModel.ScopeID.equals(model.ScopeID)) {
				return true;
			}
		}
		
		return false;
	}
	
	private boolean deleteScopeFromLocal(ScopeModel scope, DataManager dataManager) {
		return dataManager.delete(ScopeModel.class, "scope_id = ?", new String[]{scope.ScopeID});
	}
	
	private boolean insertScopeToLocal(ScopeModel scope, DataManager dataManager) {
		boolean rs = false;
		try {
			dataManager.insert(scope);
			rs = true;
		} catch (DataAccessException e) {
			EvtLog.e(TAG, e);
			rs = false;
		}
		return rs;
	}
	
	/**
	 * Like updateCityToLocal: overwrites the row with this ScopeID and always reports true.
	 */
	private boolean updateScopeToLocal(ScopeModel scope, DataManager dataManager) {
		ContentValues values = new ContentValues();
		values.put("scope_id", scope.ScopeID);
		values.put("scope_name", scope.ScopeName);
		values.put("Order_By", scope.OrderBy);
		values.put("Status_Code", scope.StatusCode);
		dataManager.updateByClause(ScopeModel.class, values, "scope_id = ? "
				, new String[]{scope.ScopeID});
		return true;
	}
	
	/**
	 * 获取指定地区的业务类型
	 * @param areaID
	 * @return
	 */
	public List<ScopeModel> getScopeList(String areaID){
		List<ScopeModel> list = null;
		DataManager dmgr = DBUtil.getDataManager();
		dmgr.open();
		try {
			
			// Prefix match returning every scope whose ID begins with areaID, sorted by order_by
			// descending; null on a database error.
			list = dmgr.getList(ScopeModel.class, "scope_id like ?", new String[]{areaID + "%"}, "order_by DESC", null);
		} catch (DataAccessException e) {
			EvtLog.e(TAG, e);
		} finally {
			dmgr.close();
		}
		return list;
	}
	public List<TradeModel> getTradeList(){
		List<TradeModel> list = null;
		DataManager dmgr = DBUtil.getDataManager();
		dmgr.open();
		try {
			
			// Trades whose ID has at least eight characters (eight underscores, then %), so the
			// four-character IDs read by getTradeForApp are left out.
			list = dmgr.getList(TradeModel.class, "Trade_ID like  \"________%\"", null, "order_by DESC", null);
		} catch (DataAccessException e) {
			EvtLog.e(TAG, e);
		} finally {
			dmgr.close();
		}
		return list;
	}
	
	/**
	 * 获取app需要的tradeID
	 * @return
	 */
	public TradeModel getTradeForApp(){
		TradeModel mTrade = null;
		DataManager dmgr = DBUtil.getDataManager();
		dmgr.open();
		try {
			
			// A trade whose ID is exactly four characters; null if there is none or on error.
			mTrade =  dmgr.get(TradeModel.class, "Trade_ID like  \"____\"", null);
		} catch (DataAccessException e) {
			EvtLog.e(TAG, e);
		} finally {
			dmgr.close();
		}
		return mTrade;
	}
	/**
	 * 获取指定地区名称
	 *
	 * @param areaID 地区的ID
	 * @param level 地区的等级
	 * @return 地区的名称
	 */
	public String getAreaName(String areaID, int level) {
		String name = "";
		// Level n keeps the first 4×n characters: for a 12-character ID, level 2 looks up its
		// first 8. An ID too short for the level, a missing row or a database error gives "".
		if (areaID != null && areaID.length() >= 4 * level) {
			String levelAreaId = areaID.substring(0, 4 * level);
			DataManager dmgr = DBUtil.getDataManager();
			dmgr.open();
			try {
				AreaModel province = dmgr.get(AreaModel.class, "Area_ID = ?", new String[]{levelAreaId});
				if (province != null) {
					name = province.AreaName;
				}
			} catch (DataAccessException e) {
				EvtLog.e(TAG, e);
			} finally {
				dmgr.close();
			}
		}
		return name;
	}
	
	/**
     * 获取详细的地点信息
     * 
     * @param areaID 地区的ID
     * @return 地区的详细地址信息
     */
    public String[] getDetailAreaName(String areaID) {
    	 // 各级地区名称
        String[] rs = new String[areaID.length() / 4];
        
        // 每4位为一级，逐级取名称
        for (int i = 0, level = 1; i < areaID.length(); i += 4, level++) {
        	// One lookup per four-character level: an eight-character ID yields {province name,
        	// city name}, each "" if not found.
        	rs[i / 4] = getAreaName(areaID, level);
        }
        
        return rs;
    }
	
	/**
	 * 获取服务维名称
	 * @param scopeID
	 * @return
	 */
	public String getScopeName(String scopeID){
		DataManager dmgr = DBUtil.getDataManager();
		dmgr.open();
		try {
			// The finally block closes the manager even on the early returns; a missing scope or a
			// database error gives "".
			ScopeModel scope =  dmgr.get(ScopeModel.class, "scope_id = ?", new String[]{scopeID});
			if (scope == null){
				return "";
			} 
			return scope.ScopeName;
		} catch (DataAccessException e) {
			EvtLog.e(TAG, e);
		} finally {
			dmgr.close();
		}
		
		return "";
	}
	
	/**
	 * 获取行业名称
	 * @param tradeID
	 * @return
	 */
	public String getTradeName(String tradeID){
		DataManager dmgr = DBUtil.getDataManager();
		dmgr.open();
		try {
			// Same pattern as getScopeName, applied to trades.
			TradeModel trade =  dmgr.get(TradeModel.class, "Trade_ID = ?", new String[]{tradeID});
			if (trade == null){
				return "";
			} 
			return trade.TradeName;
		} catch (DataAccessException e) {
			EvtLog.e(TAG, e);
		} finally {
			dmgr.close();
		}
		return "";
	}
}
