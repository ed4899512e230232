package com.nd.smartcan.accountclient.dao;

import com.nd.smartcan.accountclient.core.OrgNode;
import com.nd.smartcan.frame.exception.DaoException;

import java.util.List;

/**
 * 组织机构数据获取接口
 */
public interface OrgNodeDao {

    /**
     * 获取指定节点的下级节点数量
     *
     * @param orgId  组织机构ID
     * @param nodeId 组织机构节点ID
     * @return 下级节点数量
     * @throws DaoException 网络异常、认证异常
     */
    long getSubNodeAmount(long orgId, long nodeId) throws DaoException;

    /**
     * 获取指定节点下面的用户数量
     *
     * @param orgId  组织机构ID
     * @param nodeId 组织机构节点ID
     * @return 下级用户数量
     * @throws DaoException 网络异常、认证异常
     */
    long getUserAmount(long orgId, long nodeId) throws DaoException;

    /**
     * 枚举指定节点的下级节点
     *
     * @param orgId        组织机构ID
     * @param parentNodeId 组织机构父节点ID
     * @param size         分页大小
     * @param page         页码
     * @return 节点列表
     * @throws DaoException 网络异常、认证异常
     */
    List<OrgNode> list(long orgId, long parentNodeId, int size, int page) throws DaoException;

    /**
     * 搜索指定节点的下级节点
     *
     * @param name         节点名称
     * @param orgId        组织机构ID
     * @param parentNodeId 组织机构父节点ID
     * @param size         分页大小
     * @param page         页码
     * @return 节点列表
     * @throws DaoException 网络异常、认证异常
     */
    List<OrgNode> search(String name, long orgId, long parentNodeId, int size, int page) throws DaoException;

    /**
     * 获取指定节点
     *
     * @param orgId  组织机构ID
     * @param nodeId 组织机构节点ID
     * @return 节点信息
     * @throws DaoException 网络异常、认证异常
     */
    OrgNode get(long orgId, long nodeId) throws DaoException;
    
    /**
     * 触发数据源的同步操作
     *
     * @param orgId  组织机构ID
     */
   void triggerSynchronize(long orgId);
}
