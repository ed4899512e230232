/*
 * Serves UserDao reads from the local cache of an IncrementCacheDao, which is filled by syncing an
 * organization's users page by page. Every read builds an SQL where clause and goes through the
 * overridden searhListCache, which adds extended info to each user it returns. Syncs run under a
 * static lock shared by all instances, so only one sync started here runs at a time.
 */
package com.nd.smartcan.accountclient.dao;

import android.text.TextUtils;

import com.nd.smartcan.accountclient.core.User;
import com.nd.smartcan.commons.util.language.StringUtils;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.frame.dao.IncrementCacheDao;
import com.nd.smartcan.frame.model.DataSourceDefine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 源类型:IncrementCacheDao
 *
 */
public class UserIncrementCacheDao extends IncrementCacheDao<User> implements UserDao {

	public static final int PAGE_SIZE = 1000;

	private static final String TAG = "UserIncrementCacheDao";

	public UserIncrementCacheDao() {
	}

	@Override
	protected DataSourceDefine getDefaultListDefine() {
		// A sync pulls the organization's users changed since ${__timestamp}, 150 per page.
		return super.getDefaultListDefine()
				.withApi("${UCBaseUrl}organizations/${org_id}/users?$offset=${__start}&$limit=${__count}&update_time=${__timestamp}")
				.withKeyField("user_id")
				.withSortField("user_id")
				.withExpire(60*60*24)
				.withLastPageCondition(0)
				.withPagesize(150)
				;
	}

	@Override
	protected String getResourceUri() {
		//此处返回null是标记这个DAO不调用CacheDao内置的RESTful资源仓库，而是采用自定义的getXXXDataLayer方法的方式
	    //替代资源仓库功能
		return null;
	}

	@Override
	public List<User> list(long org_id, long org_node_id, int pagesize, int page) {
		// Node 0 matches users with node 0 or no node at all; for org 5 and node 0 the clause is
		// org__org_id = 5 AND (org__node_id = 0 OR org__node_id is null ). A pagesize of -1
		// becomes Integer.MAX_VALUE.
		String where = "org__org_id = " + org_id;
		if(org_node_id == 0) {
			where += " AND (org__node_id = 0 OR org__node_id is null )";
		}else{
			where += " AND org__node_id =" + org_node_id;
		}
		List<User> list = searhListCache(where, page, pagesize==-1?Integer.MAX_VALUE:pagesize );
		return list;
	}

	@Override
	public List<User> search(String key, long org_id, long org_node_id, int pagesize, int page) {
		List<User> result = null;
		// An empty key returns null rather than a list.
		if(!TextUtils.isEmpty(key) ) {
			// A node id below 1 searches the whole organization. The template holds the word key
			// in each like pattern, and the replace below swaps every occurrence for the escaped
			// key, so key "li" gives user_name like 'li%'.
			String where = "org__org_id = " + org_id;
			if(org_node_id >= 1) {
				where += " AND org__node_id =" + org_node_id;
			}
			where +=
					"    AND (user_name like 'key%' \n" +
					"      OR org__org_user_code like 'key%'    \n" +
					"      OR nick_name like 'key%'    \n" +
					"      OR nick_name_full like 'key%' \n" +
					"      OR nick_name_short like 'key%' \n" +
					"      OR org__real_name like 'key%' \n" +
					"      OR org__real_name_full like 'key%' \n" +
					"      OR org__real_name_short like 'key%' \n" +
					"      )";
		    where = where.replace("key", StringUtils.sqliteEscape(key));
		    result = searhListCache(where, page,  pagesize==-1?Integer.MAX_VALUE:pagesize );
		}
		return result;
	}

	@Override
	public List<User> search(String key, int pagesize, int page) {
		if(TextUtils.isEmpty(key)) {
			return null;
		}
		// Matches against the extended-name table through UserExtendDao's subquery, with the key
		// uppercased first.
		String where = "user_id in (" + UserExtendDao.getWhere(key.toUpperCase()) + ")";
		List<User> list = searhListCache(where, page,  pagesize==-1?Integer.MAX_VALUE:pagesize );
		return list;
	}



	@Override
	public User get(long userId, String realm) {
		// realm is not used; the first cached row for the id is returned, or null if there is
		// none.
		String where = "user_id = " + userId;
		List<User> list = searhListCache(where, 0,  1 );
		return list != null && !list.isEmpty() ? list.get(0) : null;
	}

	@Override
	public List<User> getUserInfo(long[] org_user_ids, String realm) {
		List<User> info =  new ArrayList<User>();
		if (org_user_ids != null && org_user_ids.length >= 1) {
			// Arrays.toString gives "[1, 2, 3]", and stripping the brackets leaves "1, 2, 3" for
			// the in list.
			String str = Arrays.toString(org_user_ids);
			String where = "user_id in ("+str.substring(1, str.length() - 1) +")";
			info = searhListCache(where, 0, -1);
		}
		return info;
	}

	/**
	 * 该锁用于防止同时多次触发更新事件，造成数据重复抓取的问题
	 */
	static final Lock mSyncLock = new ReentrantLock();
	
	@Override
	public  void triggerSynchronize(final Map<String, Object> listParams) {
		// tryLock does not wait: a call made while another sync holds the lock logs and returns
		// without syncing. The lock is released in finally only on the path where it was taken.
		if(!mSyncLock.tryLock()) {
			Logger.d(TAG, "有更新在运行中");
			return;
		}
		Logger.d(TAG, "triggerSynchronize start");
		long start = System.currentTimeMillis();
		try {
			super.triggerSynchronize(listParams);
		}catch (Exception e) {
			Logger.w(TAG, e.getMessage());
		}finally {
			Logger.d(TAG, "triggerSynchronize end, time=" + (System.currentTimeMillis() - start) + "ms");
			mSyncLock.unlock();
		}
		return;
	}

	@Override
	public void triggerSynchronize(long orgId) {
		Map<String, Object> params = new HashMap<>();
		// org_id fills the ${org_id} placeholder of the list API.
		params.put("org_id", orgId);
		triggerSynchronize(params);
	}
	@Override
	public List<User> searhListCache(String selection,
			int pageBase, int pagesize) {
		List<User> users = super.searhListCache(selection, pageBase, pagesize);
		// Each result passes through additionalPropertyToUserExInfo, so every read method in this
		// class returns users with that step applied.
		if(users != null) {
			for (User user : users) {
				user.additionalPropertyToUserExInfo();
			}
		}
		return users;
	}

}
