package com.nd.smartcan.frame.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.nd.smartcan.commons.util.logger.Logger;

import java.sql.SQLException;

/**
 * The ORM database of the framework's OrmDao classes: each entity class gets its table when it is
 * registered.
 */
public class OrmDatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "smartcan_orm.db";
    private static final int DATABASE_VERSION = 1;

    public OrmDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /**
     * @return the DAO of the entity class, whose table is created if missing; null on failure.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T, ID> RuntimeExceptionDao<T, ID> registerOrmClass(Class<T> entityClass) {
        try {
            TableUtils.createTableIfNotExists(getConnectionSource(), entityClass);
            return (RuntimeExceptionDao<T, ID>) getRuntimeExceptionDao(entityClass);
        } catch (SQLException e) {
            Logger.w(OrmDatabaseHelper.class, "registerOrmClass " + entityClass.getName() + ": " + e.getMessage());
            return null;
        }
    }
}
