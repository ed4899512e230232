package com.nd.smartcan.accountclient.dao;

import com.nd.smartcan.accountclient.core.User;
import com.nd.smartcan.frame.exception.DaoException;

import java.util.List;

/**
 * Implemented by UserCacheDao (network requests with a cache) and UserIncrementCacheDao (local
 * tables filled by incremental sync), chosen through UCDaoFactory. The incremental version returns
 * null for an empty search key and for a missing user, and its triggerSynchronize is the only one
 * that does anything.
 */
public interface UserDao {
	
	/**
	 * 根据机构ID和机构节点ID获取机构用户列表
	 * 
	 * @param org_id 机构ID
	 * @param org_node_id 机构节点ID
	 * @param pagesize 每页的记录条数
	 * @param page 第几页
	 * @return {@link User} 机构用户列表
	 * @throws DaoException  列表的网络请求异常
	 */
	List<User> list(long org_id, long org_node_id, int pagesize, int page) throws DaoException;
	
	/**
	 * 根据关键字搜索指定机构中指定机构节点下的机构用户
	 * 
	 * @param key 关键字
	 * @param org_id 机构ID
	 * @param org_node_id 机构节点ID
	 * @param pagesize 每页的记录条数
	 * @param page 第几页
	 * @return {@link User} 用户搜索结果列表
	 * @throws DaoException  列表的网络请求异常
	 */
	List<User> search(String key, long org_id, long org_node_id, int pagesize, int page) throws DaoException;
	
	/**
	 * 根据关键字搜索uc所有用户
	 * @param key 关键字
	 * @param pagesize 每页的记录条数
	 * @param page 第几页
	 * @return {@link User} 用户搜索结果列表
	 * @throws DaoException 列表的网络请求异常
	 */
	List<User> search(String key, int pagesize, int page) throws DaoException;
	
	/**
	 * 根据用户id和领域获取用户信息
	 * 
	 * @param id 用户ID
	 * @param realm 领域
	 * @return {@link User} 用户详情
	 * @throws DaoException 列表的网络请求异常
	 */
	User get(long id, String realm) throws DaoException;
	
	/**
	 * 根据uc用户ID，批量获取用户信息(不包含详情)，支持跨域
	 * @param org_user_ids uc用户id集合
	 * @param realm 领域
	 * @return {@link User} 用户列表
	 * @throws DaoException 列表的网络请求异常
	 */
	List<User> getUserInfo(long[] org_user_ids, String realm) throws DaoException;
	
	/**
	 * 强制触发顶级机构的同步，仅对于UserIncrementCacheDao有效，
	 * @param orgId	顶级机构id
	 */
	void triggerSynchronize(long orgId);
}
