/*
 * Carries a resource state and an error code with its message, all as plain fields. The nested
 * enums list the known state codes and error codes. state and errorCode are stored as ints rather
 * than enum references, so they are matched through getCode and getErrorCode.
 */
package com.nd.pad.icr.model.vr;

public class VRResInfo {
	
	private int state;
	
	private int errorCode;
	
	private String errorMessage;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	
	/**
	 * The codes run from 0 to 5 in declaration order. getCode gives the int that is comparable
	 * with the state field.
	 */
	public enum  VRResState {
		UNINSTALL(0),
		INSTALLED(1),
		NEED_UPDATE(2),
		NOT_NEED_DOWNLOAD(3),
		INSTALL_FAIL(4),
		SYSTEM_ERR0R(5);
		
		/**
		 * Each code is set once by the constructor and never reassigned.
		 */
		private int code;
		VRResState(int code) {
			this.code = code;
		}
		public int getCode() {
			return code;
		}
		
	}
	
	
	/**
	 * 资源错误码
	 *
	 */
	public enum VRResReceiveError {
		/** 接收文件失败*/
		RECEIVE_FAIL(1000,"接收文件失败"),
		/** 接收文件失败，磁盘空间不足*/
		RECEIVE_FAIL_SD_OUT(1001,"接收文件失败，磁盘空间不足"),
		/** 安装文件失败*/
		INSTALL_FAIL(2000,"安装文件失败"),
		/** 安装文件失败，磁盘空间不足*/
		INSTALL_FAIL_SD_OUT(2001,"安装文件失败，磁盘空间不足"),
		INSTALL_FAILED_RES_ERROR(2002,"资源安装失败！当前VR资源非标准资源"),
		INSTALL_FAILED_SHOULD_REBOOT_DEVICE(2003,"资源安装失败！请检查相应权限或重启学生端VR设备"),
		/** 清理缓存失败*/
		SD_CLEAR_FAIL(3000,"清理缓存失败"),
		/** VR系统初始化失败*/
		SYSTEM_INIT_FAILED(4000,"系统初始化失败"),
		SYSTEM_INIT_SIGN_FAILED(4001,"系统初始化失败，签名失败。"),
		SYSTEM_INIT_UN_READY(4002,"VR服务未就绪"),
		SYSTEM_INIT_UN_INSTALL(4003,"VR播放器未安装"),
		/** 未知失败*/
		INSTALL_FAILED_UNKNOWN(9000,"未知错误"),;
		
		/**
		 * Each constant has a fixed code and message. The codes are grouped by thousands: 1xxx for
		 * receiving, 2xxx for installing, 3000 for cache clearing, 4xxx for system initialization
		 * and 9000 for unknown failures.
		 */
		private int errorCode;
		private String errorMsg;
		
		public int getErrorCode() {
			return errorCode;
		}
		public String getErrorMsg() {
			return errorMsg;
		}
		VRResReceiveError(int errorCode,String errorMsg) {
			this.errorCode = errorCode;
			this.errorMsg = errorMsg;
		}
		
	}
	
}
