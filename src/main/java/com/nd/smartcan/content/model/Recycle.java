package com.nd.smartcan.content.model;

import com.nd.smartcan.content.dao.RecycleDao;
import com.nd.smartcan.frame.exception.DaoException;

import java.util.List;
import java.util.UUID;

/**
 * An Recycle model.
 */
public class Recycle {

    /**
     * get trashcan list to search the dentries.
     *
     * @param dentry a parent branch dentry
     * @param search A search param which can be used as search a dentry with it meta attribute
     * @param countPerPage Count to show in this page
     * @param startAt the query datetime condition
     * @return Dentry list
     */
    public static DentryList list(Dentry dentry, String search, int countPerPage, String startAt, UUID spaceKey)
            throws DaoException {
        // Each call builds a new RecycleDao, so this model keeps no state between calls. Arguments
        // pass through unchanged and a DaoException reaches the caller as is.
        return new RecycleDao().list(dentry, search, countPerPage, startAt, spaceKey);
    }

    /**
     * restore some dentries from the trash can.
     *
     * @param dentryIdList the dentries which want to restore
     * @param spaceKey specified this  space key
     * @throws DaoException Dao Exception
     */
    public static void restore(List<UUID> dentryIdList, UUID spaceKey) throws DaoException {
        new RecycleDao().restore(dentryIdList, spaceKey);
    }

    /**
     * delete some dentries from trash can.
     *
     * @param dentryIdList the dentries which want to delete
     * @param spaceKey specified this  space key
     * @throws DaoException Dao Exception
     */
    public static void delete(List<UUID> dentryIdList, UUID spaceKey)
            throws DaoException {
        new RecycleDao().delete(dentryIdList, spaceKey);
    }

    /**
     * flush the trash can.
     *
     * @param spaceKey specified this  space key
     * @throws DaoException Dao Exception
     */
    public static void flush(UUID spaceKey) throws DaoException {
        // Unlike delete, flush takes no id list and applies to the whole trash can of the given
        // space.
        new RecycleDao().flush(spaceKey);
    }
}
