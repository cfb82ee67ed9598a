/*
 * Maps BaseModel subclasses to SQLite rows through a helper that creates tables from a
 * DatabaseBuilder and drops and recreates them when the version changes. firstOpen must be called
 * before any query or write, since every operation uses mDatabase directly; open only calls
 * firstOpen, close does nothing, and only lastClose closes the helper. Reads build a column list
 * from the model's fields, run the query and fill new instances by reflection, while writes turn a
 * model's fields into ContentValues. Typed reads and model writes wrap failures in
 * DataAccessException; the ContentValues update, the deletes and execSQL log SQLExceptions and
 * signal them through their return value.
 */
package com.rallefen.framework.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rallefen.framework.util.EvtLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据库访问：一个数据库一个实例，所有线程共用一个连接。
 * The connection is opened by firstOpen() and closed by lastClose(); open()/close() never close it,
 * since callers close inside each other's transactions and from several threads. Transactions
 * belong to the calling thread (SQLiteDatabase's own locking).
 */
public class DataManager {
	private static final String TAG = "DataManager";

	private final SQLiteOpenHelper mHelper;
	/**
	 * volatile, so a connection opened by one thread is visible to the others without locking.
	 */
	private volatile SQLiteDatabase mDatabase;

	public DataManager(Context context, String dbName, int dbVersion,
			final DatabaseBuilder databaseBuilder) {
		mHelper = new SQLiteOpenHelper(context, dbName, null, dbVersion) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Runs only when the database file does not exist yet.
				databaseBuilder.createTables(db);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// 升级时删表重建
				databaseBuilder.dropTables(db);
				// Dropping first discards stored rows on a version change; raising db_version from
				// 1 to 2 empties every registered table.
				databaseBuilder.createTables(db);
			}
		};
	}

	/**
	 * 打开数据库，只有第一次调用有效（lastClose 之后可再打开）
	 */
	public synchronized void firstOpen() {
		// Opens only when nothing is open, so repeated calls share one connection; after
		// lastClose, isOpen is false and the next call opens again.
		if (mDatabase == null || !mDatabase.isOpen()) {
			mDatabase = mHelper.getWritableDatabase();
		}
	}

	/**
	 * 真正关闭数据库，退出程序时调用
	 */
	public synchronized void lastClose() {
		// Closes the helper's database; mDatabase still points at the closed connection until
		// firstOpen runs again.
		mHelper.close();
	}

	public void open() {
		firstOpen();
	}

	/**
	 * 不关闭共用的连接，由 lastClose 关闭
	 */
	public void close() {
	}

	public void beginTransaction() {
		// SQLiteDatabase transactions belong to the calling thread, so begin, end and rollBack
		// must be called from the same thread.
		mDatabase.beginTransaction();
	}

	/**
	 * 提交本线程的事务；本线程没有事务时什么也不做
	 */
	public void endTransaction() {
		if (mDatabase.inTransaction()) {
			// In a nested transaction this commits only the innermost level; the outer one still
			// needs its own endTransaction.
			mDatabase.setTransactionSuccessful();
			mDatabase.endTransaction();
		}
	}

	/**
	 * 回滚本线程的事务；本线程没有事务时什么也不做
	 */
	public void rollBack() {
		if (mDatabase.inTransaction()) {
			// Ending without setTransactionSuccessful marks the transaction as failed; inside a
			// nested transaction this makes the whole outer transaction roll back as well.
			mDatabase.endTransaction();
		}
	}

	/**
	 * 第一条符合条件的记录，没有时返回 null
	 */
	public <T extends BaseModel> T get(Class<T> cls, String selection, String[] selectionArgs)
			throws DataAccessException {
		// Passes limit "1" so that the query returns at most one row.
		List<T> list = getList(cls, false, selection, selectionArgs, null, null, null, "1");
		return list.isEmpty() ? null : list.get(0);
	}

	public <T extends BaseModel> List<T> getList(Class<T> cls, String selection,
			String[] selectionArgs) throws DataAccessException {
		return getList(cls, false, selection, selectionArgs, null, null, null, null);
	}

	public <T extends BaseModel> List<T> getList(Class<T> cls, String selection,
			String[] selectionArgs, String orderBy, String limit) throws DataAccessException {
		return getList(cls, false, selection, selectionArgs, null, null, orderBy, limit);
	}

	/**
	 * 查询记录，没有符合条件的记录时返回空列表
	 */
	public <T extends BaseModel> List<T> getList(Class<T> cls, boolean distinct, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy, String limit)
			throws DataAccessException {
		// Column 0 is always _id and column i+1 matches fields.get(i); fields CouponID and Name
		// give the columns _id, Coupon_ID and Name.
		List<Field> fields = DatabaseBuilder.getFields(cls);
		String[] columns = new String[fields.size() + 1];
		columns[0] = "_id";
		for (int i = 0; i < fields.size(); i++) {
			columns[i + 1] = DatabaseBuilder.getColumnName(fields.get(i));
		}

		List<T> list = new ArrayList<T>();
		Cursor c = null;
		try {
			c = mDatabase.query(distinct, DatabaseBuilder.getTableName(cls), columns, selection,
					selectionArgs, groupBy, having, orderBy, limit);
			while (c.moveToNext()) {
				// newInstance needs an accessible no-argument constructor; if it fails, the error
				// is wrapped in DataAccessException.
				T model = cls.newInstance();
				model._id = c.getLong(0);
				for (int i = 0; i < fields.size(); i++) {
					// NULL columns are skipped, so those fields keep the values the constructor
					// gave them.
					if (!c.isNull(i + 1)) {
						Field field = fields.get(i);
						// readColumn picks the Cursor getter from the field type; fields that are
						// not int, long or double types receive a String.
						field.set(model, readColumn(c, i + 1, field.getType()));
					}
				}
				list.add(model);
			}
		} catch (Exception e) {
			// Any failure, from SQL or from reflection, becomes one DataAccessException, and
			// finally still closes the cursor.
			throw new DataAccessException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	/**
	 * 插入一条记录，返回新的 _id（同时写回 model._id）
	 */
	public long insert(BaseModel model) throws DataAccessException {
		try {
			// insertOrThrow throws instead of returning -1, so _id is overwritten only after a
			// real insert.
			model._id = mDatabase.insertOrThrow(DatabaseBuilder.getTableName(model.getClass()), null,
					toValues(model));
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
		return model._id;
	}

	/**
	 * 没有 _id 的插入，有 _id 的按 _id 更新；成功时返回 _id，没有更新到记录时返回 0
	 */
	public long save(BaseModel model) throws DataAccessException {
		// A model with _id 0, as Gson leaves it, is inserted; with _id 7, row 7 is updated and 7
		// returned, or 0 if row 7 no longer exists.
		if (model._id > 0) {
			return update(model) > 0 ? model._id : 0;
		}
		return insert(model);
	}

	/**
	 * 按 _id 更新，返回更新的行数
	 */
	public int update(BaseModel model) throws DataAccessException {
		try {
			// Every mapped column is written, so null fields replace stored values with NULL.
			return mDatabase.update(DatabaseBuilder.getTableName(model.getClass()), toValues(model),
					"_id = ?", new String[] { String.valueOf(model._id) });
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	/**
	 * 把 model 的各列写到符合条件的记录上，返回更新的行数
	 */
	public <T extends BaseModel> int updateByClause(Class<T> cls, T model, String whereClause,
			String[] whereArgs) throws DataAccessException {
		try {
			// Writes every column of model, nulls included, onto each matching row; _id is not
			// part of the values and stays unchanged.
			return mDatabase.update(DatabaseBuilder.getTableName(cls), toValues(model), whereClause,
					whereArgs);
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	/**
	 * 按列名更新，返回更新的行数（出错时为 0）
	 */
	public int updateByClause(Class<? extends BaseModel> cls, ContentValues values,
			String whereClause, String[] whereArgs) {
		try {
			// Only the columns present in values change, and the names must be the database column
			// names, such as Coupon_ID.
			return mDatabase.update(DatabaseBuilder.getTableName(cls), values, whereClause, whereArgs);
		} catch (SQLException e) {
			EvtLog.e(TAG, e);
			return 0;
		}
	}

	/**
	 * 删除符合条件的记录（whereClause 为 null 时全部删除）；语句执行了就返回 true，不论删了几行
	 */
	public boolean delete(Class<? extends BaseModel> cls, String whereClause, String[] whereArgs) {
		try {
			mDatabase.delete(DatabaseBuilder.getTableName(cls), whereClause, whereArgs);
			return true;
		} catch (SQLException e) {
			EvtLog.e(TAG, e);
			return false;
		}
	}

	public boolean delete(Class<? extends BaseModel> cls, long id) {
		// Deletes by _id; an id that no longer exists still returns true.
		return delete(cls, "_id = ?", new String[] { String.valueOf(id) });
	}

	public void execSQL(String sql) {
		try {
			// Failures are only logged, so the caller cannot tell that the statement failed.
			mDatabase.execSQL(sql);
		} catch (SQLException e) {
			EvtLog.e(TAG, e);
		}
	}

	public Cursor rawQuery(String sql) {
		// The caller owns the returned cursor and must close it.
		return mDatabase.rawQuery(sql, null);
	}

	private static Object readColumn(Cursor c, int index, Class<?> type) {
		// Boxed and primitive types share a branch because their Class objects differ; all other
		// types, such as String or boolean, fall through to getString.
		if (type == Integer.class || type == int.class) {
			return c.getInt(index);
		}
		if (type == Long.class || type == long.class) {
			return c.getLong(index);
		}
		if (type == Double.class || type == double.class) {
			return c.getDouble(index);
		}
		return c.getString(index);
	}

	/**
	 * model 的各列（不含 _id），null 字段写成 NULL
	 */
	private static ContentValues toValues(BaseModel model) throws IllegalAccessException {
		ContentValues values = new ContentValues();
		for (Field field : DatabaseBuilder.getFields(model.getClass())) {
			String column = DatabaseBuilder.getColumnName(field);
			Object value = field.get(model);
			// A null value becomes SQL NULL instead of being left out, so an update clears that
			// column.
			if (value == null) {
				values.putNull(column);
			} else if (value instanceof Integer) {
				values.put(column, (Integer) value);
			} else if (value instanceof Long) {
				values.put(column, (Long) value);
			} else if (value instanceof Double) {
				values.put(column, (Double) value);
			} else {
				// Any other value, such as a Boolean true, is stored as its toString text, here
				// "true".
				values.put(column, value.toString());
			}
		}
		return values;
	}
}
