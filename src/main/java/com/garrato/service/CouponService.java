/*
 * Keeps a local copy of coupons in step with the server and serves coupon lists for a city, a
 * merchant and the user's collected coupons. getCouponListFromServer sends the last refresh time
 * stored under the city and merchant key. It stamps the merchant onto each returned coupon and
 * saves the batch in one transaction through saveCoupons and saveCoupon. Those methods delete,
 * update or insert coupon rows and city relation rows according to each coupon's status. Only a
 * fully saved batch advances the stored refresh time. The single lazily created instance also
 * holds mExistCoupons, the last grouped collect list built by orderby.
 */
package com.garrato.service;

import com.google.gson.reflect.TypeToken;
import com.rallefen.framework.app.JsonResult;
import com.rallefen.framework.business.model.AreaModel;
import com.rallefen.framework.business.model.SystemItem;
import com.rallefen.framework.business.service.BaseDataService;
import com.rallefen.framework.business.service.SystemItemService;
import com.rallefen.framework.orm.DataAccessException;
import com.rallefen.framework.orm.DataManager;
import com.rallefen.framework.util.EvtLog;
import com.rallefen.framework.util.HttpClientUtil;
import com.garrato.R;
import com.garrato.library.GlobalApplication;
import com.garrato.model.CollectInfo;
import com.garrato.model.CouponModel;
import com.garrato.model.CouponModelTemp;
import com.garrato.model.CustomerModel;
import com.garrato.model.RelationForCityCoupon;
import com.garrato.util.ConstantSet;
import com.garrato.util.DBUtil;
import com.garrato.util.ServerAPIConstant;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 优惠券自定义服务
 */
public class CouponService {

	private final static String TAG = "CouponService";
	
	private static CouponService INSTANCE = null;
	
	/**
	 * The instance is created on the first call and reused afterwards, so mExistCoupons is shared
	 * by every caller.
	 */
	public static CouponService instance() {
		if (INSTANCE == null) {
			INSTANCE = new CouponService();
		}
		return INSTANCE;
	}
	
	// 防止被继承
	private CouponService() {
	}
	

	
	/**
	 * 获取指定商户从某个城市下，最后一次优惠券更新时间
	 */
	public String getLastCouponRefreshTime(String cityId, String merchantId) {
		// This default applies when nothing is stored yet. The key is the city id followed by the
		// merchant id, so city "10" and merchant "5" read the item "105".
		String lastRefreshTime = "1970-01-01 00:00:00";
		SystemItem last = SystemItemService.instance().getSystemItem(
				cityId + merchantId);
		if (last != null) {
			lastRefreshTime = last.ItemValue;
		}

		// 早于1970的时间按1970处理
		if (lastRefreshTime.compareToIgnoreCase("1970-01-01 00:00:00") < 0) {
			lastRefreshTime = "1970-01-01 00:00:00";
		}
		return lastRefreshTime;
	}

	/**
	 * 保存指定商户从某个城市下，优惠券更新时间的最后时间
	 */
	public void saveLastCouponServerTime(String cityId, String merchantId,
			String lastServerTime) {
		// This writes under the same key that getLastCouponRefreshTime reads. The next server
		// request then asks only for changes after this server-supplied time.
		SystemItem last = new SystemItem();
		last.ItemKey = cityId + merchantId;
		last.ItemValue = lastServerTime;
		SystemItemService.instance().saveSystemItem(last);
	}
	
