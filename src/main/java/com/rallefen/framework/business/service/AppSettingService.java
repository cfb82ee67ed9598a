/*
 * Stores two boolean user settings, automatic download and image display mode, as text values in
 * the SystemItem table through the SystemItemService singleton. Each getter reads the stored
 * string and uses a default when nothing is saved; each saver writes the value as "true" or
 * "false".
 */
package com.rallefen.framework.business.service;

import com.rallefen.framework.business.model.SystemItem;
import com.rallefen.framework.business.util.ConstantSet;

/**
 * 用户设置：自动下载、图片模式，保存在SystemItem表里
 */
public class AppSettingService {

	private static AppSettingService INSTANCE;

	private AppSettingService() {
	}

	public static synchronized AppSettingService instance() {
		if (INSTANCE == null) {
			INSTANCE = new AppSettingService();
		}
		return INSTANCE;
	}

	/**
	 * 是否在wifi下自动下载优惠券，默认否
	 */
	public boolean isAutoDownload() {
		return getBoolean(ConstantSet.KEY_AUTO_DOWNLOAD, false);
	}

	public void saveAutoDownload(boolean isAuto) {
		saveBoolean(ConstantSet.KEY_AUTO_DOWNLOAD, isAuto);
	}

	/**
	 * 是否显示图片(否则文字模式)，默认是
	 */
	public boolean isShowImageMode() {
		return getBoolean(ConstantSet.KEY_SHOW_MODE, true);
	}

	public void saveShowMode(boolean isShowImage) {
		saveBoolean(ConstantSet.KEY_SHOW_MODE, isShowImage);
	}

	private boolean getBoolean(String key, boolean defValue) {
		SystemItem item = SystemItemService.instance().getSystemItem(key);
		// A missing row or a missing value gives the default.
		if (item == null || item.ItemValue == null) {
			return defValue;
		}
		// Any text other than "true", in any letter case, reads as false; a stored "1" gives false
		// even when the default is true.
		return Boolean.parseBoolean(item.ItemValue);
	}

	private void saveBoolean(String key, boolean value) {
		SystemItem item = new SystemItem();
		item.ItemKey = key;
		item.ItemValue = String.valueOf(value);
		// The new item carries only the key and the value.
		SystemItemService.instance().saveSystemItem(item);
	}
}
