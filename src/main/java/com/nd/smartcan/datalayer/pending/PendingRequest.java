package com.nd.smartcan.datalayer.pending;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nd.smartcan.commons.util.language.JsonUtils;
import com.nd.smartcan.core.restful.HttpClientInterfaceImpl;
import com.nd.smartcan.core.restful.IHttpClientInterface;
import com.nd.smartcan.datalayer.cache.Api;
import com.nd.smartcan.datalayer.cache.CacheProxyDb;
import com.nd.smartcan.datalayer.db.DbManager;
import com.nd.smartcan.datalayer.tools.MemberWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The queue of requests that wait to be sent, per Api and reference type, in the tables
 * pendingRequest_mstr (one row per Api) and pendingRequest_det (one row per request) that
 * CacheProxyDb declares. A request is sent when queued and, if that fails, again each time the
 * network comes back; once sent it leaves the queue and the related cache Api is expired.
 */
public final class PendingRequest {

    private static final String WAITING = "select d.seq, d.url, d.method, d.fields, m.needLogin, m.cp_api_ns, m.cp_api_name"
            + " from pendingRequest_det d join pendingRequest_mstr m on d.pendingType = m.seq where d.deleted = 0";

    private final Api mApi;
    private final String mReference;
    private final boolean mAllowDuplicate;
    private boolean mNeedLogin;
    private Api mRelateCacheApi;

    private PendingRequest(Api api, String reference, boolean allowDuplicate) {
        mApi = api;
        mReference = reference;
        mAllowDuplicate = allowDuplicate;
    }

    public static PendingRequest initWithApi(Api api, String reference, boolean allowDuplicate) {
        return new PendingRequest(api, reference, allowDuplicate);
    }

    /**
     * A queue over every reference type of the Api.
     */
    public static PendingRequest initWithApi(Api api, boolean allowDuplicate) {
        return new PendingRequest(api, null, allowDuplicate);
    }

    public void setNeedLogin(boolean needLogin) {
        mNeedLogin = needLogin;
    }

    public void setRelateCacheApi(Api api) {
        mRelateCacheApi = api;
    }

    /**
     * Queues the request under key and sends it at once unless it needs a login that is missing.
     * A key that is already queued is refused unless duplicates are allowed.
     *
     * @return false when refused
     */
    public boolean sendRequest(IHttpClientInterface client, String key) {
        synchronized (PendingRequest.class) {
            return queue(client, key);
        }
    }

    private boolean queue(IHttpClientInterface client, String key) {
        SQLiteDatabase db = db();
        long master = masterSeq(db);
        if (!mAllowDuplicate && count(db, " and d.key = ?", key) > 0) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("pendingType", master);
        values.put("key", key);
        values.put("ref", mReference == null ? "" : mReference);
        values.put("url", client.getFinalUrl());
        values.put("fields", client.getPostFields());
        values.put("method", client.getMethodString());
        long seq = db.insert("pendingRequest_det", null, values);
        if (!mNeedLogin || MemberWrapper.instance().isLogin()) {
            sent(db, seq, client.sendRequest(), mRelateCacheApi);
        }
        return true;
    }

    /**
     * Sends every queued request that may go now, oldest first.
     */
    public static synchronized void sendPendingRequests() {
        SQLiteDatabase db = db();
        List<Object[]> waiting = new ArrayList<Object[]>();
        Cursor cursor = db.rawQuery(WAITING + " order by d.seq", null);
        try {
            while (cursor.moveToNext()) {
                if (cursor.getInt(4) == 0 || MemberWrapper.instance().isLogin()) {
                    Api cacheApi = cursor.getString(5).isEmpty() ? null : new Api(cursor.getString(5), cursor.getString(6));
                    waiting.add(new Object[] { cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                            cursor.getString(3), cacheApi });
                }
            }
        } finally {
            cursor.close();
        }
        for (Object[] row : waiting) {
            HttpClientInterfaceImpl client = new HttpClientInterfaceImpl((String) row[1]);
            client.setMethod((String) row[2]);
            client.setPostFields(row[3]);
            sent(db, (Long) row[0], client.sendRequest(), (Api) row[4]);
        }
    }

    /**
     * @param page from 0; a size of 0 lists all
     * @return the body fields of each queued request, oldest first
     */
    public List<Map<String, Object>> listPendingJobPage(int page, int size) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        String limit = size == 0 ? "" : " limit " + size + " offset " + page * size;
        Cursor cursor = query(db(), WAITING + scope() + " order by d.seq" + limit);
        try {
            while (cursor.moveToNext()) {
                list.add(JsonUtils.json2map(cursor.getString(3)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public int total() {
        return count(db(), "");
    }

    public void deletePendingByReference(String reference) {
        SQLiteDatabase db = db();
        db.execSQL("delete from pendingRequest_det where ref = ? and pendingType = ?",
                new Object[] { reference, masterSeq(db) });
    }

    public void deletePendingByKey(String key) {
        SQLiteDatabase db = db();
        db.execSQL("delete from pendingRequest_det where key = ? and pendingType = ?",
                new Object[] { key, masterSeq(db) });
    }

    private static void sent(SQLiteDatabase db, long seq, boolean success, Api cacheApi) {
        if (success) {
            db.execSQL("delete from pendingRequest_det where seq = ?", new Object[] { seq });
            if (cacheApi != null) {
                CacheProxyDb.instance().setExpireForApi(cacheApi);
            }
        }
    }

    private static SQLiteDatabase db() {
        // its constructor brings the data layer's tables, the pending ones among them, up to date
        CacheProxyDb.instance();
        return DbManager.instance().getDb();
    }

    /**
     * The Api's master row, made on first use; it keeps the latest login need and cache Api.
     */
    private long masterSeq(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("needLogin", mNeedLogin ? 1 : 0);
        values.put("cp_api_ns", mRelateCacheApi == null ? "" : mRelateCacheApi.ns);
        values.put("cp_api_name", mRelateCacheApi == null ? "" : mRelateCacheApi.name);
        String[] api = new String[] { mApi.ns, mApi.name };
        Cursor cursor = db.rawQuery("select seq from pendingRequest_mstr where entity_id = 0 and api_ns = ? and api_name = ?", api);
        try {
            if (cursor.moveToFirst()) {
                db.update("pendingRequest_mstr", values, "seq = ?", new String[] { cursor.getString(0) });
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        values.put("api_ns", mApi.ns);
        values.put("api_name", mApi.name);
        return db.insert("pendingRequest_mstr", null, values);
    }

    private String scope() {
        return " and m.entity_id = 0 and m.api_ns = ? and m.api_name = ?" + (mReference == null ? "" : " and d.ref = ?");
    }

    private Cursor query(SQLiteDatabase db, String sql, String... more) {
        List<String> args = new ArrayList<String>();
        args.add(mApi.ns);
        args.add(mApi.name);
        if (mReference != null) {
            args.add(mReference);
        }
        for (String arg : more) {
            args.add(arg);
        }
        return db.rawQuery(sql, args.toArray(new String[args.size()]));
    }

    private int count(SQLiteDatabase db, String condition, String... more) {
        Cursor cursor = query(db, "select count(*) from pendingRequest_det d join pendingRequest_mstr m"
                + " on d.pendingType = m.seq where d.deleted = 0" + scope() + condition, more);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
