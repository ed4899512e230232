/*
 * An ORMLite row that stores a byte array under a string key kept in column c_key, with a
 * database-generated id; its table is reached through BinaryDataDao.
 */
package com.nd.pad.icr.ability.persistence.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.nd.pad.icr.ability.persistence.dao.BinaryDataDao;

/**
 * 按key保存的二进制数据
 */
@DatabaseTable(daoClass = BinaryDataDao.class)
public class BinaryData {

    /**
     * Null until the row is inserted, when ORMLite assigns the generated value.
     */
    @DatabaseField(generatedId = true)
    private Long id;

    @DatabaseField(columnName = "c_key")
    private String key;

    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] data;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public byte[] getData() {
        return data;
    }
}
