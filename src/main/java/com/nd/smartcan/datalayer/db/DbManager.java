/*
 * Holds one SQLite database file and keeps its tables and indexes in step with JSON descriptions
 * whose versions are recorded in table_dict and index_dict. updateTableDict splits a JSON array
 * into table entries. For each entry, a missing or older table_dict row makes modifyTableSchema
 * create or alter the table before the row is written, both inside one transaction. alterTable
 * compares the new columns with those saved in table_dict, adds new columns with ALTER TABLE, and
 * rebuilds the table by rename, create, copy and drop when the primary key entry changes. Index
 * entries go through the same version check and are dropped and recreated.
 */
package com.nd.smartcan.datalayer.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.nd.smartcan.commons.util.language.Json2Std;
import com.nd.smartcan.commons.util.language.MapHelper;
import com.nd.smartcan.commons.util.language.StringUtils;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datalayer.manager.SdkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 这是一个负责db的操作类。
 */
@SuppressLint("DefaultLocale")
public class DbManager {

	private static DbManager mInstance = null;
	private SQLiteDatabase mDb;
	private static final String DBNAME = "datalayer.db";

	public static DbManager instance() {
		// Double-checked locking builds the shared manager on first use; later calls return that
		// same object.
		if (mInstance == null) {
			synchronized (DbManager.class) {
				if (mInstance == null) {
					mInstance = new DbManager();
				}
			}
		}
		return mInstance;
	}

