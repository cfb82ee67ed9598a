/*
 * Holds the one database shared by the framework and the app. A static builder lists the model
 * classes whose tables get created and starts with the framework's own tables. getDataManager
 * lazily builds a single DataManager over that builder, with the name and version read from
 * configuration. Because it also needs the application context, getDataManager works only after
 * PDWApplicationBase.onCreate has run.
 */
package com.rallefen.framework.business.util;

import com.rallefen.framework.app.PDWApplicationBase;
import com.rallefen.framework.business.model.AppInfo;
import com.rallefen.framework.business.model.AreaModel;
import com.rallefen.framework.business.model.ScopeModel;
import com.rallefen.framework.business.model.SystemItem;
import com.rallefen.framework.business.model.TradeModel;
import com.rallefen.framework.orm.DataManager;
import com.rallefen.framework.orm.DatabaseBuilder;
import com.rallefen.framework.util.PackageUtil;

/**
 * 框架和应用共用的一个数据库。
 * Apps add their own tables to getDatabaseBuilder() before the first firstOpen().
 */
public class DBUtil {

	/**
	 * Registered classes only become tables when the helper's onCreate or onUpgrade runs, so
	 * registration must happen before the database file is first created or before a version bump.
	 */
	private static DatabaseBuilder DATABASE_BUILDER = new DatabaseBuilder();

	private static DataManager INSTANCE;

	static {
		// 这里登记框架的数据表
		DATABASE_BUILDER.addClass(SystemItem.class);
		DATABASE_BUILDER.addClass(AreaModel.class);
		DATABASE_BUILDER.addClass(TradeModel.class);
		DATABASE_BUILDER.addClass(ScopeModel.class);
		DATABASE_BUILDER.addClass(AppInfo.class);
	}

	/**
	 * Tables added after the database file exists are not built until db_version increases, since
	 * tables are created only in onCreate and onUpgrade.
	 */
	public static DatabaseBuilder getDatabaseBuilder() {
		return DATABASE_BUILDER;
	}

	/**
	 * 共用的DataManager，数据库名和版本取自配置 db_name / db_version
	 */
	public static synchronized DataManager getDataManager() {
		// The synchronized lazy creation hands every caller the same instance; the connection
		// itself is opened later by firstOpen.
		if (INSTANCE == null) {
			INSTANCE = new DataManager(PDWApplicationBase.CONTEXT,
					PackageUtil.getConfigString("db_name"),
					PackageUtil.getConfigInt("db_version"), DATABASE_BUILDER);
		}
		return INSTANCE;
	}
}
