/*
 * Opens the app's ORMLite-backed SQLite database. On a fresh install it creates the ClassData and
 * BinaryData tables, and on upgrade from an older schema version it adds whichever table is
 * missing. A single lazily created instance, bound to the application context, is handed out
 * through getHelper. getDao turns DAO lookup failures into an unchecked exception.
 */
package com.nd.pad.icr.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.ability.persistence.entity.BinaryData;
import com.nd.pad.icr.ability.persistence.entity.ClassData;
import com.nd.pad.icr.utils.log.LogTag;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Raising this number makes the open helper call onUpgrade with the stored version, so each
     * new number needs its own step there.
     */
    public static final int DATABASE_VERSION = 3;
    public static final String DATABASE_NAME = "icr_stu.db";
    private static final LogTag[] TAG = {LogTag.CLIENT_DB_HELPER};

    private static DatabaseHelper instance;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {

            IcrLog.logTaggedDebugFile(TAG, "onCreate");
            // Fresh installs get both tables directly, so onUpgrade only runs for databases
            // created under an older version.
            TableUtils.createTable(connectionSource, ClassData.class);
            TableUtils.createTable(connectionSource, BinaryData.class);
        } catch (SQLException e) {
            IcrLog.logTaggedError(TAG, "Can't create database", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion,
            int newVersion) {
        IcrLog.logTaggedDebugFile(TAG, "onUpgrade");

        // Steps run in order and fall through. A version 1 database gets the version 2 table and
        // then the version 3 table, while a version 2 database gets only the version 3 step.
        int upgradeVersion = oldVersion;
        if (upgradeVersion < 2) {
            this.upgradeToVersion2(db);
            upgradeVersion = 2;
        }

        if (upgradeVersion < 3) {
            this.upgradeToVersion3(db);
        }
    }

    /**
     * Upgrade the database to database version 2
     *
     * @param db
     */
    private void upgradeToVersion2(SQLiteDatabase db) {

        try {
            // connectionSource is the field inherited from the ORMLite helper, not the db
            // argument. A failure is logged and the upgrade carries on.
            TableUtils.createTable(connectionSource, ClassData.class);
        } catch (SQLException e) {
            IcrLog.logTaggedError(TAG, "updateToVersion2 error", e);
        }

    }
    private void upgradeToVersion3(SQLiteDatabase db) {

        try {
            TableUtils.createTable(connectionSource, BinaryData.class);
        } catch (SQLException e) {
            IcrLog.logTaggedError(TAG, "updateToVersion3 error", e);
        }

    }

    /**
     * Creates the instance only when none exists and a context is given. With a null context the
     * instance stays null.
     */
    private static synchronized void initInstance(Context context) {
        if (DatabaseHelper.instance == null && context != null) {
            DatabaseHelper.instance = new DatabaseHelper(context.getApplicationContext());
        }
    }

    public static synchronized DatabaseHelper getHelper() {
        if (DatabaseHelper.instance == null) {

            // If the application context is not available yet, initInstance creates nothing and
            // this returns null.
            initInstance(AppApplication.getAppContext());
        }
        return DatabaseHelper.instance;
    }

    @Override
    public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) {
        D dao = null;
        try {
            dao = super.getDao( clazz );
        } catch (SQLException e) {
            e.printStackTrace();

            IcrLog.logTaggedDebugFile( TAG, "getDao error!" );
            // Callers never receive a null DAO: a SQLException is rethrown as
            // IllegalStateException naming the entity class.
            throw new IllegalStateException( "getDao error for " + clazz, e );
        }
        return dao;
    }

}
