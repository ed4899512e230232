/*
 * Fetches users from the user-center REST API through CacheDao's cached data layers. The default
 * list layer searches all users by key, the default detail layer loads one user, and two list
 * layers, each built on first use, serve a node's user list and a name search within a node. The
 * UserDao methods fill a parameter map whose keys match the placeholders in those API templates,
 * then pass it to the inherited list, get or post calls.
 */
package com.nd.smartcan.accountclient.dao;

import com.nd.smartcan.accountclient.core.User;
import com.nd.smartcan.accountclient.model.UserList;
import com.nd.smartcan.frame.dao.CacheDao;
import com.nd.smartcan.frame.dao.CacheDefine.ListDataLayer;
import com.nd.smartcan.frame.exception.DaoException;
import com.nd.smartcan.frame.model.DataSourceDefine;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  用户数据源DAO类范例，该类继承自CacheDao，实现对用户信息缓存及从网络获取数据的管理。
 */
public final class UserCacheDao extends CacheDao<User> implements UserDao {
	/**
	 * Built on first use by the matching getter and then reused for the life of this instance.
	 */
	private ListDataLayer mOrgNodeUserListDataLayer;
	private ListDataLayer mOrgNodeUserSearchListDataLayer;
	
	public UserCacheDao() {
	}
	
    /**
     * @param area 创建不同账号的UserCacheDao
     */
    public UserCacheDao(String area) {
    	super(area);
	}
    
	@Override
	protected String getResourceUri() {
		//此处返回null是标记这个DAO不调用CacheDao内置的RESTful资源仓库，而是采用自定义的getXXXDataLayer方法的方式
	    //替代资源仓库功能
		return null;
	}
	
	@Override
	protected DataSourceDefine getDefaultListDefine() {
		// Serves search(key, pagesize, page); rows are keyed and sorted by user_id, with an expiry
		// value of 60*60*24 = 86400.
		return super.getDefaultListDefine()
				.withApi("${UCBaseUrl}users?$key=${key}&$offset=${__start}&$limit=${__count}")
				.withKeyField("user_id")
				.withSortField("user_id")
				.withExpire(60*60*24);
	}
	
	@Override
	protected DataSourceDefine getDefaultDetailDefine() {
		// Serves get; user_id and realm from the parameter map fill the URL.
		return super.getDefaultDetailDefine()
				.withApi("${UCBaseUrl}users/${user_id}?realm=${realm}")
		.withKeyField("user_id")
		.withExpire(60*60*24);
	}
	
	public ListDataLayer getOrgNodeUserListDataLayer() {
		if(mOrgNodeUserListDataLayer == null) {
			DataSourceDefine listDefine = newListDefine()
		     		.withApi("${UCBaseUrl}organizations/${org_id}/orgnodes/${node_id}/users?$offset=${__start}&$limit=${__count}")
					.withKeyField("user_id")
					.withSortField("user_id")
					.withExpire(60*60*24);
			
			mOrgNodeUserListDataLayer = newListDataLayer(listDefine);
		}
		
		return mOrgNodeUserListDataLayer;
	}
	
	/**
	 * ignoreCache is handed unchanged to the inherited list call.
	 */
	public List<User> listOrgNodeUser(Map<String, Object> params, boolean ignoreCache) throws DaoException {
		return list(getOrgNodeUserListDataLayer(), params, ignoreCache);
	}
	
	public ListDataLayer getOrgNodeUserSearchListDataLayer() {
		if(mOrgNodeUserSearchListDataLayer == null) {
			DataSourceDefine listDefine = newListDefine()
		     		.withApi("${UCBaseUrl}organizations/${org_id}/orgnodes/${node_id}/users/actions/search?name=${user_name}&$offset=${__start}&$limit=${__count}")
					.withKeyField("user_id")
					.withSortField("user_id")
					.withExpire(60*60*24);
		
			mOrgNodeUserSearchListDataLayer = newListDataLayer(listDefine);
		
		}
		
		return mOrgNodeUserSearchListDataLayer;
	}
	
	public List<User> searchOrgNodeUser(Map<String, Object> params, boolean ignoreCache) throws DaoException {
		return list(getOrgNodeUserSearchListDataLayer(), params, ignoreCache);
	}
	
	@Override
	public List<User> list(long orgId, long nodeId, int pagesize, int page) throws DaoException {
		  // Only __count, org_id and node_id appear as placeholders in the node list template;
		  // __page is passed along for the inherited list call to use.
		  Map<String, Object> params =  new HashMap<String, Object>();
		  params.put("__count", pagesize);
	      params.put("__page", page);
		  params.put("org_id", orgId);
		  params.put("node_id", nodeId);
		  return listOrgNodeUser(params, false);
	}
	
	@Override
	public List<User> search(String key, long orgId, long nodeId, int pagesize, int page) throws DaoException {
		  Map<String, Object> params =  new HashMap<String, Object>();
		  params.put("__count", pagesize);
		  params.put("__page", page);
		  params.put("org_id", orgId);
		  params.put("node_id", nodeId);
		  // The key is URL-encoded first because it is substituted straight into the name query
		  // parameter.
		  params.put("user_name", URLEncoder.encode(key));
		  return searchOrgNodeUser(params, false);
	}
	
	@Override
	public List<User> search(String key, int pagesize, int page)
			throws DaoException {
		  Map<String, Object> params =  new HashMap<String, Object>();
		  params.put("__count", pagesize);
	      params.put("__page", page);
		  params.put("key", URLEncoder.encode(key));
		  return list(params, false);
	}
	
	@Override
	public User get(long userId, String realm) throws DaoException {
		return get(userId, realm, false);
	}
	
	public User get(long userId, boolean ignoreCache) throws DaoException {
		// Passes an empty realm, so the realm parameter in the detail URL is empty.
		return get(userId, "", ignoreCache);
	}
	
	public User get(long userId, String realm, boolean ignoreCache) throws DaoException {
		  Map<String,Object> params = new HashMap<String,Object>();
		  params.put("user_id", userId);
		  params.put("realm", realm);
		  User rs = get(getDefaultDetailDataLayer(), params, ignoreCache);
		  // Marks the loaded user as having detail, since this path always reads through the
		  // detail layer.
		  rs.setHasDetail(true);
		  return rs;
	}
	
	@Override
	public List<User> getUserInfo(long[] org_user_ids, String realm) throws DaoException {
		List<User> info =  new ArrayList<User>();
		// Null or empty ids return an empty list with no request. Otherwise each id becomes a bare
		// User, the list is posted as the query body, and a null response also yields an empty
		// list.
		if (org_user_ids != null && org_user_ids.length > 0) {
			for (long org_user_id : org_user_ids) {
				User user = new User(org_user_id);
				info.add(user);
			}

			 Map<String,Object> params = new HashMap<String,Object>();
			 params.put("realm", realm);
			 String api = "${UCBaseUrl}users/actions/query?realm=${realm}";
			 UserList results = post(api, info, params, UserList.class);
			 info = (results == null ? new ArrayList<User>() : results.getItems());
		}
		return info;
	}

	/**
	 * Has no effect for this DAO; the call returns at once.
	 */
	@Override
	public void triggerSynchronize(long orgId) {
		
	}
}
