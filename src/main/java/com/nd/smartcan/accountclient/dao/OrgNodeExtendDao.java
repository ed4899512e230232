/*
 * Keeps a local SQLite table that maps each organization node to its org and to a path of ancestor
 * ids, so subtree counts become LIKE-prefix queries. Paths take the form #orgId#rootId#childId...;
 * for example, #7#12#30 is node 30 under root 12 in org 7. Rows are written with
 * replace-on-conflict, either one at a time or as a batch in a single transaction. Rows are
 * removed by node, by org, or when their node no longer appears in the node cache table owned by
 * OrgNodeIncrementCacheDao. updateDB applies the table setup from db.json.
 */
package com.nd.smartcan.accountclient.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.nd.smartcan.accountclient.model.OrgNodeExtend;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datalayer.db.DbConfManager;
import com.nd.smartcan.datalayer.db.DbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 节点附加信息数据访问类
 */
public final class OrgNodeExtendDao {
	/**
	 * The table name is public so other DAOs can use it in subqueries of their own raw SQL.
	 */
	public static final String TABLE_NAME = "com_nd_smartcan_accountclient_model_orgnode_extend";
	/**
	 * Column order matters, because query reads the values back by index 0, 1 and 2.
	 */
	private static final String[] COLUMNS = { "node_id", "org_id", "path"};
	private static final String TAG = "OrgNodeExtendDao";
	/**
	 * Cached name of the node cache table, filled by getOrgNodeCacheTableName.
	 */
	private String mOrgNodeCacheTableName;

	public void updateDB(){
		// db.json is read as a class resource, resolved relative to this class's package.
		DbConfManager.shareInstance().updateDB(getClass().getResourceAsStream("db.json"));
	}

