/*
 * Caches API responses in the SQLite database that DbManager supplies, in two forms. Single detail
 * payloads are stored whole in cp_detail_cache. List rows go into a per-API table named "cache_",
 * the namespace, "_" and the name, while cp_list_request_mstr records each request, page and start
 * sequence, and cp_list_requestd_det links those records to cached rows in order. Writers turn a
 * time-to-live in seconds into an absolute expiry, readers compare it with the current time, and
 * list reads join the link table back to the per-API table. Per-API tables are created on first
 * write and gain columns when later rows bring new fields; many public methods hold the instance
 * lock around their database work.
 */
package com.nd.smartcan.datalayer.cache;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.nd.smartcan.commons.util.language.Json2Std;
import com.nd.smartcan.commons.util.language.JsonUtils;
import com.nd.smartcan.commons.util.language.MapHelper;
import com.nd.smartcan.commons.util.language.StringUtils;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.core.restful.LogHandler;
import com.nd.smartcan.datalayer.db.DbConfManager;
import com.nd.smartcan.datalayer.db.DbManager;
import com.nd.smartcan.datalayer.tools.MemberWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * 数据缓存操作类
 * 
 */
@SuppressLint({ "DefaultLocale", "UseSparseArrays" })
public final class CacheProxyDb {
    // Held by the public read and write methods around their database work. It belongs to one
    // instance, while every instance reaches the same database through DbManager, so locks of two
    // instances do not exclude each other.
    final Lock    mSyncLock = new ReentrantLock();

    // Entity scope written into the entity_id and _entity_id columns and used in many WHERE
    // clauses; instance() always builds it with 0.
    private int   mEntityId = 0;

    // Registers the fixed bookkeeping tables before the instance is used. The JSON lists, per
    // table, its name, a version, columns as [name, type, default] triples in which a "primary
    // key" entry names the key columns, and optional indexes; it is handed to
    // DbConfManager.updateTable, so this happens before instance() returns.
    private CacheProxyDb(int entityId) {
        this.mEntityId = entityId;

        //@formatter:off

		String lltJson= 
		"[\n"+
		" {\"table_name\":\"cp_list_request_mstr\",\n"+
		"   \"version\":20141216,\n"+
		"   \"columns\":[\n"+
		"\t[\"req\",\"AUTOINCREMENT\",\"0\"],\n"+
		"\t[\"entity_id\",\"int\",\"0\"],\n"+
		"\t[\"api_ns\",\"varchar\",\"''\"],\n"+
		"\t[\"api_name\",\"varchar\",\"''\"],\n"+
		"\t[\"request\",\"varchar\",\"''\"],\n"+
		"\t[\"page\",\"int\",\"0\"],\n"+
		"\t[\"last_seq\",\"varchar\",\"0\"],\n"+
		"\t[\"global\",\"varchar\",\"0\"],\n"+
		"\t[\"expire\",\"int\",\"0\"],\n"+
		"\t[\"tick\",\"int\",\"0\"],\n"+
		"\t[\"_member_id\",\"int\",\"0\"]\n"+
		"\t],\n"+
		"   \"index\":[\n" +
		"        {\"name\":\"list_request_cache\",\n" +
		"        \"version\":20140610,\n" +
		"        \"columns\":\"entity_id,api_ns,api_name\"\n" +
		"        },\n" +
		"        {\"name\":\"list_request_expire\",\n" +
		"        \"version\":20140610,\n" +
		"        \"columns\":\"expire\"\n" +
		"        },\n" +
		"        {\"name\":\"list_request_key\",\n"+
		"        \"version\":20130523,\n" +
		"        \"columns\":\"request\"\n" +
		"        }\n" +
		"        ]\n"+
		"  },\n"+

		" {\"table_name\":\"cp_list_requestd_det\",\n"+
		"   \"version\":20140523,\n"+
		"   \"columns\":[\n"+
		"\t[\"request_seq\",\"int\",\"0\"],\n"+
		"\t[\"cache_seq\",\"int\",\"0\"],\n"+
		"\t[\"list_order\",\"int\",\"0\"],\n"+
		"\t[\"primary key\",\"request_seq,cache_seq\",\"\"]\n"+
		"\t]\n"+
		"  },\n"+

		" {\"table_name\":\"cp_detail_cache\",\n"+
		"   \"version\":20140616,\n"+
		"   \"columns\":[\n"+
		"\t[\"request\",\"varchar\",\"''\"],\n"+
		"\t[\"entity_id\",\"int\",\"0\"],\n"+
		"\t[\"member_id\",\"int\",\"0\"],\n"+
		"\t[\"api_ns\",\"varchar\",\"''\"],\n"+
		"\t[\"api_name\",\"varchar\",\"''\"],\n"+
		"\t[\"key\",\"int\",\"0\"],\n"+
		"\t[\"data\",\"text\",\"''\"],\n"+
		"\t[\"expire\",\"int\",\"0\"],\n"+
		"\t[\"tick\",\"int\",\"0\"],\n"+
		"\t[\"primary key\",\"request\",\"\"]\n"+
		"\t],\n"+
		"   \"index\":[\n" +
		"        {\"name\":\"detail_cache_key\",\n" +
		"        \"version\":20140523,\n" +
		"        \"columns\":\"entity_id,api_ns,api_name,key\"\n" +
		"        },\n" +
		"        {\"name\":\"detail_cache_expire\",\n" +
		"        \"version\":20140523,\n" +
		"        \"columns\":\"expire\"\n" +
		"        }\n" +
		"        ]\n"+
		"  },\n"+

		" {\"table_name\":\"cp_req_dict\",\n"+
		"   \"version\":20140523,\n"+
		"   \"columns\":[\n"+
		"\t[\"api_ns\",\"varchar\",\"''\"],\n"+
		"\t[\"api_name\",\"varchar\",\"''\"],\n"+
		"\t[\"key_field\",\"varchar\",\"''\"],\n"+
		"\t[\"primary key\",\"api_ns,api_name\",\"\"]\n"+
		"\t]\n"+
		"  },\n"+

		" {\"table_name\":\"cp_inform\",\n"+
		"   \"version\":20140523,\n"+
		"   \"columns\":[\n"+
		"\t[\"entity_id\",\"int\",\"0\"],\n"+
		"\t[\"api_ns\",\"varchar\",\"''\"],\n"+
		"\t[\"api_name\",\"varchar\",\"''\"],\n"+
		"\t[\"param\",\"varchar\",\"''\"],\n"+
		"\t[\"primary key\",\"entity_id,api_ns,api_name\",\"\"]\n"+
		"\t]\n"+
		"  },\n"+

		" {\"table_name\":\"addOns\",\n"+
		"   \"version\":20140523,\n"+
		"   \"columns\":[\n"+
		"\t[\"seq\",\"AUTOINCREMENT\",\"0\"],\n"+
		"\t[\"name\",\"varchar\",\"''\"],\n"+
		"\t[\"local_version\",\"varchar\",\"''\"],\n"+
		"\t[\"latest_version\",\"varchar\",\"''\"],\n"+
		"\t[\"base_url\",\"varchar\",\"''\"],\n"+
		"\t[\"stat\",\"int\",\"0\"],\n"+
		"\t[\"autoinstall\",\"int\",\"0\"],\n"+
		"\t[\"initialized\",\"int\",\"0\"],\n"+
		"\t[\"addon_file\",\"varchar\",\"0\"],\n"+
		"\t[\"added\",\"datetime\",\"(datetime('now', 'localtime'))\"]\n"+
		"\t]\n"+
		"  },\n"+

		" {\"table_name\":\"keymap\",\n"+
		"   \"version\":20140523,\n"+
		"   \"columns\":[\n"+
		"\t[\"entity_id\",\"int\",\"0\"],\n"+
		"\t[\"plugin\",\"varchar\",\"''\"],\n"+
		"\t[\"key\",\"varchar\",\"''\"],\n"+
		"\t[\"value\",\"varchar\",\"''\"],\n"+
		"\t[\"primary key\",\"entity_id,plugin,key\",\"\"]\n"+
		"\t]\n"+
		"  },\n"+

		" {\"table_name\":\"pendingRequest_mstr\",\n"+
		"   \"version\":20140524,\n"+
		"   \"columns\":[\n"+
		"\t[\"seq\",\"AUTOINCREMENT\",\"0\"],\n"+
		"\t[\"entity_id\",\"int\",\"0\"],\n"+
		"\t[\"api_ns\",\"varchar\",\"''\"],\n"+
		"\t[\"api_name\",\"varchar\",\"''\"],\n"+
		"\t[\"cp_api_ns\",\"varchar\",\"''\"],\n"+
		"\t[\"cp_api_name\",\"varchar\",\"''\"],\n"+
		"\t[\"needLogin\",\"int\",\"0\"]\n"+
		"\t],\n"+
		"   \"index\":[\n" +
		"        {\"name\":\"pendingRequest_index\",\n" +
		"        \"version\":20140524,\n" +
		"        \"columns\":\"entity_id,api_ns,api_name\"\n" +
		"        }\n" +
		"        ]\n"+
		"\n"+
		"  },\n"+

		" {\"table_name\":\"pendingRequest_det\",\n"+
		"   \"version\":20141222,\n"+
		"   \"columns\":[\n"+
		"\t[\"seq\",\"AUTOINCREMENT\",\"0\"],\n"+
		"\t[\"pendingType\",\"int\",\"''\"],\n"+
		"\t[\"key\",\"varchar\",\"'0'\"],\n"+
		"\t[\"ref\",\"varchar\",\"''\"],\n"+
		"\t[\"url\",\"varchar\",\"''\"],\n"+
		"\t[\"fields\",\"text\",\"''\"],\n"+
		"\t[\"method\",\"varchar\",\"''\"],\n"+
		"\t[\"deleted\",\"int\",\"0\"],\n"+
		"\t[\"added\",\"datetime\",\"(datetime('now', 'localtime'))\"]\n"+
		"\t]\n"+
		"  }\n"+
		"]\n"+
		"\n";
		
		//@formatter:on

        DbConfManager.shareInstance().updateTable(lltJson);
    }

