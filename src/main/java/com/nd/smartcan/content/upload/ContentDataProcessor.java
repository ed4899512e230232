/*
 * Uploads a local file to a server URL and returns the server's reply. If the request parameters
 * carry an "md5" value, it first tries a single quick request and returns its reply when that
 * request succeeds. Otherwise it asks the upload strategy whether the file may be sent, then walks
 * the file in fixed-size byte ranges. Each range is copied to a temporary file by the file helper,
 * posted with chunk metadata, and deleted again. Progress goes to the listener after each accepted
 * range, and after three failed attempts the last recorded exception is thrown.
 */
package com.nd.smartcan.content.upload;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.nd.smartcan.core.restful.ClientResource;
import com.nd.smartcan.core.restful.ResourceException;
import com.nd.smartcan.datatransfer.listener.IDataProcessListenerForAdapter;
import com.nd.smartcan.datatransfer.process.IDataProcessor;
import com.nd.smartcan.frame.exception.DaoException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * cn数据上传Dao
 */
public class ContentDataProcessor implements IDataProcessor {
    /**
     * Both helpers default to GetFileImpl and UpLoadFileStrategyImp and are shared by every call
     * on this instance.
     */
    private static final String TAG = "ContentDataProcessor";
    private Context mContext;
    private IGetFile mIGetFile = new GetFileImpl();
    private IUpLoadFileStrategy mIUpLoadFileStrategy = new UpLoadFileStrategyImp();
    private static final int MAX_RETRY_TIME = 3;
    private static final int DEFAULT_MAX_UPLOAD_LENGTH = 1 * 1024 * 1024;// 默认读取上传文件最大长度
    private static final int DEFAULT_SOCKET_BUFFER_SIZE = 32 * 1024;// 32K
    private static final int DEFAULT_MAX_READ_TIME = 60 * 1000;// 最大的读取超时时间60
    private static final int DEFAULT_MAX_CONNECT_TIME = 10 * 1000;// 最大的连接超时时间10

    /**
     * 上传文件任务处理
     *
     * @param url             url。必填项
     * @param filePath        上传文件路径。必填项
     * @param onUploadListener Upload listener，用于通知上传进度给订阅者
     * @param requestParams   请求参数。必填项
     * @return 返回值
     * @throws Exception 分包失败或重试次数超限时抛出
     */
    @Override
    public final Object processData(String url, String filePath, IDataProcessListenerForAdapter onUploadListener, Object uploadParam, Map<String, Object> requestParams, Object obj) throws Exception {
        // Defaults apply unless an ExtraUploadParam is passed; only its positive values replace
        // them, so zero or negative values keep the defaults.
        int maxUploadLength = DEFAULT_MAX_UPLOAD_LENGTH;
        int maxReadTime = DEFAULT_MAX_READ_TIME;
        int maxConnectTime = DEFAULT_MAX_CONNECT_TIME;
        if (uploadParam != null && uploadParam instanceof ExtraUploadParam) {
            ExtraUploadParam extraUploadParam = (ExtraUploadParam) uploadParam;
            if (extraUploadParam.maxUploadLength > 0) {
                maxUploadLength = extraUploadParam.maxUploadLength;
            }
            if (extraUploadParam.maxConnectTime > 0) {
                maxConnectTime = extraUploadParam.maxConnectTime;
            }

            if (extraUploadParam.readTime > 0) {
                maxReadTime = extraUploadParam.readTime;
            }
        }

        String result = null;
        // Thrown when the retry limit is hit; any later caught exception replaces it, so the
        // caller gets the most recent failure.
        Exception dex = new DaoException(1000, "尝试次数超过三次，返回失败");
        if (requestParams != null && !TextUtils.isEmpty((String) requestParams.get("md5"))) {
            // String.replace swaps every occurrence of "upload" in the URL, not only the last path
            // segment.
            String quickUrl = url.replace("upload", "dentries/actions/quick");
            ClientResource cr = new ClientResource(quickUrl);
            cr.setConnectionTimeout(maxConnectTime);
            cr.setReadTimeout(maxReadTime);
            Iterator<Map.Entry<String, Object>> itr = requestParams.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<String, Object> pair = itr.next();
                cr.addField(pair.getKey(), String.valueOf(pair.getValue()));
            }
            try {
                // Any reply from the quick request is returned at once; only a ResourceException
                // falls through to the chunked upload.
                result = cr.post();
                return result;
            } catch (ResourceException e) {
                Log.d(TAG, e.getMessage());
            }
        }