	/**
	 * 删除过期优惠卷
	 */
	public void deleteOverdue(){
		try {
			EvtLog.d(TAG, "删除过期开始");

			DataManager dm = DBUtil.getDataManager();
			List<CouponModel> L = null;

			dm.open();
			// All coupons are read in one open/close, and the loop then works over this in-memory
			// list.
			L = dm.getList(CouponModel.class, null,
					null);
			dm.close();
			
			if(L == null || L.size() == 0){
				EvtLog.d(TAG, "没有优惠数据");
				return;
			}
			
			// "Now" comes from the last server time, not the device clock. converToDate drops the
			// time of day, so the comparison is by day only.
			Date dateNow = converToDate(BaseDataService.instance()
					.getLastServerTime());

			Date dateCoupon;
			for (int i = 0; i < L.size(); i++) {
				CouponModel c = L.get(i);

				dateCoupon = converToDate(c.EndDate);

				// before() is strict, so a coupon whose end day equals the server day is kept
				// until a later sweep.
				if (dateCoupon.before(dateNow)) {
					EvtLog.d(TAG, "有过期, dateNow: " + dateNow.toString()
							+ ", dateCoupon: " + dateCoupon.toString());
					// Each expired coupon gets its own transaction covering its coupon row and
					// then its city relation rows. A failed delete rolls back only that coupon,
					// and the loop moves on.
					dm.beginTransaction();

					boolean b = dm.delete(CouponModel.class,
							"coupon_id = ?", new String[] { c.CouponID });
					if (!b) {
						EvtLog.d(TAG, "rollback 1");
						dm.rollBack();
						continue;
					}

					b = dm.delete(RelationForCityCoupon.class,
							"coupon_id = ?", new String[] { c.CouponID });
					if (!b) {
						EvtLog.d(TAG, "rollback 2");
						dm.rollBack();
					} else {
						EvtLog.d(TAG, "commit");
						dm.endTransaction();
					}
				} else {
					EvtLog.d(TAG, "优惠卷时间。 dateNow: " + dateNow.toString()
							+ ", dateCoupon: " + dateCoupon.toString());
				}
			}
		} catch (DataAccessException dex) {
			// A DataAccessException ends the sweep early, but coupons already committed stay
			// deleted.
			EvtLog.e(TAG, dex);
		}

		EvtLog.d(TAG, "删除过期结束");
	}
	
	/**
	 * 获取优惠的到期时间
	 */
	public String getCouponExpiry(CouponModel coupon){
		String couponExpiry;
		// This end value is the marker for a coupon that never expires. Any other value shows the
		// label plus the date part before the first space.
		if(coupon.EndDate.equals("9999-12-31 00:00:00")){
			couponExpiry = GlobalApplication.CONTEXT.getResources()
					.getString(
							R.string.coupon_couponlist_available_never_expires);
		}else{
			couponExpiry = GlobalApplication.CONTEXT.getResources()
					.getString(
							R.string.coupon_couponlist_available_available_to)
					+ coupon.EndDate.split(" ")[0];
		}
		return couponExpiry;
	}
	
	/**
	 * 获取收藏优惠列表
	 * 
	 */
	public ArrayList<CouponModel>getCollectCouponListFromLocal(){
		List<CollectInfo> collectInfoList = null;
		DataManager mDataManager = DBUtil.getDataManager();
		try {
			mDataManager.open();
			// Collect rows come back newest first by _id desc, and that order is the one orderby
			// later restores.
			collectInfoList = mDataManager.getList(CollectInfo.class, null, null,
					"_id desc", null);
		} catch (DataAccessException dax) {
			EvtLog.e(TAG, dax);
		} finally {
			mDataManager.close();
		}
		if (collectInfoList == null || collectInfoList.size() == 0) {
			// The method returns null rather than an empty list when nothing is collected or the
			// read failed. In that case mExistCoupons keeps its previous contents.
			return null;
		}
		// This builds one placeholder per collected id so the ids are passed as bound arguments.
		// For example, three collects give "(?, ?, ?)" with collectIds holding the three coupon
		// ids in the same order.
		StringBuffer idsInBuffer = new StringBuffer("(");
		String[] collectIds = new String[collectInfoList.size()];
		for (int i = 0; i < collectInfoList.size(); i++) {
			if (i > 0) {
				idsInBuffer.append(", ");
			}
			idsInBuffer.append("?");
			collectIds[i] = collectInfoList.get(i).CouponID;
		}
		idsInBuffer.append(")");
		List<CouponModel> list = null;
		try {
			mDataManager.open();
			// The database returns coupons in its own order, so orderby is needed to bring back
			// the collect order.
			list = mDataManager.getList(CouponModel.class, true,
					"coupon_id in " + idsInBuffer.toString(), collectIds, null, null,
					null, null);
		} catch (DataAccessException dax) {
			EvtLog.e(TAG, dax);
			return null;
		} finally {
			mDataManager.close();
		}
		if (list == null)
			return null;
		return orderby(list,collectInfoList);
	}
	
