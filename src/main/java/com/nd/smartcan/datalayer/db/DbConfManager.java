/*
 * Reads a table-structure JSON document from a stream as UTF-8 text and passes it to the DbDict
 * bound to one database, which applies it. Version lookups go through the same DbDict.
 * shareInstance keeps one manager over DbManager's database, while newInstance builds an
 * independent one for any database passed in.
 */
package com.nd.smartcan.datalayer.db;

import android.database.sqlite.SQLiteDatabase;

import com.nd.smartcan.commons.util.database.DbDict;
import com.nd.smartcan.commons.util.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * db矫正工具。
 * 当返回新的表结构配置文件时，自动更改当前数据库到与配置一致。
 */
public class DbConfManager {

	private DbDict mDict = null;
	private static final int READ_BUFFER = 1024;
	
	private DbConfManager(SQLiteDatabase db){
		mDict = DbDict.getInstance(db);
	}

	private static DbConfManager manager = null;

	/**
	 * Built on the first call and reused afterwards, so later calls keep the database DbManager
	 * returned at that first call.
	 */
	public static DbConfManager shareInstance(){
		if(manager == null){
			manager = new DbConfManager(DbManager.instance().getDb());
		}

		return manager;
	}

	public static DbConfManager newInstance(SQLiteDatabase db){
		return new DbConfManager(db);
	}
	
	/**
	 * 读取输入流的内容，转成json的字符串。
	 */
	private String readFile(InputStream fis) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[READ_BUFFER];
		int count = 0;
		try {
			// Copies in 1024-byte chunks until read returns -1; the stream is closed here only
			// when reading succeeds, and a failure returns null so updateDB logs instead of
			// applying.
			while ((count = fis.read(buffer, 0, READ_BUFFER)) != -1) {
				out.write(buffer, 0, count);
			}
			fis.close();
			return new String(out.toByteArray(),"UTF-8");
		} catch (IOException e) {
			Logger.w(getClass(),e.getMessage() + "");
			return null;
		}
	}

	/**
	 * 依据一个json字符串中的内容来更新数据库。
	 * 
	 * @param data 表结构json
	 */
	public void updateTable(String data) {
		mDict.updateTableDict(data);
	}

	/**
	 * 更新数据库结构
	 * @param json     新的数据库json
	 */
	public void updateDB(InputStream json) {
		if (null == json)
			throw new NullPointerException();
		String conf = readFile(json);
		if (conf != null)
			updateTable(conf);
		else
			Logger.e(getClass(),"movie table init failed!!!");
	}

	/**
	 * 获得数据库版本号
     */
	public int getVersion(String name){
		return mDict.getVersion(name);
	}
}
