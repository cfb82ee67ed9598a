package com.rallefen.framework.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.content.ContentValues;
import android.database.Cursor;

import com.garrato.model.AppItem;
import com.garrato.model.CouponModel;
import com.rallefen.framework.business.util.DBUtil;

/**
 * The ORM every job keeps its data through: the one database GlobalApplication opens, the naming rule
 * the models' constants and raw SQL rely on, each DataManager overload on real SQLite, and transactions.
 */
public class OrmRulesTest extends com.garrato.AppTest {

	private static String dbName(String javaName) {
		return javaName.replaceAll("(?<=[a-z0-9])([A-Z])", "_$1");
	}

	private static DataManager dm() {
		return DBUtil.getDataManager();
	}

	private static List<String> column(String sql) {
		List<String> rs = new ArrayList<String>();
		Cursor c = dm().rawQuery(sql);
		while (c.moveToNext())
			rs.add(c.getString(0));
		c.close();
		return rs;
	}

	private static CouponModel coupon(String id, String name, Integer type, Double order) {
		CouponModel c = new CouponModel();
		c.CouponID = id;
		c.CouponName = name;
		c.CouponType = type;
		c.OrderBy = order;
		c.EndDate = "9999-12-31";
		return c;
	}

	private static List<String> ids(List<CouponModel> cs) {
		List<String> rs = new ArrayList<String>();
		for (CouponModel c : cs)
			rs.add(c.CouponID);
		return rs;
	}

	/**
	 * GlobalApplication opened one database holding a table for each registered model, named by the rule, with
	 * a typed column for each public field; every Table and Column_ constant of the models works as SQL on it.
	 */
	@Test
	public void oneDatabaseNamedByTheRule() throws Exception {
		assertSame(dm(), com.garrato.util.DBUtil.getDataManager());
		assertEquals(Arrays.asList("pyh.db"), Arrays.asList(RuntimeEnvironment.getApplication().databaseList())
				.stream().filter(n -> !n.endsWith("-journal")).toList());
		TreeSet<String> tables = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		tables.addAll(column("SELECT name FROM sqlite_master WHERE type = 'table'"
				+ " AND name NOT IN ('android_metadata', 'sqlite_sequence')"));
		assertEquals(16, tables.size());

		int models = 0;
		for (String pkg : new String[] { "com/garrato/model", "com/rallefen/framework/business/model" }) {
			for (File f : new File(System.getProperty("classes.dir"), pkg).listFiles()) {
				Class<?> c = Class.forName(pkg.replace('/', '.') + "." + f.getName().replace(".class", ""));
				if (!BaseModel.class.isAssignableFrom(c) || c == AppItem.class || c.getSimpleName().equals("MapShowDataModel"))
					continue; // the two models that are never stored
				models++;
				String table = dbName(c.getSimpleName()).toLowerCase();
				assertTrue(table, tables.contains(table));
				Map<String, String> cols = new TreeMap<String, String>();
				for (Field fd : c.getFields())
					if (!Modifier.isStatic(fd.getModifiers()))
						cols.put(fd.getName().equals("_id") ? "_id" : dbName(fd.getName()),
								fd.getType() == String.class ? "TEXT" : fd.getType() == Double.class ? "REAL" : "INTEGER");
				Map<String, String> made = new TreeMap<String, String>();
				Cursor info = dm().rawQuery("PRAGMA table_info(" + table + ")");
				while (info.moveToNext())
					made.put(info.getString(1), info.getString(2));
				info.close();
				assertEquals(table, cols, made);
				for (Field fd : c.getFields())
					if (fd.getName().equals("Table"))
						assertTrue(fd.get(null) + "", tables.contains((String) fd.get(null)));
					else if (fd.getName().startsWith("Column_"))
						dm().rawQuery("SELECT " + fd.get(null) + " FROM " + table + " LIMIT 0").close();
			}
		}
		assertEquals(16, models);
	}

