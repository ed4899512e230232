/*
 * Runs a SQL template as a paged data source. Bound values are substituted into the text,
 * <delif:.../> markers are resolved, and each page adds limit and offset before the SDK's result
 * factory turns the cursor into a ListMapResult. A second count(*) query, cut from the same
 * substituted SQL, gives the total that decides whether the current source can load more.
 * retrieveData, nextPageWithCompletion and retrieveDataAsync each advance the inherited page
 * counter, stamp the result with total, page, size, alias and action field, and add it to the
 * accumulated results; the async form does this on a new thread.
 */
package com.nd.smartcan.datalayer.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.nd.smartcan.commons.util.language.JsonUtils;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datalayer.DataSourceBase;
import com.nd.smartcan.datalayer.ListMapResult;
import com.nd.smartcan.datalayer.interfaces.IDataResult;
import com.nd.smartcan.datalayer.interfaces.IDataSource;
import com.nd.smartcan.datalayer.manager.SdkManager;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 数据层SQL数据源
 */

public class DbDataSource extends DataSourceBase{

    /** Debug Tag*/
    private final static String TAG = "DbDataSource";
    
    private String mKeyField = "key";
    private String mSql = null;
    /**
     * Defaults to the shared DbManager database; the two-argument constructor replaces it.
     */
    private SQLiteDatabase mDb = DbManager.instance().getDb();

    public DbDataSource(String sql){
        mSql = sql;
    }

    public DbDataSource(String sql, SQLiteDatabase db){
        mSql = sql;
        mDb = db;
    }

    public void setKeyField(String keyField) {
        mKeyField = keyField;
    }

    /**
     * 用参数替换sql执行子，得到最终sql
     * @param bindData 绑定参数
     * @param mSql 原始sql
     * @return 替换后的sql
     */
    public static String replaceArgument(Map<String, Object> bindData,String mSql){
        // Each key is replaced as plain text wherever it occurs, in map iteration order, so keys
        // carry their own markers such as ':id'. Numbers and strings go in as-is, maps and lists
        // as JSON, and null or any other type as an empty string. Example: {':id': 5} turns 'where
        // id=:id' into 'where id=5'. A null map returns the SQL unchanged.
        if (bindData != null) {
            for (String key : bindData.keySet()) {
                Object value = bindData.get(key);
                String stringValue = "";
                if (value instanceof Number) {
                    Number numberValue = (Number) value;
                    stringValue = numberValue.toString();
                } else if (value instanceof String) {
                    stringValue = (String) value;
                } else if (value instanceof Map<?, ?>) {
                    try {
                        Map<Object, Object> mapValue = (Map<Object, Object>) value;
                        stringValue = JsonUtils.map2jsonStr(mapValue);
                    } catch (Exception ex) {
                        Logger.w(DbDataSource.class,"convert bind map value to string failed for " + key);
                    }
                } else if (value instanceof List<?>) {
                    try {
                        List<Object> listValue = (List<Object>) value;
                        stringValue = JsonUtils.list2jsonStr(listValue);
                    } catch (Exception ex) {
                        Logger.w(DbDataSource.class,
                                "convert bind list value to string failed for " + key);
                    }
                } else {
                    Logger.w(DbDataSource.class,"unsupport bind value type for " + key + " :");
                }
                mSql = mSql.replace(key, stringValue);
            }

            // Resolves each <delif:cond text/> marker after substitution. cond has no spaces and
            // is split at its first '='. If both sides are equal ignoring case, the marker becomes
            // ' 1=1 '; otherwise it becomes the text part. Markers without '=' stay. Example: with
            // ':name' bound to 'bob', '<delif::name= name=':name'/>' becomes "name='bob'", and
            // with '' it becomes ' 1=1 '.
            Matcher matcher = Pattern.compile("<delif:([^ \\/]*) +([^\\/]*)\\/>").matcher(mSql);
            while (matcher.find()) {
                // The matcher walks the text as it was before these replacements, and replace
                // swaps every identical marker at once.
                String k = matcher.group();
                String cond = matcher.group(1);
                String val = matcher.group(2);
                int eqIdx = cond.indexOf("=");
                if (eqIdx != -1) {
                    String left = cond.substring(0, eqIdx);
                    String right = cond.substring(eqIdx + 1);
                    if (left.equalsIgnoreCase(right)) {
                        mSql = mSql.replace(k, " 1=1 ");
                        continue;
                    }
                    mSql = mSql.replace(k, val);
                }
            }
            Logger.d(DbDataSource.class,"after replace:" + mSql);
        }
        return mSql;
    }
    @Override
    public void nextPageWithCompletion(IDataSource.IDataSourceComplete completion) {

        // The inherited counter is advanced before querying, so the new value is the page index
        // used for the offset.
        mPage++;
        final int page = mPage;
        final int pageSize = mPageSize;

        final int total = getTotalCount();
        mResult = nextPage(mPage);
        mResult.setTotal(total);
        mResult.setPage(page);
        mResult.setPageSize(pageSize);
        mResult.setHasNextSource(false);
        mResult.setAlias(mAlias);
        mResult.setActionField(mActionField);
        // More rows exist when the total exceeds the rows up to the end of this page. With total
        // 45 and page size 20, page 1 gives 45 > 40, which is true; page 2 gives 45 > 60, which is
        // false.
        if (total > (page + 1) * pageSize) {
            mResult.setCanLoadMoreInCurrentDs(true);
        } else {
            mResult.setCanLoadMoreInCurrentDs(false);
        }
        this.addToAllResult(mResult);

        if (completion != null) {
            completion.completion(this);
        }
    }

