/*
 * Holds, in one shared instance, the Application that DataLayerManager.setApp stores and a factory
 * that turns database cursors into ListMapResult rows.
 */
package com.nd.smartcan.datalayer.manager;

import android.app.Application;
import android.database.Cursor;

import com.nd.smartcan.datalayer.ListMapResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the Application the data layer works in.
 */
public final class SdkManager {

    private static final SdkManager sManager = new SdkManager();

    private final DataSourceFactory mDataSourceFactory = new DataSourceFactory();

    private Application mApp;

    private SdkManager() {
    }

    public static SdkManager sharedManager() {
        return sManager;
    }

    public Application getApp() {
        // Returns null until setApp has been called.
        return mApp;
    }

    /**
     * Package-private, so code outside the manager package sets the app through DataLayerManager.
     */
    void setApp(Application app) {
        mApp = app;
    }

    public DataSourceFactory DataSourceFactory() {
        return mDataSourceFactory;
    }

    /**
     * Makes data-source results.
     */
    public static final class DataSourceFactory {

        /**
         * Reads every row of the cursor as a map of column name to text, and closes it.
         */
        public ListMapResult makeListResult(Cursor cursor) {
            // An empty cursor gives an empty result.
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            try {
                while (cursor.moveToNext()) {
                    Map<String, Object> row = new HashMap<String, Object>();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        // Column names become the keys and every value is read as text; when two
                        // columns share a name, the later one overwrites the earlier.
                        row.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                    rows.add(row);
                }
            } finally {
                // The cursor is closed even when reading it throws, so callers must not use it
                // afterwards.
                cursor.close();
            }
            return new ListMapResult(rows);
        }
    }
}
