/*
 * Builds avatar upload requests and avatar download addresses for users. setAvatar first asks the
 * session service for a session and a storage path, then uploads the bytes through
 * ContentDataProcessor to a file named after the user id. The download methods take a host prefix
 * and directory from the current UCEnv or from a fixed environment, and each of them ends in
 * uniteUrl, which adds the user, organization, file name and optional size. The getRealAvatar
 * methods start from a relative directory instead of a host and return the result URL-encoded.
 */
package com.nd.smartcan.accountclient.dao;

import android.text.TextUtils;

import com.nd.smartcan.accountclient.UCEnv;
import com.nd.smartcan.accountclient.UCManager;
import com.nd.smartcan.accountclient.core.MAFUri;
import com.nd.smartcan.accountclient.upload.ContentDataProcessor;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.core.restful.ClientResource;
import com.nd.smartcan.core.restful.ResourceException;
import com.nd.smartcan.frame.util.AppContextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 组织结构头像管理
 */
public class UserAvatarDao {
	private static final String KEY_FILE_PATH = "filePath";
	private static final String KEY_PATH = "path";
	private static final String KEY_SESSION = "session";
    
    /**
     * 发起SCS会话
     * @return  会话信息
     */
    private JSONObject requestSession() throws JSONException {
        // The ${CSSessionUrl} placeholder is left in the string for ClientResource; any
        // ResourceException is rethrown as JSONException, so callers of setAvatar handle a single
        // checked type.
        ClientResource resource = new ClientResource("${CSSessionUrl}csession/avatar");
        try {
            return new JSONObject(resource.get());
        } catch (ResourceException e) {
            throw new JSONException(e);
        }
    }
    
    /**
	 * 头像保存
	 * 
	 * @param userId
	 *            用户id
	 * @param bytes
	 *            头像字节码数组
	 * @param organ
	 *            机构编号
	 * @return 保存头像结果
	 * @throws JSONException
	 */
    public final String setAvatar(long userId, byte[] bytes, String organ) throws JSONException {
        // The session response must carry both session and path; getString throws JSONException if
        // either is missing, so no upload is attempted.
        JSONObject sessionRet = requestSession();
        String session = sessionRet.getString(KEY_SESSION);
        String path = sessionRet.getString(KEY_PATH);
        
        String request =  "${CSBaseUrl}upload?session=" + session;
        Map<String, Object> params = new HashMap<String, Object>();
        // The file path is path/organ/userId.jpg, or path/userId.jpg when organ is null or empty;
        // for example path "/a", organ "9" and userId 42 give "/a/9/42.jpg".
        params.put(KEY_FILE_PATH, path + "/" + (TextUtils.isEmpty(organ) ? "" : organ + "/") + userId + ".jpg");
        params.put("scope", 1);

        return new ContentDataProcessor(AppContextUtils.getContext()).upload(request, bytes, params);
    }
    
