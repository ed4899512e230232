/*
 * Lists the failure kinds of download and file operations, each bound to an Android string
 * resource id that getResId returns for showing a localized message. IcrException carries one of
 * these values next to the cause.
 */
package com.nd.pad.icr.exception;

import com.nd.pad.vrclass.R;

public enum ErrorCode {
	CAN_NOT_CREATE_DOWNLOAD_FILE(R.string.can_not_create_download_file), // 无法创建下载文件
	INVALID_URL(R.string.invalid_url), // 无效的url
	OPEN_CONNECTION_FAIL(R.string.open_connection_fail), // 打开http连接失败
	RESPONSE_CODE_INVALID(R.string.response_code_invalid), // http返回码不合法
	GET_RESPONSE_CODE_FAIL(R.string.get_response_code_fail), // 获取http返回码失败
	CAN_NOT_OPEN_INPUT_STREAM(R.string.can_not_open_input_stream), // 无法获取输入流
	CAN_NOT_WRITE_INTO_FILE(R.string.can_not_write_into_file),
	FILE_IO_FAIL(R.string.file_io_fail),
	CAN_NOT_CREATE_DIRECTORY(R.string.can_not_create_directory),		// 无法创建文件夹
	CAN_NOT_CREATE_FILE(R.string.can_not_create_file),	// 无法创建文件
	CAN_NOT_WRITE_FILE(R.string.can_not_write_file),	// 无法写入文件
	CAN_NOT_RENAME_FOLDER(R.string.can_not_rename_folder),	// 无法重命名文件夹
	CAN_NOT_RENAME_FILE(R.string.can_not_rename_file),	// 无法重命名文件
	INVALID_PARAMETER(R.string.invalid_parameter), 	// 参数有问题
	/**
	 * CAN_NOT_DELETE and DOWNLOAD_DELETE_ERROR both use R.string.download_delete_error, so the two
	 * constants show the same text.
	 */
	CAN_NOT_DELETE(R.string.download_delete_error),		// 删除文件错误
	/**
	 * 下载:
	 */
	DOWNLOAD_FAIL(R.string.download_fail),
	DOWNLOAD_TEMPFILE_NOT_EXIST(R.string.download_tempfile_not_exist),
	DOWNLOAD_REMOVE_FILE_ERROR(R.string.download_remove_file_error),
	DOWNLOAD_DELETE_ERROR(R.string.download_delete_error),
	DOWNLOAD_MD5_CONFIRM_ERROR(R.string.download_md5_error),
	DOWNLOAD_GET_REAL_URL_EMPTY(R.string.download_get_real_url_empty),
	;

	/**
	 * Set only by the constructor and never reassigned.
	 */
	private int resId;
	
	private ErrorCode(int resId) {
		this.resId = resId;
	}

	public int getResId() {
		return resId;
	}
}