    // Lazily built entity-0 instance returned by instance().
    private static CacheProxyDb                    mInstance;
    // Registry of instances keyed by entity id, created on first use by either map method.
    private static Map<Integer, CacheProxyDb> mInstanceMap;

    // The outer null test skips locking once the instance exists; the inner test stops two threads
    // that both passed the outer test from each building an instance.
    public static CacheProxyDb instance() {
        if (mInstance == null) {
            synchronized (CacheProxyDb.class) {
                if (mInstance == null) {
                    mInstance = new CacheProxyDb(0);
                }
            }
        }
        return mInstance;
    }

    // Returns null for an entity id that was never added, since nothing here creates entries.
    // Because the constructor is private, stored instances come from instance() or from inside
    // this class.
    public static CacheProxyDb getCacheDbFromMap(int entityId) {
        if (mInstanceMap == null) {
            mInstanceMap = new HashMap<Integer, CacheProxyDb>();
        }
        return mInstanceMap.get(entityId);
    }

    // A later call with the same entity id replaces the instance stored earlier.
    public static void addCacheDbToMap(int entityId, CacheProxyDb cacheDb) {
        if (mInstanceMap == null) {
            mInstanceMap = new HashMap<Integer, CacheProxyDb>();
        }
        mInstanceMap.put(entityId, cacheDb);
    }

    // Asks DbManager on every call, so no database handle is kept in this object.
    private SQLiteDatabase getDb() {
        return DbManager.instance().getDb();
    }

    // Prefixes written before JSON text when a row value is a Map or a List; querySqlToList checks
    // them on read to rebuild the Map or List, so any stored text starting with one of them is
    // parsed as JSON.
    private static final String CACHE_MAP_TRANLATED_SUFFIX  = "™™™™";
    private static final String CACHE_LIST_TRANLATED_SUFFIX = "©©©";

    // Key under which updateListCache puts the sort value of a batch's last row into the globals
    // map.
    public static final String  kNdGlobalFieldLastSeq       = "_last_seq";
    public static final String  kNdGlobalFieldTotal         = "_total";

    public static String        kNdCacheFieldData           = "data";
    public static String        kNdCacheFieldTick           = "tick";
    public static String        kNdCacheFieldGlobalVar      = "global";
    public static String        kNdCacheFieldExpire         = "expire";

    // Returns 1 when the time-to-live is under 600 seconds and 0 otherwise: 300 gives 1, 600 gives
    // 0.
    public int chkTemporaryYn(long expire) {
        return expire < 10 * 60 ? 1 : 0;
    }

    // Turns a time-to-live in seconds into an absolute expiry in Unix seconds, the scale
    // isDateExpire compares against: with the clock at 1,000,000 s and ttl 3600 the result is
    // 1,003,600.
    public long expireTime(long ttl) {
        return (System.currentTimeMillis() / 1000 + ttl);
    }

    // request is the primary key of cp_detail_cache, so "replace into" overwrites an earlier entry
    // for the same request instead of failing. Entity and member ids come from this instance and
    // the current member; errors are logged, not thrown.
    public void updateDetailCache(final String request, Api api, String key, String data, long expire, long tick) {
        mSyncLock.lock();
        long expireTime = expireTime(expire);
        try {
            Object[] binds = new Object[] { request, mEntityId, memberId(), api.ns, api.name, key, data, expireTime,
                    tick };
            getDb().execSQL(
                    "replace into cp_detail_cache (request,entity_id,member_id,api_ns,api_name,key,data,expire,tick) values(?,?,?,?,?,?,?,?,?)",
                    binds);
        } catch (Exception e) {
            Logger.w(this.getClass(), "" + e.getMessage());
        } finally {
            mSyncLock.unlock();
        }
    }

    // Runs updateDetailCache on an AsyncTask background thread and returns at once; the caller
    // gets neither result nor error, failures are only logged.
    @TargetApi(3)
    public void updateDetailCacheAsync(final String request, final Api api, final String key, final String data,
                                       final long expire, final long tick) {
        (new AsyncTask<Void, Void, Void>() {
            protected Void runUpdateDetailCache(Void... params) {
                try {
                    updateDetailCache(request, api, key, data, expire, tick);
                } catch (Exception e) {
                    LogHandler.w(this.getClass().getSimpleName(),
                            "getDb().updateDetailCache() error 不影响使用" + e.getMessage());
                }

                return null;
            }

            @Override
            protected Void doInBackground(Void... params) {
                return runUpdateDetailCache(params);
            }
        }).execute();
    }

