package com.rallefen.framework.orm;

import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 数据表登记：登记过的模型类在数据库第一次打开时建表。
 * Names come from the Java names, with "_" before each capital that follows a lower-case letter or
 * a digit: table CouponModel -> coupon_model, column CouponID -> Coupon_ID. The columns are the
 * model's public non-static fields, plus the auto-increment _id.
 */
public class DatabaseBuilder {
	private final List<Class<? extends BaseModel>> mClasses = new ArrayList<Class<? extends BaseModel>>();

	public void addClass(Class<? extends BaseModel> cls) {
		mClasses.add(cls);
	}

	void createTables(SQLiteDatabase db) {
		for (Class<? extends BaseModel> cls : mClasses) {
			StringBuilder sql = new StringBuilder("CREATE TABLE ").append(getTableName(cls))
					.append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field field : getFields(cls)) {
				sql.append(", ").append(getColumnName(field)).append(' ')
						.append(getColumnType(field.getType()));
			}
			db.execSQL(sql.append(')').toString());
		}
	}

	void dropTables(SQLiteDatabase db) {
		for (Class<? extends BaseModel> cls : mClasses) {
			db.execSQL("DROP TABLE IF EXISTS " + getTableName(cls));
		}
	}

	static String getTableName(Class<?> cls) {
		return toDbName(cls.getSimpleName()).toLowerCase(Locale.US);
	}

	static String getColumnName(Field field) {
		return toDbName(field.getName());
	}

	/**
	 * 数据列对应的字段：public 非 static 字段，不含 _id
	 */
	static List<Field> getFields(Class<?> cls) {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : cls.getFields()) {
			if (!Modifier.isStatic(field.getModifiers()) && !field.getName().equals("_id")) {
				fields.add(field);
			}
		}
		return fields;
	}

	private static String toDbName(String name) {
		return name.replaceAll("(?<=[a-z0-9])([A-Z])", "_$1");
	}

	private static String getColumnType(Class<?> type) {
		if (type == Integer.class || type == int.class || type == Long.class || type == long.class) {
			return "INTEGER";
		}
		if (type == Double.class || type == double.class) {
			return "REAL";
		}
		return "TEXT";
	}
}
