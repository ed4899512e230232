package com.nd.smartcan.commons.util.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a database's tables and indexes at the versions of a schema in JSON:
 * [{table_name, version, columns:[[name, type|"AUTOINCREMENT", default] | ["primary key", "a,b", ""]],
 * index:[{name, version, columns}]}]. A table of a newer version is created, or gets the columns
 * it lacks; table_dict and index_dict record the versions applied.
 */
public final class DbDict {

    private static final Map<SQLiteDatabase, DbDict> sInstances = new HashMap<SQLiteDatabase, DbDict>();

    private final SQLiteDatabase mDb;

    private DbDict(SQLiteDatabase db) {
        mDb = db;
        mDb.execSQL("create table if not exists table_dict (tableName varchar primary key, data text, version int)");
        mDb.execSQL("create table if not exists index_dict (indexName varchar primary key, tableName varchar,"
                + " columns varchar, version int)");
    }

    public static synchronized DbDict getInstance(SQLiteDatabase db) {
        DbDict dict = sInstances.get(db);
        if (dict == null) {
            dict = new DbDict(db);
            sInstances.put(db, dict);
        }
        return dict;
    }

    public synchronized void updateTableDict(String json) {
        try {
            JSONArray tables = new JSONArray(json);
            for (int i = 0; i < tables.length(); i++) {
                JSONObject table = tables.getJSONObject(i);
                String name = table.getString("table_name");
                JSONArray columns = table.getJSONArray("columns");
                int version = table.getInt("version");
                if (getVersion(name) < version) {
                    updateTable(name, columns);
                    mDb.execSQL("insert or replace into table_dict (tableName, data, version) values (?, ?, ?)",
                            new Object[] { name, columns.toString(), version });
                }
                JSONArray indexes = table.optJSONArray("index");
                for (int j = 0; indexes != null && j < indexes.length(); j++) {
                    updateIndex(name, indexes.getJSONObject(j));
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * @return the version of the table applied, 0 for none.
     */
    public int getVersion(String name) {
        return intQuery("select version from table_dict where tableName = ?", name);
    }

    private void updateTable(String name, JSONArray columns) throws JSONException {
        Set<String> existing = new HashSet<String>();
        Cursor cursor = mDb.rawQuery("pragma table_info(" + name + ")", null);
        while (cursor.moveToNext()) {
            existing.add(cursor.getString(cursor.getColumnIndex("name")));
        }
        cursor.close();
        if (existing.isEmpty()) {
            StringBuilder sql = new StringBuilder("create table ").append(name).append(" (");
            for (int i = 0; i < columns.length(); i++) {
                sql.append(i == 0 ? "" : ", ").append(columnSql(columns.getJSONArray(i)));
            }
            mDb.execSQL(sql.append(')').toString());
            return;
        }
        for (int i = 0; i < columns.length(); i++) {
            JSONArray column = columns.getJSONArray(i);
            if (!existing.contains(column.getString(0)) && !"primary key".equals(column.getString(0))) {
                mDb.execSQL("alter table " + name + " add column " + columnSql(column));
            }
        }
    }

    private static String columnSql(JSONArray column) throws JSONException {
        String name = column.getString(0);
        String type = column.getString(1);
        if ("primary key".equals(name)) {
            return "primary key (" + type + ")";
        }
        if ("AUTOINCREMENT".equalsIgnoreCase(type)) {
            return name + " integer primary key autoincrement";
        }
        return name + " " + type + " not null default " + column.getString(2);
    }

    private void updateIndex(String table, JSONObject index) throws JSONException {
        String name = index.getString("name");
        int version = index.getInt("version");
        if (intQuery("select version from index_dict where indexName = ?", name) < version) {
            String columns = index.getString("columns");
            mDb.execSQL("drop index if exists " + name);
            mDb.execSQL("create index " + name + " on " + table + " (" + columns + ")");
            mDb.execSQL("insert or replace into index_dict (indexName, tableName, columns, version) values (?, ?, ?, ?)",
                    new Object[] { name, table, columns, version });
        }
    }

    private int intQuery(String sql, String arg) {
        Cursor cursor = mDb.rawQuery(sql, new String[] { arg });
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