	/** Each read form on real SQLite, types and nulls kept, and nothing found as null or an empty list. */
	@Test
	public void readsRoundTrip() throws Exception {
		dm().insert(coupon("C1", "甲", 1, 2.5));
		dm().insert(coupon("C2", "乙", 2, 1.0));
		dm().insert(coupon("C3", "丙", 1, 3.0));
		CouponModel c1 = dm().get(CouponModel.class, "coupon_id = ?", new String[] { "C1" });
		assertTrue(c1._id > 0);
		assertEquals("甲", c1.CouponName);
		assertEquals(Integer.valueOf(1), c1.CouponType);
		assertEquals(Double.valueOf(2.5), c1.OrderBy);
		assertNull(c1.Price);
		assertEquals(Arrays.asList("C1", "C3"), ids(dm().getList(CouponModel.class, "Coupon_Type = ?", new String[] { "1" })));
		assertEquals(Arrays.asList("C3", "C1"),
				ids(dm().getList(CouponModel.class, null, null, "order_by desc", "2")));
		assertEquals(Arrays.asList("C2", "C1"), ids(dm().getList(CouponModel.class, false, "Coupon_ID in (?, ?)",
				new String[] { "C1", "C2" }, null, null, "Order_By", null)));

		String[] none = { "none" };
		assertNull(dm().get(CouponModel.class, "coupon_id = ?", none));
		assertEquals(0, dm().getList(CouponModel.class, "coupon_id = ?", none).size());
		assertEquals(0, dm().getList(CouponModel.class, "coupon_id = ?", none, null, null).size());
		assertEquals(0, dm().getList(CouponModel.class, true, "coupon_id = ?", none, null, null, null, null).size());
	}

	/** Each write form: insert, save (insert then update), update by _id, both updateByClause, both delete, raw SQL. */
	@Test
	public void writesRoundTrip() throws Exception {
		CouponModel a = coupon("C1", "甲", 1, 2.5);
		long id = dm().insert(a);
		assertEquals(id, a._id);
		CouponModel b = coupon("C2", "乙", 2, 1.0);
		long idB = dm().save(b);
		assertTrue(idB > id);
		b.CouponName = "乙二";
		assertEquals(idB, dm().save(b));
		a.Price = "9";
		assertEquals(1, dm().update(a));
		assertEquals(Arrays.asList("9", "乙二"), column("SELECT coalesce(Price, Coupon_Name) FROM coupon_model ORDER BY _id"));

		ContentValues v = new ContentValues();
		v.put(CouponModel.Column_Price, "5");
		assertEquals(2, dm().updateByClause(CouponModel.class, v, null, null));
		assertEquals(0, dm().updateByClause(CouponModel.class, v, "coupon_id = ?", new String[] { "none" }));
		assertEquals(1, dm().updateByClause(CouponModel.class, coupon("C2", "丁", 2, 4.0), "coupon_id = ?",
				new String[] { "C2" }));
		CouponModel d = dm().get(CouponModel.class, "coupon_id = ?", new String[] { "C2" });
		assertEquals(idB, d._id);
		assertEquals("丁", d.CouponName);
		assertNull(d.Price); // every column copied, nulls too

		dm().execSQL("UPDATE coupon_model SET Detail = 'x' WHERE Coupon_ID = 'C1'");
		assertEquals(Arrays.asList("x"), column("SELECT Detail FROM coupon_model WHERE Detail IS NOT NULL"));
		assertTrue(dm().delete(CouponModel.class, id));
		assertTrue(dm().delete(CouponModel.class, "coupon_id = ?", new String[] { "none" }));
		assertEquals(Arrays.asList("C2"), column("SELECT Coupon_ID FROM coupon_model"));
		assertTrue(dm().delete(CouponModel.class, null, null));
		assertEquals(0, column("SELECT Coupon_ID FROM coupon_model").size());
		b._id = idB; // its row is gone
		assertEquals(0, dm().save(b));
		try {
			dm().insert(new AppItem()); // a model without a table
			fail("no table");
		} catch (DataAccessException expected) {
		}
	}

	/**
	 * A rolled-back transaction leaves nothing, a committed one stays; close() inside it and a stray rollBack or
	 * endTransaction outside one do no harm, as callers do.
	 */
	@Test
	public void transactions() throws Exception {
		dm().beginTransaction();
		dm().insert(coupon("C1", "甲", 1, 1.0));
		dm().open();
		dm().close();
		dm().rollBack();
		dm().rollBack();
		dm().endTransaction();
		assertEquals(0, dm().getList(CouponModel.class, null, null).size());

		dm().beginTransaction();
		dm().insert(coupon("C2", "乙", 1, 1.0));
		dm().close();
		dm().endTransaction();
		dm().rollBack();
		dm().firstOpen();
		assertEquals(Arrays.asList("C2"), ids(dm().getList(CouponModel.class, null, null)));
	}
}
