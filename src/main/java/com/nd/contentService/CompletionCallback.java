package com.nd.contentService;

/**
 * For duplicate transfers in ContentService, this callback takes precedence over TransferListener.
 */
public interface CompletionCallback {
	
	
	/**
	 * 上传或下载结束时回调
	 * @param relativeUrl 地址
	 * @param path localfile path
	 * @param isOK 是否成功
     * @param e exception
	 */
	public void onComplete(String relativeUrl, String path, boolean isOK, Exception e);
	
}
