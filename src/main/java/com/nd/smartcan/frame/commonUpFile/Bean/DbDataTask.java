/*
 * Adds database-task accessors to the upload task base; each returns null here, and
 * CommonUpFileServiceManager stores such a task with an empty file path and cannot rebuild it
 * through queryTask.
 */
package com.nd.smartcan.frame.commonUpFile.Bean;

public class DbDataTask extends BaseWantUpDataTask{

    public String getformatUpDataClassName() { // 获取格式化类
        return null;
    }

    public String getDbData(final String tableName, final String featureSql, final String[] placeHolder) {
        return null;
    }

    public String getBroadcastAction() {
        return null;
    }

    public String getUpFileTimeSection() {
        return null;
    }

}
