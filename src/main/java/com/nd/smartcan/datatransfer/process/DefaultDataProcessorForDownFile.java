/*
 * Downloads a url into a sibling ".tmp" file so that an interrupted download can resume.
 * processData gets a downloader from the listener and compares the bytes already in the temp file
 * with the reported total. When some bytes remain, it re-requests with a Range header and then
 * copies the stream chunk by chunk. The listener's stop and pause flags are checked before the
 * request and before every read. Pause keeps the temp file, stop deletes it, and a finished copy
 * is renamed onto the target path.
 */
package com.nd.smartcan.datatransfer.process;

import android.util.Log;

import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datatransfer.assist.ContentLengthInputStream;
import com.nd.smartcan.datatransfer.listener.IDataProcessListenerForAdapter;
import com.nd.smartcan.datatransfer.utils.FileUtils;
import com.nd.smartcan.datatransfer.utils.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 默认的数据处理器，将下载的数据写入文件（通过临时文件支持断点续传）
 */
public class DefaultDataProcessorForDownFile implements IDataProcessor {

    private static final String TAG = "DefaultDataProcessorForDownFile";

    /** Suffix for the temp image file */
    private static final String TEMP_IMAGE_POSTFIX = ".tmp";

    private static final int CHUNK_SIZE = 32768;

    /**
     * Every read goes through this 1 KB buffer, so each loop pass moves at most 1024 bytes and
     * makes one progress callback.
     */
    private byte[] mFileIOBuffer = new byte[1024];
    private static final int DEFAULT_SOCKET_BUFFER_SIZE = 32 * 1024; // 32Kb

    /**
     * 下载数据并写入文件
     *
     * @param url       下载URL
     * @param filePath  存储的文件路径
     * @param listener  进度监听回调
     * @param extra     额外的创建参数
     * @param headers   请求头
     * @param extra2    额外参数
     * @return          下载完成的文件，任务被暂停或终止时返回null
     * @throws java.io.IOException
     */
    @Override
    public Object processData(String url, String filePath, IDataProcessListenerForAdapter listener, Object extra, Map<String, Object> headers, Object extra2) throws IOException {
        File result = null;
        ContentLengthInputStream is = null;
        OutputStream os = null;
        File file = new File(filePath);
        File temp = new File(file.getAbsolutePath() + TEMP_IMAGE_POSTFIX);
        // Captured once before any deletion, so it stays true even after a stale temp file is
        // removed below.
        boolean lbExists = null != temp && temp.exists() && temp.isFile();
        boolean bCopied = true;

        try {

            if(listener.isStop()) {
                Logger.w(TAG, "还没有开始下载检查发现，任务被终止---------------");
                return result;
            }
            if(listener.isPause()) {
                Logger.w(TAG, "还没有开始下载检查发现，任务被暂停---------------");
                return result;
            }
            long current = 0;
            long total = 0;
            
            is = listener.getDecodeFile().getStream(url, extra, headers);
					
					if(is != null) {
					  // total stays 0 when no stream is returned, and then any existing temp file
					  // counts as complete and is deleted below.
					  total = is.availableLong();
					}

            if (lbExists) {
                current = temp.length();
                // A temp file at least as long as total cannot be resumed, so it is discarded.
                // With a total of 10000, a 4096-byte temp file resumes from 4096, while a
                // 10000-byte one restarts from 0.
                if (current >= total) {
                    temp.delete();
                    current = 0;
                }
            }

            // 重新请求服务，并使用断点续传
            if(current > 0) {
                Log.i("scj", "断点续传从{" + current +"}下载" + url);
                // Example: 4096 bytes on disk gives "bytes=4096-". The Range entry goes into a copy,
                // so the caller's headers map does not keep it after the call.
                String range = "bytes=" + current + '-';
                Log.i("scj", "requesting byte range " + range);
                if(null == headers) {
                    headers = new HashMap<String, Object>();
                } else {
                    headers = new HashMap<String, Object>(headers);
                }
                headers.put("Range", range);
                //clean
                is.close();
                //重新请求
                is = listener.getDecodeFile().getStream(url, extra, headers);
            }
            os = FileUtils.openOutput(temp, lbExists, DEFAULT_SOCKET_BUFFER_SIZE);

            if(os != null && is != null) {
                // Stop and pause are checked before every read, so a pause takes effect within one
                // 1 KB chunk.
                while (!listener.isStop() && !listener.isPause()) {
                    int len = -1;

                    if((len = is.read(mFileIOBuffer)) > 0) {
                        os.write(mFileIOBuffer, 0, len);
                        current = current + len;
                        // current includes the resumed bytes, so after resuming at 4096 the first
                        // full read reports 5120 of 10000.
                        listener.onNotifyProgress(current, total);
                    } else {
                        break;
                    }
                }
            }

            // The existing target file is deleted before the outcome is known, so after a pause or
            // stop the old file at filePath is gone.
            if (file.exists() && file.isFile()) {
                file.delete();
            }
            os.flush();
            // Pause leaves the partial temp file for a later resume with Range, and stop deletes
            // it. Only the remaining case moves temp onto file and returns it.
            if(listener.isPause()) {
                bCopied = false;
                Logger.w(TAG, "下载检查发现，任务被暂停，不会删除临时文件---------------");
            } else if(listener.isStop()) {
                bCopied = false;
                Logger.w(TAG, "下载检查发现，任务被终止---------------");
                if(temp.exists() && temp.isFile()) {
                    temp.delete();
                }
            } else {
                temp.renameTo(file);
            }
            if (bCopied) {
                result = file;
            }

        } catch (IOException ex){
            Logger.w(TAG, "processData:" + ex.getMessage());
            throw ex;
        } finally {
            IoUtils.closeSilently(os);
            IoUtils.closeSilently(is);
        }

        return result;
    }

    private void writeFile(IDataProcessListenerForAdapter listener, OutputStream fos, ContentLengthInputStream is, long current, long total) throws IOException {
        if(fos == null || is == null) {
            return;
        }

        int readLen = -1;

        while ((readLen = is.read(mFileIOBuffer)) > 0) {
            fos.write(mFileIOBuffer, 0, readLen);
            current = current + readLen;
            listener.onNotifyProgress(current, total);
        }
    }


    /**
     * 下载之前做什么事
     * @return null
     */
    @Override
    public Object onPreExecute() {
        return null;
    }

    /**
     * 下载之后做什么事
     * @param obj       下载结果
     * @return ：        下载后的结果，返回参数
     */
    @Override
    public Object onPostExecute(Object obj) {
        return obj;
    }


}
