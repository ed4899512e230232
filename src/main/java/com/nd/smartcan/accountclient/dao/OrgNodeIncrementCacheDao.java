/*
 * Serves organization nodes from a local incremental cache synced from the paged orgnodes API, and
 * gets subtree counts from the OrgNodeExtendDao path table. triggerSynchronize runs the base sync
 * under a static lock. It then rebuilds the path table when the sync tick is newer than the tick
 * last stored for that org in shared preferences. The rebuild walks the node tree depth-first from
 * the roots (parent_id 0) through the cache-backed list method, buffering path rows in
 * mOrgNodeExtends and flushing them in batches. hadSynchronize reports false until a rebuild has
 * stored a tick for the org.
 */
package com.nd.smartcan.accountclient.dao;

import android.database.Cursor;

import com.nd.smartcan.accountclient.core.OrgNode;
import com.nd.smartcan.accountclient.model.OrgNodeExtend;
import com.nd.smartcan.commons.util.language.StringUtils;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.commons.util.system.SharedPreferencesUtil;
import com.nd.smartcan.datalayer.db.DbManager;
import com.nd.smartcan.frame.dao.IncrementCacheDao;
import com.nd.smartcan.frame.model.DataSourceDefine;
import com.nd.smartcan.frame.util.AppContextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 组织机构节点缓存提供者
 */
public class OrgNodeIncrementCacheDao extends IncrementCacheDao<OrgNode> implements OrgNodeDao {
	private static final String TAG = "OrgNodeIncrementCacheDao";
	/**
	 * Buffer of path rows shared by the recursive rebuild; it is flushed at MAX_UPDATE_RECORD and
	 * again at the end, then cleared.
	 */
	private List<OrgNodeExtend> mOrgNodeExtends = new ArrayList<OrgNodeExtend>();
	private OrgNodeExtendDao mOrgNodeExtendDao = new OrgNodeExtendDao();
	private static final int MAX_UPDATE_RECORD = 500;
	
    /**
     * Static, so at most one sync runs at a time across all instances in the process.
     */
    static final Lock mSyncLock = new ReentrantLock();
    private static final String ORG_NODE_EXTEND_TICK = "ORG_NODE_EXTEND_TICK";

	@Override
	protected DataSourceDefine getDefaultListDefine() {
		// Pages of 150 rows, with an update_time timestamp placeholder; withLastPageCondition(0)
		// is handed to the base class's paging.
		return super.getDefaultListDefine().
				withApi(
						"${UCBaseUrl}organizations/${org_id}/orgnodes?$offset="
								+ "${__start}&$limit=${__count}&update_time=${__timestamp}")
                .withKeyField("node_id")
                .withSortField("node_id")
                .withExpire(86400)
                .withLastPageCondition(0)
                .withPagesize(150);
	}

	@Override
	protected DataSourceDefine getDefaultDetailDefine() {
		return super.getDefaultDetailDefine().
				withApi("${UCBaseUrl}organizations/${org_id}/orgnodes/${node_id}")
                .withExpire(86400);
	}

	@Override
	protected String getResourceUri() {
		return null;
	}

	public long getSubNodeAmount(long nodeId) {
		return mOrgNodeExtendDao.getSubCount(nodeId);
	}

	public long getUserAmount(long nodeId) {
		OrgNodeExtend orgNodeExecute = mOrgNodeExtendDao.queryByNodeId(nodeId);
		long amount = 0L;
		String selection = null;
		// Without a path row the node is unknown locally, so the count stays 0.
		if (orgNodeExecute != null) {
			// Counts users attached to the node itself or to any descendant: with path #7#12, the
			// subquery picks nodes whose path starts with #7#12#.
			selection = " org__node_id in (select node_id from "
					+ OrgNodeExtendDao.TABLE_NAME + " where path like '"
					+ orgNodeExecute.getPath() + "#%') " + "OR " + "org__node_id =" + nodeId;
			try {
				String tableName = new UserIncrementCacheDao().getCacheTableName();
				Logger.d(TAG, "tableName = " + tableName);
				Logger.d(TAG, "selection = " + selection);
				Cursor cursor = DbManager
						.instance()
						.getDb()
						.query(tableName,
								new String[] { "count(*)" }, selection, null, null, null, null);
				try {
					if (cursor != null)
						amount = cursor.moveToNext() ? cursor.getLong(0) : 0L;
				} finally {
					if (cursor != null)
						cursor.close();
				}
			} catch (Exception e) {
				Logger.w(TAG, e.getMessage());
			}
		}
		Logger.d(TAG, "getUserAmount = "+amount);
		return amount;
	}
	