    /**
	 * 下载头像
	 * 
	 * @param userId
	 *            用户id
	 * @param organId
	 *            机构编号
	 * @param size
	 *            指定头像大小
	 * @return String 头像下载路径
	 */
    public String getAvatar(long userId, String organId, int size) {
    	//使用代理的实现
        UCEnv env = UCManager.getInstance().getEnv();
        // A configured agent on UCManager is used as the prefix as it stands; without one the
        // prefix depends on the environment, and a null env falls through to the ${CSBaseUrl}
        // placeholder.
        String CS_DOWN_PRE_HOST_AGENT_DEFAULT = "";
    	String CS_DOWN_PRE_HOST_AGENT = UCManager.getInstance().getCsDownPreHostAgent();
    	if (TextUtils.isEmpty(CS_DOWN_PRE_HOST_AGENT)) {
    		//测试、沙箱、VPC环境未使用代理
    		if (env != null && env.equals(UCEnv.Product)) {
    			//正式环境使用CDN
        		CS_DOWN_PRE_HOST_AGENT_DEFAULT = "http://cdncs.example/v0.1/";
        	}else if (env != null && env.equals(UCEnv.AWS)) {
        		//海外环境
        		CS_DOWN_PRE_HOST_AGENT_DEFAULT = MAFUri.getCsBaseUrl(env) + "v0.1/";
        	}else {
        		CS_DOWN_PRE_HOST_AGENT_DEFAULT = "${CSBaseUrl}";
        	}
    	}else {
    		//使用代理
    		CS_DOWN_PRE_HOST_AGENT_DEFAULT = CS_DOWN_PRE_HOST_AGENT;
    	}
        String downUrl = CS_DOWN_PRE_HOST_AGENT_DEFAULT;
        String CS_DOWN_HOST_DIR_DEFAULT_TEST = "static/preproduction_content_cscommon/avatar/";
        String CS_DOWN_HOST_DIR_DEFAULT_PRODUCT = "static/cscommon/avatar/";
        String CS_DOWN_HOST_DIR_DEFAULT_AWS = "static/cscommon/avatar/";
        // The directory is picked by the same env tests as the prefix, so a null or unlisted env
        // gets the preproduction directory; for example no agent and a null env give
        // ${CSBaseUrl}static/preproduction_content_cscommon/avatar/.
        if (env != null && env.equals(UCEnv.Product)) {
			//正式环境
        	downUrl = downUrl + CS_DOWN_HOST_DIR_DEFAULT_PRODUCT;
		}else if (env != null && env.equals(UCEnv.AWS)) {
			//海外环境
        	downUrl = downUrl + CS_DOWN_HOST_DIR_DEFAULT_AWS;
		}else {
			//测试、沙箱、VPC等环境
			downUrl = downUrl + CS_DOWN_HOST_DIR_DEFAULT_TEST;
		}
        return uniteUrl(downUrl, userId, organId, size);
    }
    
    /**
	 * 下载正式环境头像
	 * 
	 * @param userId
	 *            用户id
	 * @param organId
	 *            机构编号
	 * @param size
	 *            指定头像大小
	 * @return String 头像下载路径
	 */
    public String getAvatarInEnvProduct(long userId, String organId, int size) {
    	// Ignores both the current environment and the agent, and always builds from the Product
    	// base URL.
    	String downUrl = MAFUri.getCsBaseUrl(UCEnv.Product);
    	String CS_DOWN_HOST_DIR_DEFAULT_PRODUCT = "static/cscommon/avatar/";
    	downUrl = downUrl + CS_DOWN_HOST_DIR_DEFAULT_PRODUCT;
        return uniteUrl(downUrl, userId, organId, size);
    } 
    
    /**
	 * 下载海外环境头像
	 * 
	 * @param userId
	 *            用户id
	 * @param organId
	 *            机构编号
	 * @param size
	 *            指定头像大小
	 * @return String 头像下载路径
	 */
    public String getAvatarInEnvAws(long userId, String organId, int size) {
    	// Same as the Product variant but with the AWS base URL; the directory string is
    	// identical.
    	String downUrl = MAFUri.getCsBaseUrl(UCEnv.AWS);
    	String CS_DOWN_HOST_DIR_DEFAULT_AWS = "static/cscommon/avatar/";
    	downUrl = downUrl + CS_DOWN_HOST_DIR_DEFAULT_AWS;
        return uniteUrl(downUrl, userId, organId, size);
    }
    