	public DbManager() {
		// With version Integer.MAX_VALUE and an empty onCreate and onUpgrade, the helper never
		// creates or migrates tables itself; structure comes from the dictionary methods below.
		DbOpenHelper helper = new DbOpenHelper(SdkManager.sharedManager().
				getApp().getApplicationContext(), DBNAME, null,
				Integer.MAX_VALUE);
		// Falls back to a read-only handle when the writable open fails; if that also fails, mDb
		// stays null.
		try {
			mDb = helper.getWritableDatabase();
		} catch (SQLiteException e) {
			try {
				mDb = helper.getReadableDatabase();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}

	public SQLiteDatabase getDb() {
		return this.mDb;
	}

	/**
	 * 判断表中是否存在某个字段
	 */
	public static boolean existColumn(SQLiteDatabase db, String tableName, String columnName) {
		// Scans the table's stored CREATE statement for the name preceded by '(', ',' or
		// whitespace and followed by a space, so ',name text' matches 'name'. A missing table
		// gives false.
		boolean isExist = false;
		Cursor cursor = db.rawQuery(
				"SELECT sql FROM sqlite_master where type='table' and name='" + tableName + "'",
				null);
		if (cursor != null && cursor.moveToFirst()) {
			String tableSql = cursor.getString(0);
			cursor.close();
			if (Pattern.compile("[(,\\s]" + Pattern.quote(columnName) + " ").matcher(tableSql).find()) {
				isExist = true;
			}
		} else if (cursor != null) {
			cursor.close();
		}

		return isExist;
	}

	/**
	 * 查询表的schema信息
	 */
	private  List<List<String>> dictForTable(String tableName) {
		// Reads the columns JSON saved by updateTableDictEach and returns one list per column
		// entry. No row or any parse error gives an empty list, and alterTable then treats every
		// new column as added.
		List<List<String>> list = new ArrayList<List<String>>();
		StringBuffer sql = new StringBuffer();
		sql.append("select data from table_dict where tableName='")
				.append(tableName)
				.append("'");
		try {
			Cursor cursor = mDb.rawQuery(sql.toString(), null);
			if (cursor != null && cursor.moveToFirst()) {
				String data = cursor.getString(0);
				Json2Std json2Std = new Json2Std(data);
				for (int i = 0; i < json2Std.getResultArray().size(); i++) {
					list.add((List<String>) json2Std.getResultArray().get(i));
				}

			}
			cursor.close();
		} catch (Exception e) {
			Logger.w(getClass(),e.getMessage() + "");
		}

		return list;
	}

	/**
	 * 解析表结构json并更新表
	 *
	 * @param json
	 *            表结构json数组
	 */
	public void updateTableDict(String json) {
		// Input must be a JSON array of table entries. Each element runs in its own transaction,
		// so a failing entry does not undo earlier ones. Empty input does nothing.
		try {
			if (!StringUtils.isEmpty(json)) {
				JSONArray jsAry = new JSONArray(json);
				for (int i = 0; i < jsAry.length(); i++) {
					updateTableDictEach(jsAry.get(i).toString());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 版本较新时更新单个表的结构，并写入table_dict。
	 *
	 * @param str 单个表的结构json
	 */
	private void updateTableDictEach(String str) {
		try {
			Json2Std json = new Json2Std(str);
			Json2Std json2Std = new Json2Std(str);
			// Each entry carries table_name, version and columns. columns is kept both as a parsed
			// list for the schema change and as raw text for the table_dict row.
			String tableName = MapHelper.getStringValueByKey(
					json2Std.getResultMap(), "table_name", null);
			String version = MapHelper.getStringValueByKey(
					json2Std.getResultMap(), "version", null);
			List list = MapHelper.getListByKey(
					json2Std.getResultMap(), "columns");
			String data = MapHelper.getStringValueByKey(
					json.getResultMap(), "columns", null);

			List<List<String>> columns = new ArrayList<List<String>>();
			for (int i = 0; i < list.size(); i++) {
				columns.add((List<String>) list.get(i));
			}

			StringBuffer sql = new StringBuffer();
			sql.append("select version from table_dict where tableName='")
					.append(tableName)
					.append("'");
			Cursor cursor = null;
			// The schema change and the dictionary write share one transaction. Any exception
			// skips setTransactionSuccessful, so endTransaction rolls both back.
			mDb.beginTransaction();
			try {
				cursor = mDb.rawQuery(sql.toString(), null);
				// With no dictionary row yet, the table is created or altered and a new row is
				// inserted.
				if (cursor != null && cursor.getCount() == 0) {
					Logger.i(getClass(),"1111");
					modifyTableSchema(tableName, columns);
					sql.setLength(0);
					sql.append("insert into table_dict(tableName,data,version) values(?,?,?)");
					Object[] value = new Object[]{
							tableName,
							data,
							version};
					mDb.execSQL(sql.toString(), value);
				} else if (cursor != null && cursor.moveToFirst()) {
					int ver = cursor.getInt(0);
					// Only a strictly higher version is applied. A stored 2 with a new '3' alters
					// the table; '2' or lower leaves table and row untouched but still commits.
					if (ver < Integer.valueOf(version)) {
						modifyTableSchema(tableName, columns);
						sql.setLength(0);
						sql.append("update table_dict set data=")
								.append("?");
						sql.append(",version=")
								.append("?");
						sql.append(" where tableName=")
								.append("?");
						Object[] value = new Object[]{
								data,
								version,
								tableName
						};
						mDb.execSQL(sql.toString(), value);
					}
				}
				mDb.setTransactionSuccessful();
			} catch (Exception e) {
				Logger.w(getClass(),e.getMessage() + "");
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				mDb.endTransaction();
			}
		} catch (Exception e) {
			Logger.w(getClass(),e.getMessage() + "");
		}
	}

	/**
	 * 更新表结构
	 */
	private void modifyTableSchema(String tableName,
								   List<List<String>> columns) {
		if (!existTable(tableName)) {
			createTable(tableName, columns);
		} else {
			alterTable(tableName, columns);
		}
	}

	private void createTable(String tableName, List<List<String>> columns) {
		// Each column entry is [name, type, default], or ['primary key', key columns]. For
		// example, [['id','integer','0'],['n','text','0']] builds 'CREATE TABLE t (id integer not
		// null default 0,n text not null default 0);'. A type of 'AUTOINCREMENT', in any case,
		// makes that column 'integer PRIMARY KEY'. No columns means no table.
		if (columns.size() == 0)
			return;
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE " + tableName + " (");
		for (int i = 0; i < columns.size(); i++) {
			// Only non-key entries append a separating comma, and no comma follows the last entry.
			if (columns.get(i).get(0).trim().equals("primary key")) {
				sql.append(" primary key("
						+ columns.get(i).get(1).toString()
						+ ")");
			} else {
				if (columns.get(i).get(1).toUpperCase().equals("AUTOINCREMENT")) {
					sql.append(columns.get(i).get(0).toString())
							.append(" ").append(" integer PRIMARY KEY ");
				} else {
					sql.append(columns.get(i).get(0).toString())
							.append(" ").append(columns.get(i).get(1).toString())
							.append(" not null default ").append(columns.get(i).get(2).toString());
				}
				if (i != columns.size() - 1) {
					sql.append(",");
				}
			}

		}
		sql.append(");");
		mDb.execSQL(sql.toString());
	}

	/**
	 * 遍历出新的schema的字段，与原来的一一对比。 如果新的字段在原来的字段中没有，则加入到添加字段的列表。
	 * 如果新的字段在原来的字段中有，则判断这两个字段。
	 * 如果原来字段的名称和新的一模一样，但是由于类型不同，则加入更新字段列表。
	 * 如果是相同字段，则不做操作。最后遍历原来的字段，找出在新的字段中找不到的字段。
	 */
	private void alterTable(String tableName, List<List<String>> newColumns) {
		// Entries are matched by name against the copy in table_dict, not the live table. A
		// matched entry whose second element differs goes to modifyColumns.
		List<List<String>> oldColumns = dictForTable(tableName);
		List<List<String>> addColumns = new ArrayList<List<String>>();
		List<List<String>> modifyColumns = new ArrayList<List<String>>();
		List<List<String>> deleteColumns = new ArrayList<List<String>>();
		/**
		 * 遍历出新的schema的字段，与原来的一一对比。
		 * 如果新的字段在原来的字段中没有，则加入到添加字段的列表。
		 */
		for (int i = 0; i < newColumns.size(); i++) {
			boolean findNewColumn = false;
			for (int j = 0; j < oldColumns.size(); j++) {
				if (newColumns.get(i).get(0).equals(oldColumns.get(j).get(0))) {
					if (!newColumns.get(i).get(1).equals(oldColumns.get(j).get(1))) {
						modifyColumns.add(newColumns.get(i));
					}
					findNewColumn = true;
					break;
				}

			}
			if (findNewColumn == false) {
				addColumns.add(newColumns.get(i));
			}
		}
		// 找出已废弃的字段
		for (int i = 0; i < oldColumns.size(); i++) {
			boolean obsolete = true;
			for (int j = 0; j < newColumns.size(); j++) {
				if (oldColumns.get(i).get(0).equals(newColumns.get(j).get(0))) {
					obsolete = false;
					break;
				}
			}
			if (obsolete) {
				deleteColumns.add(oldColumns.get(i));
			}
		}
		// Of the changed entries, only a changed 'primary key' entry leads to action: the table is
		// rebuilt with the full new list.
		if (modifyColumns.size() > 0) {
			for (int i = 0; i < modifyColumns.size(); i++) {
				if (modifyColumns.get(i).get(0).trim().equals("primary key")) {
					alterTablePrimaryKey(tableName, newColumns);
					return;
				}
			}
		}
		// 增加新字段
		if (addColumns.size() > 0) {
			// Other new columns are added one ALTER at a time with their default. A new 'primary
			// key' entry stops the loop and rebuilds, and createTable then includes any columns
			// the loop had not reached.
			for (int i = 0; i < addColumns.size(); i++) {
				StringBuffer sql = new StringBuffer();
				if (addColumns.get(i).get(0).trim().equals("primary key")) {
					alterTablePrimaryKey(tableName, newColumns);
					return;
				} else {
					sql.append("alter table " + tableName + " add ")
							.append(addColumns.get(i).get(0) + " ")
							.append(addColumns.get(i).get(1) + " ")
							.append(" not null default " + addColumns.get(i).get(2));
					mDb.execSQL(sql.toString());
				}
			}
		}
	}

	/**
	 * 数据库主键的修改需要进行表重建
	 */
	private void alterTablePrimaryKey(String tableName,
									  List<List<String>> columns) {
		// Built before the rename, while existColumn still sees the old table. It lists the new
		// non-key columns that already exist, e.g. ',id,name', which is trimmed to 'id,name'.
		StringBuffer columnName = new StringBuffer();
		for (int i = 0; i < columns.size(); i++) {
			if (!columns.get(i).get(0).equalsIgnoreCase("primary key")
					&& existColumn(mDb, tableName, columns.get(i).get(0))) {
				columnName.append(",").append(columns.get(i).get(0));
			}
		}
		columnName.deleteCharAt(0);

		// ALTER TABLE name RENAME TO new_name
		Random random = new Random();
		// The old table is moved aside under a name with a random suffix below 999999, so the
		// original name is free for createTable.
		String tableName2 = "DbDictTemp" + random.nextInt(999999);
		StringBuffer sql = new StringBuffer();
		sql.append("alter table " + tableName + " rename to " + tableName2);
		mDb.execSQL(sql.toString());
		createTable(tableName, columns);

		sql.setLength(0);
		// Only shared columns are copied. Columns new in this schema take their defaults, and
		// columns left out of it are dropped with the temporary table.
		sql.append("insert into " + tableName + "(" + columnName.toString() + ") select "
				+ columnName.toString() + " from " + tableName2);
		mDb.execSQL(sql.toString());
		sql.setLength(0);
		sql.append("drop table " + tableName2);
		mDb.execSQL(sql.toString());
	}

	public void updateIndexDict(String str) {
		// Expects indexName, tableName, version and columns. It follows the same version rule as
		// tables, but without a transaction, and columns is placed verbatim inside the CREATE
		// INDEX parentheses.
		Json2Std json2Std = new Json2Std(str);
		String indexName = MapHelper.getStringValueByKey(json2Std.getResultMap(), "indexName", null);
		String tableName = MapHelper.getStringValueByKey(json2Std.getResultMap(), "tableName", null);
		String version = MapHelper.getStringValueByKey(json2Std.getResultMap(), "version", null);
		String data = MapHelper.getStringValueByKey(json2Std.getResultMap(), "columns", null);

		StringBuffer sql = new StringBuffer();
		sql.append("select version from index_dict where indexName='")
				.append(indexName)
				.append("'");
		Cursor cursor = null;
		try {
			cursor = mDb.rawQuery(sql.toString(), null);
			if (cursor != null && cursor.getCount() == 0) {
				modifyIndex(indexName, tableName, data);
				sql.setLength(0);
				sql.append("insert into index_dict(indexName,tableName,columns,version) values(")
						.append("'" + indexName + "',")
						.append("'" + tableName + "',")
						.append("'" + data + "',")
						.append("'" + version + "')");
				mDb.execSQL(sql.toString());
			} else if (cursor != null && cursor.moveToFirst()) {
				int ver = cursor.getInt(0);
				if (ver < Integer.valueOf(version)) {
					modifyIndex(indexName, tableName, data);
					sql.setLength(0);
					sql.append("update index_dict set columns=")
							.append("'" + data + "'")
							.append(",version=")
							.append("'" + version + "'")
							.append(",tableName=")
							.append("'" + tableName + "'")
							.append(" where indexName=")
							.append("'" + indexName + "'");
					mDb.execSQL(sql.toString());
				}
			}
		} catch (Exception e) {
			Logger.w(getClass(),e.getMessage() + "");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void modifyIndex(String name, String table, String columns) {
		// Dropping first lets a changed definition replace the old index. A failed drop, as when
		// the index is new, is only logged and creation continues.
		try {
			StringBuffer dropSql = new StringBuffer();
			dropSql.append("drop index " + name);
			mDb.execSQL(dropSql.toString());
		} catch (Exception e) {
			Logger.i(getClass(),name + " not exist index .");
		}
		StringBuffer sql = null;
		try {
			sql = new StringBuffer();
			sql.append("create index " + name)
					.append(" on " + table)
					.append(" (" + columns + ")");
			mDb.execSQL(sql.toString());
		} catch (Exception e) {
			Logger.w(getClass(),e.getMessage() + "");
		}
	}

	/**
	 * Judge the Table whether Exist
	 */
	public boolean existTable(String tableName) {
		// Returns false only when the count is read and equals 0; a null cursor counts as
		// existing.
		boolean result = false;
		Cursor cursor = mDb.rawQuery(
				"SELECT COUNT(*) FROM sqlite_master where type='table' and name='" + tableName + "'",
				null);
		if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) == 0) {
			cursor.close();
			Logger.i(DbManager.class,"no table:" + tableName);
		} else {
			if (cursor != null) {
				cursor.close();
			}
			Logger.i(DbManager.class,"has table:" + tableName);
			result = true;
		}
		return result;
	}

	/**
	 * Judge Index Existed
	 */
	public boolean existIndex(SQLiteDatabase db, String indexName) {
		// Runs the same check for indexes, against the given database rather than mDb.
		boolean result = false;
		Cursor cursor = db
				.rawQuery("SELECT COUNT(*) FROM sqlite_master where type='index' and name='" + indexName + "'", null);
		if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) == 0) {
			cursor.close();
			Logger.w(DbManager.class,"no index:" + indexName);
		} else {
			if (cursor != null) {
				cursor.close();
			}
			Logger.w(DbManager.class,"has index:" + indexName);
			result = true;
		}
		return result;
	}

	private static class DbOpenHelper extends SQLiteOpenHelper {

		public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}
}
