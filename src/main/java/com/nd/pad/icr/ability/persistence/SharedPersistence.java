/*
 * Key-value store backed by the persist SharedPreferences: strings are saved as they are, and
 * other objects are saved as JSON text made by JsonUtils2 and parsed back on read. Removing a key
 * also deletes the database row with the same key through BinaryDataDao. Writes use apply(), so a
 * true result means the edit was queued, not that it has reached disk. Null keys are logged and
 * rejected on every method.
 */
package com.nd.pad.icr.ability.persistence;

import com.nd.pad.icr.ability.persistence.dao.BinaryDataDao;
import com.nd.pad.icr.ability.persistence.entity.BinaryData;
import com.nd.pad.icr.utils.DatabaseHelper;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.JsonUtils2;
import com.nd.pad.icr.utils.SharedPrefsProvider;
import com.nd.pad.icr.utils.log.LogTag;

/**
 * <p/>
 * SharedPreferences进行简单数据持久化
 */
public class SharedPersistence implements PersistenceStore {

    private static final LogTag[] logTags = {LogTag.PERSIST};
    /**
     * Used only by remove, to clear the binary row that shares the key.
     */
    private BinaryDataDao binaryDataDao;

    public SharedPersistence() {
        binaryDataDao = DatabaseHelper.getHelper().getDao(BinaryData.class);
    }

    /**
     * 保存字符串数据
     *
     * @param key   存储的key
     * @param value 存储的value
     * @return true保存成功，false保存失败
     */
    @Override
    public boolean putString(String key, String value) {
        boolean result = true;
        if (key == null) {
            IcrLog.logTaggedWarn(logTags, "要保存的key为空");
            result = false;
        } else {
            // A null value is passed straight to the editor, where SharedPreferences treats it as
            // a removal. Unlike remove(), this leaves the database row in place.
            SharedPrefsProvider.getPersistSharedPreference().edit().putString(key, value).apply();
        }
        return result;
    }

    /**
     * 保存Json数据
     *
     * @param key   存储的key值
     * @param value 要转换为json存储的数据
     * @return true保存成功，false保存失败
     */
    @Override
    public boolean putValue(String key, Object value) {
        boolean result = true;
        if (key == null) {
            IcrLog.logTaggedWarn(logTags, "要保存的key为空");
            result = false;
        } else if (value == null) {
            IcrLog.logTaggedWarn(logTags, "数据为空，按删除处理");
            // A null value goes through remove(), which also deletes the database row, and the
            // result stays true.
            remove(key);
        } else {
            String dataToSave = JsonUtils2.toJson(value);
            // A null from JsonUtils2 is taken as a serialization failure, and nothing is written.
            if (dataToSave == null) {
                IcrLog.logTaggedError(logTags, "数据转换失败，无法存储：" + value);
                result = false;
            } else {
                SharedPrefsProvider.getPersistSharedPreference().edit().putString(key, dataToSave).apply();
            }
        }
        return result;
    }

    /**
     * 获取String数据
     *
     * @param key   查找的key值
     * @return value 存储的String数据内容
     */
    @Override
    public String getString(String key) {
        String result = null;
        if (key == null) {
            IcrLog.logTaggedWarn(logTags, "要查询的key为空");
        } else {
            try {
                // SharedPreferences throws ClassCastException when the key holds another type, for
                // example an int. That case is logged, and null is returned.
                result = SharedPrefsProvider.getPersistSharedPreference().getString(key, null);
            } catch (ClassCastException e) {
                IcrLog.logTaggedError(logTags, "查询失败，key = " + key + " 对应的类型不是字符串", e);
            }
        }
        return result;
    }

    /**
     * 获取Json数据
     *
     * @param key   查找的key值
     * @param clazz 要转换的数据类型
     * @return 存储的数据内容
     */
    @Override
    public <T> T getValue(String key, Class<T> clazz) {
        T result = null;
        if (key == null) {
            IcrLog.logTaggedWarn(logTags, "要查询的key为空");
        } else {
            // Reads through getString, so a missing key or a non-string entry both give null. Only
            // a parse failure of existing text is logged.
            String dataToParse = getString(key);
            if (dataToParse != null) {
                result = JsonUtils2.fromJson(dataToParse, clazz);
                if (result == null) {
                    IcrLog.logTaggedError(logTags, "数据转换失败，key = " + key + "，要转换的类型 = " + clazz + "，dataToParse = " + dataToParse);
                }
            }
        }
        return result;
    }

    /**
     * 删除指定key值的数据
     *
     * @param key 要删除的key
     */
    @Override
    public void remove(String key) {
        if (key == null) {
            IcrLog.logTaggedWarn(logTags, "要删除的key为空");
        } else {
            // Both stores are cleared for the key, whether or not either of them held it.
            SharedPrefsProvider.getPersistSharedPreference().edit().remove(key).apply();
            binaryDataDao.deleteData(key);
        }
    }
}
