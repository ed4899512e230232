/*
 * ORMLite DAO for BinaryData rows that callers address by their c_key column instead of the Long
 * id. Get, save and delete each build their own c_key query and catch SQLException themselves,
 * logging it with the PERSIST tag, so a failed query surfaces as null or false. Saving looks the
 * key up first and reuses the found id, so a second save with the same key updates the earlier row
 * instead of adding one.
 */
package com.nd.pad.icr.ability.persistence.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.nd.pad.icr.ability.persistence.entity.BinaryData;
import com.nd.pad.icr.utils.EmptyCheck;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.log.LogTag;

import java.sql.SQLException;

public class BinaryDataDao extends BaseDaoImpl<BinaryData, Long> {

    /**
     * Tag array passed to every log call in this DAO.
     */
    private static final LogTag[] TAG = { LogTag.PERSIST };

    public BinaryDataDao(Class<BinaryData> dataClass) throws SQLException {
        super(dataClass);
    }

    public BinaryDataDao(ConnectionSource connectionSource,
                         Class<BinaryData> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public BinaryDataDao(ConnectionSource connectionSource,
                         DatabaseTableConfig<BinaryData> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * Returns the first row whose c_key equals key; null for an empty key, for no match, or after
     * a logged query failure.
     */
    public BinaryData getData(String key) {
        BinaryData data = null;
        if (EmptyCheck.isNotEmptyString(key)) {
            try {
                QueryBuilder<BinaryData, Long> qb = queryBuilder();
                Where<BinaryData, Long> w = qb.where();
                w.eq("c_key", key);
                data = qb.queryForFirst();
            } catch (SQLException e) {
                IcrLog.logTaggedError(TAG, "查询失败，key = " + key, e);
            }
        }
        return data;
    }

    public boolean saveData(BinaryData data) {
        boolean res = false;
        if (EmptyCheck.isNotNullObject(data)
                && EmptyCheck.isNotEmptyString(data.getKey())
                && EmptyCheck.isNotEmpty(data.getData())) {
            try {
                QueryBuilder<BinaryData, Long> qb = queryBuilder();
                Where<BinaryData, Long> w = qb.where();
                w.eq("c_key", data.getKey());
                BinaryData entity = qb.queryForFirst();
                if (entity != null) {
                    // update works by primary key, so copying the found id makes data overwrite
                    // that row; the passed object is modified.
                    data.setId(entity.getId());
                    res = update(data) > 0;
                } else {
                    res = create(data) > 0;
                }
                // Zero affected rows counts as failure and is logged even though no exception was
                // thrown.
                if (!res) {
                    IcrLog.logTaggedError(TAG, "保存数据失败 " + data);
                }
            } catch (SQLException e) {
                IcrLog.logTaggedError(TAG, "保存数据异常 " + data, e);
            }
        } else {
            // A null object, empty key or empty payload is rejected before any database call, and
            // false is returned.
            IcrLog.logTaggedWarn(TAG, "要保存的数据无效 " + data);
        }
        return res;
    }

    /**
     * Removes the rows with this c_key; returns false only when the delete throws, so a key that
     * matches no row still gives true.
     */
    public boolean deleteData(String key) {
        boolean res = true;
        try {
            QueryBuilder<BinaryData, Long> qb = queryBuilder();
            Where<BinaryData, Long> w = qb.where();
            w.eq("c_key", key);
            DeleteBuilder<BinaryData, Long> db = deleteBuilder();
            db.setWhere(w);
            db.delete();
        } catch (SQLException e) {
            res = false;
            IcrLog.logTaggedError(TAG, "数据删除失败，key = " + key, e);
        }
        return res;
    }
}