	@Override
	public long getSubNodeAmount(long orgId, long nodeId) {
		// orgId is ignored, because node ids are looked up directly in the path table.
		return getSubNodeAmount(nodeId);
	}

	@Override
	public long getUserAmount(long orgId, long nodeId) {
		return getUserAmount(nodeId);
	}

	@Override
	public List<OrgNode> list(long orgId, long parentNodeId, int size, int page) {
		int count = size;
		// A size of -1 means no limit.
		if (size == -1) {
			count = Integer.MAX_VALUE;
		}
		StringBuilder where = new StringBuilder();
		where.append("org_id = ").append(orgId).append(" AND parent_id =").append(parentNodeId)
				.append(" ORDER BY node_id DESC");
		return searhListCache(where.toString(), page, count);
	}

	@Override
	public List<OrgNode> search(String name, long orgId, long parentNodeId, int size, int page) {
		int count = size;
		if (size == -1) {
			count = Integer.MAX_VALUE;
		}
		StringBuilder where = new StringBuilder();
		where.append("org_id = ").append(orgId).append(" AND parent_id =").append(parentNodeId)
				.append(" AND ").append("node_name like '")
				.append(StringUtils.sqliteEscape(name)).append("%'");
		return searhListCache(where.toString(), page, count);
	}

	@Override
	public OrgNode get(long orgId, long nodeId) {
		StringBuilder where = new StringBuilder();
		where.append("org_id = ").append(orgId).append(" AND node_id =").append(nodeId);
		// Page 0 with count 1 asks for at most one row; null is returned when none matches.
		List<OrgNode> list = searhListCache(where.toString(), 0, 1);
		return list != null && !list.isEmpty() ? list.get(0) : null;
	}
	
	@Override
	public void triggerSynchronize(Map<String, Object> varMap) {
		// tryLock does not wait: a concurrent call logs and returns at once instead of queuing.
		if (mSyncLock.tryLock()) {
			Logger.d(TAG, "triggerSynchronize start");
			long start = System.currentTimeMillis();
			try {
                // oldTick is only logged; the rebuild decision uses newTick.
                long oldTick = getTick(varMap);
				super.triggerSynchronize(varMap);
				long end = System.currentTimeMillis();
				Logger.d(TAG, "同步节点完成, time=" + (end - start) + "ms");
                long newTick = getTick(varMap);
                Logger.d(TAG, "oldTick=" + oldTick + ",newTick=" + newTick);
                SharedPreferencesUtil sp = new SharedPreferencesUtil(AppContextUtils.getContext());
                // One key per org, for example ORG_NODE_EXTEND_TICK7 for org 7.
                String orgNodeExtendTickKey = ORG_NODE_EXTEND_TICK + varMap.get("org_id");
                long orgNodeExtendTick = sp.getLong(orgNodeExtendTickKey, 0);
                Logger.d(TAG, "orgNodeExtendTick=" + orgNodeExtendTick);
                // Rebuild only when the sync tick is newer than the last rebuild for this org.
                // With no stored key the value read is 0, so any positive tick triggers a rebuild.
                if (newTick > orgNodeExtendTick) {
                    Logger.d(TAG, "有更新，生成节点辅助数据开始");
                    long extendStart = System.currentTimeMillis();
                    mOrgNodeExtendDao.updateDB();
                    // org_id is parsed from its string form, so a non-numeric value throws and is
                    // caught below.
                    updateOrgNodeExtend(Long.parseLong(varMap.get("org_id").toString()));
                    // The tick is stored only after the rebuild finishes, so a failed rebuild
                    // keeps the old tick and runs again on the next sync.
                    sp.putLong(orgNodeExtendTickKey, newTick);
                    end = System.currentTimeMillis();
					Logger.d(TAG, "生成节点辅助数据完成, time=" + (end - extendStart) + "ms");
				} else {
					Logger.d(TAG, "没有更新");
				}
			} catch (Exception e) {
				Logger.w(TAG, e.getMessage());
			} finally {
				long end = System.currentTimeMillis();
				Logger.d(TAG, "triggerSynchronize end, time=" + (end - start) + "ms");
				// Only reached inside the branch that acquired the lock, so unlock always pairs
				// with the successful tryLock.
				mSyncLock.unlock();
			}
		} else {
			Logger.d(TAG, "有更新在运行中");
		}
	}
    