    /**
     * @param request
     *            请求ID
     * @param datas
     *            返回列表的cache数据
     * @param globals
     *            全局变量, 写入 _last_seq 后保存
     * @param options
     *            {expire:过期时间(秒),tick,page,lastSeq,keyField:主键对应key字段名,
     *            sortField:排序顺序字段,incrementMode:bool}
     */
    @SuppressWarnings("unchecked")
    public void updateListCache(final String request, Api api, List<Object> datas, Map<String, Object> globals,
                                Map<String, Object> options) {
        // Options are read with the fallbacks given to MapHelper, but incrementMode is cast and
        // unboxed directly, so options must hold a Boolean under that key.
        long expire = MapHelper.getLongValueByKey(options, "expire", 0);
        long tick = MapHelper.getLongValueByKey(options, "tick", 0);
        int page = MapHelper.getIntValueByKey(options, "page", 0);
        String lastSeq = MapHelper.getStringValueByKey(options, "lastSeq", "");
        boolean incrementMode = (boolean) options.get("incrementMode");

        // In increment mode every call targets one master row, page 0 with an empty start
        // sequence, and the wipe below is skipped, so rows from earlier calls stay in the list.
        if (incrementMode) {
            page = 0;
            lastSeq = "";
        }
        String keyField = MapHelper.getStringValueByKey(options, "keyField", "");
        String sortField = MapHelper.getStringValueByKey(options, "sortField", "");

        // last_seq is the sort field's value in the final row, returned to callers through
        // globals; it differs from lastSeq, the incoming start sequence that keys the master row.
        // Example: sortField "time" and a last row with time 1500 store "1500"; an empty list or
        // no sortField stores "", and a last row lacking the field stores "0".
        String last_seq = null;
        if (StringUtils.isEmpty(sortField)) {
            last_seq = "";
        } else {
            if (datas.size() == 0) {
                last_seq = "";
            } else {
                Map<String, Object> lastData = (Map<String, Object>) datas.get(datas.size() - 1);
                last_seq = MapHelper.getStringValueByKey(lastData, sortField, "0");
            }
        }
        globals.put(kNdGlobalFieldLastSeq, last_seq);
        // The caller's globals map keeps the added _last_seq entry; its JSON text is what lands in
        // the global column.
        JSONObject jobj = new JSONObject(globals);
        String json_globals = jobj.toString();
        mSyncLock.lock();
        long expireTime = expireTime(expire);
        Cursor c = null;
        try {
            // A full refresh starting at page 0 removes every link and master row of this request,
            // so pages cached by an earlier refresh do not survive next to the new first page.
            if (!incrementMode && page == 0) {
                // 一页为单位进行更新
                deleteListCacheWithRequest(request);
            }
            int req = 0;
            // 查出是否有request的记录
            String sql = "select req from cp_list_request_mstr where request=? and last_seq=? and page=" + page;
            c = getDb().rawQuery(sql, new String[] { String.valueOf(request), String.valueOf(lastSeq) });
            if (c != null) {
                if (c.moveToFirst()) {
                    req = c.getInt(c.getColumnIndex("req"));
                    // Outside increment mode an existing page gets its metadata refreshed and all
                    // its links cleared, so the new batch alone defines the list; in increment
                    // mode the row and its links are kept and new links are added.
                    if (!incrementMode) {
                        // 修改request表
                        getDb().execSQL(
                                "update cp_list_request_mstr set api_ns=?,api_name=?,expire=?,tick=?,global=? where request=?"
                                        + " and last_seq=?" + " and page=? ",
                                new Object[] { api.ns, api.name, expireTime, tick, json_globals, request, lastSeq,
                                        page });

                        // delete不在用的
                        String sql_deleteold = "delete from cp_list_requestd_det where request_seq=" + req;
                        getDb().execSQL(sql_deleteold);
                    }
                } else {
                    // 增加数据库
                    if (incrementMode)
                        tick = 0;
                    // In increment mode a new master row is written with tick 0. req is an
                    // AUTOINCREMENT key, so it is read back by querying the same request, lastSeq
                    // and page.
                    getDb().execSQL(
                            "insert into cp_list_request_mstr (request,last_seq,page,entity_id,api_ns,api_name,expire,tick,"
                                    + "global,_member_id)"
                                    + " values(?,?,?,?,?,?,?,?,?,?)",
                            new Object[] { request, lastSeq, page, mEntityId, api.ns, api.name, expireTime, tick,
                                    json_globals, memberId() });
                    // 查出新增加的request
                    String sql_query = "select req from cp_list_request_mstr where request=? and last_seq=? and page="
                            + page;
                    Cursor c2 = getDb().rawQuery(sql_query,
                            new String[] { String.valueOf(request), String.valueOf(lastSeq) });
                    if (c2 != null) {
                        if (c2.moveToFirst())
                            req = c2.getInt(c2.getColumnIndex("req"));
                        c2.close();
                    }
                }
                c.close();
            }
            // update 处理
            if (datas != null) {
                // Supplies list_order; it starts at 0 on every call and advances for each row that
                // got a cache_seq, including rows already linked. Example: three rows where the
                // second yields cache_seq 0 give orders 0 and 1 to the first and third.
                int orderFlggg = 0;
                // The row writes and link inserts share one transaction; setTransactionSuccessful
                // is reached only when the loop finishes without an exception, and the
                // endTransaction in finally otherwise rolls the batch back.
                getDb().beginTransaction();
                for (int i = 0; i < datas.size(); i++) {
                    Map<String, Object> rowData = (Map<String, Object>) datas.get(i);

                    // Only the first row drives schema checks: it creates the API table or adds
                    // its missing columns, and aligns the unique key index with keyField. Fields
                    // that only later rows bring are added when their write fails, in
                    // updateListCacheRow.
                    if (i == 0) {
                        checkTableFieldForApi(api, rowData, keyField);// 确保fields是有效.
                        checkKeyField(api, keyField);
                    }

                    int cache_seq = this.updateListCacheRow(rowData, api, keyField, tick);
                    // A 0 cache_seq means the row could not be written, so it gets no link and
                    // does not advance list_order.
                    if (cache_seq == 0) {
                        continue;
                    }

                    // cp_list_requestd_det 表
                    String sql_select = String
                            .format("select count(*) from cp_list_requestd_det where request_seq=%1$d and"
                                    + " cache_seq=%2$d", req, cache_seq);
                    Cursor cursor = null;
                    cursor = getDb().rawQuery(sql_select, null);
                    // The count check avoids inserting a second (request_seq, cache_seq) pair, the
                    // link table's primary key; a row already linked keeps its earlier list_order.
                    if (cursor != null) {
                        cursor.moveToNext();
                        int count = cursor.getInt(0);
                        cursor.close();
                        if (count == 0) {
                            getDb().execSQL(
                                    "insert into cp_list_requestd_det (request_seq,cache_seq,list_order)"
                                            + " values(?,?,?)", new Object[] { req, cache_seq, orderFlggg });
                        }
                        orderFlggg += 1;
                    }
                }
                getDb().setTransactionSuccessful();
            }
        } catch (Exception e) {
            Logger.w(this.getClass(), "" + e.getMessage());
        } finally {
            // endTransaction runs only when datas is non-null, the case in which beginTransaction
            // was reached; its errors are logged.
            if (datas != null)
            {
                try {
                    getDb().endTransaction();
                } catch (Exception e) {
                    LogHandler.w(this.getClass().getSimpleName(),
                            "getDb().endTransaction() error 不影响使用" + e.getMessage());
                }
            }
            if (c != null && !c.isClosed()) {
                c.close();
            }
            mSyncLock.unlock();
        }
    }

    // Background form of updateListCache. The maps in datas and the globals map are changed by the
    // update, so the caller's objects change once the task has run.
    @TargetApi(3)
    public void updateListCacheAsync(final String request, final Api api, final List<Object> datas, final Map<String, Object> globals,
                                     final Map<String, Object> options) {
        (new AsyncTask<Void, Void, Void>() {
            protected Void runUpdateListCache(Void... params) {
                try {
                    updateListCache(request, api, datas, globals, options);
                } catch (Exception e) {
                    LogHandler.w(this.getClass().getSimpleName(),
                            "getDb().updateListCache() error 不影响使用" + e.getMessage());
                }

                return null;
            }

            @Override
            protected Void doInBackground(Void... params) {
                return runUpdateListCache(params);
            }
        }).execute();
    }