    protected ListMapResult nextPage(int page)
    {
        //to replace <del> field
        String sql = replaceArgument(mBindParam, mSql);

        //limit and offset
        if(mPageSize > 0){
            // The offset is page times page size, so page 2 with size 20 adds ' limit 20 offset
            // 40'. With a size of 0 or less, the whole result is read at once.
            sql += String.format(" limit %1$d offset %2$d", mPageSize, mPageSize * page);
        }

        Log.d("frame", sql);

        // The cursor is handed to the result factory and not closed here.
        Cursor cur = mDb.rawQuery(sql,null);

        ListMapResult result = SdkManager.sharedManager().DataSourceFactory().makeListResult(cur);

        return result;
    }

    private int getTotalCount(){
        // Keeps the substituted SQL from its first ' from ', in any case, up to its last lowercase
        // 'order by'. For example, 'select a from t where x=1 order by a' is counted with 'select
        // count(*)  from t where x=1 '. An empty cursor gives 0.
        String sql = replaceArgument(mBindParam, mSql);
        Matcher fromMatcher = Pattern.compile(" from ", Pattern.CASE_INSENSITIVE).matcher(sql);
        int fi = fromMatcher.find() ? fromMatcher.start() : -1;
        int li = sql.lastIndexOf("order by");
        sql = "select count(*) " + (li==-1?sql.substring(fi):sql.substring(fi, li));
        Cursor cur = mDb.rawQuery(sql,null);
        int total = 0;
        if(cur != null){
            if(cur.moveToNext()){
                total =  cur.getInt(0);
            }
            cur.close();
        }

        return total;
    }

    @Override
    public boolean hasRefreshResult() {
        // Both checks report false; whether more rows exist is carried by
        // setCanLoadMoreInCurrentDs on each result instead.
        return false;
    }

    @Override
    public boolean haveNextPage() {
        // 全页，返回false
        return false;
    }

    @Override
    public IDataResult retrieveData(boolean cacheOnly) {
        // Runs the same steps as nextPageWithCompletion but returns the result directly instead of
        // calling back.
        mPage++;
        final int page = mPage;
        final int pageSize = mPageSize;
        final int total = getTotalCount();

        mResult = nextPage(mPage);
        mResult.setTotal(total);
        mResult.setPage(page);
        mResult.setPageSize(pageSize);
        mResult.setHasNextSource(false);
        mResult.setAlias(mAlias);
        mResult.setActionField(mActionField);
        if (total > (page + 1) * pageSize) {
            mResult.setCanLoadMoreInCurrentDs(true);
        } else {
            mResult.setCanLoadMoreInCurrentDs(false);
        }
        this.addToAllResult(mResult);

        return mResult;
    }

    @Override
    public IDataResult nextPage(boolean cacheOnly){
        return null;
    }


    @Override
    public void nextPageAsync(final IDataSource.IDataSourceRetrieveListener lsnr) {
    }


    @Override
    public void retrieveDataAsync(final IDataSource.IDataSourceRetrieveListener lsnr,
                                  boolean cacheOnly) {
        // Page and size are captured on the calling thread, so the worker queries the page of this
        // request even if the counter moves on.
        mPage++;
        final int page = mPage;
        final int pageSize = mPageSize;

        new Thread(){
            @Override
            public void run() {
                final int total = getTotalCount();

                final ListMapResult result = nextPage(page);
                result.setTotal(total);
                result.setPage(page);
                result.setPageSize(pageSize);
                result.setHasNextSource(false);
                result.setAlias(mAlias);
                result.setActionField(mActionField);
                if (total > (page + 1) * pageSize) {
                    result.setCanLoadMoreInCurrentDs(true);
                } else {
                    result.setCanLoadMoreInCurrentDs(false);
                }
                // mResult and the accumulated results are updated from the worker thread. The
                // listener, which must not be null, is also called there: first with the data,
                // then done.
                mResult = result;
                addToAllResult(result);

                lsnr.onCacheDataRetrieve(DbDataSource.this, result, false, null);
                lsnr.done(DbDataSource.this);
            }
        }.start();
    }

}