	/**
	 * query a list by a cursor
	 * 
	 * @param selection
	 *            sql where condition
	 * @param selectArgs
	 *            sql where parameter
	 * @return list of matching records
	 */
	public List<OrgNodeExtend> query(String selection, String[] selectArgs) {
		List<OrgNodeExtend> items = new ArrayList<OrgNodeExtend>();
		Cursor cursor = DbManager.instance().getDb()
				.query(TABLE_NAME, COLUMNS, selection, selectArgs, null, null, null);
		try {
			// A null cursor yields an empty list; otherwise the finally block closes the cursor.
			if (cursor != null)
				while (cursor.moveToNext()) {
					OrgNodeExtend app = new OrgNodeExtend(cursor.getLong(0),
							cursor.getLong(1), cursor.getString(2));
					items.add(app);
				}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return items;
	}

	/**
	 * 获取总数量
	 * 
	 * @param selection
	 *            select条件
	 * @param selectArgs
	 *            select参数
	 * @return 数量
	 */
	public long getCount(String selection, String[] selectArgs) {
		Cursor cursor = DbManager.instance().getDb()
				.query(TABLE_NAME, new String[] { "count(*)" }, selection, selectArgs,
						null, null, null);
		try {
			if (cursor != null)
				return cursor.moveToNext() ? cursor.getLong(0) : 0L;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return 0L;
	}

	/**
	 * 获取子节点数量
	 * 
	 * @param nodeId
	 *            父节点
	 * @return 子节点数量
	 */
	public long getSubCount(long nodeId) {
		OrgNodeExtend orgNodeExtend = queryByNodeId(nodeId);
		if (orgNodeExtend != null) {
			// Appending #% matches every descendant at any depth but not the node itself. For path
			// #7#12, the rows #7#12#30 and #7#12#30#41 match, while #7#12 and #7#120 do not.
			return getCount("path like ?", new String[] { orgNodeExtend.getPath()+"#%" });
		}else{
			return 0L;
		}
	}
	
	/**
	 * 获取子节点数量
	 * 
	 * @param orgId
	 *            机构编号
	 * @return 子节点数量
	 */
	public long getSubCountByOrgId(long orgId) {
		// Matches every node of the org: #7#% matches #7#12 but not #70#12, because the # closes
		// the id.
		return getCount("path like ?", new String[] { "#"+orgId+"#%" });
	}

	/**
	 * 根据nodeId获取
	 * 
	 * @param nodeId
	 * @return 节点附加信息，不存在时为null
	 */
	public OrgNodeExtend queryByNodeId(long nodeId) {
		List<OrgNodeExtend> list = query("node_id = ?", new String[] { String.valueOf(nodeId) });
		// If several rows share the node_id, the first one returned is used.
		return list != null  && !list.isEmpty() ? list.get(0) : null;
	}

	/**
	 * update orgNode
	 * 
	 * 
	 */
	public void update(long nodeId, long orgId, String path) {
		update(new OrgNodeExtend(nodeId, orgId, path));
	}

	/**
	 * update OrgNodeExtend
	 * 
	 * 
	 */
	public void update(OrgNodeExtend orgNode) {
		ContentValues cv = new ContentValues();
		cv.put("org_id", orgNode.getOrgId());
		cv.put("path", orgNode.getPath());
		// Only org_id and path change; if no row has this node_id, nothing is written.
		DbManager.instance().getDb().update(TABLE_NAME, cv, "node_id = ? ",
				new String[] { String.valueOf(orgNode.getNodeId()) });
	}

	/**
	 * insert OrgNodeExtend
	 * 
	 * 
	 */
	public void insert(long nodeId, long orgId, String path) {
		insert(new OrgNodeExtend(nodeId, orgId, path));
	}

	/**
	 * insert orgNodeExtend
	 * 
	 * 
	 */
	public void insert(OrgNodeExtend orgNode) {
		ContentValues cv = new ContentValues();
		cv.put("node_id", orgNode.getNodeId());
		cv.put("org_id", orgNode.getOrgId());
		cv.put("path", orgNode.getPath());
		Logger.d(TAG, "insert "+cv.toString());
		DbManager.instance().getDb()
				.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * 批量插入
	 * @param orgNodes
	 */
	public void insert(List<OrgNodeExtend> orgNodes) {
		// Null or empty input returns without opening a transaction.
		if (orgNodes == null || orgNodes.isEmpty()) {
			return;
		}
		DbManager.instance().getDb().beginTransaction();
		try {
			Logger.d(TAG, "start insert, size = "+orgNodes.size());
			for (OrgNodeExtend orgNodeExtend : orgNodes) {
				ContentValues cv = new ContentValues();
				cv.put("node_id", orgNodeExtend.getNodeId());
				cv.put("org_id", orgNodeExtend.getOrgId());
				cv.put("path", orgNodeExtend.getPath());
				Logger.d(TAG, "insert "+cv.toString());
				DbManager.instance().getDb()
						.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			}
	        // Reached only when every row has been inserted. If an exception occurs first,
	        // endTransaction in finally rolls back the whole batch and the exception is rethrown.
	        DbManager.instance().getDb().setTransactionSuccessful();
		} catch (Exception e) {
			Logger.w(TAG, e.getMessage()+"");
			throw e;
		} finally {
			DbManager.instance().getDb().endTransaction();
			Logger.d(TAG, "end insert, size = "+orgNodes.size());
		}
	}

	/**
	 * 按机构编号删除
	 * @param orgId
	 */
	public void deleteByOrgId(long orgId) {
		Logger.d(TAG, "delete " + orgId);
		DbManager.instance().getDb()
				.delete(TABLE_NAME, "org_id = ? ", new String[] { String.valueOf(orgId) });
	}
	
	/**
	 * 按机构编号删除不存在的节点
	 * @param orgId
	 */
	public void deleteUnnecessaryByOrgId(long orgId) {
		Logger.d(TAG, "delete " + orgId);
		// Removes the org's rows whose node_id is no longer present in the node cache table.
		DbManager.instance().getDb().delete(
				TABLE_NAME,
				"org_id = ? and node_id not in (select node_id from "
						+ getOrgNodeCacheTableName() + ")", new String[] { String.valueOf(orgId) });
	}

	/**
	 * 取得缓存表名
	 * @return 表名
	 */
	private String getOrgNodeCacheTableName() {
		// An empty value counts as unset, so the name is fetched again until a non-empty one is
		// stored.
		if(TextUtils.isEmpty(mOrgNodeCacheTableName)){
			mOrgNodeCacheTableName = new OrgNodeIncrementCacheDao().getCacheTableName();
		}
		return mOrgNodeCacheTableName;
	}

	/**
	 * 按节点编号删除
	 * @param nodeId
	 */
	public void delete(long nodeId) {
		Logger.d(TAG, "delete " + nodeId);
		// Deletes only this node's row; rows of its descendants stay.
		DbManager.instance().getDb()
				.delete(TABLE_NAME, "node_id = ? ", new String[] { String.valueOf(nodeId) });
	}
}
