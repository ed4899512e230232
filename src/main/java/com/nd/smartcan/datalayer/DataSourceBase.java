package com.nd.smartcan.datalayer;

import com.nd.smartcan.datalayer.interfaces.IDataResult;
import com.nd.smartcan.datalayer.interfaces.IDataSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Paging state shared by the data sources. Pages count from 0; mPage is the page last asked for,
 * -1 before the first. Bound arguments are kept as "${key}", the form they take in the SQL or URL.
 */
public abstract class DataSourceBase implements IDataSource {

    protected int mPage = -1;
    protected int mPageSize = 20;
    protected ListMapResult mResult;
    protected ListMapResult mAllResult = new ListMapResult(null);
    protected String mAlias;
    protected String mActionField;
    protected boolean mHaveNextPage;
    protected int mLastPageCondition;
    protected Map<String, Object> mBindParam = new HashMap<String, Object>();

    protected void addToAllResult(ListMapResult result) {
        mAllResult.append(result);
    }

    protected void clearAllResult() {
        mAllResult = new ListMapResult(null);
    }

    /**
     * Back to before the first page, with no result; bound arguments stay.
     */
    public void reset() {
        mPage = -1;
        mResult = null;
        mHaveNextPage = false;
        clearAllResult();
    }

    @Override
    public IDataResult allResult() {
        return mAllResult;
    }

    @Override
    public void bindArgument(String key, Object value) {
        mBindParam.put("${" + key + "}", value);
    }

    @Override
    public void useRefreshResult() {
    }

    @Override
    public boolean cacheExpire() {
        return false;
    }
}