    // Writes one row and returns its _cache_seq, or 0 on failure. An SQLiteException, such as one
    // for a column the table lacks, leads to one round of adding columns for this row's fields and
    // a single retry; a second failure is printed and gives 0.
    private int updateListCacheRow(Map<String, Object> row, Api api, String keyField, long tick) {
        String table = tableNameForApi(api);
        int cache_seq = 0;

        try {
            cache_seq = updateListCacheTable(row, tick, table, keyField);
        } catch (SQLiteException e) {
            checkTableFieldForApi(api, row, keyField);

            try {
                cache_seq = updateListCacheTable(row, tick, table, keyField);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        return cache_seq;
    }

    // Inserts or updates one row of table, matched on keyField within this entity. Example:
    // {"id":7,"tags":[1,2]} with keyField "id" becomes id 7 and tags set to the list prefix plus
    // "[1,2]", then the row with _entity_id and "id" equal to 7 is looked up.
    @SuppressWarnings("unchecked")
    private int updateListCacheTable(Map<String, Object> row, long tick, String table, String keyField) {
        Set<String> set = row.keySet();
        Iterator<String> iterator1 = set.iterator();

        while (iterator1.hasNext()) {
            String key = iterator1.next();
            Object value = row.get(key);
            if (value instanceof Map<?, ?>) {
                try {
                    row.put(key, CACHE_MAP_TRANLATED_SUFFIX + JsonUtils.map2jsonStr((Map) value));
                } catch (Exception e) {
                    row.put(key, (value).toString());
                    Logger.w(this.getClass(), "" + e.getMessage());
                }
            } else if (value instanceof List<?>) {
                try {
                    row.put(key, CACHE_LIST_TRANLATED_SUFFIX + JsonUtils.obj2json(value));
                } catch (Exception e) {
                    row.put(key, (value).toString());
                    Logger.w(this.getClass(), "" + e.getMessage());
                }
            }
        }

        int cache_seq = 0;
        String key = "", field = "";

        try {
            // With no keyField there is no lookup: every call inserts a new row whose _key is
            // empty.
            if (StringUtils.isEmpty(keyField)) {
                key = "";
            } else {
                // The key field's value as text; a row lacking that field throws here, the generic
                // catch logs it and the method returns 0.
                key = row.get(keyField).toString();

                // The key column is quoted because field names may hold characters SQL would
                // otherwise parse; the value is bound.
                String sSql = String
                        .format("select _cache_seq from %1$s where _entity_id=%2$d and %3$s=?",
                                table, mEntityId, quoteIdentifier(keyField));

                Cursor cursor = null;
                cursor = getDb().rawQuery(sSql, new String[] { key });

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        cache_seq = cursor.getInt(0);
                        cursor.close();

                        // Rewrites _member_id, _key, _tick and every field of this row. args holds
                        // _key first, then one value per field in the key set's order, the same
                        // order the SQL fragments are appended, so placeholders and values line
                        // up. Columns absent from this row keep their stored values.
                        StringBuffer sql_update = new StringBuffer();
                        sql_update.append(String.format(
                                "update %1$s set _member_id='%2$s',_key=?,"
                                , table, memberId()));

                        // 第一个参数为 _key
                        Object[] args = new Object[row.size() + 1];
                        args[0] = key;
                        int ii = 1;
                        Iterator<String> it = set.iterator();
                        while (it.hasNext()) {
                            field = it.next();

                            sql_update.append(quoteIdentifier(toDbField(field)) + "=?,");
                            args[ii++] = row.get(field);
                        }

                        // The existing row's id is returned, so the caller links the request to
                        // the same cached row instead of a new one.
                        sql_update.append(String.format("_tick='%1$d' where _cache_seq=%2$d", tick, cache_seq));
                        Logger.i(this.getClass(), sql_update.toString());
                        getDb().execSQL(sql_update.toString(), args);

                        return cache_seq;
                    }

                    cursor.close();
                }
            }

            // Builds the column list and the values list side by side: system columns, then one
            // quoted, dot-escaped column with a placeholder per field, then _tick with a literal
            // value. For fields a and b.c this gives insert into T
            // (_entity_id,_member_id,_key,"a","b__c",_tick) values (E,'M',?,?,?,tick).
            StringBuffer sql = new StringBuffer();
            StringBuffer sqlwh = new StringBuffer();
            sql.append(String.format("insert into %1$s (_entity_id,_member_id,_key,", table));
            sqlwh.append(String.format(" values (%1$d,'%2$s',?,", this.mEntityId, memberId()));

            // 第一个参数为 _key
            Object[] args = new Object[row.size() + 1];
            args[0] = key;
            int ii = 1;
            Iterator<String> it = set.iterator();
            while (it.hasNext()) {
                field = it.next();

                sql.append(quoteIdentifier(toDbField(field)) + ",");
                sqlwh.append("?,");

                args[ii++] = row.get(field);
            }

            sql.append("_tick)");
            sqlwh.append(tick + ")");
            sql.append(sqlwh);

            Logger.d(this.getClass(), "" + sql.toString());
            getDb().execSQL(sql.toString(), args);
            // 取得rowid

            String mystring = "select last_insert_rowid() from " + table;
            Cursor cursor2 = getDb().rawQuery(mystring, null);

            if (cursor2 != null) {
                if (cursor2.moveToFirst()) {
                    cache_seq = cursor2.getInt(0);
                    cursor2.close();
                } else {
                    cursor2.close();
                    Logger.e(this.getClass(), "no rowid found");
                }
            }
        } catch (SQLiteException e) {
            throw e;
        } catch (Exception e) {
            Logger.w(this.getClass(), "" + e.getMessage());
        }

        return cache_seq;
    }

    // Creates the API table when absent: fixed columns _cache_seq (the id linked from
    // cp_list_requestd_det), _entity_id, _member_id, _key, _last_update and _tick, then one
    // nullable column per field of row typed by guessDict, plus an index on (_entity_id,_key).
    private String cacheTableForApi(Api api, Map<String, Object> row, String keyField) {
        String table = tableNameForApi(api);

        if (!DbManager.instance().existTable(table)) {
            Map<String, String> dict = guessDict(row);

            StringBuffer sql = new StringBuffer();
            sql.append(String
                    .format("create table %1$s (_cache_seq INTEGER PRIMARY KEY AUTOINCREMENT ,_entity_id int not null default 0,"
                            + "_member_id int not null default 0,_key varchar not null default 0,_last_update timestamp not null default (datetime('now', 'localtime')),_tick int not null default 0,",
                            table));

            for (String field : dict.keySet()) {
                sql.append(String.format(" %1$s %2$s default null,",
                        quoteIdentifier(field), dict.get(field)));
            }

            // Drops the comma left after the last column before closing the parenthesis: ", "a"
            // int default null," ends as ", "a" int default null)".
            StringBuffer finalStatement = new StringBuffer(sql.substring(0, sql.length() - 1) + ")");

            Logger.d(this.getClass(), finalStatement.toString());

            getDb().execSQL(finalStatement.toString());

            // indexes for entityId and key
            String finaIndexsStatement = "create index if not exists " + table + "_key on " + table + "("
                    + "_entity_id,_key)";
            Logger.d(this.getClass(), finaIndexsStatement.toString());
            getDb().execSQL(finaIndexsStatement.toString());
        }

        return table;
    }

    // Makes the API table able to take this row: creates it if absent, otherwise adds a nullable
    // column, through alter table, for each field DbManager.existColumn does not report. Columns
    // are only added here, never removed or retyped.
    private String checkTableFieldForApi(Api api, Map<String, Object> row, String keyField) {
        String table = tableNameForApi(api);

        if (!DbManager.instance().existTable(table)) {
            table = cacheTableForApi(api, row, keyField);
        } else {
            Map<String, String> dict = guessDict(row);

            for (String field : dict.keySet()) {
                if (!DbManager.existColumn(getDb(), table, quoteIdentifier(field))) {
                    StringBuffer sql = new StringBuffer();
                    sql.append("alter table " + table + " add ")
                            .append(quoteIdentifier(field) + " ")
                            .append(dict.get(field) + " default null");

                    Logger.i(this.getClass(), sql.toString());

                    getDb().execSQL(sql.toString());
                }
            }
        }

        return table;
    }

    // When keyField differs, ignoring case, from the one recorded in cp_req_dict, the old unique
    // index is dropped, the table emptied, a unique index on (_entity_id, keyField) created and
    // the new field recorded. Example: recorded "id", incoming "uid" for ns im and name msg drops
    // cache_im_msg_i_id and creates cache_im_msg_i_uid. An empty keyField changes nothing.
    private void checkKeyField(Api api, String keyField) {
        if (!StringUtils.isEmpty(keyField)) {
            String kk = getKeyField(api);

            if (!keyField.equalsIgnoreCase(kk)) {
                // 生成index同时，更改key_field,清空表，以keyID为索引
                String table = tableNameForApi(api);

                if (!StringUtils.isEmpty(kk)) {
                    String sqlDropIndex = "drop index " + quoteIdentifier(table + "_i_" + kk);
                    getDb().execSQL(sqlDropIndex);
                }

                // Emptying comes before the unique index is built, since creating a unique index
                // fails while duplicate (_entity_id, keyField) pairs exist.
                String sqlTruncate = "delete from " + table;
                getDb().execSQL(sqlTruncate);

                String sqlIndex = "create unique index if not exists " + quoteIdentifier(table + "_i_" + keyField)
                        + " on " + table + "(" + "_entity_id," + quoteIdentifier(keyField) + " )";

                getDb().execSQL(sqlIndex);

                // cp_req_dict's primary key is (api_ns, api_name), so "replace into" keeps exactly
                // one key field per API.
                getDb().execSQL("replace into cp_req_dict(api_ns,api_name,key_field) values(?,?,?) ",
                        new Object[] { api.ns, api.name, keyField });
            }
        }
    }