        int counter = 0;
        Log.d(TAG, "检查是否要上传文件" + filePath);
        File file = new File(filePath);
        if (mIUpLoadFileStrategy.isShouldUpLoad(mContext, file)) {
            long size = file.length();
            // Example: a 2,621,440-byte file with the 1,048,576-byte limit gives 2.5, rounded up
            // to 3 chunks.
            int chunks = (int) Math.ceil(size * 1.0f / maxUploadLength);
            int chunk = 0;
            long lastUpFilePos = 0;
            long endPos;
            // The counter is never reset after a success, so three failed attempts across the
            // whole file end the loop, not three per chunk.
            while (lastUpFilePos < size && counter < MAX_RETRY_TIME) {
                endPos = lastUpFilePos + maxUploadLength;
                // The last range is clamped to the file end: in the 3-chunk example, 2,097,152 +
                // 1,048,576 exceeds 2,621,440, so endPos becomes 2,621,440 and chunkSize is
                // 524,288.
                endPos = endPos > size ? size : endPos;
                Log.d(TAG, "读取上传要上传文件的位置 lastUpFilePos=" + lastUpFilePos + " endPos=" + endPos);
                RandomAccessFile randomAccessFile = null;
                try {
                    // A fresh handle per attempt starts reading at offset 0 until getCopyFile
                    // seeks. If opening fails the handle stays null, and the default GetFileImpl
                    // then returns no copy.
                    randomAccessFile = new RandomAccessFile(filePath, "r");
                } catch (FileNotFoundException e) {
                    Log.e(TAG, e.getMessage());
                    dex = e;
                }

                File copyFile = mIGetFile.getCopyFile(mContext, randomAccessFile, lastUpFilePos, endPos);
                try {
                    if (randomAccessFile != null) {
                        randomAccessFile.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    dex = e;
                }
                Log.d(TAG, "拷贝获取上传上传的文件");
                if (null == copyFile) {
                    // A missing copy aborts the whole upload at once instead of counting a retry.
                    throw new Exception("分包失败，本地存储空间不足");
                }
                Map<String, Object> tempMap = new HashMap<String, Object>();
                // The caller's map is copied so the per-chunk keys added below never leak into it.
                tempMap.putAll(requestParams);
                tempMap.put("file", copyFile);
                tempMap.put("chunks", String.valueOf(chunks));
                tempMap.put("chunk", String.valueOf(chunk));
                tempMap.put("chunkSize", String.valueOf(endPos - lastUpFilePos));
                tempMap.put("size", String.valueOf(size));
                tempMap.put("pos", String.valueOf(lastUpFilePos));
                try {
                    result = upload(url, tempMap, maxConnectTime, maxReadTime);
                } catch (DaoException e) {
                    Log.e(TAG, e.getMessage());
                    dex = e;
                    result = null;
                }

                Log.d(TAG, "上传文件result is " + result);
                try {
                    // A non-empty response without a "message" key counts as success and moves to
                    // the next range. Anything else, a reply that is not JSON too, counts a failed
                    // attempt and retries the same range.
                    if (!TextUtils.isEmpty(result) && !new JSONObject(result).has("message")) {
                        chunk++;
                        lastUpFilePos = endPos;
                        // Reports bytes sent so far against the total, only after a range is
                        // accepted.
                        onUploadListener.onNotifyProgress(lastUpFilePos, size);
                        Log.d(TAG, "上传文件 成功");
                    } else {
                        counter++;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                    dex = e;
                    counter++;
                }

                // 删除临时文件
                mIGetFile.dealWithAfterUpLoad(copyFile);
                Log.d(TAG, "删除临时文件 ");
            }
            if (counter >= MAX_RETRY_TIME) {
                throw dex;
            }
        } else {
            // A rejected file returns Boolean false rather than a reply string or an exception.
            return false;
        }

        // The reply of the last uploaded range is what the caller receives.
        return result;
    }

    /**
     * 执行任务前的处理
     */
    @Override
    public final Object onPreExecute() {
        // No setup is done before the task runs.
        return null;
    }

    /**
     * 在发布前对数据进行最终的处理
     */
    @Override
    public final Object onPostExecute(Object o) {
        // The result passes through unchanged.
        return o;
    }

    /**
     * 请求远程上传文件
     *
     * @param uploadFileUrl      上传路径
     * @param requestParams      请求参数
     * @param maxConnectTime     连接超时时间
     * @param maxReadDataTimeout 读取超时时间
     * @return 上传结果
     */
    private String upload(String uploadFileUrl, Map<String, Object> requestParams, int maxConnectTime, int maxReadDataTimeout) throws DaoException {
        // Values that are File instances are sent as file parts and all others as their
        // String.valueOf text.
        ClientResource cr = new ClientResource(uploadFileUrl);
        cr.setConnectionTimeout(maxConnectTime);
        cr.setReadTimeout(maxReadDataTimeout);
        if (requestParams != null) {
            Iterator<Map.Entry<String, Object>> itr = requestParams.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<String, Object> pair = itr.next();
                if (pair.getValue() instanceof File) {
                    cr.addField(pair.getKey(), (File) pair.getValue());
                } else {
                    cr.addField(pair.getKey(), String.valueOf(pair.getValue()));
                }
            }
        }
        String result;
        try {
            result = cr.post();
        } catch (ResourceException e) {
            Log.e(TAG, "upload, message=" + e.getMessage());
            // The failure is rewrapped as a DaoException so processData's catch counts it as a
            // failed attempt.
            throw new DaoException(e);
        }
        return result;
    }

    /**
     * ContentDataProcessor Constructor
     */
    public ContentDataProcessor(Context context) {
        // The context is passed to the strategy check and to the file helper, which needs it to
        // find a cache directory.
        mContext = context;
    }
}
