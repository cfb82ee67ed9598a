/*
 * Registers every local model class as a table with the framework's shared DatabaseBuilder. It
 * then hands out one cached DataManager. The registrations run in the static block at class
 * initialization, so they finish before any call to getDataManager can return.
 */
package com.garrato.util;

import android.content.Context;

import com.rallefen.framework.orm.DataManager;
import com.rallefen.framework.orm.DatabaseBuilder;
import com.rallefen.framework.util.PackageUtil;
import com.garrato.model.CityModel;
import com.garrato.model.CollectInfo;
import com.garrato.model.CouponModel;
import com.garrato.model.CouponModelTemp;
import com.garrato.model.CustomerModel;
import com.garrato.model.CustomerModelTemp;
import com.garrato.model.RelationForCityCoupon;
import com.garrato.model.RelationForCityCustomer;
import com.garrato.model.RelationForCityShop;
import com.garrato.model.ShopModel;
import com.garrato.model.ShopModelTemp;

public class DBUtil {

	/**
	 * The builder is fetched once, when the class initializes, and is filled by the static block
	 * below.
	 */
	private static DatabaseBuilder DATABASE_BUILDER = com.rallefen.framework.business.util.DBUtil
			.getDatabaseBuilder();

	/**
	 * Stays null until the first getDataManager call, then holds that result for every later call.
	 */
	private static DataManager INSTANCE;

	static {
		// 这里登记本地数据表
		DATABASE_BUILDER.addClass(CityModel.class);
		DATABASE_BUILDER.addClass(CouponModel.class);
		DATABASE_BUILDER.addClass(CustomerModel.class);
		DATABASE_BUILDER.addClass(ShopModel.class);
		DATABASE_BUILDER.addClass(RelationForCityCoupon.class);
		DATABASE_BUILDER.addClass(RelationForCityCustomer.class);
		DATABASE_BUILDER.addClass(RelationForCityShop.class);
		DATABASE_BUILDER.addClass(CouponModelTemp.class);
		DATABASE_BUILDER.addClass(CustomerModelTemp.class);
		DATABASE_BUILDER.addClass(ShopModelTemp.class);
		DATABASE_BUILDER.addClass(CollectInfo.class);

	}

	/**
	 * 获取本地Dao的DataManager
	 * 
	 * @return DataManager
	 */
	public static DataManager getDataManager() {
		// The first call gets the manager from the framework's DBUtil and caches it, and every
		// later call returns the same object.
		if (INSTANCE == null) {
			INSTANCE = com.rallefen.framework.business.util.DBUtil.getDataManager();
		}
		return INSTANCE;
	}

	static class PYHDataManager extends DataManager {
		private PYHDataManager(Context context,
				DatabaseBuilder databaseBuilder) {
			// Reads the database name and version from package config and passes the builder
			// through unchanged.
			super(context, PackageUtil.getConfigString("db_name"), PackageUtil
					.getConfigInt("db_version"), databaseBuilder);
		}
	}
}