    // Returns "" when cp_req_dict has no entry for the API, which checkKeyField reads as no
    // earlier index to drop.
    private String getKeyField(Api api) {
        String key = "";

        String sSql = "select key_field from cp_req_dict where api_ns=? and api_name=?";
        Cursor c = null;
        c = getDb().rawQuery(sSql, new String[] { String.valueOf(api.ns), String.valueOf(api.name) });
        if (c != null) {
            if (c.moveToNext()) {
                key = c.getString(0);
                c.close();

                return key;
            }
            c.close();
        }

        return key;
    }

    // Sets tick on every master row of this request, across all pages, start sequences and
    // members.
    public void updateTickforListRequest(long tick, String request) {
        mSyncLock.lock();
        try {
            String sql = "update cp_list_request_mstr set tick=" + tick + " where request=?";
            getDb().execSQL(sql, new Object[] { String.valueOf(request) });
        } catch (Exception e) {
            Logger.w(this.getClass(), "" + e.getMessage());
        } finally {
            mSyncLock.unlock();
        }
    }

    // The Api forms touch every row of the API in the given table, whatever its entity or member.
    public void updateExpireforList(long expire, Api api) {
        updateExpire("cp_list_request_mstr", expire, api);
    }

    public void updateExpireforDetail(long expire, Api api) {
        updateExpire("cp_detail_cache", expire, api);
    }

    public void updateExpireforListRequest(long expire, String request) {
        updateExpire("cp_list_request_mstr", expire, request);
    }

    public void updateExpireforDetailRequest(long expire, String request) {
        updateExpire("cp_detail_cache", expire, request);
    }

    // expire becomes absolute first, then every row with this request gets it.
    private void updateExpire(String table, long expire, String request) {
        mSyncLock.lock();
        long expireTime = expireTime(expire);
        try {
            String sql = "update " + table + " set expire=" + expireTime + " where request=?";
            getDb().execSQL(sql, new Object[] { String.valueOf(request) });
        } catch (Exception e) {
            Logger.w(this.getClass(), "" + e.getMessage());
        } finally {
            mSyncLock.unlock();
        }
    }

    private void updateExpire(String table, long expire, Api api) {
        mSyncLock.lock();
        long expireTime = expireTime(expire);
        try {
            String sql = "update " + table + " set expire=" + expireTime + "" + "  where api_ns=? and api_name=?";
            getDb().execSQL(sql, new Object[] { String.valueOf(api.ns), String.valueOf(api.name) });
        } catch (Exception e) {
            Logger.w(this.getClass(), "" + e.getMessage());
        } finally {
            mSyncLock.unlock();
        }
    }

    // True only when a detail row exists for this request and the current member, whose id is
    // quoted into the SQL.
    public boolean existDetailRequest(String request) {
        boolean exists = false;
        mSyncLock.lock();
        try {
            String sql = "select count(*) from cp_detail_cache where request=? and member_id='"
                    + memberId() + "'";
            Cursor c = getDb().rawQuery(sql, new String[] { String.valueOf(request) });
            if (c != null) {
                if (c.moveToFirst()) {
                    int count = c.getInt(0);
                    exists = count > 0;
                }
                c.close();
            }
        } catch (Exception e) {
            Logger.w(this.getClass(), "" + e.getMessage());
        } finally {
            mSyncLock.unlock();
        }

        return exists;
    }

    // An expiry equal to the current second already counts as expired: with now = 2000, values
    // 1500 and 2000 are expired, 2001 is not.
    public boolean isDateExpire(long date) {
        return date <= (System.currentTimeMillis() / 1000);
    }

    // Starts as expired. detailCacheField returns "" when no row exists or the query fails;
    // Long.valueOf("") then throws and the empty catch keeps true, so a missing entry reads as
    // expired.
    public boolean detailRequestExpired(String request) {
        boolean expired = true;
        String expire = detailCacheField(kNdCacheFieldExpire, request, null, "0");

        if (expire != null) {
            try {
                expired = isDateExpire(Long.valueOf(expire));
            } catch (Exception e) {
            }
        }

        return expired;
    }

    // Returns the tick as text, or "" when no row exists.
    public String tickForDetailRequest(String request) {
        String tick = detailCacheField(kNdCacheFieldTick, request, null, "0");
        return tick;
    }

    public String detailCacheForRequest(String request) {
        return detailCacheField(kNdCacheFieldData, request);
    }

    public String detailCache(String key, Api api) {
        return detailCacheField(kNdCacheFieldData, api, key);
    }

    public String detailCacheField(String field, String request) {
        return detailCacheField(field, request, null, "0");
    }

    public String detailCacheField(String field, Api api, String key) {
        return detailCacheField(field, null, api, key);
    }

    // With a non-null request, looks up by the request primary key and ignores api and key;
    // otherwise matches api_ns, api_name and key across all entities and members and takes the
    // first row. field is pasted in as the column name; "" is returned when nothing matches or on
    // error.
    public String detailCacheField(String field, String request, Api api, String key) {
        mSyncLock.lock();
        String value = "";
        try {
            String sql = null;
            String[] args = null;
            if (request != null) {// refer by request mode
                sql = "select " + field + " from cp_detail_cache where request=?";
                args = new String[] { request };
            } else {
                // refer by key mode
                sql = "select " + field + " from cp_detail_cache where api_ns=? and api_name=? and key=?";
                args = new String[] { String.valueOf(api.ns), String.valueOf(api.name), String.valueOf(key) };
            }

            Cursor c = getDb().rawQuery(sql, args);
            if (c != null) {
                if (c.moveToFirst())
                    value = c.getString(c.getColumnIndex(field));
                c.close();
            }
        } catch (Exception e) {
            Logger.w(this.getClass(), "" + e.getMessage());
        } finally {
            mSyncLock.unlock();
        }

        return value;
    }

    // Three keys give placeholders "?,?,?" and args [ns, name, k1, k2, k3]. There is no ORDER BY,
    // so values arrive in SQLite's row order rather than the order of keys, and keys without a row
    // add nothing, so the list can be shorter than keys.
    public List<String> detailCacheFieldList(String field, Api api, List<String> keys) {
        List<String> values = new ArrayList<String>();

        // Null or empty keys return an empty list without taking the lock or touching the
        // database.
        if ((keys == null) || keys.isEmpty()) {
            return values;
        }

        StringBuilder inStrings = new StringBuilder();
        String[] args = new String[keys.size() + 2];
        args[0] = String.valueOf(api.ns);
        args[1] = String.valueOf(api.name);
        for (int i = 0; i < keys.size(); i++) {
            inStrings.append(i == 0 ? "?" : ",?");
            args[i + 2] = String.valueOf(keys.get(i));
        }

        mSyncLock.lock();
        try {
            String sql = null;

            sql = "select " + field + " from cp_detail_cache where api_ns=? and api_name=? and key in ("
                    + inStrings + ")";

            Cursor c = getDb().rawQuery(sql, args);
            if (c != null) {
                while (c.moveToNext())
                    values.add(c.getString(0));

                c.close();
            }

        } catch (Exception e) {
            Logger.w(this.getClass(), "detailCacheFieldList:" + e.getMessage());
        } finally {
            mSyncLock.unlock();
        }

        return values;
    }

    public List<String> detailCacheList(Api api, List<String> keys) {
        return detailCacheFieldList(kNdCacheFieldData, api, keys);
    }

