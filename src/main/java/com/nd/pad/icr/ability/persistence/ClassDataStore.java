/*
 * Lazily created singleton that holds the DAO for ClassData rows, which it gets from
 * DatabaseHelper's shared helper when the instance is built.
 */
package com.nd.pad.icr.ability.persistence;

import com.nd.pad.icr.ability.persistence.dao.ClassDataDao;
import com.nd.pad.icr.ability.persistence.entity.ClassData;
import com.nd.pad.icr.utils.DatabaseHelper;
import com.nd.pad.icr.utils.log.LogTag;

/**
 * <p/>
 * 课程数据存储器
 */
public class ClassDataStore {

    private static final LogTag[] logTags = {LogTag.ABILITY_CLASS_DATA_PERSIST};

    private ClassDataDao classDataDao;

    private static ClassDataStore instance;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ClassDataStore getInstance() {
        if (instance == null) {
            instance = new ClassDataStore();
        }
        return instance;
    }

    private ClassDataStore() {
        // Runs once, so every caller shares this single DAO.
        classDataDao = DatabaseHelper.getHelper().getDao(ClassData.class);
    }


}
