/*
 * Builds and drops the SQLite table that stores a signed-in account. onCreate assembles a CREATE
 * TABLE statement from the column-name constants, runs it on the given database and returns the
 * same text, and dropTable removes the table. The class holds only constants and static helpers,
 * and its private constructor keeps it from being instantiated.
 */
package com.nd.smartcan.accountclient.db;

import android.database.sqlite.SQLiteDatabase;

public final class AccountInfoTable {
    public static final String TABLE_NAME = "account_info";
    // 表结构常量
    public static final String COL_ACCOUNT_ID = "account_id"; // 用户ID
    public static final String COL_ACCOUNT_ACCESS_TOKEN = "access_token"; // 令牌
    public static final String COL_ACCOUNT_TOKEN_EXPIRES_AT = "access_token_expires_at";
    public static final String COL_ACCOUNT_REFRESH_TOKEN = "refresh_token"; // 刷新令牌
    public static final String COL_ACCOUNT_MAC_KEY = "mac_key"; // mac key
    public static final String COL_ACCOUNT_MAC_ALGORITHM = "mac_algorithm"; // mac算法
    public static final String COL_ACCOUNT_TP_ACCESS_TOKEN = "tp_access_token"; // 第三方平台令牌
    public static final String COL_ACCOUNT_TP_OPEN_ID = "tp_open_id"; // 第三方平台open id
    public static final String COL_ACCOUNT_TP_NICK_NAME = "tp_nick_name"; // 第三方平台nick name
    public static final String COL_ACCOUNT_TP_EXPIRE_IN = "tp_expire_in"; // 第三方平台有效时间
    public static final String COL_ACCOUNT_TP_FLAG = "tp_flag"; // 第三方平台标识
    public static final String COL_ACCOUNT_SERVER_TIME = "server_time"; // 平台当前时间
    /**
     * TEXT_TYPE carries the trailing comma that separates columns; END_TEXT_TYPE leaves it out so
     * the last column can be followed directly by the closing parenthesis.
     */
    private static final String TEXT_TYPE = " text,";
    private static final String END_TEXT_TYPE = " text";

    private AccountInfoTable() {

    }

    /**
     * For the six columns appended below, the built text is create table IF NOT EXISTS
     * account_info(account_id text not null primary key,access_token text,access_token_expires_at
     * text,refresh_token text,mac_key text,mac_algorithm text); with a double space from the
     * separate append, and IF NOT EXISTS makes a second call leave an existing table untouched.
     */
    public static String onCreate(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        builder.append("create table IF NOT EXISTS "); // account_info表
        builder.append(" ");
        builder.append(TABLE_NAME);
        builder.append("(");
        builder.append(COL_ACCOUNT_ID).append(" text not null primary key,"); // account
                                                                             // id不应该为空
        builder.append(COL_ACCOUNT_ACCESS_TOKEN).append(TEXT_TYPE); // 用户的access
                                                                   // token
        builder.append(COL_ACCOUNT_TOKEN_EXPIRES_AT).append(TEXT_TYPE); // access
                                                                        // token到期时间
        builder.append(COL_ACCOUNT_REFRESH_TOKEN).append(TEXT_TYPE); // 刷新access
                                                                     // token
                                                                     // 需要使用的refresh
                                                                     // token
        builder.append(COL_ACCOUNT_MAC_KEY).append(TEXT_TYPE); // 生成签名用的MAC Key
        builder.append(COL_ACCOUNT_MAC_ALGORITHM).append(END_TEXT_TYPE); // 签名方法

        builder.append(");");
        db.execSQL(builder.toString());
        return builder.toString();
    }

    /**
     * IF EXISTS lets this run even when the table was never created.
     */
    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("drop table if exists " + TABLE_NAME);
    }
}