    /**
     * 判断是否已经request请求过
     */
    public boolean existListRequest(String request, String last_seq, int page) {
        // Counts master rows for this request, start sequence, page and current member; page is
        // formatted in as an int, the member id in quotes.
        boolean exists = false;
        mSyncLock.lock();
        String sql = "";
        try {
            sql = "select count(*) from cp_list_request_mstr where request=? and last_seq=? and page=" + page
                    + " and _member_id='" + memberId() + "'";
            Cursor c = null;
            c = getDb().rawQuery(sql, new String[] { String.valueOf(request), String.valueOf(last_seq) });
            if (c != null) {
                if (c.moveToFirst()) {
                    int count = c.getInt(0);
                    exists = count > 0;
                }
                c.close();
            }
        } catch (Exception e) {
            Logger.w(this.getClass(), "" + e.getMessage());
        } finally {
            mSyncLock.unlock();
        }

        return exists;
    }

    // Only checks the master row with an empty lastSeq and page 0, where increment mode writes; a
    // missing row or an unparsable value counts as expired.
    public boolean listRequestExpired(String request) {
        boolean expired = true;
        String expire = listCacheField(kNdCacheFieldExpire, request, "", 0);

        if (!StringUtils.isEmpty(expire)) {
            try {
                expired = isDateExpire(Long.valueOf(expire));
            } catch (Exception e) {
            }
        }

        return expired;
    }

    public String tickForListRequest(String request) {
        String tick = listCacheField(kNdCacheFieldTick, request, "", 0);
        return tick;
    }

    public String tickForListRequest(String request, String lastSeq, int page) {
        String tick = listCacheField(kNdCacheFieldTick, request, lastSeq, page);
        return tick;
    }

    // Parses the JSON stored in the global column by updateListCache, _last_seq included, back
    // into a map through Json2Std; returns null when no row exists.
    public Map<String, Object> globalVarForListRequest(String request, String lastSeq, int page) {
        Map<String, Object> var = null;
        String global = listCacheField(kNdCacheFieldGlobalVar, request, lastSeq, page);

        if (!StringUtils.isEmpty(global)) {
            Json2Std j2s = new Json2Std(global);
            var = j2s.getResultMap();
        }

        return var;
    }

    // field is pasted in as the column name and the current member id is quoted into the filter,
    // so rows written for another member are not seen; returns "" when nothing matches.
    public String listCacheField(String field, String request, String lastSeq, int page) {
        mSyncLock.lock();
        String value = "";
        try {
            String sql = String
                    .format("select %1$s from cp_list_request_mstr where request=? and last_seq=? and page=%2$d and _member_id='%3$s'",
                            field, page, memberId());
            Logger.d(this.getClass(), sql);
            Cursor c = null;
            c = getDb().rawQuery(sql, new String[] { String.valueOf(request), String.valueOf(lastSeq) });
            if (c != null) {
                if (c.moveToFirst())
                    value = c.getString(c.getColumnIndex(field));
                c.close();
            }
        } catch (Exception e) {
            Logger.w(this.getClass(), "" + e.getMessage());
        } finally {
            mSyncLock.unlock();
        }

        return value;
    }

    /**
     * 取得已经request的记录
     */
    public List<Map<String, Object>> arrayOfListRequest(String request, Api api, String lastSeq, int page,
                                                        int pageSize) {
        // Finds the master row for request, lastSeq, page and member, then joins the API table
        // with cp_list_requestd_det on _cache_seq and returns the rows in list_order. A missing
        // master row sets req to -1, which no AUTOINCREMENT key equals, so the result is empty.
        int req = 0;
        mSyncLock.lock();
        List<Map<String, Object>> arr = new ArrayList<Map<String, Object>>();
        String sql = "";
        try {
            sql = "select req from cp_list_request_mstr where request=? and last_seq=? and page=" + page
                    + " and _member_id='" + memberId() + "'";
            Cursor c = null;
            c = getDb().rawQuery(sql, new String[] { String.valueOf(request), String.valueOf(lastSeq) });
            if (c != null) {
                if (c.moveToFirst()) {
                    req = c.getInt(c.getColumnIndex("req"));
                } else {
                    req = -1;
                }
                c.close();
            }

            // Returns an empty list when the API table was never created or has been dropped.
            String table = tableNameForApi(api);
            if (!existCacheTable(table))
                return arr;

            String sql2 = null;
            if (pageSize == 0) {
                sql2 = String
                        .format("select %1$s.* from %2$s,cp_list_requestd_det"
                                + " where cache_seq=%3$s._cache_seq and request_seq=%4$d order by list_order ",
                                table, table, table, req);
            } else {
                // page selects both the master row and the offset: page 2 with pageSize 20 skips
                // 40 linked rows and returns the next 20; pageSize 0 took the branch above, which
                // returns all of them.
                sql2 = String
                        .format("select %1$s.* from %2$s,cp_list_requestd_det"
                                + " where cache_seq=%3$s._cache_seq and request_seq=%4$d order by list_order limit %5$d offset %6$d",
                                table, table, table, req, pageSize, page * pageSize);
            }

            querySqlToList(arr, sql2);
        } catch (Exception e) {
            Logger.w(this.getClass(), "" + e.getMessage());
        } finally {
            mSyncLock.unlock();
        }

        return arr;
    }

    private void querySqlToList(List<Map<String, Object>> arr, String sql) {
        querySqlToList(arr, sql, null);
    }

    // Reads every column as text, so numbers come back as strings; values starting with the list
    // or map prefix are parsed back into a List or Map. The cursor is closed in finally even when
    // parsing throws.
    private void querySqlToList(List<Map<String, Object>> arr, String sql, String[] selectionArgs) {
        Logger.d(this.getClass(), sql);
        Cursor cursor = null;
        cursor = getDb().rawQuery(sql, selectionArgs);
        if (cursor != null) {
            try {
                String[] cols = cursor.getColumnNames();
                while (cursor.moveToNext()) {
                    Map<String, Object> list_value = new HashMap<String, Object>();
                    for (int i = 0; i < cols.length; i++) {
                        String coln = cols[i];
                        Object obj = cursor.getString(cursor.getColumnIndex(coln));
                        // 转换
                        if ((obj != null)
                                && ((String) obj).startsWith(CACHE_LIST_TRANLATED_SUFFIX)) {

                            List<Object> listObj = (List<Object>) JsonUtils.json2list(((String) obj)
                                    .substring(CACHE_LIST_TRANLATED_SUFFIX.length()));

                            obj = listObj;
                        } else if ((obj != null)
                                && ((String) obj).startsWith(CACHE_MAP_TRANLATED_SUFFIX)) {
                            Map<String, Object> map = JsonUtils.json2map(((String) obj)
                                    .substring(CACHE_MAP_TRANLATED_SUFFIX.length()));

                            obj = map;
                        }

                        // Column names are turned back into field names, so the column "b__c"
                        // returns under the key "b.c".
                        list_value.put(formDbField(coln), obj);
                    }

                    arr.add(list_value);
                }
            } finally {
                cursor.close();
            }
        }
    }

    // Returns the first row of the API table whose _key equals key, with no entity or member
    // filter, or null when the table is missing or nothing matches.
    public Map<String, Object> dataForListRequest(String key, Api api) {
        mSyncLock.lock();
        Map<String, Object> data = null;
        try {
            String table = tableNameForApi(api);
            if (!existCacheTable(table))
                return data;

            String sql = String.format("select * from %1$s where _key=?", table);
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            querySqlToList(list, sql, new String[] { String.valueOf(key) });
            data = !list.isEmpty() ? list.get(0) : null;
        } catch (Exception e) {
            Logger.w(this.getClass(), "" + e.getMessage());
        } finally {
            mSyncLock.unlock();
        }

        return data;
    }

    // Removes the API's detail entries and then its list entries for this entity, each call taking
    // the lock separately.
    public void dictExpire(Api api) {
        deleteDetailCache(api);
        deleteListCache(api);
    }