	/**
	 * 如果有收藏保存已经存在的list
	 */
	private ArrayList<CouponModel>mExistCoupons = new ArrayList<CouponModel>();
	
	/**
	 * 获取收藏优惠是否存在的列表
	 */
	public ArrayList<CouponModel>getExistCollectCouponList(){
		return mExistCoupons == null ? new ArrayList<CouponModel>() : mExistCoupons;
	}
	
	/**
	 * 给收藏梳理排序，相同的门店放在一起 
	 * @param couponlist 本地查到的的CouponModel列表
	 * @param list 从数据库查出来的收藏列表，已经按照收藏时间排好序
	 */
	private ArrayList<CouponModel>orderby(List<CouponModel>couponlist,List<CollectInfo>list){
		ArrayList<CouponModel>llist = new ArrayList<CouponModel>();
		ArrayList<CouponModel>clist = new ArrayList<CouponModel>();
		for (int j = 0; j < list.size(); j++) {
			CollectInfo t = list.get(j);
			for (int i = 0; i < couponlist.size(); i++) {
				if(t.CouponID.equals(couponlist.get(i).CouponID)){
					clist.add(couponlist.get(i));
					break;
				}
			}
		}
		
		for (int i = 0; i < clist.size(); i++) {
			CouponModel mCurModel = clist.get(i);
			int j = 0 ;
			// The scan checks whether this coupon's merchant has already been placed. When it has,
			// the coupon was added as part of that merchant's group and is skipped here.
			for (; j < llist.size(); j++) {
				if(mCurModel != null && mCurModel.MerchantID.equals(llist.get(j).MerchantID)){
					break;
				}
			}
			EvtLog.d(TAG, "j "+ j);
			if(j >= llist.size()){
				llist.add(mCurModel);
				// The first time a merchant is seen, every later coupon of the same merchant in
				// clist is pulled forward right behind it.
				for (int k = i+1; k < clist.size(); k++) {
					if(mCurModel.MerchantID.equals(clist.get(k).MerchantID)){
						EvtLog.d(TAG, "j2 "+ k);
						llist.add(clist.get(k));
					}
				}
			}
		}
		mExistCoupons = llist ;
		EvtLog.d(TAG, "list "+llist.size());
		return llist ;
	}
	
	/**
	 * 获取优惠列表
	 */
	public ArrayList<CouponModel> getCouponListFromLocal(AreaModel currentCity,
			CustomerModel currentMerchant) {
		List<RelationForCityCoupon> relationCityInSql = null;
		DataManager mDataManager = DBUtil.getDataManager();

		try {
			mDataManager.open();
			// This first step collects the ids of coupons linked to the city. A read error leaves
			// the list null, and the method then returns null.
			relationCityInSql = mDataManager.getList(
					RelationForCityCoupon.class, "area_id = ?",
					new String[] { currentCity.AreaID });
		} catch (DataAccessException dax) {
			EvtLog.e(TAG, dax);
		} finally {
			mDataManager.close();
		}

		if (relationCityInSql == null || relationCityInSql.size() == 0) {
			return null;
		}

		StringBuffer idsInBuffer = new StringBuffer("(");
		// The first two slots hold the merchant and coupon type, and the coupon ids start at index
		// 2. This matches the placeholder order in the where clause. For example, two relations
		// give [merchant, type, id1, id2] with "(?, ?)".
		String[] selectionArgs = new String[relationCityInSql.size() + 2];
		selectionArgs[0] = currentMerchant.MerchantID;
		selectionArgs[1] = currentMerchant.CouponType.toString();
		for (int i = 0; i < relationCityInSql.size(); i++) {
			if (i > 0) {
				idsInBuffer.append(", ");
			}
			idsInBuffer.append("?");
			selectionArgs[i + 2] = relationCityInSql.get(i).CouponID;
		}
		idsInBuffer.append(")");

		List<CouponModel> list = null;
		try {
			mDataManager.open();
			list = mDataManager.getList(CouponModel.class, true,
					"merchant_id = ? and coupon_type = ? and coupon_id in "
							+ idsInBuffer.toString(), selectionArgs, null,
					null, "order_by desc", null);
		} catch (DataAccessException dax) {
			EvtLog.e(TAG, dax);
			return null;
		} finally {
			mDataManager.close();
		}

		if (list == null)
			return null;

		return new ArrayList<CouponModel>(list);
	}
	
