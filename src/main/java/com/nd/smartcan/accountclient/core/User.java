/*
 * Models a user account that Jackson maps to and from JSON. Named fields hold the core profile,
 * and unknown JSON keys collect in additionalProperties. Realm and org extension maps are built
 * lazily from those extra keys, or filled by checkDetail, which loads the full user through the
 * DAO layer and falls back to the local cache. getOrgNode and getOrganization derive org objects
 * from the org map. Static helpers read users from the DAO or the cache.
 */
package com.nd.smartcan.accountclient.core;

import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nd.smartcan.accountclient.dao.UCDaoFactory;
import com.nd.smartcan.accountclient.dao.UserAvatarDao;
import com.nd.smartcan.accountclient.dao.UserCacheDao;
import com.nd.smartcan.commons.util.language.MapHelper;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.frame.dao.CacheDefine.IDataRetrieveListener;
import com.nd.smartcan.frame.exception.DaoException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * 用户对象
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class User implements Serializable {

	private static final long serialVersionUID = -3991189812381604284L;
	
	private static final String TAG = "User";
	/**
	 * Key prefix that marks org-level extension entries among the extra JSON properties.
	 */
	public static final String ORG_PRE = "org.";
	

	@JsonProperty("user_id")
	private long mUid; // 用户uid
	@JsonProperty("user_name")
	private String mUserName; // 用户名
	@JsonProperty("nick_name")
	private String mNickName; //用户昵称
	@JsonProperty("nick_name_full")
	private String mNickNameFull;
	@JsonProperty("nick_name_short")
	private String mNickNameShort;
	
	/**
	 * Keys here carry their realm prefix. getUserExInfo() strips that prefix when it merges.
	 */
	@JsonProperty("realm_exinfo")
	private Map<String, Object> mRealmExInfo = new HashMap<String, Object>();
	@JsonProperty("org_exinfo")	
	private Map<String, Object> mOrgExInfo = new HashMap<String, Object>();
	/**
	 * Starts empty with no node id. getOrgNode fills it on first use from the org map.
	 */
	@JsonIgnore
	private OrgNode mOrgNode = new OrgNode();
	
	/**
	 * Set only after checkDetail has copied a loaded user, so a failed lookup is retried on the
	 * next call.
	 */
	@JsonIgnore
	private boolean mbHasDetail = false;
	/**
	 * Realm passed to the DAO lookups. It is empty until getUserExInfo(realm) sets it.
	 */
	@JsonIgnore
	private String mRealm = "";
	
	/**
	 * Receives every JSON key that has no mapped field, through setAdditionalProperty, and is
	 * written back out by getAdditionalProperties.
	 */
	@JsonIgnore
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();
	
	public User() {
	}

	public User(long uid) {
		mUid = uid;
	}
	@JsonIgnore
	public void setOrgNode(OrgNode node){
		mOrgNode = node;
	}
	@JsonIgnore
	public void setHasDetail(boolean hasDetail){
		mbHasDetail = hasDetail;
	}
	
	/**
	 * Tries the user DAO first, then the local user cache. It copies the name, nickname and both
	 * extension maps, clearing each map first so no stale entries remain; if both lookups return
	 * null, the object is left unchanged.
	 */
	@JsonIgnore
	private void checkDetail() throws DaoException {
		if (!mbHasDetail) {
			User tempUser = UCDaoFactory.getInstance().newUserDao()
					.get(mUid, mRealm);
			if(tempUser == null){
				tempUser = new UserCacheDao().get(mUid, mRealm);
			}
			if (tempUser != null) {
				mUserName = tempUser.getUserName();
				mNickName = tempUser.getNickName();
				mRealmExInfo.clear();
				mRealmExInfo.putAll(tempUser.mRealmExInfo);
				mOrgExInfo.clear();
				mOrgExInfo.putAll(tempUser.mOrgExInfo);
				mbHasDetail = true;
			}
		}
	}
	/**
	 * Parses the value's string form, so both Number and numeric String work. Null or unparsable
	 * input yields 0, for example "12" gives 12 and "abc" gives 0.
	 */
	@JsonIgnore
	private long objectToLong(Object data){
		long lRet = 0;
        try{
        	lRet = Long.valueOf(data.toString());
        }catch (Exception e) {
		}
        return lRet;
	}

	/**
	 * 获取用户扩展信息
	 * 
	 * @param realm
	 *            realm
	 * @return
	 * @throws DaoException
	 */
	@JsonIgnore
	@Deprecated
	public Map getUserExInfo(String realm) throws DaoException {
		// A different realm drops the loaded detail and reloads it for the new realm. The same
		// realm reuses the cached maps.
		if (!TextUtils.equals(mRealm, realm)) {
			mbHasDetail = false;
			mRealm = realm;
			checkDetail();
		}
		return getUserExInfo();
	}
	
	/**
	 * 获取用户扩展信息，包括realm与org
	 * 
	 * @return
	 * @throws DaoException
	 */
	@JsonIgnore
	@Deprecated
	public Map getUserExInfo() throws DaoException {
		// Detail is loaded here only when org info is empty; a realm switch through
		// getUserExInfo(realm) loads it before this point.
		if (mOrgExInfo == null || mOrgExInfo.isEmpty()) {
			checkDetail();
		}

		// Realm entries go in first and org entries second, so an org key overrides a stripped
		// realm key with the same name.
		Map<String, Object> exInfoMap = new HashMap<String, Object>();
		if (mRealmExInfo != null) {
			// With mRealm "uc", key "uc.age" becomes "age". Pattern.quote keeps dots in the realm
			// literal, and the anchor limits stripping to a leading prefix.
			exInfoMap.putAll(mapsReplaceFirstKeys(mRealmExInfo, "^" + Pattern.quote(mRealm + "."),"")); // 去掉前缀
		}
		if (mOrgExInfo != null) {
			exInfoMap.putAll(mOrgExInfo);
		}
		return exInfoMap;
	}
	
	/**
	 * 获取用户扩展信息
	 * 
	 * @param realm
	 *            realm
	 * @param keyArray
	 *            需要获取的键
	 * @return
	 * @throws DaoException
	 */
	@JsonIgnore
	@Deprecated
	public Map getUserExInfo(String realm, String[] keyArray) throws DaoException {
		 return getUserExInfo(getUserExInfo(realm), keyArray);
	}
	
	/**
	 * 从给定的扩展信息中选择key对应的值，返回map
	 * 
	 * @param map
	 *            被查找数据集
	 * @param keyArray
	 *            key列表
	 * @return
	 */
	@JsonIgnore
	@Deprecated
	public Map getUserExInfo(Map map, String[] keyArray) {
		// Requested keys that are absent are skipped rather than mapped to null. keyArray must be
		// non-null.
		Map<String, Object> newMap = new HashMap<String, Object>();
		for (String pKey : keyArray) {
			if (map.containsKey(pKey)) {
				newMap.put(pKey, map.get(pKey));
			}
		}
		return newMap;
	}

	/**
	 * 获取realm扩展信息
	 * @return Map<String, Object>
	 * */
	@JsonIgnore
	public Map<String, Object> getRealmExInfo() {
		// Built only once, while the map is empty, so later changes to additionalProperties are
		// not picked up.
		if(mRealmExInfo.isEmpty()){
			Map<String, Object> exInfoMap = mapsFilterKeys(additionalProperties,new Predicate<String>(){
                @Override
                public boolean apply(String objKey) {
                    // Example: "uc.level" passes, while "org.node_id" and the unprefixed "level"
                    // are rejected.
                    return !objKey.startsWith("org.") && objKey.contains(".");
                }
            });
            mRealmExInfo.putAll(exInfoMap);
		}
		return mRealmExInfo;
	}

    /**
     * 过滤出某个前缀对应的map
     * @param inputMap 原始数据
     * @param prefix 前缀
     * @return Map
     * */

    private Map<String, Object> mapFilterStartWithKeys(Map<String,Object> inputMap, final String prefix){
        // Always returns a new map, which is empty for null or empty input.
        Map<String, Object> orgMap = new HashMap<String, Object>();
        if(inputMap != null && !inputMap.isEmpty()){
            orgMap.putAll(mapsFilterKeys(inputMap,new Predicate<String>(){
                @Override
                public boolean apply(String objKey) {
                    return objKey.startsWith(prefix);
                }
            }));
        }
        return orgMap;
    }

	/**
	 * 获取组织扩展信息
	 * @return Map<String, Object>
	 * */

	@JsonIgnore
	public Map<String, Object> getOrgExInfo() {
		if(mOrgExInfo.isEmpty()){
            //仅在为空时填充，避免重复添加
            Map<String, Object> orgExMap = mapsReplaceFirstKeys(mapFilterStartWithKeys(additionalProperties,"org."),"org.","");
            // Example: "org.org_id" becomes "org_id". The filter guarantees every key starts with
            // "org.", so replaceFirst matches at index 0.
            mOrgExInfo.putAll(orgExMap);
		}
		return mOrgExInfo;
	}

	/**
	 *请使用getOrgExInfo()
	 * */
	@JsonIgnore
	@Deprecated
	public Map<String, Object> getOrgExinfo() {
		return getOrgExInfo();
	}

    /**
     * 请使用getRealmExInfo()
     * */
    @JsonIgnore
    @Deprecated
    public Map<String, Object> getRealmExinfo() {
        return getRealmExInfo();
    }

    /**
     * Entries with null values are dropped even when the key matches.
     */
    private static Map<String, Object> mapsFilterKeys(Map<String, Object> source,Predicate<? super String> predicate){
        Map<String, Object> newMap = new HashMap<String, Object>();
        if(source !=null && !source.isEmpty()) {
            for (String key : source.keySet()) {
                Object val = source.get(key);
                if (val != null && predicate.apply(key)) {
                    newMap.put(key, val);
                }
            }
        }
        return newMap;
    }

    /**
     * Regex applies to keys only and values are kept. If two keys rewrite to the same result, one
     * value overwrites the other in HashMap iteration order.
     */
    private static Map<String, Object> mapsReplaceFirstKeys(Map<String, Object> source,String regex,String replacement){
        Map<String, Object> newMap = new HashMap<String, Object>();
        if(source !=null && !source.isEmpty()) {
            for (String key : source.keySet()) {
                Object val = source.get(key);
                newMap.put(key.replaceFirst(regex,replacement),val);
            }
        }
        return newMap;
    }
	
	/**
	 * 获取用户所属组织节点
	 * @return
	 * @throws DaoException
	 */
	@JsonIgnore
	public OrgNode getOrgNode() throws DaoException {
		// Ensures the org map is loaded before node fields are derived from it.
		checkDetail();
		// Derivation runs only while no node id is set, so once a positive id is stored, later
		// calls return the node as is.
		if(mOrgNode.getNodeId() <=0&& !mOrgExInfo.isEmpty()){
			if(mOrgExInfo.containsKey("node_id"))
				mOrgNode.setNodeId(objectToLong(mOrgExInfo.get("node_id")));
			if(mOrgExInfo.containsKey("node_name"))
				mOrgNode.setNodeName(String.valueOf(mOrgExInfo.get("node_name")));
			if(mOrgExInfo.containsKey("org_id"))
				mOrgNode.setOrgId(objectToLong(mOrgExInfo.get("org_id")));
			// The remote node lookup needs both ids to be positive. When it returns null, the node
			// keeps the name taken from the org map.
			if(mOrgNode.getNodeId() >=1 && mOrgNode.getOrgId() >=1){
				OrgNode tempNode = UCDaoFactory.getInstance().newOrgNodeDao()
										.get(mOrgNode.getOrgId(), mOrgNode.getNodeId());
				if(tempNode != null){
					mOrgNode.setParentId(tempNode.getParentId());
					mOrgNode.setNodeName(tempNode.getNodeName());
				}
			}
		}
		return mOrgNode;
	}

	/**
	 * @return 用户uid
	 */
	@JsonIgnore
	public long getUid() {
		return mUid;
	}

	/**
	 * @param uid
	 *            用户uid
	 */
	@JsonIgnore
	public void setUid(long uid) {
		mUid = uid;
	}

	/**
	 * @return 用户名
	 */
	public String getUserName() {
		return mUserName;
	}

	/**
	 * @param userName
	 *            用户名
	 */
	public void setUserName(String userName) {
		mUserName = userName;
	}

	/**
	 * @return 用户昵称
	 */
	public String getNickName() {
		return mNickName;
	}

	/**
	 * @param nickName
	 *            用户昵称
	 */
	public void setNickName(String nickName) {
		mNickName = nickName;
	}

    /**
     *
     * @return mNickNameFull
     */
	public String getNickNameFull() {
		return mNickNameFull;
	}

    /**
     *
     * @param nickNameFull
     */
	public void setNickNameFull(String nickNameFull) {
		this.mNickNameFull = nickNameFull;
	}

    /**
     *
     * @return NickNameShort
     */
	public String getNickNameShort() {
		return mNickNameShort;
	}

    /**
     *
     * @param nickNameShort
     *            昵称简写
     */
	public void setNickNameShort(String nickNameShort) {
		mNickNameShort = nickNameShort;
	}
	
	/**
	 * 获取一个org对象
	 * @return
	 */
	@JsonIgnore
	public Organization getOrganization(){
        Organization org = new Organization();
		if(!mOrgExInfo.isEmpty()){
			if(mOrgExInfo.containsKey("org_name"))
				org.setOrgName(MapHelper.getStringValueByKey(mOrgExInfo, "org_name", ""));
			if(mOrgExInfo.containsKey("org_id"))
				org.setOrgId(MapHelper.getLongValueByKey(mOrgExInfo, "org_id", 0));
		}
		// Returns null unless the org map yields a positive org_id.
		if(org.getOrgId()<=0)
			return null;
		return org;
	}
	/**
	 * 获取用户详细信息列表
	 * 
	 * @param uids
	 * @param realm
	 * @return
	 * @throws DaoException
	 */
	@JsonIgnore
	public static List<User> getUserInfo(long[] uids,String realm) throws DaoException {
		return UCDaoFactory.getInstance().newUserDao().getUserInfo(uids,realm);
	}
	
	@JsonIgnore
	public static void getUserInfo(long uid,String realm, boolean isNeedRefresh,IDataRetrieveListener<User> callback){
		Logger.d(TAG, "getUserInfo start");
		long startTime = System.currentTimeMillis();
		// Lookup parameters for the cache DAO. The result is delivered through callback, not
		// returned.
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("user_id", uid);
		params.put("realm", realm);
        new UserCacheDao().get(callback, params, isNeedRefresh);
		Logger.d(TAG, "getUserInfo end, time="+(System.currentTimeMillis() - startTime)+"ms");
	}
	
	@JsonIgnore
	public static User getUserInfoFromCache(long uid){
		Logger.d(TAG, "getUserInfoFromCache start");
		long startTime = System.currentTimeMillis();
		// Tries the detail cache keyed by uid string, then the list cache for that uid. Returns
		// null if neither holds it.
		User user = new UserCacheDao().getDetailCache(String.valueOf(uid));
		if(user == null){
			user = new UserCacheDao(String.valueOf(uid)).getFromListCache();
		}
		Logger.d(TAG, "getUserInfoFromCache end, time="+(System.currentTimeMillis() - startTime)+"ms");
		return user;
	}
	
	@JsonIgnore
	public static List<User> getUserInfoDetailCacheList(long[] uids){
		Logger.d(TAG, "getUserInfoFromCache start");
		long startTime = System.currentTimeMillis();
		List<User> userList = null;
		// Null or empty uids return null rather than an empty list.
		if(uids != null && uids.length >= 1){
			List<String> userIds = new ArrayList<String>();
			for(long uid : uids){
				userIds.add(String.valueOf(uid));
			}
			userList = new UserCacheDao().getDetailCacheList(userIds);
		}
		Logger.d(TAG, "getUserInfoFromCache end, time="+(System.currentTimeMillis() - startTime)+"ms");
		return userList;
	}
	
	@JsonIgnore
	public static User getUserDetailFromCache(long uid,String realm){
		Logger.d(TAG, "getUserDetailFromCache start");
		long startTime = System.currentTimeMillis();
		// Unlike getUserInfoFromCache, this keys the lookup by uid and realm and reads only the
		// detail cache.
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("user_id", uid);
		params.put("realm", realm);
		User user = new UserCacheDao().getDetailCache(params);
		Logger.d(TAG, "getUserDetailFromCache end, time="+(System.currentTimeMillis() - startTime)+"ms");
		return user;
	}

	/**
	 * Exposes the live map, not a copy, so Jackson serializes the extra keys next to the mapped
	 * fields.
	 */
	@JsonAnyGetter
	public Map<String, Object> getAdditionalProperties() {
	    return this.additionalProperties;
	}

	@JsonAnySetter
	public void setAdditionalProperty(String name, Object value) {
	    this.additionalProperties.put(name, value);
	}
	
	/**
	 * Copies non-null extra properties into the extension maps without clearing them, so repeated
	 * calls overwrite the same keys.
	 */
	@JsonIgnore
	public void additionalPropertyToUserExInfo(){
		if(additionalProperties != null){
			for (String key : additionalProperties.keySet()) {
				if(additionalProperties.get(key) != null){
					// String.replace removes every "org." occurrence, not only the leading one:
					// "org.node_id" becomes "node_id".
					if(key.startsWith("org.")){
						mOrgExInfo.put(key.replace("org.", ""), additionalProperties.get(key));
					}else if(!key.startsWith("_")){
						// Keys starting with "_" are skipped, and "__" becomes ".", so "uc__level"
						// is stored as "uc.level".
						mRealmExInfo.put(key.replace("__", "."), additionalProperties.get(key));
					}
				}
			}
		}
	}
	
    /**
     * 获取用户头像
     * 
     * @param size
     *            请求的头像尺寸
     * @param format
     *            请求的头像格式
     * @return
     */
    public String getAvatar(String size,int format){
    	// size must be a decimal integer string, otherwise Integer.parseInt throws
    	// NumberFormatException.
    	return new UserAvatarDao().getAvatar(getUid(), null, Integer.parseInt(size));
    }
    
    /**
     * 获取产品环境下的用户头像
     * @param size
     * @param format
     * @return
     */
    public String getAvatarInEnvProduct(String size,int format){
    	 return new UserAvatarDao().getAvatarInEnvProduct(getUid(), null, Integer.parseInt(size));
    }

	/**
	 * 设置用户头像
	 *
	 * @param fileName
	 *            原文件名称
	 * @param bb
	 *            原文件数据
	 * @return
	 * @throws JSONException 
	 */
	public String setAvatar(String fileName, byte[] bb) throws JSONException{
		return new UserAvatarDao().setAvatar(getUid(), bb, null);
	}
}