    /**
     * 按Key删除
     */
    public void deleteListCache(String keys, String request, Api api) {
        // keys is inserted into the SQL text as the body of an IN list, so it must already be a
        // valid list such as 'a','b'. This request's links to those rows are removed first, while
        // the rows still exist for the subquery, then the rows of this entity themselves.
        mSyncLock.lock();
        String sql = "";
        try {
            String table = tableNameForApi(api);
            if (!existCacheTable(table))
                return;

            sql = String
                    .format("delete from cp_list_requestd_det where request_seq in (select req from cp_list_request_mstr where request=?) and cache_seq in ( select _cache_seq from %1$s where _entity_id=%2$d and _key in (%3$s) )",
                            table, mEntityId, keys);
            getDb().execSQL(sql, new Object[] { String.valueOf(request) });

            sql = String.format("delete from %1$s where _entity_id=%2$d and _key in (%3$s) ",
                    table, mEntityId, keys);
            getDb().execSQL(sql);

        } catch (Exception e) {
            Logger.w(this.getClass(), "" + e.getMessage());
        } finally {
            mSyncLock.unlock();
        }
    }

    /**
     * 按request， 删除list
     */
    public void deleteListCacheWithRequest(String request) {
        // Takes no lock itself; updateListCache calls it while holding mSyncLock. Link rows go
        // first because their subquery finds req values through the master rows deleted next; rows
        // in the API table stay.
        Object[] binds = new Object[] { String.valueOf(request) };
        String sql = "delete from cp_list_requestd_det where request_seq in (select req from cp_list_request_mstr where request=?)";
        Logger.d(this.getClass(), "delete expire list cache : " + sql);
        getDb().execSQL(sql, binds);

        sql = "delete from cp_list_request_mstr where request=?";
        Logger.d(this.getClass(), "delete expire list cache : " + sql);
        getDb().execSQL(sql, binds);
    }

    /**
     * 删除存储某个 api的list
     * 
     * @param api
     *            apiName
     */
    public void deleteListCache(Api api) {
        // Removes this entity's link and master rows for the API, links first for the subquery,
        // then this entity's rows in the API table, and drops the table once no entity has rows in
        // it.
        mSyncLock.lock();
        String sql = "";
        try {
            Object[] apiBinds = new Object[] { String.valueOf(api.ns), String.valueOf(api.name) };
            sql = String
                    .format("delete from cp_list_requestd_det where request_seq in (select req from cp_list_request_mstr where entity_id=%1$d and api_ns=? and api_name=?)",
                            mEntityId);
            getDb().execSQL(sql, apiBinds);
            sql = String
                    .format("delete from cp_list_request_mstr where entity_id=%1$d and api_ns=? and api_name=?",
                            mEntityId);
            getDb().execSQL(sql, apiBinds);

            // List Cache
            String table = tableNameForApi(api);
            if (!existCacheTable(table))
                return;

            // Entity-scoped, so rows cached for other entities keep the table alive.
            sql = String.format("delete from %1$s where _entity_id=%2$d ", table, mEntityId);
            getDb().execSQL(sql);

            // 检查count，等于0，删除table
            sql = String.format("select count(*) from %1$s ", table);
            Cursor c = null;
            c = getDb().rawQuery(sql, null);
            if (c != null) {
                c.moveToFirst();
                boolean empty = c.getInt(0) == 0;
                c.close();
                // An empty table is dropped; the next list write creates it again through
                // checkTableFieldForApi.
                if (empty) {
                    sql = String.format("drop table if exists %1$s ", table);
                    getDb().execSQL(sql);
                }
            }

        } catch (Exception e) {
            Logger.w(this.getClass(), "" + e.getMessage());
        } finally {
            mSyncLock.unlock();
        }
    }

    // Deletes this entity's detail entries for the API, whatever their request or member.
    public void deleteDetailCache(Api api) {
        mSyncLock.lock();
        String sql = "";
        try {
            sql = String
                    .format("delete from cp_detail_cache where entity_id=%1$d and api_ns=? and api_name=?",
                            mEntityId);
            getDb().execSQL(sql, new Object[] { String.valueOf(api.ns), String.valueOf(api.name) });
        } catch (Exception e) {
            Logger.w(this.getClass(), "" + e.getMessage());
        } finally {
            mSyncLock.unlock();
        }
    }

    // Deletes the entity's rows in the API table that no remaining master row of that entity and
    // API links to. Takes no lock; deleteExpiredTempCache calls it while holding mSyncLock.
    private void deleteUnUsedListCache(Api api, int entityId) {
        String table = tableNameForApi(api);
        if (!existCacheTable(table))
            return;

        String sql = String
                .format("delete from %1$s where _entity_id=%2$d and _cache_seq not in (select cache_seq from cp_list_requestd_det,cp_list_request_mstr where entity_id=%3$d and request_seq=cp_list_request_mstr.req and api_ns=? and api_name=?)",
                        table, entityId, entityId);

        getDb().execSQL(sql, new Object[] { String.valueOf(api.ns), String.valueOf(api.name) });
    }