	/**
	 * 从服务器上获取优惠券列表
	 */
	public List<CouponModel> getCouponListFromServer(AreaModel currentCity, CustomerModel currentMerchant)
	{
		String url = ServerAPIConstant.getAPIUrl("Coupon/GetList");

		List<CouponModel> couponList = null;
		
		try
		{
			EvtLog.d(TAG, "getCouponListFromServer begin");
			List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("AreaID", currentCity.AreaID));
			paramsList.add(new BasicNameValuePair("MerchantID", currentMerchant.MerchantID));
			// Sending the stored refresh time makes the request incremental, so the server returns
			// only coupons changed since then.
			paramsList.add(new BasicNameValuePair("LastTime", getLastCouponRefreshTime(currentCity.AreaID, currentMerchant.MerchantID)));
			paramsList.add(new BasicNameValuePair("AppSign", "PYH"));
			
			JsonResult jsonResult = HttpClientUtil.get(url, null, paramsList);
			// A null or non-OK result, or any exception, ends with null, and the stored refresh
			// time is left unchanged.
			if (jsonResult != null && jsonResult.isOK()) {
				Type couponType = new TypeToken<List<CouponModel>>() {
				}.getType();
				couponList = jsonResult.getData("CouponList", couponType);

				EvtLog.d(TAG, "jsonResult.isOK()");

				// Every returned coupon is given the requested merchant id so later local queries
				// on merchant_id find them.
				fixedMerchantID(couponList, currentMerchant.MerchantID);
				
				EvtLog.d(TAG, "isOk");
				boolean isOk = saveCoupons(couponList, currentCity);
				
				EvtLog.d(TAG, "saveLastServerTime");
				// The refresh time is advanced only when the whole batch was saved, so a failed
				// save asks for the same window again. The list is returned even when saving
				// failed.
				if(isOk)
				{
					saveLastCouponServerTime(currentCity.AreaID, currentMerchant.MerchantID, jsonResult.getDataString("ServerCurrentTime"));
				}
				EvtLog.d(TAG, "getCouponListFromServer end");
				return couponList;
			}
		} catch (Exception ex) {
			EvtLog.e(TAG, ex);
		}

