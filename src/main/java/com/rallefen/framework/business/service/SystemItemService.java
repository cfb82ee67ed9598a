/*
 * Reads and writes SystemItem key-value rows through the ORM DataManager from DBUtil.
 * getSystemItem and saveSystemItem handle single values: they open and close the manager around
 * each access, and a save updates the existing row for a key instead of adding a second one.
 * savaSystemItemToList, getSystemitemList and deleteSystemItem treat a key as a list that may hold
 * many rows.
 */
package com.rallefen.framework.business.service;

import android.content.ContentValues;

import com.rallefen.framework.business.model.SystemItem;
import com.rallefen.framework.business.util.DBUtil;
import com.rallefen.framework.orm.DataAccessException;
import com.rallefen.framework.orm.DataManager;
import com.rallefen.framework.util.EvtLog;

import java.util.List;

public class SystemItemService {
	private final static String TAG = "SystemItemService";
	
	private static SystemItemService INSTANCE;
	private SystemItemService() {
		
	}
	public static SystemItemService instance() {
		if (INSTANCE == null) {
			INSTANCE = new SystemItemService();
		}
		return INSTANCE;
	}
	
	/**
	 * Returns null when no row matches or the query throws.
	 */
	public SystemItem getSystemItem(String key) {
		SystemItem item = null;
		DataManager dataManager = DBUtil.getDataManager();
		try {
			dataManager.open();
			item = dataManager.get(SystemItem.class, "item_key = ?", 
					new String[]{key});
		} catch (Exception e) {
			EvtLog.e(TAG, e);
		} finally {
			dataManager.close();
		}
		return item;
	}
	
	public void saveSystemItem(SystemItem item) {
		// Locks on the shared instance, so saves run one at a time and the lookup cannot
		// interleave with the write that follows.
		synchronized (INSTANCE) {
			DataManager dataManager = DBUtil.getDataManager();
			try {
				dataManager.open();
				SystemItem tmpItem = dataManager.get(SystemItem.class, "item_key = ?",
						new String[]{item.ItemKey});
				// When a row for the key exists, only its value and modified time are updated;
				// otherwise the item is inserted as a new row.
				if (tmpItem != null && tmpItem.ItemKey.equals(item.ItemKey)) {
					ContentValues values = new ContentValues();
					values.put("Item_Key", tmpItem.ItemKey);
					values.put("Item_Value", item.ItemValue);
					values.put("Modified_On", item.ModifiedOn);
					dataManager.updateByClause(SystemItem.class, values, "item_key = ?",
							new String[]{item.ItemKey});
				} else {
					dataManager.insert(item);
				}
			} catch (Exception e) {
				EvtLog.e(TAG, e);
			} finally {
				dataManager.close();
			}
		}
	}
	
	/**
	 * Rows are ranked by orderBy, and those past the ninth are deleted from the end before the
	 * item is saved. Example: 12 rows give size 3 and count 11, deleting indices 11, 10 and 9;
	 * with 9 rows or fewer, size is not positive and nothing is deleted.
	 */
	public void savaSystemItemToList(SystemItem item,String itemKey,String orderBy){
		DataManager db = DBUtil.getDataManager();
		List<SystemItem> mList=null;
		try {
			mList=db.getList(SystemItem.class, "Item_Key = ?  ", 
					new String[]{itemKey}, orderBy,null);
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		if (mList!=null) {
			// 只保留最近的 9 条，加上新保存的一条
			int size=mList.size()-9;
			int count=mList.size()-1;
			for (int i = size; i > 0; i--) {
				db.delete(SystemItem.class,mList.get(count)._id);
				count--;
			}
		}
		try {
			db.save(item);
		} catch (DataAccessException e) {
			EvtLog.e(TAG, e);
		}
	}
	
	public List<SystemItem> getSystemitemList(String itemKey,String value,String orderBy){
		DataManager db = DBUtil.getDataManager();
		List<SystemItem> mList=null;
		// A null or empty filter returns every row for the key; otherwise Item_Value must contain
		// the text anywhere.
		if (value == null || value.equals("")) {
			mList=getSystemitemList(itemKey,orderBy);
		} else {
			try {
				mList=db.getList(SystemItem.class, "Item_Key = ? AND Item_Value LIKE ?",
						new String[]{itemKey,"%"+value+"%"}, orderBy,null);
			} catch (DataAccessException e) {
				EvtLog.e(TAG, e);
			}
		}
		return mList;
	}
	
	/**
	 * Returns null when the query throws.
	 */
	private List<SystemItem> getSystemitemList(String itemKey,String orderBy){
		DataManager db = DBUtil.getDataManager();
		List<SystemItem> mList=null;
		try {
			mList=db.getList(SystemItem.class, "Item_Key = ? ", 
					new String[]{itemKey}, orderBy,null);
		} catch (DataAccessException e) {
			EvtLog.e(TAG, e);
		}
		return mList;
	}
	
	/**
	 * Removes every row stored under the key.
	 */
	public void deleteSystemItem(String itemKey){

		DataManager db = DBUtil.getDataManager();
		db.delete(SystemItem.class, "Item_Key = ? ",
				new String[]{itemKey});
	}
}
