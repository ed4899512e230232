/*
 * Uploads a file to a content service on a background thread and reports progress, success and
 * failure to caller-supplied listeners. upload starts a thread that runs doUpload. doUpload can
 * first make sure the request has a parentId through checkSession, then builds a Dentry with an
 * MD5 and extra JSON and hands it, with an UploadListener, to the SDK's upload. UploadListener
 * turns the SDK's progress, failure and result callbacks into TransferListener or
 * CompletionCallback calls. On a 403 session error, both doUpload and the listener clear parentId,
 * refresh it through checkSession and run doUpload again. retryCount and lastMd5 are instance
 * fields shared by every upload run through the same ContentUploader, so refreshes are capped at
 * two per instance and the reported MD5 comes from the latest doUpload.
 */
package com.nd.contentService;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.content.model.Dentry;
import com.nd.smartcan.content.model.ExtendUploadData;
import com.nd.smartcan.content.model.INode;
import com.nd.smartcan.core.restful.ResourceException;
import com.nd.smartcan.datalayer.manager.SdkManager;
import com.nd.smartcan.datatransfer.listener.IDataProcessListener;
import com.nd.smartcan.frame.exception.DaoException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class ContentUploader {

    /**
     * Counts the parentId refreshes made by checkSession. It is only ever incremented, so once it
     * reaches 2, every later refresh on this instance is refused, whichever upload asks for it.
     */
    private int retryCount = 0;
    /**
     * Holds the MD5, or request.remoteUrl when that is set, from the most recent doUpload on this
     * instance; onNotifyPostExecute reports it when the server's INode carries no MD5.
     */
    private String lastMd5 = "";

    /**
     * Returns at once. doUpload runs on a new thread, and any exception it throws, including a
     * failed session check, goes to notifyFailure. A chunkSize, readTimeout or writeTimeout of
     * zero or less means the default value.
     */
    public void upload(final Context context, final TransferEntity request, final int chunkSize, final int readTimeout, final int writeTimeout,
                       final TransferListener callback, final CompletionCallback errorCallback,final boolean retryOnSession){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    doUpload(context, request, chunkSize, readTimeout, writeTimeout, callback, errorCallback, retryOnSession);
                } catch (Exception e) {
                    notifyFailure(context, e, request, callback, errorCallback);
                }
            }
        }).start();

    }

    /**
     * Reads the file in 1024-byte blocks, so only one small buffer is held whatever the file size,
     * and the stream is closed in finally even if a read fails. A missing file surfaces as an
     * IOException from the FileInputStream constructor; a missing MD5 algorithm becomes an
     * unchecked RuntimeException.
     */
    public static String computeMd5(File file) throws IOException {

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Logger.e("ContentService_Upload", "getFileEncryptString : No MD5 algorithm.");
            throw new RuntimeException("No MD5 algorithm.");
        }
        FileInputStream fis = new FileInputStream(file);
        try {
            byte[] buffer = new byte[1024];
            while (true) {
                int len = fis.read(buffer, 0, 1024);
                if (len == -1)
                    break;
                digest.update(buffer, 0, len);
            }
        } finally {
            fis.close();
        }
        return toHexString(digest);
    }

    /**
     * Each digest byte becomes two lowercase hex digits, high nibble first, so the 16 bytes of an
     * MD5 give 32 characters. Masking with 0xf after the shift drops sign extension: byte -1
     * (0xff) shifts to -1, masks to 15 and yields "ff".
     */
    private static String toHexString(MessageDigest digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            sb.append(Integer.toHexString((b >> 4) & 0xf));
            sb.append(Integer.toHexString(b & 0xf));
        }
        return sb.toString();
    }

    /**
     * Throws on a failed session check, an empty name or url, a parentId that is not a UUID, or
     * any upload error other than a session expiry that is retried here. The SDK reports the
     * upload's outcome through UploadListener, which may call this method again.
     */
    void doUpload(final Context context, final TransferEntity request, final int chunkSize, final int readTimeout, final int writeTimeout,
                  final TransferListener callback, final CompletionCallback errorCallback,boolean retryOnSession) throws ContentServiceException, DaoException {

        //check session
        if(retryOnSession && !checkSession(context, request, callback, errorCallback, true)){
            Logger.e("ContentService_Upload","checkSessionValid error");
            throw new ContentServiceException(getErrorMessage(context));
        }

        // name and url become the Dentry's name and path. The error text comes from app resources,
        // and the empty-message log branch covers a blank string resource.
        if(TextUtils.isEmpty(request.name) || TextUtils.isEmpty(request.url)){
            String exceptionMessage  = SdkManager.sharedManager().getApp().getApplicationContext().getString(R.string.contentservicesdk_upload_file_name_path_empty);
            if (TextUtils.isEmpty(exceptionMessage)){
                Logger.e("ContentService_Upload", "file is empty");
            } else {
                Logger.e("ContentService_Upload", "getFileEncryptString error : " + exceptionMessage);
            }
            throw new ContentServiceException(exceptionMessage);
        }

        android.util.Log.e("ContentService_Upload", "mylocalFilePath:" + request.file);
        android.util.Log.e("ContentService_Upload","path:"+request.url);

        // The name is used as both the name and the other name, policy becomes the scope and url
        // the path; the parent directory is passed separately at upload time.
        Dentry dentry = new Dentry.DentryBuilder()
                .setName(request.name)
                .setOtherName(request.name)//文件名
                .setScope(request.policy)
                .setPath(request.url)
                .build();

        try {
            INode iNode = new INode();
            // A non-empty remoteUrl is taken as the MD5, and the file is not read; otherwise the
            // file is hashed. If hashing throws an IOException, the error is only logged: the
            // Dentry gets no INode, the upload still goes ahead, and lastMd5 keeps the remoteUrl
            // value.
            lastMd5 = request.remoteUrl;
            if(TextUtils.isEmpty(lastMd5)){
                lastMd5 = computeMd5(request.file);
            }
            iNode.setMd5(lastMd5);
            android.util.Log.e("ContentService_Upload", "md5 : " + iNode.getMd5());
            dentry.setINode(iNode);
        } catch (IOException e2) {
            String exceptionMessage = e2.getMessage();
            if (TextUtils.isEmpty(exceptionMessage)){
                Logger.e("ContentService_Upload", "getFileEncryptString error : message is null");
            } else {
                Logger.e("ContentService_Upload", "getFileEncryptString error : " + exceptionMessage);
            }
        }

        ExtendUploadData extendUploadData = new ExtendUploadData();
        extendUploadData.setExpireDays(0);
        extendUploadData.setMetaJson(request.metaJson);
        extendUploadData.setInfoJson(request.infoJson);//扩展字段

        try {
            // The timed overload is chosen when either readTimeout or chunkSize is positive, and
            // unset values fall back to 20000 read, 1 MB chunks and 60000 write. For example,
            // chunkSize 0, readTimeout 5000 and writeTimeout 0 give chunk 1048576, read 5000 and
            // write 60000. A positive writeTimeout alone does not select this branch, so in that
            // case it is ignored.
            if (readTimeout > 0 || chunkSize > 0) {

                // An empty path is sent when there is no file but remoteUrl is set; in every other
                // case the file's absolute path is used.
                String filePath = (request.file == null && !TextUtils.isEmpty(request.remoteUrl))?"" : request.file.getAbsolutePath();
                int tReadTimeout = readTimeout > 0 ? readTimeout : 20000;
                int tChunkSize = chunkSize > 0 ? chunkSize : 1024 * 1024;
                int tWriteTimeout = writeTimeout > 0 ? writeTimeout : 60000;

                // UUID.fromString throws IllegalArgumentException if parentId is not a UUID. The
                // listener gets the caller's raw chunk and timeout values, so a rerun of doUpload
                // works out the same defaults again.
                dentry.upload(filePath, extendUploadData, context, UUID.fromString(request.parentId), new
                        UploadListener(context, request, chunkSize, readTimeout, writeTimeout, callback, errorCallback, retryOnSession), tChunkSize, tReadTimeout,tWriteTimeout);

            } else {
                dentry.upload(request.file == null ? "" : request.file.getAbsolutePath(), extendUploadData, context, UUID
                        .fromString(request.parentId), new UploadListener(context, request, chunkSize, readTimeout, writeTimeout, callback, errorCallback, retryOnSession));
            }

        } catch (Exception e) {
            // A 403 whose extra error code contains "SESSION" counts as an expired session. While
            // fewer than two refreshes have been made and retries are allowed, parentId is cleared,
            // checkSession refreshes it and the upload is run again instead of rethrowing.
            if(isSessionExpired(e)){
                // When no retry follows, parentId is left as "session" and the exception is
                // rethrown.
                request.parentId = "session";
                if (retryCount < 2 && retryOnSession) {
                    request.parentId = "";
                    if (checkSession(context, request, callback, errorCallback, false)) {
                        // The rerun repeats the pre-check, which passes straight through now that
                        // parentId is filled. Errors from checkSession or the nested doUpload
                        // propagate to this method's caller, so reaching the return means the
                        // retry finished without throwing.
                        doUpload(context, request, chunkSize, readTimeout, writeTimeout, callback, errorCallback, retryOnSession);
                    }
                    return;
                }
            }

            if(e ==null){
                throw new ContentServiceException(getErrorMessage(context));
            }
            throw e;
        }
    }

    /**
     * Makes sure request.parentId is non-empty before an upload by asking callback.onEntityReady
     * to fill it. It returns true or throws ContentServiceException, never false, and a null
     * callback is refused at once.
     */
    public boolean checkSession(final Context context, final TransferEntity request, final TransferListener callback, final CompletionCallback errorCallback, boolean isPreCheck) throws ContentServiceException {

        if (callback == null) {  // 回调监听器为空时不允许上传
            throw new ContentServiceException(getErrorMessage(context));
        }
        // In the pre-check, the callback gets one uncounted chance to fill an empty parentId. An
        // exception there is rethrown to the caller, which reports it.
        if (isPreCheck) {
            // session check
            if (TextUtils.isEmpty(request.parentId)) {

                try {
                    callback.onEntityReady(request);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            }

        }
        // A counted refresh, allowed only while retryCount is under 2 on this instance. parentId
        // is set to "session" before the callback, so unless the callback empties it, the check
        // below passes. Exceptions from the callback here are reported through notifyFailure and
        // not rethrown, so the method can still return true after one.
        if (TextUtils.isEmpty(request.parentId)) {
            if (retryCount >= 2) {
                Logger.e("ContentService_Upload", "onRefreshSession , session is empty ， mRetryCount = " + retryCount);
                throw new ContentServiceException(getErrorMessage(context));
            }
            retryCount++;
            request.parentId = "session";
            try {
                callback.onEntityReady(request);
            } catch (Exception e) {
                e.printStackTrace();
                notifyFailure(context, e, request, callback, errorCallback);
            }
        }

        if (TextUtils.isEmpty(request.parentId)) {
            Logger.e("ContentService_Upload", "after onRefreshSession , session is empty");
            throw new ContentServiceException(getErrorMessage(context));
        }
        return true;
    }

    /**
     * Falls back to the application context when context is null. If the lookup throws, that
     * exception's message is returned instead, and it may be null.
     */
    public String getErrorMessage(Context context) {
        String errMessage;
        try {

            if(context ==null){
                context = SdkManager.sharedManager().getApp().getApplicationContext();
            }

            errMessage = context.getString(R.string.contentservicesdk_is_upload_fail);

        }catch (Exception e1){
            errMessage = e1.getMessage();
        }

        return errMessage;
    }

    /**
     * Only DaoException and ResourceException can qualify: they need status 403 plus an extra
     * error code that contains "SESSION" in any case. For example, "invalid_session" upper-cases
     * to "INVALID_SESSION" and matches, while a 403 without extra error info, or a 401, does not.
     * Null and every other exception type give false.
     */
    private boolean isSessionExpired(Exception e) {
        boolean isSessionExpired = false;
        if(e !=null) {
            if(e instanceof DaoException){

                DaoException daoException = (DaoException) e;
                if (daoException.getStatus() != null && daoException.getStatus().getCode() == 403 && daoException.getExtraErrorInfo() != null) {


                    String code = daoException.getExtraErrorInfo().getCode();
                    if (!TextUtils.isEmpty(code) && code.toUpperCase().contains("SESSION")) {
                        isSessionExpired = true;
                    }
                }
            }
            else if (e instanceof ResourceException){

                ResourceException resourceException = (ResourceException) e;
                if (resourceException.getStatus() != null && resourceException.getStatus().getCode() == 403 && resourceException.getExtraErrorInfo() != null) {


                    String code = resourceException.getExtraErrorInfo().getCode();
                    if (!TextUtils.isEmpty(code) && code.toUpperCase().contains("SESSION")) {
                        isSessionExpired = true;
                    }
                }
            }
        }
        return isSessionExpired;
    }

    /**
     * Reports one failure. errorCallback takes precedence and gets the raw exception. Otherwise
     * callback.onError gets the server's extra error message when a DaoException or
     * ResourceException has one, else the localized upload-failure text, always with code 0. With
     * neither callback set, the failure is only printed.
     */
    private void notifyFailure(Context context, Exception e, TransferEntity request, TransferListener callback, CompletionCallback errorCallback){
        e.printStackTrace();
        if (errorCallback != null) {
            errorCallback.onComplete(request.localPath, "", true, e);
        } else if (callback != null) {
            if (e instanceof DaoException) {
                if(((DaoException) e).getExtraErrorInfo() !=null){
                    Logger.e("ContentService_Upload", "onNotifyPostFail DaoException:" + ((DaoException) e).getExtraErrorInfo().getMessage());
                    callback.onError(request.localPath, ((DaoException) e).getExtraErrorInfo().getMessage(), 0);
                }else{
                    Logger.e("ContentService_Upload", "onNotifyPostFail ResourceException:" + e.toString());
                    callback.onError(request.localPath, getErrorMessage(context), 0);
                }
            }else if(e instanceof ResourceException){
                if(((ResourceException) e).getExtraErrorInfo() !=null){
                    Logger.e("ContentService_Upload", "onNotifyPostFail ResourceException:" + ((ResourceException) e)
                            .getExtraErrorInfo().getMessage());
                    callback.onError(request.localPath, ((ResourceException) e).getExtraErrorInfo().getMessage(), 0);
                }else{
                    Logger.e("ContentService_Upload", "onNotifyPostFail ResourceException:" + e.toString());
                    callback.onError(request.localPath, getErrorMessage(context), 0);
                }

            } else {
                String exceptionMessage = getErrorMessage(context);
                Logger.e("ContentService_Upload", "doUpload error : " + exceptionMessage);
                callback.onError(request.localPath, exceptionMessage, 0);
            }
        }
    }

    /**
     * Keeps the caller's original upload arguments so that a session retry can run doUpload again
     * with them; it reads and writes the enclosing instance's retryCount and lastMd5.
     */
    private class UploadListener implements IDataProcessListener {
        private int chunkSize;
        private int readTimeout;
        private int writeTimeout;
        private Context context;
        private TransferEntity request;
        private TransferListener callback;
        private CompletionCallback errorCallback;
        private boolean retryOnSession;

        public UploadListener(Context context, TransferEntity request, int chunkSize, int readTimeout, int writeTimeout,
                              TransferListener callback, CompletionCallback errorCallback,boolean retryOnSession) {
            this.context = context;
            this.request = request;
            this.chunkSize = chunkSize;
            this.readTimeout = readTimeout;
            this.writeTimeout = writeTimeout;
            this.retryOnSession = retryOnSession;
            this.callback = callback;
            this.errorCallback = errorCallback;
        }

        @Override
        public void onNotifyProgress(String s, String s1, boolean b, long l, long l1) {
            // Forwards the SDK's second string and both counts, which the log labels as path,
            // progress and total, to callback.onProgress.
            android.util.Log.v("ContentService_Upload", "localFilePath:"+s1+" onNotifyProgress:" + l + "total:" + l1);
            if (callback != null) {
                callback.onProgress(s1, l, l1);
            }
        }

        @Override
        public void onNotifyPostFail(String s, String s2, boolean b, Exception e) {
            android.util.Log.v("ContentService_Upload", "onNotifyPostFail");
            // A null exception is only logged, and neither callback hears of this failure.
            if (e == null){
                Logger.e("ContentService_Upload", "onNotifyPostFail : message is null");
            } else {
                // On a session expiry with retries allowed, parentId is cleared so that
                // checkSession must refresh it. If retryCount is already 2 or more, the original
                // error is reported and parentId stays empty. The refresh and rerun go on a new
                // thread, so this callback returns without waiting, and failures there go to
                // notifyFailure.
                if (isSessionExpired(e) && retryOnSession) {
                    request.parentId = "";
                    if (retryCount < 2) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if(checkSession(context, request, callback, errorCallback, false)){
                                        doUpload(context, request, chunkSize, readTimeout, writeTimeout, callback, errorCallback,retryOnSession);
                                    }
                                } catch (Exception e1) {
                                    notifyFailure(context, e1, request, callback, errorCallback);
                                }
                            }
                        }).start();
                        return;
                    }
                }
                notifyFailure(context, e, request, callback, errorCallback);
            }
        }

        @Override
        public void onNotifyBeginExecute(String s, String s1, boolean b) {
            android.util.Log.v("ContentService_Upload", "onNotifyBeginExecute");
        }

        @Override
        public void onNotifyPostExecute(String s, String s1, boolean b, Object o) {
            android.util.Log.v("ContentService_Upload", "onNotifyPostExecute");
            // A result arrives as a Dentry, as a JSON string parsed with unknown properties
            // ignored, or as Boolean false for failure. Any other value, including true or null,
            // leaves dentry null and is reported as a failure below. Failure texts here come from
            // getErrorMessage(null), which uses the application context.
            ObjectMapper mapper = new ObjectMapper();
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            Dentry dentry = null;
            try {
                if (o instanceof Dentry) {
                    android.util.Log.e("onNotifyPostExecute", "result is Dentry");
                    dentry = (Dentry) o;
                } else if(o instanceof String){
                    android.util.Log.e("onNotifyPostExecute", "result is String " + o +"---"+o.toString());

                    dentry = mapper.readValue(o.toString(), Dentry.class);
                }
                else{
                    if(o instanceof Boolean && !(Boolean) o){
                        Logger.e("ContentService_Upload", "onNotifyPostExecute result is false");
                        if (errorCallback != null) {
                            errorCallback.onComplete(s, s1, b, new ContentServiceException(getErrorMessage(null)));
                        } else if (callback != null) {
                            callback.onError(s1, getErrorMessage(null), 0);
                        }
                        return;
                    }
                }

                android.util.Log.e("ContentService_Upload", "dentry :" + dentry);
                // Success needs a dentryId. The MD5 is the server's, or else lastMd5 from this
                // instance's latest doUpload. Only callback hears of success, while errorCallback,
                // when set, takes precedence for failures.
                if (dentry != null) {
                    if (dentry.getDentryId() != null) {
                        String dentryId = dentry.getDentryId().toString();
                        String md5 = "";
                        md5 = dentry.getINode().getMd5();
                        if (TextUtils.isEmpty(md5)){
                            md5 = lastMd5;
                        }

                        android.util.Log.e("ContentService_Upload","onNotifyPostExecute : md5 = " + md5);
                        if (callback != null) {
                            callback.onSuccess(s1, dentryId, md5);
                        }
                    } else {
                        Logger.e("ContentService_Upload", "onNotifyPostExecute dentryId is null");
                        if (errorCallback != null) {
                            errorCallback.onComplete(s, s1, b, new ContentServiceException(getErrorMessage(null)));
                        } else if (callback != null) {
                            callback.onError(s1, getErrorMessage(null), 0);
                        }
                    }
                } else {
                    Logger.e("ContentService_Upload", "onNotifyPostExecute dentry is null");
                    if (errorCallback != null) {
                        errorCallback.onComplete(s, s1, b, new ContentServiceException(getErrorMessage(null)));
                    } else if (callback != null) {
                        callback.onError(s1, getErrorMessage(null), 0);
                    }
                }

            } catch (IOException e2) {
                // This IOException can only come from parsing a string result, and it is reported
                // like any other failed result.
                String exceptionMessage = e2.getMessage();
                if (TextUtils.isEmpty(exceptionMessage)){
                    Logger.e("ContentService_Upload", "onNotifyPostExecute IOException : message is null");
                } else {
                    Logger.e("ContentService_Upload", "onNotifyPostExecute IOException : " + exceptionMessage);
                }

                if (errorCallback != null) {
                    errorCallback.onComplete(s, s1, b, new ContentServiceException(getErrorMessage(null)));
                } else if (callback != null) {
                    callback.onError(s1, getErrorMessage(null), 0);
                }
            }
        }
    }
}