		return null;
	}
	
	/**
	 * 根据服务器从数据库获取到的数据，填充为merchantid
	 */
	private void fixedMerchantID(List<CouponModel> list, String merchantID){
		if(list == null || merchantID == null)
			return;
		
		for (int i = 0; i < list.size(); i++) {
			list.get(i).MerchantID = merchantID;
		}
	}

	/**
	 * 保存收藏优惠券信息
	 */
	public void saveCollectInfo(CollectInfo collectInfo) {
		// 写本地
		if (collectInfo == null) {
			// A null argument is logged and ignored.
			EvtLog.e(TAG, "you want to save a null collectinfo?", false);
			return;
		}
		DataManager dm = DBUtil.getDataManager();
		try {
			dm.open();
			// A row is inserted only when no collect row exists for this coupon id, so repeated
			// saves add no duplicates.
			boolean b = isExisted(collectInfo.CouponID);
			EvtLog.d(TAG, "saveCollectInfo   b:"+b+" collectInfo.CouponID:"+collectInfo.CouponID);
			if (!b) {
				long i = dm.insert(collectInfo);
				EvtLog.d(TAG, "saveCollectInfo  i:" + i);
			}
		} catch (DataAccessException dax) {
			EvtLog.e(TAG, dax);
		} finally {
			dm.close();
		}
	}

	/**
	 * 指定couponid的收藏是否在本地存在
	 */
	public boolean isExisted(String couponId) {
		CollectInfo collectInfo = null;
		DataManager dm = DBUtil.getDataManager();
		try {
			dm.open();
			collectInfo = dm.get(CollectInfo.class, "coupon_id = ?",
					new String[] { couponId });
		} catch (DataAccessException dax) {
			EvtLog.e(TAG, dax);
		} finally {
			dm.close();
		}
		// A read error leaves collectInfo null, so it is reported as not existing.
		boolean result = collectInfo != null;
		EvtLog.d(TAG, couponId+", " + result);
		return result;
	}
	
	/**
	 * 批量保存优惠券信息
	 */
	public boolean saveCoupons(List<CouponModel> couponList, AreaModel currentCity) {
		EvtLog.d(TAG, "saveCoupons");
		// A null list returns false, which stops the caller from advancing the refresh time.
		if (couponList == null) {
			return false;
		} else {
			// currentCity is used here for logging, so it must not be null for a non-null list.
			EvtLog.d(TAG, "saveCoupons, " + currentCity.AreaName + ", "
					+ couponList.size());

			boolean isOk = true;
			DataManager dm = DBUtil.getDataManager();
			// All coupons share one transaction. The first failure stops the loop and rolls back
			// every coupon already saved, as does an exception, which then goes on to the caller.
			// An empty list commits nothing and returns true.
			dm.beginTransaction();

			try {
				for (int i = 0; i < couponList.size(); i++) {
					CouponModel coupon = couponList.get(i);
					boolean flag = saveCoupon(coupon, currentCity, dm);
					if (!flag) {
						isOk = false;
						break;
					}
				}
			} catch (RuntimeException e) {
				dm.rollBack();
				throw e;
			}
			if (!isOk) {
				dm.rollBack();
				return isOk;
			} else {
				dm.endTransaction();
				return isOk;
			}
		}
	}

	/**
	 * 保存优惠券信息
	 */
	public boolean saveCoupon(CouponModel coupon, String areaId, DataManager dm) {

		// Only AreaID is filled in, which is all the relation rows need. The logged city name is
		// therefore null.
		AreaModel currentCity = new AreaModel();
		currentCity.AreaID = areaId;

		return saveCoupon(coupon, currentCity, dm);
	}
	
	/**
	 * 优惠券临时数据
	 */
	public long  saveCouponTemp(CouponModelTemp couponT,DataManager dataManager){
		long saveId = 0;
		try{
			// This is an upsert keyed on coupon id: an existing row is updated under its own _id,
			// and otherwise a new row is inserted.
			CouponModelTemp temp =  dataManager.get(CouponModelTemp.class, "coupon_id = ?", new String[]{couponT.CouponID});
			if(temp!=null){
				couponT._id = temp._id;
				dataManager.update(couponT);
				saveId = temp._id;
			}else{
				saveId =  dataManager.insert(couponT);
			}
		}catch(DataAccessException dax){
			EvtLog.e(TAG, dax);
			return saveId;
		}finally{
			// The caller's DataManager is closed here on every path even though this method never
			// opens it, so the caller must reopen it before further use. The result is the row id,
			// or 0 on a read or write failure.
			dataManager.close();
		}
		return saveId;
	}
	
	/**
	 * 删除非收藏优惠券
	 * @param customerModels
	 * @param dataManager
	 */
	public boolean deleteCouponFromLocalTemp(ArrayList<CustomerModel> customerModels,DataManager dataManager){
		String where = "";
		try{
			// A null or empty list deletes nothing and returns true. The where text is built only
			// for the log line.
			if(customerModels != null){
				// 每个商户一个占位符
				String placeholders = "";
				List<String> merchantIds = new ArrayList<String>();
				for (CustomerModel item : customerModels) {					 
					where =  where +"'" + item.MerchantID + "'"+",";
					placeholders = placeholders + "?,";
					merchantIds.add(String.valueOf(item.MerchantID));
				}
				
				if(!"".equals(where)){
					where = where.substring(0,where.lastIndexOf(','));					
					// Dropping the trailing comma leaves one placeholder per merchant, so two
					// merchants give "?,?". Temp coupons of any merchant outside the list are
					// deleted.
					placeholders = placeholders.substring(0, placeholders.length() - 1);
					dataManager.delete(CouponModelTemp.class, "merchant_id not in ( " + placeholders + " )",
							merchantIds.toArray(new String[merchantIds.size()]));	
				}
				
				EvtLog.d(TAG, "delete Coupon From LocalTemp where: "+where);
			}
		}catch(Exception ex){
			EvtLog.e(TAG,ex);
			return false;
		}
		return true;
	}
	/**
	 * 保存优惠券信息 按规则保存 
	 * 无效状态 
	 * 有效状态 
	 */
	public boolean saveCoupon(CouponModel coupon, AreaModel currentCity, DataManager dm){

		if (coupon == null || currentCity == null)
			return false;

		EvtLog.d(TAG, "status: " + coupon.StatusCode 
				+ ", name: " + coupon.CouponName + ", id: " + coupon.CouponID
				+ ", city: " + currentCity.AreaName + ", "
				+ currentCity.AreaID);

		// Whether the coupon is already stored decides between the delete, update and insert
		// paths.
		boolean isFound = findCouponFromLocal(coupon, dm);

		boolean isOk;
		// Any status other than STATUS_OK_VALUE counts as invalid. The collect entry is removed
		// even when the coupon is not stored locally, and that removal does not affect isOk.
		if (coupon.StatusCode.intValue() != ConstantSet.STATUS_OK_VALUE) {// 无效状态

			//remove from local
			CollectInfo collectInfo = new CollectInfo();
			collectInfo.CouponID = coupon.CouponID;
			deleteCollectFromLocal(collectInfo);

			if (isFound) {
				// The city relation goes first, so deleteCouponFromLocal can see whether other
				// cities still use the coupon. && skips the second step when the first fails.
				isOk = deleteCouponFromRelation(coupon, currentCity, dm)
						&& deleteCouponFromLocal(coupon, dm);
				EvtLog.d(TAG, "saveCoupon, delete");
			} else {
				isOk = true;
				EvtLog.d(TAG, "saveCoupon, not delete");
			}
		} else {
			if (isFound) {
				// An update replaces both the coupon row and this city's relation row, and the
				// first failure short-circuits the second step.
				isOk = updateCouponToLocal(coupon, dm)
						&& updateCouponToRelation(coupon, currentCity, dm);
				EvtLog.d(TAG, "saveCoupon, update");
			} else {
				isOk = insertCouponToLocal(coupon, dm)
						&& insertCouponToRelation(coupon, currentCity, dm);
				EvtLog.d(TAG, "saveCoupon, insert");
			}
		}
		return isOk;
	}

	/**
	 * 选择优惠券，通过CouponID
	 */
	private boolean findCouponFromLocal(CouponModel coupon, DataManager dm) {
		// A missing row or a read error both give false, so a failed lookup leads to the insert
		// path.
		try {
			CouponModel c1 = dm.get(CouponModel.class, "coupon_id = ?",
					new String[] { coupon.CouponID });
			if (c1 != null && c1.CouponID.equals(coupon.CouponID)) {
				return true;
			}
		} catch (DataAccessException dax) {
			EvtLog.e(TAG, dax);
		}

		return false;
	}

	/**
	 * 插入优惠券信息
	 */
	private boolean insertCouponToLocal(CouponModel coupon, DataManager dm) {
		try 	{
			dm.insert(coupon);
			return true;
		} catch (DataAccessException dax) {
			EvtLog.e(TAG, dax);
		}

		return false;
	}

	/**
	 * 删除优惠券
	 */
	private boolean deleteCouponFromLocal(CouponModel coupon, DataManager dm) {

		try {
			List<RelationForCityCoupon> l = dm.getList(
					RelationForCityCoupon.class, "Coupon_ID=?",
					new String[] { coupon.CouponID });

			// The coupon row is kept while any other city still has a relation to it. True is
			// returned in both cases.
			if ((l == null) || (l.size() == 0)) {
				dm.delete(CouponModel.class, "Coupon_ID=?",
						new String[] { coupon.CouponID });
			}
			return true;
		} catch (DataAccessException dax) {
			EvtLog.e(TAG, dax);
		}

		return false;
	}
	
	/**
	 * 移除本地收藏
	 */
	public void clearCollectFromLocal(){
		DataManager dm = DBUtil.getDataManager();
		dm.open();
		dm.delete(CollectInfo.class, null,null);
		dm.close();
	}
	
	public void deleteCollectFromLocal(CollectInfo collectInfo){
		DataManager mDataManager = DBUtil.getDataManager();
		// A null argument returns before the manager is opened.
		if(collectInfo == null)return ;
		try {
			mDataManager.open();
			boolean b = mDataManager.delete(CollectInfo.class, "coupon_id = ?", new String[]{collectInfo.CouponID});
			EvtLog.d(TAG, "deleteCollectFromLocal:" + b + "  collectInfo:" + collectInfo.CouponID);
		} finally{
			mDataManager.close();
		}
	}

	/**
	 * 更改优惠信息
	 */
	private boolean updateCouponToLocal(CouponModel coupon, DataManager dataManager) {
		try {
			// The row is replaced by a delete and then an insert, so every column comes from the
			// incoming coupon.
			dataManager.delete(CouponModel.class, "coupon_id = ?",
					new String[] { coupon.CouponID });
			dataManager.insert(coupon);
			return true;
		} catch (DataAccessException dax) {
			EvtLog.e(TAG, dax);
		}

		return false;
	}

	/**
	 * 插入优惠关联信息
	 */
	private boolean insertCouponToRelation(CouponModel coupon,
			AreaModel currentCity, DataManager dataManager) {

		try {
			dataManager.insert(generateRelation(coupon, currentCity));
			return true;
		} catch (DataAccessException dax) {
			EvtLog.e(TAG, dax);
		}

		return false;
	}

	/**
	 * 删除优惠券关联信息
	 */
	private boolean deleteCouponFromRelation(CouponModel coupon,
			AreaModel currentCity, DataManager dataManager) {
		// There is no catch here, so the delete's own boolean result is what saveCoupon combines.
		return dataManager.delete(RelationForCityCoupon.class,
				"area_id = ? and coupon_id = ?",
				new String[] { currentCity.AreaID, coupon.CouponID });
	}

	/**
	 * 更新优惠券关联信息
	 */
	private boolean updateCouponToRelation(CouponModel coupon,
			AreaModel currentCity, DataManager dataManager) {

		try {
			RelationForCityCoupon r = generateRelation(coupon, currentCity);
			// Deleting the area and coupon pair before inserting keeps repeated updates from
			// piling up duplicate relation rows.
			dataManager.delete(RelationForCityCoupon.class,
					"area_id = ? and coupon_id = ?",
					new String[] { r.AreaID, r.CouponID });
			dataManager.insert(r);
			return true;
		} catch (DataAccessException dax) {
			EvtLog.e(TAG, dax);
		}

		return false;
	}

	/**
	 * 生成coupon与currenctCity之间的关系
	 */
	private RelationForCityCoupon generateRelation(CouponModel coupon,
			AreaModel currentCity) {
		RelationForCityCoupon relation = new RelationForCityCoupon();
		relation.AreaID = currentCity.AreaID;
		relation.CouponID = coupon.CouponID;
		return relation;
	}

	/**
	 * 根据字符串生成日期型
	 */
	private Date converToDate(String s) {
		// The input is expected to hold "year-month-day" before the first space, and other input
		// throws a runtime exception. Date's constructor takes the year minus 1900 and a
		// zero-based month, so month 3 becomes 2. The result is local midnight of that day.
		String str1 = s.split(" ")[0];
		String str[] = str1.split("-");
		int y, m, d;
		y = Integer.parseInt(str[0]);
		m = Integer.parseInt(str[1]);
		d = Integer.parseInt(str[2]);

		return new Date(y - 1900, m - 1, d);
	}
}