    @Override
	public void triggerSynchronize(long orgId) {
		Map<String, Object> varMap = new HashMap<String, Object>();
		varMap.put("org_id", orgId);
		triggerSynchronize(varMap);
	}
    
    @Override
    public boolean hadSynchronize(Map<String, Object> varMap) {
        SharedPreferencesUtil sp = new SharedPreferencesUtil(AppContextUtils.getContext());
        String orgNodeExtendTickKey = ORG_NODE_EXTEND_TICK + varMap.get("org_id");
        long orgNodeExtendTick = sp.getLong(orgNodeExtendTickKey, 0);
        Logger.d(TAG, "orgNodeExtendTick=" + orgNodeExtendTick);
        // A zero tick means the path table was never built for this org, so false is returned
        // without asking the base class.
        if (orgNodeExtendTick > 0) {
            return super.hadSynchronize(varMap);
        }
        return false;
    }
    
	private void updateOrgNodeExtend(long orgId) {
		// Roots are the nodes whose parent_id is 0; each root gets the path #orgId#rootId.
		List<OrgNode> orgNodes = list(orgId, 0, Integer.MAX_VALUE, 0);
		for (OrgNode orgNode : orgNodes) {
			String parentNodePath = "#" + orgId;
			updateSubOrgNodeExtend(orgNode, parentNodePath);
		}
		
		// Flush the last partial batch.
		if (!mOrgNodeExtends.isEmpty()) {
			mOrgNodeExtendDao.insert(mOrgNodeExtends);
			mOrgNodeExtends.clear();
		}
		// Pruning is skipped when no roots are found, so an empty node cache does not wipe the
		// org's path rows.
		if (orgNodes != null && !orgNodes.isEmpty()) {
			mOrgNodeExtendDao.deleteUnnecessaryByOrgId(orgId);
		}
	}

	private void updateSubOrgNodeExtend(OrgNode orgNode, String parentNodePath) {
		// Example: parent path #7#12 and node 30 give #7#12#30, which then becomes the prefix for
		// node 30's children.
		String path = parentNodePath+"#"+orgNode.getNodeId();
		List<OrgNode> orgNodes = list(orgNode.getOrgId(), orgNode.getNodeId(),
				Integer.MAX_VALUE, 0);
		for (OrgNode node : orgNodes) {
			updateSubOrgNodeExtend(node, path);
		}
		// Each node is added after its children, so buffered rows are in post-order.
		mOrgNodeExtends.add(new OrgNodeExtend(orgNode.getNodeId(), orgNode.getOrgId(), path));
		// Flushes every 500 rows to bound memory; each flush runs in its own transaction.
		if (mOrgNodeExtends.size() >= MAX_UPDATE_RECORD) {
			mOrgNodeExtendDao.insert(mOrgNodeExtends);
			mOrgNodeExtends.clear();
		}
	}

}
