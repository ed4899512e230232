package com.nd.contentService;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.nd.smartcan.accountclient.UCManager;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.content.CsManager;
import com.nd.smartcan.datalayer.manager.SdkManager;
import com.nd.smartcan.datatransfer.DataTransfer;
import com.nd.smartcan.datatransfer.DataTransferConfiguration;

import java.io.File;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 这是ContentService的类，操作的入口
 */
public enum ContentService {
	/**
	 * Single enum constant, so all callers share one pool and one set of in-progress lists.
	 */
	instance;

    static final String TAG = "ContentService";
    private static final int MAX_THREAD_COUNT = 20;

    /**
     * One pool of 20 threads serves uploads and downloads together. Extra tasks wait in the queue.
     */
    private ExecutorService mExecutorService = Executors.newFixedThreadPool(MAX_THREAD_COUNT);

    /**
     * Keys of transfers in flight: uploads by absolute file path, downloads by URL. Vector is used
     * because tasks remove entries from pool threads while callers add from their own thread.
     */
    private Vector<String> mUploadingFiles = new Vector<String>();
    private Vector<String> mDownloadingFiles = new Vector<String>();

    /**
     * 上传
     */
    public void doUpload(final Context context , final TransferEntity entity,final TransferListener listener) throws ContentServiceException {
        doUpload(context, entity, listener, null);
    }
    public void doUpload(final Context context , final TransferEntity entity, final TransferListener listener,
                         final CompletionCallback cb) throws ContentServiceException {
        // -1 is passed for every timeout the caller did not give.
        doUpload(context, entity, -1, -1, listener, cb);
    }

    public void doUpload(final Context context , final TransferEntity entity,
                         final int connTimeOut, final int writeTimeOut,
                         final TransferListener listener, final CompletionCallback cb) throws ContentServiceException {
        doUpload(context, entity, connTimeOut, writeTimeOut, -1, listener, cb, false);
    }

