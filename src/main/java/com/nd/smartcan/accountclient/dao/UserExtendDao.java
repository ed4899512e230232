package com.nd.smartcan.accountclient.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.nd.smartcan.commons.util.code.HanziToPinyin;
import com.nd.smartcan.commons.util.language.StringUtils;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datalayer.db.DbConfManager;
import com.nd.smartcan.datalayer.db.DbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a local table of user names with their pinyin and pinyin initials so that users can be
 * found by prefix. insert derives the pinyin columns from each non-empty name, and getWhere builds
 * a subquery that matches a key against every column. query and delete read and clear the table
 * through DbManager's database.
 */
public final class UserExtendDao {
	private static final String TAG = "UserExtendDao";
	
	public static final String TABLE_NAME = "com_nd_smartcan_accountclient_model_user_extend";
	private static final String[] COLUMNS = {
		"user_id",
		"nick_name",
		"nick_name_pinyin",
		"nick_name_pinyin_first_char",
		"user_name",
		"user_name_pinyin",
		"user_name_pinyin_first_char",
		"real_name",
		"real_name_pinyin",
		"real_name_pinyin_first_char"
		};
	
	public void updateDB() {
		// The schema comes from db.json, loaded from this class's package on the classpath.
		DbConfManager.shareInstance().updateDB(this.getClass().getResourceAsStream("db.json"));
	}
	
	/**
	 * Escapes the key, then ORs a prefix match over all ten columns; for key "ZS" the result is
	 * select user_id from the table where user_id like 'ZS%' OR nick_name like 'ZS%', and so on
	 * for the other columns.
	 */
	public static String getWhere(String key) {
		String skey = sqliteEscape(key);
		String where = "";
		for (String column : COLUMNS) {
			if(!TextUtils.isEmpty(where)) {
				where += " OR ";
			}
			where += column + " like '" + skey+ "%'";
		}
		where = "select user_id from " + TABLE_NAME +" where " + where; 
		return where;
	}
	
	private static String sqliteEscape(String key) {
		return StringUtils.sqliteEscape(key);
		
	}
	
	public List<Long> query(String selection, String[] selectionArgs ) {
		List<Long> ids = new ArrayList<>();
		Cursor cursor = DbManager.instance().getDb().query(TABLE_NAME, new String[]{"user_id"}, selection , selectionArgs, null, null, null);
		// A null cursor yields an empty list; otherwise the cursor is closed in finally even if
		// reading fails.
		if(cursor != null) {
			try {
				while(cursor.moveToNext()) {
					ids.add(cursor.getLong(0));
				}
			} finally {
				cursor.close();
			}
		}
		return ids;
	}
	
	public void insert(long userId, String name, String uname, String realName) {
		ContentValues cv = new ContentValues();
		cv.put("user_id", userId);
		// Each name group is stored only when its name is non-empty, so a missing name leaves its
		// three columns unset.
		if(!TextUtils.isEmpty(name)) {
			String pinyin = HanziToPinyin.getInstance().getPinYin(name);
			String short_pinyin = HanziToPinyin.getInstance().getPinYinFirstChar(name);
			cv.put("nick_name", name);
			cv.put("nick_name_pinyin", pinyin);
			cv.put("nick_name_pinyin_first_char", short_pinyin);
		}
		
		if(!TextUtils.isEmpty(uname)) {
			String pinyin = HanziToPinyin.getInstance().getPinYin(uname);
			String short_pinyin = HanziToPinyin.getInstance().getPinYinFirstChar(uname);
			cv.put("user_name", uname);
			cv.put("user_name_pinyin", pinyin);
			cv.put("user_name_pinyin_first_char", short_pinyin);
		}
		
		if(!TextUtils.isEmpty(realName)) {
			String pinyin = HanziToPinyin.getInstance().getPinYin(realName);
			String short_pinyin = HanziToPinyin.getInstance().getPinYinFirstChar(realName);
			cv.put("real_name", realName);
			cv.put("real_name_pinyin", pinyin);
			cv.put("real_name_pinyin_first_char", short_pinyin);
		}
		
		Logger.d(TAG, "insert " + cv.toString());
		// Any exception from the insert is logged and not rethrown.
		try {
			DbManager.instance().getDb().insert(TABLE_NAME, null, cv);
		}catch(Exception e) {
			Logger.w(TAG, "insert " + cv.toString() + e.getMessage());		
		}
		
	}
	
	public void delete() {
		Logger.d(TAG, "delete ");
		// A null where clause removes every row.
		DbManager.instance().getDb().delete(TABLE_NAME, null, null);
	}
	
	

}