    /**
	 * 拼装头像URL
	 * 
	 * @param downUrl
	 *            头像的根目录
	 * @param userId
	 *            用户id
	 * @param organId
	 *            机构编号
	 * @param size
	 *            指定头像大小
	 * @return String 头像下载路径
	 */
    private String uniteUrl(String downUrl, long userId, String organId, int size) {
    	// The user id appears twice, once as a folder and once as the file name; for example
    	// downUrl "D/", userId 7, organId "9" and size 80 give "D/7/9/7.jpg?size=80", while a size
    	// of zero or less leaves out the query.
    	String tmpUrl = downUrl + userId + "/";
    	if (!TextUtils.isEmpty(organId)) {  
	         tmpUrl += organId + "/";  
	    }
    	tmpUrl += userId + ".jpg";
        if (size > 0) {
            tmpUrl += "?size=" + size;
        }
        
        // The returned string is the URI that ClientResource reports after UserId is bound to the
        // user id, not tmpUrl itself.
        ClientResource resource = new ClientResource(tmpUrl);
        resource.bindArgument("UserId", Long.valueOf(userId));
        return resource.getURI();
    }
    
    /**
     * 获取真实的头像路径
     * @param id 用户id
     * @param organId 机构编号
     * @return 不做代理后用户头像真实地址
     */
    public String getRealAvatar(long id, String organId) {
    	// A null env, or one other than Product and AWS, selects the preproduction path.
    	UCEnv env = UCManager.getInstance().getEnv();
    	if (env != null && env.equals(UCEnv.Product)) {
			return getRealAvatarInEnvProduct(id, organId);
		}else if (env != null && env.equals(UCEnv.AWS)) {
			return getRealAvatarInEnvAws(id, organId);
		}
		return getRealAvatarInEnvPreProduct(id, organId);
    }
    
    /**
     * 获取真实的头像路径(测试、沙箱、预生产环境)
     * @param id 用户id
     * @param organId 机构编号
     * @return 不做代理后用户头像真实地址
     */
    public String getRealAvatarInEnvPreProduct(long id, String organId) {
        String formatUri = null;
        /**生成文件对外访问的Uri**/
        String CS_DOWN_HOST_DIR_DEFAULT_TEST = "/preproduction_content_cscommon/avatar/";
        try {
        		// The relative path goes through uniteUrl with size 0, so no size query is added;
        		// the whole string is then URL-encoded as UTF-8, which turns each slash into %2F.
        		// If encoding fails, the warning is logged and null is returned.
        		formatUri = URLEncoder.encode(uniteUrl(CS_DOWN_HOST_DIR_DEFAULT_TEST, id, organId, 0), "UTF-8");
        	} catch (UnsupportedEncodingException e) {
		        Logger.w("UserAvatarDao", e.getMessage());
        }
        return formatUri;
    }
    
    /**
     * 获取真实的头像路径(正式环境)
     * @param id 用户id
     * @param organId 机构编号
     * @return 不做代理后用户头像真实地址
     */
    public String getRealAvatarInEnvProduct(long id, String organId) {
    	String formatUri = null;
    	String CS_DOWN_HOST_DIR_DEFAULT_PRODUCT = "/cscommon/avatar/";
    	try {
    		// Same steps as the preproduction variant but with the /cscommon/avatar/ directory,
    		// which the AWS variant shares.
    		formatUri = URLEncoder.encode(uniteUrl(CS_DOWN_HOST_DIR_DEFAULT_PRODUCT, id, organId, 0), "UTF-8");
    	} catch (UnsupportedEncodingException e) {
	        Logger.w("UserAvatarDao", e.getMessage());
    	}
    	return formatUri;
    }
    
    /**
     * 获取真实的头像路径(AWS)
     * @param id 用户id
     * @param organId 机构编号
     * @return 不做代理后用户头像真实地址
     */
    public String getRealAvatarInEnvAws(long id, String organId) {
    	String formatUri = null;
    	String CS_DOWN_HOST_DIR_DEFAULT_AWS = "/cscommon/avatar/";
    	try {
    		formatUri = URLEncoder.encode(uniteUrl(CS_DOWN_HOST_DIR_DEFAULT_AWS, id, organId, 0), "UTF-8");
    	} catch (UnsupportedEncodingException e) {
	        Logger.w("UserAvatarDao", e.getMessage());
    	}
    	return formatUri;
    }
}
