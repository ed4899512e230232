/*
 * Lazily created singleton that asks an update server whether a newer app version exists and
 * downloads its package. checkVersionStatus builds a request URL from mParamMap (filled by setType
 * or setParam), from the URL field, or from a caller-supplied address. It fetches JSON with
 * ClientResource and parses it into a VersionEntity. It then stores the code, message, download
 * and patch URLs, and a state that is reused until mExpireTick has passed. update passes the
 * stored download URL to DownloadHandler. mHaveUpdating marks a download in progress, which blocks
 * new checks and downloads; the download callbacks, update's own failure paths or resetSatus clear
 * it.
 */
package com.nd.smartcan.frame.update;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.nd.smartcan.commons.util.language.JsonUtils;
import com.nd.smartcan.commons.util.language.StringUtils;
import com.nd.smartcan.core.download.DownloadHandler;
import com.nd.smartcan.core.download.DownloadListener;
import com.nd.smartcan.core.restful.ClientResource;
import com.nd.smartcan.core.restful.LogHandler;
import com.nd.smartcan.core.restful.ResourceException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自动升级
 */
public class AppUpdateHandler {
    private static final String TAG = AppUpdateHandler.class.getSimpleName();
    // android项目根据client请求当前版本
    private String URL = "http://update-release.example" + "/client";
    /**
     * setType(STAGE_TYPE, ...) picks one of these base addresses and stores it under VERSION_URL.
     */
    private static final String DEV_UPDATE_URL = "http://update-development.example";
    private static final String TEST_UPDATE_URL = "http://update-testing.example";
    private static final String RELEASE_UPDATE_URL = "http://update-release.example";
    private static final String AWS_UPDATE_URL = "http://update-cloud.example";

    /**
     * Keys of mParamMap that checkVersionStatus reads to build the request path.
     */
    public static final String ENV_CLIENT_KEY = "env_client";
    public static final String VERSION_URL = "version_url";

    public enum ENV_CLIENT {
        ENV_DEV, ENV_RELEASE, ENV_AWS
    }

    public enum STAGE_TYPE {
        STAGE_DEV, STAGE_DEBUG, STAGE_RELEASE, STAGE_AWS
    }

    private static AppUpdateHandler mInstance = null;
    private String mCode;
    private String mMsg;
    private VersionEntity mVersionEntity;
    /**
     * Holds only a state reached after a successful request. Error states are returned without
     * being stored here.
     */
    private UPDATE_STATE mState;
    /**
     * True from the start of a download until a callback or a failure path clears it. While true,
     * both checkVersionStatus and update refuse to proceed.
     */
    private volatile boolean mHaveUpdating = false;
    /**
     * The starting value makes the first check always go to the network. currentTimeMillis minus
     * -1200000 is far above the default window of 1,200,000 ms.
     */
    private long mLastTick = -1200000;
    private long mExpireTick = 20 * 60 * 1000; // 默认20分钟内有效
    /**
     * Set by each successful check and read by update. It keeps its old value when a later check
     * fails.
     */
    private String sDownloadUrl;
    private String mPatchUrl;
    /**
     * Stored by reference, so changes the caller later makes to the map are seen by subsequent
     * checks.
     */
    private Map<String, String> mParamMap;

    /**
     * 升级监听
     */
    public interface AppUpdateListener {
        public static final String NO_DOWNLOAD_URL = "NO_DOWNLOAD_URL";
        public static final String PARSE_DATA_ERROR = "PARSE_DATA_ERROR";
        public static final String OTHER_ERROR = "OTHER_ERROR";
        public static final String NO_NEW_VERSION = "NO_NEW_VERSION";
        public static final String HAVE_DOWNING = "HAVE_DOWNING";
        public static final String DOWNLOAD_MANAGER_ERROR = "DOWNLOAD_MANAGER_ERROR";
        public static final String FILE_ERROR = "FILE_ERROR";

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

    private AppUpdateHandler() {
    }

    /**
     * Double-checked creation under the class lock, so concurrent first calls build a single
     * instance.
     */
    public static AppUpdateHandler getInstance() {
        if (mInstance == null) {
            synchronized (AppUpdateHandler.class) {
                if (mInstance == null) {
                    mInstance = new AppUpdateHandler();
                }
            }
        }
        return mInstance;
    }

    /**
     * Both callbacks clear mHaveUpdating before notifying, so the listener may start a new check
     * or update right away.
     */
    private class AppUpdateDownloadListener implements DownloadListener {
        AppUpdateListener listener;
        Context context;