    /**
     * 上传文件
     * @param context  Application Context
     * @param entity  TransferEntity
     * @param connTimeOut connTimeOut
     * @param writeTimeOut writeTimeOut
     * @param timeOut timeOut
     * @param listener  TransferListener
     * @param cb  CompletionCallback
     * @param retryOnSession  retryOnSession
     * @throws ContentServiceException
     */
    public void doUpload(final Context context , final TransferEntity entity,
                         final int connTimeOut, final int writeTimeOut, final int timeOut,
                         final TransferListener listener, final CompletionCallback cb, final boolean retryOnSession) throws ContentServiceException {
        if (entity == null) {
            Logger.e(TAG, "ContentService doUpload : uploadEntity is null");
            throw new ContentServiceException(SdkManager.sharedManager().getApp()
                    .getApplicationContext().
                            getString(R.string.contentservicesdk_upload_file_is_empty));
        }
        final File f = entity.file;
		// An upload is accepted when the local file is readable and non-empty, or when remoteUrl
		// is set.
		if ((f == null || !f.exists() || f.length() == 0 || !f.canRead())
				&& TextUtils.isEmpty(entity.remoteUrl)) {
			Logger.e(TAG, "ContentService doUpload : file is empty");
            throw new ContentServiceException(
                    SdkManager.sharedManager().getApp()
                            .getApplicationContext()
                            .getString(R.string.contentservicesdk_upload_info_is_empty));
		}
		// Without a file the remoteUrl is the key.
		final String path = f != null ? f.getAbsolutePath() : entity.remoteUrl;
		// A path already in flight is not submitted again. The duplicate is reported to cb if set,
		// else to listener, else thrown.
		final boolean busy;
		synchronized (mUploadingFiles) {
			busy = mUploadingFiles.contains(path);
			if (!busy) {
				mUploadingFiles.add(path);
			}
		}
		if (busy) {
            String msg = String.format(
                    SdkManager.sharedManager().getApp().getApplicationContext()
                            .getString(R.string.contentservicesdk_is_uploading),
                    path);
            if (cb != null) {
                cb.onComplete("", path, false, new ContentServiceException(msg));
            } else {
                if (listener == null) {
                    Logger.e(TAG, "ContentService doUpload : listener is null");
                    throw new ContentServiceException(msg);
                }else {
                    listener.onError(path, msg, 0);
                }
            }
        } else {
            // Added above, before submit, so a second call made before the task starts still sees
            // the path as busy.

            mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    // The uploader takes (chunkSize, readTimeout, writeTimeout): no chunk size is
                    // given here (-1: its default), and it has no connect time-out.
                    new ContentUploader()
                            .upload(context, entity, -1, timeOut, writeTimeOut, listener, cb,
                                    retryOnSession);
                    // Runs after upload() returns, which frees the path for a new upload.
                    mUploadingFiles.remove(path);
                }
            });
        }
    }

    //下载
    public void doDownload(final String relativeUrl, final String serviceName, final int sessionId,
                           final File savePath,final TransferListener listener) throws ContentServiceException {
        doDownload(relativeUrl, serviceName, sessionId, savePath, listener, null);
    }

    public void doDownload(final String relativeUrl, final String serviceName, final int sessionId,
                           final File savePath,final TransferListener listener, final CompletionCallback cb) throws ContentServiceException {
        if (TextUtils.isEmpty(relativeUrl)) {
            throw new ContentServiceException(
                    SdkManager.sharedManager().getApp()
                            .getApplicationContext()
                            .getString(R.string.contentservicesdk_download_fail_url_empty));
        }

        if (savePath == null) {
            throw new ContentServiceException(
                    SdkManager.sharedManager().getApp()
                            .getApplicationContext()
                            .getString(R.string.contentservicesdk_download_fail_file_empty));
        }

        // Same key rule as uploads, but keyed by relativeUrl. A duplicate is reported and the
        // method returns here without a second task.
        if (mDownloadingFiles.contains(relativeUrl)) {
            String msg = String.format(
                    SdkManager.sharedManager().getApp().getApplicationContext().
                            getString(R.string.contentservicesdk_is_downloading), relativeUrl);
            if (cb == null) {
                if (listener == null) {
                    throw new ContentServiceException(msg);
                }else {
                    listener.onError(relativeUrl, msg, 0);
                    return;
                }
            } else {
                cb.onComplete(relativeUrl, "", true, new ContentServiceException(msg));
                return;
            }

        }

        mDownloadingFiles.add(relativeUrl);
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                DownloadTask task = new DownloadTask();
                task.download(relativeUrl, serviceName, sessionId,
                        null, savePath.getAbsolutePath(), listener, cb);

                mDownloadingFiles.remove(relativeUrl);
            }
        });
    }

	/**
	 * 下载文件
	 *
	 * @param context
	 *            Application Context
	 * @param entity
	 *            TransferEntity
	 * @param listener
	 *            TransferListener
     * @param cb
     *            CompletionCallback, used in preference to the listener when set
	 * @throws ContentServiceException
	 */
	public void doDownload(final Context context, final TransferEntity entity,
                           final TransferListener listener, final CompletionCallback cb)
			throws ContentServiceException {
        if (context == null) {
            throw new ContentServiceException("Context is null");
        }
        if (entity == null) {
            throw new ContentServiceException("entity is null");
        }

		if (TextUtils.isEmpty(entity.url) || TextUtils.isEmpty(entity.fileName)) {
            throw new ContentServiceException(context.
                    getString(R.string.contentservicesdk_download_fail_url_empty));
        }

		if (entity.file == null) {
            throw new ContentServiceException(context.
                    getString(R.string.contentservicesdk_download_fail_file_empty));
        }

		// Keyed by entity.url, the same list that relativeUrl downloads use, so both download
		// forms block each other on an equal string.
		if (mDownloadingFiles.contains(entity.url)) {
            String msg = String.format(
                    context.getString(R.string.contentservicesdk_is_downloading), entity.url);
			if (cb == null) {
                if (listener == null) {
                    throw new ContentServiceException(msg);
                }else {
                    listener.onError(entity.url, msg, 0);
                    return;
                }
            } else {
                cb.onComplete(entity.url, "", true, new ContentServiceException(msg));
                return;
            }

        }

        mDownloadingFiles.add(entity.url);
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                DownloadTask task = new DownloadTask();
                task.downloadEntity(context, entity, listener, cb);

                mDownloadingFiles.remove(entity.url);
            }
        });
    }

    /**
     * fileOrUrl must be the absolute path used as the key in doUpload.
     */
    public boolean isUploading(String fileOrUrl) {
        return mUploadingFiles.contains(fileOrUrl);
    }

    /**
     * fileOrUrl must be the relativeUrl or entity.url used as the key when the download started.
     */
    public boolean isDownload(String fileOrUrl) {
        return mDownloadingFiles.contains(fileOrUrl);
    }

    /**
     * DataTransfer is configured only on its first init. CsManager.initialize() runs on every
     * call.
     */
    public void initDentry(Handler handler, Context context){
        if(! DataTransfer.getInstance().isInited()) {
            DataTransferConfiguration configuration = new DataTransferConfiguration.Builder(context)
                    .handler(handler).fileUpLoader(null).build();
            DataTransfer.getInstance().init(configuration);
        }
        CsManager.initialize();
    }

    /**
     * 根据请求尺寸得到图片的尺寸
     * @param w 请求尺寸
     * @return 图片的尺寸
     */
    public int getImageSize(int w) {
        int size = 0;
        if (w <= 0) {//如果没有指定尺寸
            size = CsManager.CS_FILE_SIZE.SIZE_80.getSize();
        } else {
            int[] sizes = {
                    CsManager.CS_FILE_SIZE.SIZE_80.getSize(),
                    CsManager.CS_FILE_SIZE.SIZE_120.getSize(),
                    CsManager.CS_FILE_SIZE.SIZE_160.getSize(),
                    CsManager.CS_FILE_SIZE.SIZE_240.getSize(),
                    CsManager.CS_FILE_SIZE.SIZE_320.getSize(),
                    CsManager.CS_FILE_SIZE.SIZE_480.getSize(),
                    CsManager.CS_FILE_SIZE.SIZE_640.getSize(),
                    CsManager.CS_FILE_SIZE.SIZE_960.getSize(),
            };
            // Picks the smallest listed size not below w, else the largest. For example, a request
            // between SIZE_160 and SIZE_240 yields SIZE_240's size.
            for (int i = 0, length = sizes.length; i < length; ++i) {
                if (sizes[i] >= w || i == sizes.length - 1) {//如果图片尺寸大于请求尺寸，或者遍历最后一个尺寸
                    size = sizes[i];
                    break;
                }
            }

            // Only the literal values 80 to 960 map back to an enum size. Any other value falls to
            // SIZE_80.
            switch (size) {
                case 80:
                    size = CsManager.CS_FILE_SIZE.SIZE_80.getSize();
                    break;
                case 120:
                    size = CsManager.CS_FILE_SIZE.SIZE_120.getSize();
                    break;
                case 160:
                    size = CsManager.CS_FILE_SIZE.SIZE_160.getSize();
                    break;
                case 240:
                    size = CsManager.CS_FILE_SIZE.SIZE_240.getSize();
                    break;
                case 320:
                    size = CsManager.CS_FILE_SIZE.SIZE_320.getSize();
                    break;
                case 480:
                    size = CsManager.CS_FILE_SIZE.SIZE_480.getSize();
                    break;
                case 640:
                    size = CsManager.CS_FILE_SIZE.SIZE_640.getSize();
                    break;
                case 960:
                    size = CsManager.CS_FILE_SIZE.SIZE_960.getSize();
                    break;
                default:
                    size = CsManager.CS_FILE_SIZE.SIZE_80.getSize();
            }
        }
        return size;
    }

    /**
     * 根据请求尺寸得到图片的尺寸枚举
     * @param w 请求尺寸
     * @return 图片尺寸枚举
     */
    public CsManager.CS_FILE_SIZE getImageSizeEnum(int w) {
        // w <= 0 yields SIZE_960 here, while getImageSize gives SIZE_80 for the same input.
        CsManager.CS_FILE_SIZE size = CsManager.CS_FILE_SIZE.SIZE_960;
        if (w > 0) {//如果允许本身有尺寸
            int[] sizes = {
                    CsManager.CS_FILE_SIZE.SIZE_80.getSize(),
                    CsManager.CS_FILE_SIZE.SIZE_120.getSize(),
                    CsManager.CS_FILE_SIZE.SIZE_160.getSize(),
                    CsManager.CS_FILE_SIZE.SIZE_240.getSize(),
                    CsManager.CS_FILE_SIZE.SIZE_320.getSize(),
                    CsManager.CS_FILE_SIZE.SIZE_480.getSize(),
                    CsManager.CS_FILE_SIZE.SIZE_640.getSize(),
                    CsManager.CS_FILE_SIZE.SIZE_960.getSize(),
            };
            int s = 0;
            for (int i = 0, length = sizes.length; i < length; ++i) {
                if (sizes[i] >= w || i == sizes.length - 1) {//如果图片尺寸大于请求尺寸，或者遍历最后一个尺寸
                    s = sizes[i];
                    break;
                }
            }

            switch (s) {
                case 80:
                    size = CsManager.CS_FILE_SIZE.SIZE_80;
                    break;
                case 120:
                    size = CsManager.CS_FILE_SIZE.SIZE_120;
                    break;
                case 160:
                    size = CsManager.CS_FILE_SIZE.SIZE_160;
                    break;
                case 240:
                    size = CsManager.CS_FILE_SIZE.SIZE_240;
                    break;
                case 320:
                    size = CsManager.CS_FILE_SIZE.SIZE_320;
                    break;
                case 480:
                    size = CsManager.CS_FILE_SIZE.SIZE_480;
                    break;
                case 640:
                    size = CsManager.CS_FILE_SIZE.SIZE_640;
                    break;
                // Covers 960 and any value not matched above.
                default:
                    size = CsManager.CS_FILE_SIZE.SIZE_960;
            }
        }
        return size;
    }

    /**
     * Builds "?size=N" for the first query parameter or "&size=N" otherwise. Returns "" when w <=
     * 0 or when anything throws.
     */
    public String getImageSizeParam(int w, boolean isFirst) {
        String sizeParam = "";
        if (w <= 0) {//没有指定尺寸
            return sizeParam;
        }

        try {
            int s = getImageSize(w);
            if (isFirst) {
                sizeParam = "?" + String.format("size=%d", s);
            } else {
                sizeParam = "&" + String.format("size=%d", s);
            }
        } catch (Exception e) {}

        return sizeParam;
    }
    public String getDownloadFileUrl(String fileId) {
      return CsManager.getDownCsUrlByRangeDen(fileId);
    }
    public String getDownloadPictureUrl(String fileId, CsManager.CS_FILE_SIZE fileSize) {
      return CsManager.getDownCsUrlByRangeDen(fileId, fileSize, null);
    }
    public String getDownloadPictureUrl(String fileId, int w) {
      return CsManager.getDownCsUrlByRangeDen(fileId, this.getImageSizeEnum(w), null);
    }
    public String getUserAvatarUrl(String uid, int w) {
        if (!TextUtils.isEmpty(uid)) {
            // uid must parse as a long. An empty uid returns null.
            return UCManager.getInstance().getAvatarWithUid(Long.valueOf(uid), null, w);
        }
        return null;
    }
  }
