package com.nd.contentService;

import java.io.File;

import org.json.JSONObject;

/**
 * Downloads are keyed by url. Uploads need a readable file or a remoteUrl.
 */
public class TransferEntity {
	public int status = 0;	//状态
	public File file = null;	//文件对象
	public String userId;
	public String url;		// 下载文件/图片完整地址
	public String fileName;		// 当前文件名称
	public String serviceResult;
	public String extra;
	public String remoteUrl;		//上传服务器文件地址
	public int currentPage;			//当前页
	public int retryCount = 1;		//重试
	public JSONObject metaJson;
	public JSONObject noteInfoJson;
	public String name;		// uploaded file name
	public int policy;		// the dentry's scope
	public String parentId;		// upload session, in UUID form
	public JSONObject infoJson;	// extension info sent with the upload
	public String localPath;	// the local path failures are reported under
}
