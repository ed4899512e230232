/*
 * Holds the rows of a data-source result in a list with a cursor that starts before the first row;
 * next moves the cursor forward, and resultDictionary, getPojo and allItems read the rows. The
 * other fields are page facts set by whoever produces the result, and append lets a source grow
 * one result page after page.
 */
package com.nd.smartcan.datalayer;

import com.nd.smartcan.commons.util.language.JsonUtils;
import com.nd.smartcan.datalayer.interfaces.IDataObject;
import com.nd.smartcan.datalayer.interfaces.IDataResult;
import com.nd.smartcan.datalayer.tools.PojoConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows as maps, with the page's global values and a cursor. A String POJO is the row's JSON text.
 */
public class ListMapResult implements IDataResult {

    private final List<Map<String, Object>> mRows = new ArrayList<Map<String, Object>>();
    private int mIndex = -1;
    private Map<String, Object> mGlobal = new HashMap<String, Object>();
    private int mTotal;
    private int mPage;
    private int mPageSize;
    private boolean mHasNextSource;
    private String mAlias;
    private String mActionField;
    private boolean mCanLoadMoreInCurrentDs;

    public ListMapResult(List<Map<String, Object>> rows) {
        if (rows != null) {
            mRows.addAll(rows);
        }
    }

    /**
     * Appends the rows of a page; the cursor stays where it is.
     */
    void append(ListMapResult page) {
        mRows.addAll(page.mRows);
        // The page's globals replace the ones held, so the result keeps the globals of the last
        // page appended.
        mGlobal = page.mGlobal;
    }

    @Override
    public boolean next() {
        // Example: with 3 rows the cursor goes to 0, 1, 2, and the fourth call returns false and
        // leaves it at 2.
        if (mIndex + 1 >= mRows.size()) {
            return false;
        }
        mIndex++;
        return true;
    }

    @Override
    public Map<String, Object> resultDictionary() {
        // Before the first next the cursor is -1, so this reads row 0; with no rows it gives null.
        return mRows.isEmpty() ? null : mRows.get(Math.max(mIndex, 0));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getPojo(Class<T> type) {
        Map<String, Object> row = resultDictionary();
        if (row == null) {
            return null;
        }
        // A String type gives the row as JSON text; any other type is built from the map by
        // PojoConverter.
        return type == String.class ? (T) JsonUtils.obj2json(row) : PojoConverter.map2pojo(row, type);
    }

    @Override
    public List<IDataObject> allItems() {
        List<IDataObject> items = new ArrayList<IDataObject>();
        for (final Map<String, Object> row : mRows) {
            // Each item wraps the row map itself, so changes made through resultMap show in this
            // result too.
            items.add(new IDataObject() {
                @Override
                public Map<String, Object> resultMap() {
                    return row;
                }
            });
        }
        return items;
    }

    @Override
    public Map<String, Object> getGlobal() {
        return mGlobal;
    }

    @Override
    public boolean isPointerAtBegin() {
        return mIndex < 0;
    }

    public void setGlobal(Map<String, Object> global) {
        // Null is stored as an empty map, so getGlobal does not return null.
        mGlobal = global == null ? new HashMap<String, Object>() : global;
    }

    public void setTotal(int total) {
        mTotal = total;
    }

    public void setPage(int page) {
        mPage = page;
    }

    public void setPageSize(int pageSize) {
        mPageSize = pageSize;
    }

    public void setHasNextSource(boolean hasNextSource) {
        mHasNextSource = hasNextSource;
    }

    public void setAlias(String alias) {
        mAlias = alias;
    }

    public void setActionField(String actionField) {
        mActionField = actionField;
    }

    public void setCanLoadMoreInCurrentDs(boolean canLoadMore) {
        mCanLoadMoreInCurrentDs = canLoadMore;
    }
}
