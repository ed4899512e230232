package com.nd.pad.icr.ability.persistence;

/**
 * Values written with putValue are stored as JSON text under the same key, so getString on that
 * key returns the raw JSON.
 */
public interface PersistenceStore {

    /**
     * 保存数据
     * key不能为为null，如果保存的数据为null，则删除该key
     *
     * @param key 存储的key值
     * @param value 存储的value数据
     * @return true保存成功，false保存失败
     */
    boolean putValue(String key, Object value);

    /**
     * 保存数据
     * key不能为null
     *
     * @param key 存储的key
     * @param value 存储的value
     * @return true保存成功，false保存失败
     */
    boolean putString(String key, String value);

    /**
     * 获取数据
     * 请检查key对应的类型是否和要转换的类型相同
     *
     * @param key   查找的key值
     * @param clazz 要转换的数据类型
     * @param <T>   目标类型
     * @return 存储的数据内容
     */
    <T> T getValue(String key, Class<T> clazz);

    /**
     * 获取数据
     * 请检查key对应的类型是否为String
     *
     * @param key 查找的key值
     * @return value 存储的数据内容
     */
    String getString(String key);

    /**
     * 删除数据
     *
     * @param key 要删除的key
     */
    void remove(String key);
}