        public AppUpdateDownloadListener(Context context, AppUpdateListener listener) {
            this.listener = listener;
            this.context = context;
        }

        @Override
        public void onDownloadFinished(String uri) {
            mHaveUpdating = false;
            LogHandler.d(TAG, "download apk success.");
            if (listener != null) {
                // A content or file URI becomes a file path. Any other scheme yields an empty
                // string.
                listener.onAppUpdateSuccess(getFilePathFromUri(context, Uri.parse(uri)));
            }
        }

        @Override
        public void onDownloadFailed(int code) {
            mHaveUpdating = false;
            LogHandler.d(TAG, "download apk failed.");
            if (listener != null) {
                // Only the numeric download code is reported; the message is always empty.
                listener.onAppUpdateFailed(String.valueOf(code), "");
            }
        }

    }

    /**
     * A content URI is resolved by reading the MediaStore DATA column of its first row. A file URI
     * uses its path. Null arguments, other schemes or a missing column give "".
     */
    private String getFilePathFromUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return "";
        }

        String filePath = "";
        if ("content".equals(uri.getScheme())) {
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if (columnIndex >= 0) {
                        filePath = cursor.getString(columnIndex);
                    }
                }
            } finally {
                // The cursor is closed in finally, so it is released even if reading a row throws.
                cursor.close();
            }
        } else if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            filePath = file.getAbsolutePath();
        }
        return filePath;
    }

    /**
     * Writes the full stack trace to the debug log. An IOException from closing the writers is
     * ignored because the text has already been taken.
     */
    private void saveExceptionInfo(Throwable throwable) {
        String info = "";
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter, true);
        throwable.printStackTrace(printWriter);
        printWriter.flush();
        stringWriter.flush();
        try {
            info = stringWriter.toString();
            stringWriter.close();
            printWriter.close();
        } catch (IOException e) {
        }
        LogHandler.d(TAG, info);
    }

    /**
     * 设置过期时间
     * 
     * @param expiredOfMinite
     *            默认：20分钟
     */
    public void setExpireTime(long expiredOfMinite) {
        // Converts minutes to milliseconds, for example 20 becomes 1,200,000. With 0, the elapsed
        // time is never below the window, so every check refetches.
        this.mExpireTick = expiredOfMinite * 60 * 1000;
    }

    /**
     * 获取更新的url
     * 
     * @param packageName
     *            应用的包名
     * 
     */
    @Deprecated
    public String getUpdateUrl(String packageName) {
        // For package com.a.b this gives URL + "/com.a.b/0". checkVersionStatus uses it only when
        // mParamMap is null.
        return URL + "/" + packageName + "/0";
    }

    /**
     * 重设置网络URl 给外部提供一个重新设置更新URL
     * 
     * @param packageName
     *            应用的包名
     * @param url
     *            升级的地址
     * @return 返回真假
     */
    @Deprecated
    public boolean resetUpdateUrl(String packageName, String url) {
        // packageName is only validated and logged. The new URL affects only the fallback used
        // when mParamMap is null.
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(url)) {
            LogHandler.i(TAG, "想要设置的升级地址 参数非法");
            return false;
        } else {
            URL = url;
            LogHandler.i(TAG, packageName + " 更新了升级的地址，更新以后的地址是 " + url);
            return true;
        }
    }

    public void setType(STAGE_TYPE type, ENV_CLIENT client) {
        String env = "";
        // Switching on a null client throws NullPointerException. Every non-null value maps to a
        // lowercase env name.
        switch (client) {
            case ENV_DEV:
                env = "dev";
                break;
            case ENV_RELEASE:
                env = "release";
                break;
            case ENV_AWS:
                env = "aws";
                break;
        }
        this.setType(type, env);
    }

    public void setType(STAGE_TYPE type, String env) {
        // The release address is the default, and the switch overwrites it for every stage value.
        String url = RELEASE_UPDATE_URL;
        switch (type) {
            case STAGE_DEV:
                url = DEV_UPDATE_URL;
                break;
            case STAGE_DEBUG:
                url = TEST_UPDATE_URL;
                break;
            case STAGE_RELEASE:
                url = RELEASE_UPDATE_URL;
                break;
            case STAGE_AWS:
                url = AWS_UPDATE_URL;
                break;
        }
        // A fresh map replaces the previous parameters entirely, including any extra keys set
        // through setParam.
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put(ENV_CLIENT_KEY, env);
        paramMap.put(VERSION_URL, url);
        setParam(paramMap);
    }

    public boolean setParam(Map<String, String> paramMap) {
        if (paramMap == null) {
            LogHandler.i(TAG, "想要设置的升级地址 参数非法");
            return false;
        } else {
            LogHandler.i(TAG, "设置自动更新参数");
            mParamMap = paramMap;
            return true;
        }
    }

    /**
     * 检测是否需要升级
     * 
     * @param packageName
     *            应用的包名
     * @param currentVersionCode
     *            当前版本的版本号
     * @return 是否找到新版本
     */
    public boolean checkUpdate(String packageName, int currentVersionCode) {
        // LATEST, HAVE_DOWNING and every error state all give false, so a false result does not
        // mean the app is up to date.
        UPDATE_STATE ret = this.checkVersionStatus(packageName, currentVersionCode);
        return ret == UPDATE_STATE.NEED_FORCE_UPDATE || ret == UPDATE_STATE.NEED_UNFORCE_UPDATE;
    }

    /**
     * 检测是否需要升级
     * 
     * @param packageName
     *            应用的包名，或以http开头的完整地址
     * @param currentVersionCode
     *            当前版本的版本号
     * @return 是否需要更新或者更新时的状态值
     */
    public synchronized UPDATE_STATE checkVersionStatus(String packageName, int currentVersionCode) {
        // Trimming comes before the emptiness test, so a name made only of whitespace counts as
        // empty.
        if (!TextUtils.isEmpty(packageName)) {
            packageName = packageName.trim();
        }

        LogHandler.d(TAG, "start to check version.");
        if (TextUtils.isEmpty(packageName)) {
            mCode = AppUpdateListener.OTHER_ERROR;
            mMsg = "package name is empty";
            return UPDATE_STATE.OTHER_ERROR;
        } else if (mHaveUpdating) {
            mCode = AppUpdateListener.HAVE_DOWNING;
            mMsg = "have downing...";
            return UPDATE_STATE.HAVE_DOWNING;
        } else if (System.currentTimeMillis() - mLastTick < mExpireTick) {
            return mState;
        }

        String url = "";
        // An argument starting with "http" is used as the full request address, and the version
        // code is not appended.
        if (!packageName.startsWith("http")) {
            if (mParamMap != null) {
                String env = mParamMap.get(ENV_CLIENT_KEY);
                env = (env == null ? "" : env);

                url = mParamMap.get(VERSION_URL);
                url = (url == null ? "" : url);

                // With base U, env "release", package com.x and version 12, this builds
                // U/v0.3/manage/android/com.x/release/12. A missing env gives ".../com.x//12".
                url = url + "/v0.3/manage/android/" + packageName + "/" + env + "/" + currentVersionCode;
            } else {
                // 默认就是release
                url = getUpdateUrl(packageName);
            }
        } else {
            // 用户自定义地址
            url = packageName;
        }

        LogHandler.d(TAG, "url: " + url);

        try {
            // Cleared before the request, so getVersionInfo returns null whenever this attempt
            // fails.
            mVersionEntity = null;

            ClientResource cr = new ClientResource(url);
            String response = cr.get();

            LogHandler.d(TAG, "response: " + response);

            // 校验返回内容是否为合法json
            JSONObject root;
            root = new JSONObject(response);
            // A body that is not a JSON object has already thrown JSONException above and ends as
            // PARSE_JSON_ERROR, before json2pojo runs.
            mVersionEntity = JsonUtils.json2pojo(response, VersionEntity.class);
            mCode = mVersionEntity.getCode();
            mMsg = mVersionEntity.getMsg();
            // A non-"0" server code returns REQUEST_ERROR without touching mLastTick or mState, so
            // the next call asks the server again.
            if (mCode == null || !mCode.equals("0")) {
                return UPDATE_STATE.REQUEST_ERROR;
            }
            sDownloadUrl = mVersionEntity.getData().download_url;
            mPatchUrl = mVersionEntity.getData().patch_download_url;
            // The cache window starts only after a reply whose code is "0".
            mLastTick = System.currentTimeMillis();

            // Server 13 against current 12 needs an update; an equal or lower server version gives
            // LATEST.
            if (StringUtils.toInt(mVersionEntity.getData().version_code) > currentVersionCode) {
                if (mVersionEntity.getData().isForceUpdate()) {
                    mState = UPDATE_STATE.NEED_FORCE_UPDATE;
                } else {
                    mState = UPDATE_STATE.NEED_UNFORCE_UPDATE;
                }
            } else {
                // The server's own code and message are replaced with NO_NEW_VERSION.
                mMsg = AppUpdateListener.NO_NEW_VERSION;
                mCode = AppUpdateListener.NO_NEW_VERSION;
                mState = UPDATE_STATE.LATEST;
            }
        } catch (JSONException e) {
            // Error paths leave mState and mLastTick unchanged, so failures are never cached.
            saveExceptionInfo(e);
            mMsg = AppUpdateListener.PARSE_DATA_ERROR;
            mCode = AppUpdateListener.PARSE_DATA_ERROR;
            return UPDATE_STATE.PARSE_JSON_ERROR;
        } catch (ResourceException e) {
            saveExceptionInfo(e);
            // When the exception carries no extra error info, mMsg keeps whatever value it had
            // before.
            mCode = String.valueOf(e.getStatus().getCode());
            if (e.getExtraErrorInfo() != null) {
                mMsg = e.getExtraErrorInfo().getMessage();
            }
            return UPDATE_STATE.NET_ERROR;
        } catch (Exception e) {
            saveExceptionInfo(e);
            mCode = AppUpdateListener.OTHER_ERROR;
            mMsg = e.getMessage();
            return UPDATE_STATE.OTHER_ERROR;
        }
        // Reached only after a successful request, so this is the state just computed.
        return mState;
    }

    /**
     * 获取下载地址
     */
    public String getDownloadUrl() {
        return sDownloadUrl;
    }

    /**
     * 获取补丁下载地址
     */
    public String getPatchUrl() {
        return mPatchUrl;
    }

    public String getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMsg;
    }

    public VersionInfo getVersionInfo() {
        return mVersionEntity != null ? mVersionEntity.getData() : null;
    }

    /**
     * 依据checkVersion结果决定是否需要进行更新
     * 
     * @param listener
     *            一个更新的监听器。
     */
    public void update(final Context context, final AppUpdateListener listener, final String fileName) {
        // A null context or one that is neither an Activity nor a Service is only logged; the
        // listener is not called in those two cases.
        if (mHaveUpdating) {
            LogHandler.i(TAG, "已经有在下载，避免重复下载，直接返回处理---------------------------------------");

            if (listener != null) {
                listener.onAppUpdateFailed(AppUpdateListener.HAVE_DOWNING, AppUpdateListener.HAVE_DOWNING);
            }
        } else if (context == null) {
            LogHandler.e(TAG, "context is null.");
        } else if (!(context instanceof Activity) && !(context instanceof Service)) {
            LogHandler.e(TAG, "context is not a activity or a service.");
        } else if (TextUtils.isEmpty(sDownloadUrl)) {
            LogHandler.e(TAG, "no download url.");
            if (listener != null) {
                listener.onAppUpdateFailed(AppUpdateListener.NO_DOWNLOAD_URL, AppUpdateListener.NO_DOWNLOAD_URL);
            }
        } else {
            try {
                LogHandler.d(TAG, "start to download app.url: " + sDownloadUrl);
                // The flag is set before the download starts and cleared in every catch below.
                // After a successful start it stays set until a download callback clears it.
                mHaveUpdating = true;
                DownloadHandler.getInstance(context, new AppUpdateDownloadListener(context, listener)).startNewDownloadTask(context,
                                                                                                                                   sDownloadUrl,
                                                                                                                                   fileName);
            } catch (ResourceException e) {
                mHaveUpdating = false;
                saveExceptionInfo(e);
                LogHandler.d(TAG, "download app error." + e.getMessage());
                if (listener != null) {
                    listener.onAppUpdateFailed(String.valueOf(e.getStatus().getCode()), e.getMessage());
                }
            } catch (IllegalArgumentException e) {
                mHaveUpdating = false;
                saveExceptionInfo(e);
                if (listener != null) {
                    listener.onAppUpdateFailed(AppUpdateListener.DOWNLOAD_MANAGER_ERROR, e.getMessage());
                }
            } catch (Exception e) {
                mHaveUpdating = false;
                saveExceptionInfo(e);
                if (listener != null) {
                    listener.onAppUpdateFailed(AppUpdateListener.OTHER_ERROR, e.getMessage());
                }
            }
        }
    }

    public void update(final Context context, final AppUpdateListener listener) {
        // An empty string is passed on as the file name.
        update(context, listener, "");
    }

    /**
     * 重新设置正在下载状态---------------用处有限制
     */
    public void resetSatus() {
        // Clears the flag so checks and downloads run again, even if a download started earlier
        // has not reported back.
        LogHandler.w(TAG, "重新设置正在下载状态------------------------resetSatus  ");
        synchronized (AppUpdateHandler.class) {
            mHaveUpdating = false;
        }
    }

}