    /**
     * 一个月后，删除无用cache
     */
    public void deleteExpiredTempCache() {
        // Purges entries whose expiry lies over 30 days in the past: 24*60*60*30 = 2,592,000 s, so
        // with now = 10,000,000 the cutoff is 7,408,000. Each old master row loses its links and
        // itself, then its API table loses the entity's unlinked rows; old detail rows go last.
        // All entities are covered, not only this instance's.
        mSyncLock.lock();
        String sql = "";
        long current = (System.currentTimeMillis() / 1000);
        int month_later = 24 * 60 * 60 * 30;
        Cursor c = null;
        try {
            // list cache
            sql = "select req,entity_id, api_ns, api_name from cp_list_request_mstr where expire<"
                    + (current - month_later);
            c = getDb().rawQuery(sql, null);
            // One Api object is reused; its ns and name are overwritten for each master row before
            // use.
            Api api = new Api();
            if (c != null) {
                while (c.moveToNext()) {
                    int req = c.getInt(c.getColumnIndex("req"));
                    int entityId = c.getInt(c.getColumnIndex("entity_id"));
                    api.ns = c.getString(c.getColumnIndex("api_ns"));
                    api.name = c.getString(c.getColumnIndex("api_name"));

                    // list value
                    sql = String
                            .format("delete from cp_list_requestd_det where request_seq=%1$d", req);
                    getDb().execSQL(sql);

                    // list mstr
                    sql = String.format("delete from cp_list_request_mstr" + " where req=%1$d", req);
                    getDb().execSQL(sql);

                    // list cache
                    deleteUnUsedListCache(api, entityId);
                }

                c.close();

                // The detail purge runs only when the first query returned a cursor.
                sql = "delete from cp_detail_cache where expire<" + (current - month_later);
                getDb().execSQL(sql);
            }

        } catch (Exception e) {
            Logger.w(this.getClass(), "" + e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            mSyncLock.unlock();
        }
    }

    /**
     * 取得对应api的table
     * 
     * @return table名称
     */
    public String tableNameForApi(Api api) {
        // ns "im" and name "msg" give cache_im_msg; callers place the name into SQL unquoted.
        return "cache_" + api.ns + "_" + api.name;
    }

    /**
     * 是否存在本地table/cache
     */
    public boolean existCacheTable(String table) {
        return DbManager.instance().existTable(table);
    }

    public boolean existCacheTable(Api api) {
        String table = tableNameForApi(api);
        return DbManager.instance().existTable(table);
    }

    // Maps each field, dots escaped to "__", to a column type: Integer to int, Double to double,
    // anything else, Long and Boolean included, to varchar. Example: {"n":1,"p":2.5,"u.id":"x"}
    // gives n int, p double, u__id varchar.
    public Map<String, String> guessDict(Map<String, Object> rowData) {
        Map<String, String> dict = new HashMap<String, String>();
        for (String key : rowData.keySet()) {
            Object value = rowData.get(key);

            if (value instanceof Integer) {
                dict.put(toDbField(key), "int");
            } else if (value instanceof Double) {
                dict.put(toDbField(key), "double");
            } else {
                dict.put(toDbField(key), "varchar");
            }
        }

        return dict;
    }

    public List<Map<String, Object>> listResultWithCondition(String cond, Api api, int page, int pageSize) {
        return listResultWithCondition(cond, api, false, page, pageSize);
    }

    // An empty result, from a missing table or an error, counts as 0.
    public int listResultCountWithCondition(String cond, Api api, boolean memberOnly) {
        String count = listResultFieldWithCondition("count(*)", cond, api, memberOnly);
        return TextUtils.isEmpty(count) ? 0 : Integer.parseInt(count);
    }

    // Takes no lock. cond is raw SQL after WHERE, defaulting to " 1=1 " so the clause stays valid;
    // memberOnly keeps rows of the current member or member 0. Example: field count(*), member 42,
    // empty cond gives "select count(*) from cache_im_msg where  _member_id in (42,0) and   1=1 ".
    // Returns the first column of the first row, or "" if the table is missing.
    public String listResultFieldWithCondition(String field, String cond, Api api, boolean memberOnly) {
        String value = "";
        try {
            if (StringUtils.isEmpty(cond)) {
                cond = " 1=1 ";
            }

            String member_cond = "";
            if (memberOnly) {
                member_cond = String.format(" _member_id in (%1$s,0) and ", memberId());
            }

            String table = tableNameForApi(api);
            if (!existCacheTable(table))
                return value;

            String sql = String.format("select %1$s from %2$s where %3$s %4$s ", toDbField(field), table, member_cond,
                    cond);

            Cursor c = null;
            c = getDb().rawQuery(sql, null);
            if (c != null) {
                c.moveToNext();
                value = c.getString(0);

                c.close();
            }

        } catch (Exception e) {
            Logger.w(this.getClass(), "" + e.getMessage());
        }

        return value;
    }

    // Filters like listResultFieldWithCondition but returns whole rows through querySqlToList;
    // pageSize 0 returns every match, otherwise page 3 with pageSize 10 gives offset 30. With no
    // ORDER BY, page contents follow SQLite's row order.
    public List<Map<String, Object>> listResultWithCondition(String cond, Api api, boolean memberOnly, int page,
                                                             int pageSize) {
        mSyncLock.lock();
        List<Map<String, Object>> arr = new ArrayList<Map<String, Object>>();
        String sql = "";
        try {
            if (StringUtils.isEmpty(cond)) {
                cond = " 1=1 ";
            }

            String member_cond = "";
            if (memberOnly) {
                member_cond = String.format(" _member_id in (%1$s,0) and ", memberId());
            }

            String table = tableNameForApi(api);
            if (!existCacheTable(table))
                return arr;

            sql = String.format("select * from %1$s where %2$s %3$s limit %4$d offset %5$d ", table, member_cond, cond,
                    pageSize, page * pageSize);

            String sql2 = pageSize == 0 ? String.format("select * from %1$s where  %2$s %3$s", table, member_cond, cond)
                    : sql;
            querySqlToList(arr, sql2);
        } catch (Exception e) {
            Logger.w(this.getClass(), "" + e.getMessage());

        } finally {
            mSyncLock.unlock();
        }

        return arr;
    }

    // Asked on every call, so a member change applies to the next query.
    private String memberId() {
        return MemberWrapper.instance().getId();
    }

    // An expire of 0 lies before any current time, so isDateExpire reports these entries as
    // expired while their data stays readable; applies to every entity and member.
    public void setExpireForApi(Api api) {
        mSyncLock.lock();
        try {
            getDb().execSQL(
                    "update cp_list_request_mstr set expire=0 where api_ns=? and api_name=?",
                    new Object[] { api.ns, api.name });
            getDb().execSQL(
                    "update cp_detail_cache set expire=0 where api_ns=? and api_name=?",
                    new Object[] { api.ns, api.name });
        } catch (Exception e) {
            Logger.w(this.getClass(), "" + e.getMessage());
        } finally {
            mSyncLock.unlock();
        }
    }

    /**
     * 删除某个api_ns的缓存
     * 
     * @param api_ns
     *            apiNs
     */
    public void deleteCacheForApiNs(String api_ns) {
        // Deletes link, master and detail rows for every API in the namespace, across entities;
        // links go first because their subquery reads the master rows. Per-API cache tables are
        // left as they are.
        mSyncLock.lock();
        try {
            getDb().execSQL(
                    "delete from cp_list_requestd_det where request_seq in (select req from cp_list_request_mstr where api_ns=?)",
                    new Object[] { String.valueOf(api_ns) });
            deleteCacheForApiNs("cp_list_request_mstr", api_ns);
            deleteCacheForApiNs("cp_detail_cache", api_ns);
        } catch (Exception e) {
            Logger.w(this.getClass(), "" + e.getMessage());
        } finally {
            mSyncLock.unlock();
        }
    }

    private void deleteCacheForApiNs(String table_name, String api_ns) {

        String sql_delete = "delete from " + table_name + " where api_ns=?";

        getDb().execSQL(sql_delete, new Object[] { String.valueOf(api_ns) });

    }

    // Keeps one param per API: updates the row when any row for ns and name exists, otherwise
    // inserts one without setting entity_id; check and write happen under the lock.
    public void addInformWithApiNs(Api api, String param) {
        mSyncLock.lock();
        try {
            Cursor c = getDb().rawQuery("select count(*) from cp_inform where api_ns=? and api_name=?",
                    new String[] { String.valueOf(api.ns), String.valueOf(api.name) });

            if (c != null) {
                boolean exists = c.moveToFirst() && c.getInt(0) > 0;
                c.close();
                if (exists) {
                    String sql = "update cp_inform set param=? where api_ns=? and api_name=?";
                    Logger.d(this.getClass(), "update:" + sql);

                    getDb().execSQL(sql, new Object[] { param, api.ns, api.name });

                } else {
                    String sql = "insert into cp_inform(api_ns,api_name,param)" + " values(?,?,?)";
                    Logger.d(this.getClass(), "insert:" + sql);

                    getDb().execSQL(sql, new Object[] { api.ns, api.name, param });
                }
            }

        } catch (Exception e) {
            Logger.w(this.getClass(), "" + e.getMessage());
        } finally {
            mSyncLock.unlock();
        }
    }

    // Removes the inform rows for this ns and name, whatever their entity.
    public void deleteInformWithApiNs(Api api) {
        mSyncLock.lock();
        try {
            String where = " where api_ns=? and api_name=?";

            String sql = "delete from cp_inform";
            Logger.d(this.getClass(), "delete:" + sql + where);
            getDb().execSQL(sql + where, new Object[] { api.ns, api.name });
        } catch (Exception e) {
            Logger.w(this.getClass(), "" + e.getMessage());
        } finally {
            mSyncLock.unlock();
        }
    }

    // Returns every cp_inform row as a map with keys api_ns, api_name and api_param, the last read
    // from the param column.
    public List<Map<String, Object>> informList() {
        mSyncLock.lock();
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        try {
            Cursor c = getDb().rawQuery("select * from cp_inform ", null);

            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        Map<String, Object> value = new HashMap<String, Object>();
                        value.put("api_ns", c.getString(c.getColumnIndex("api_ns")));
                        value.put("api_name", c.getString(c.getColumnIndex("api_name")));
                        value.put("api_param", c.getString(c.getColumnIndex("param")));

                        data.add(value);
                    } while (c.moveToNext());
                }

                c.close();
            }

        } catch (Exception e) {
            Logger.w(this.getClass(), "" + e.getMessage());
        } finally {
            mSyncLock.unlock();
        }

        return data;

    }

    // Wraps a name in double quotes and doubles any quote inside, so a"b becomes "a""b" and names
    // holding dots or spaces can serve as columns.
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** 转义"."　为"__" */
    private String toDbField(String field) {
        // Applied to each field before it becomes a column name, e.g. user.name gives user__name;
        // formDbField reverses it on read.
        return field.replace(".", "__");
    }

    /** 转成符合对结果map字段格式 */
    private String formDbField(String fieldInDb) {
        // Every "__" becomes ".", so a field whose own name contains "__" reads back with a dot in
        // its place.
        return fieldInDb.replace("__", ".");
    }
}
