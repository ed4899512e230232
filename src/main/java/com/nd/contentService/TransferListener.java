package com.nd.contentService;

/**
 * ContentService calls onError with status code 0 when the same file path or URL is already in
 * transfer and no CompletionCallback is given.
 */
public interface TransferListener {
	/**
	 * 上传进度变化时回调
	 * 
	 * @param fullUrl
	 *            链接
	 * @param uploadedTransfer
	 *            已上传的字节数
	 * @param fileSize
	 *            文件大小
	 */
	public void onProgress(String fullUrl, long uploadedTransfer,
			long fileSize);

	/**
	 * 上传失败时回调
	 * 
	 * @param fullUrl
	 *            链接
	 * @param message
	 *            失败消息
	 * @param statusCode
	 *            失败的状态码码
	 */
	public void onError(String fullUrl, String message, int statusCode);

	/**
	 * 上传成功时回调
	 * 
	 * @param fullUrl
	 *            上传成功后的文件全路径
	 * @param jsonObj
	 *            上传成功时服务端返回数据
	 * @param feedback
	 *            反馈信息
	 */
	public void onSuccess(String fullUrl, String jsonObj, String feedback);

	/**
	 * 可以进行上传时回调
	 * 
	 * @param uploadEntity
	 *            传输实体
	 */
	public void onEntityReady(TransferEntity uploadEntity);
}
