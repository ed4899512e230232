/*
 * Deprecated facade that forwards each call to the AppUpdateHandler singleton and translates that
 * class's listener and state enum into its own copies. Building an instance resets the singleton's
 * parameters to the release stage and release client, replacing any earlier setType or setParam.
 * All instances share that singleton, so the download URL, code, message and version info come
 * from the most recent check made by any caller. The expected order is checkVersionStatus or
 * checkUpdate first, then update, which downloads from the URL that check stored.
 */
package com.nd.smartcan.frame.update;

import android.content.Context;

/**
 * 自动升级
 */
@Deprecated
public class AppUpdateHandle {
	/**
	 * 升级监听
	 */
	public interface AppUpdateListener {
		/**
		 * Failure codes reaching onAppUpdateFailed are not limited to these names: the handler can
		 * also pass DOWNLOAD_MANAGER_ERROR, or a numeric status or download code as a string.
		 */
		public static final String NO_DOWNLOAD_URL = "NO_DOWNLOAD_URL";
		public static final String PARSE_DATA_ERROR = "PARSE_DATA_ERROR";
		public static final String OTHER_ERROR = "OTHER_ERROR";
		public static final String NO_NEW_VERSION = "NO_NEW_VERSION";

		public static final String HAVE_DOWNING = "HAVE_DOWNING";

		/**
		 * 升级成功,下载地址返回
		 * 
		 * @param uri
		 */
		public void onAppUpdateSuccess(String uri);

		/**
		 * 升级失败
		 * 
		 */
		public void onAppUpdateFailed(String code, String msg);
	}

	/**
	 * Mirrors the handler's UPDATE_STATE value for value, so checkVersionStatus can translate one
	 * to the other by name.
	 */
	public enum UPDATE_STATE {
		/**
		 * 已经是最新版本
		 */
		LATEST,
		/**
		 * 需要强制升级
		 */
		NEED_FORCE_UPDATE,
		/**
		 * 需要非强制升级
		 */
		NEED_UNFORCE_UPDATE,
		/**
		 * 请求错误
		 */
		REQUEST_ERROR,
		/**
		 * 网络错误
		 */
		NET_ERROR,
		/**
		 * 其他错误
		 */
		OTHER_ERROR,
		/**
		 * 解析json错误
		 */
		PARSE_JSON_ERROR,

		HAVE_DOWNING,
	}

	/**
	 * The singleton's parameter map is replaced each time this runs, so checks made afterwards use
	 * the release stage URL and the env value "release".
	 */
	public AppUpdateHandle() {
		AppUpdateHandler.getInstance().setType(AppUpdateHandler.STAGE_TYPE.STAGE_RELEASE,
				AppUpdateHandler.ENV_CLIENT.ENV_RELEASE);
	}

	/**
	 * 获取更新的url
	 * 
	 * @param packageName
	 *            应用的包名
	 * @return 返回Url
	 */
	@Deprecated
	public String getUpdateUrl(String packageName) {
		return AppUpdateHandler.getInstance().getUpdateUrl(packageName);
	}

	/**
	 * 重设置网络URl 给外部提供一个重新设置更新URL
	 * 
	 * @param packageName
	 *            应用的包名
	 * @param url
	 *            升级的地址
	 * @return 返回结果 如果设置失败返回false 否则返回true
	 */
	@Deprecated
	public boolean resetUpdateUrl(String packageName, String url) {
		return AppUpdateHandler.getInstance().resetUpdateUrl(packageName, url);
	}

	/**
	 * 检测是否需要升级
	 * 
	 * @param packageName
	 *            应用的包名
	 * @return 是否需要升级
	 */
	public boolean checkUpdate(String packageName, int currentVersionCode) {
		return AppUpdateHandler.getInstance().checkUpdate(packageName, currentVersionCode);
	}

	/**
	 * 检测是否需要升级
	 * 
	 * @param packageName
	 *            应用的包名
	 * @return 是否需要更新或者更新时的状态值
	 */
	public synchronized UPDATE_STATE checkVersionStatus(String packageName, int currentVersionCode) {
		// The handler method is synchronized on the singleton itself, and this method on this
		// facade instance.
		AppUpdateHandler.UPDATE_STATE ret = AppUpdateHandler.getInstance().checkVersionStatus(packageName,
				currentVersionCode);
		if (ret == AppUpdateHandler.UPDATE_STATE.LATEST)
			return UPDATE_STATE.LATEST;
		else if (ret == AppUpdateHandler.UPDATE_STATE.NEED_FORCE_UPDATE)
			return UPDATE_STATE.NEED_FORCE_UPDATE;
		else if (ret == AppUpdateHandler.UPDATE_STATE.NEED_UNFORCE_UPDATE)
			return UPDATE_STATE.NEED_UNFORCE_UPDATE;
		else if (ret == AppUpdateHandler.UPDATE_STATE.REQUEST_ERROR)
			return UPDATE_STATE.REQUEST_ERROR;
		else if (ret == AppUpdateHandler.UPDATE_STATE.NET_ERROR)
			return UPDATE_STATE.NET_ERROR;
		else if (ret == AppUpdateHandler.UPDATE_STATE.OTHER_ERROR)
			return UPDATE_STATE.OTHER_ERROR;
		else if (ret == AppUpdateHandler.UPDATE_STATE.PARSE_JSON_ERROR)
			return UPDATE_STATE.PARSE_JSON_ERROR;
		else if (ret == AppUpdateHandler.UPDATE_STATE.HAVE_DOWNING)
			return UPDATE_STATE.HAVE_DOWNING;
		// Reached only when ret matches none of the branches, for example when the handler returns
		// a null cached state.
		return UPDATE_STATE.OTHER_ERROR;
	}

	/**
	 * 获取下载地址
	 */
	public String getDownloadUrl() {
		return AppUpdateHandler.getInstance().getDownloadUrl();
	}

	public String getCode() {
		return AppUpdateHandler.getInstance().getCode();
	}

	public String getMessage() {
		return AppUpdateHandler.getInstance().getMessage();
	}

	/**
	 * 返回最新VersionInfo
	 */
	public VersionInfo getVersionInfo() {
		return AppUpdateHandler.getInstance().getVersionInfo();
	}

	/**
	 * 依据checkVersion结果决定是否需要进行更新
	 */
	public void update(final Context context, final AppUpdateListener listener, final String title) {
		// The wrapper lets a null listener through, because each callback checks for null before
		// forwarding.
		AppUpdateHandler.AppUpdateListener newListener = new AppUpdateHandler.AppUpdateListener() {
			@Override
			public void onAppUpdateSuccess(String uri) {
				if (null != listener) {
					listener.onAppUpdateSuccess(uri);
				}
			}

			@Override
			public void onAppUpdateFailed(String code, String msg) {
				if (null != listener) {
					listener.onAppUpdateFailed(code, msg);
				}
			}
		};
		AppUpdateHandler.getInstance().update(context, newListener, title);
	}

	public void update(final Context context, final AppUpdateListener listener) {
		// The empty title is passed on as the download file name.
		update(context, listener, "");
	}
}
