/*
 * Copies a byte range of an open file into a new temporary file in the app's cache directory and
 * deletes that file when asked. External cache storage is tried first, then internal cache. Any
 * invalid range, missing directory or I/O failure yields null instead of a file, so callers must
 * check for null.
 */
package com.nd.smartcan.content.upload;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

/**
 * 读取文件对外提供获取文件
 */

public class GetFileImpl implements IGetFile {
    private static final String TAG = "GetFileImpl";

    @Override
    public final boolean dealWithAfterUpLoad(File copyFile) {
        // True only when the file existed and the delete succeeded; null or missing files give
        // false.
        boolean result = false;
        if(null != copyFile && copyFile.exists()){
            result = copyFile.delete();
        }else{
            Log.i(TAG,"copyFile is null or copyFile not exists");
        }
        return result;
    }

    @Override
    public final File getCopyFile(Context context, RandomAccessFile randomFile, long beginCopyPos, long endPos) {
        // 为防止因分包造成数据过大，需要对原始数据进行拷贝，每次读取 限制的数据
        File copyFile = null;

        // Null is returned without touching the disk for a null context or handle, a negative
        // start, a non-positive end, or an empty range.
        if (context == null || randomFile == null) {
            Log.i(TAG, "context or sourceFile is null");
            return copyFile;
        }

        if(beginCopyPos < 0 || endPos <=0){
            Log.i(TAG,"beginCopyPos or endPos is less than zero");
            return copyFile;
        }

        if(beginCopyPos == endPos){
            Log.i(TAG,"beginCopyPos equals to endPos");
            return copyFile;
        }

        try {

            long files_length = randomFile.length();
            // The range must lie inside the source: the start below its length and the end at most
            // its length.
            if(beginCopyPos >= files_length || endPos > files_length){
                Log.i(TAG,"beginCopyPos or endPos larger than source length");
                return copyFile;
            }

            if (beginCopyPos > 0) {
                // With a zero start, reading begins at the handle's current pointer, which is 0
                // for a freshly opened file.
                randomFile.seek(beginCopyPos);
            }

            String desDir = getCacheDir(context);
            if (TextUtils.isEmpty(desDir)) {
                Log.i(TAG , "cannot get destdir for dest file");
                return copyFile;
            }else{
                File desDirFile = new File(desDir);
                if (!desDirFile.exists()) {
                    if(!desDirFile.mkdirs()){
                        return copyFile;
                    }
                }
            }
            // The name comes from the current millisecond; a file left with the same name is
            // deleted first.
            String desFilePath = desDir + "dest_file_" + System.currentTimeMillis();
            File desFile = new File(desFilePath);
            if (desFile.exists()) {
                desFile.delete();
            }
            long copyFileSize = endPos - beginCopyPos;
            int copyBuffer = 4 * 1024;
            byte[] buff = new byte[copyBuffer];

            FileOutputStream desFileOutputStrem = new FileOutputStream(desFilePath);

            try {
                int index=0;
                // Each pass reads up to 4 KB but writes only what the range still needs. Example:
                // a 10,000-byte range writes 4,096, 4,096, then 1,808 bytes. The loop also stops
                // early at end of file.
                while (index < copyFileSize) {
                    int reads = randomFile.read(buff);
                    if (reads == -1) {
                        break;
                    }
                    int nextReadCount = getNextReadCount(copyFileSize, index, copyBuffer);
                    nextReadCount = Math.min(nextReadCount, reads);

                    desFileOutputStrem.write(buff, 0, nextReadCount);
                    index += nextReadCount;
                }
                desFileOutputStrem.flush();
                desFileOutputStrem.close();
            } catch (IOException e) {
                try {
                    desFileOutputStrem.close();
                } catch (IOException ignored) {
                }
                desFile.delete();
                throw e;
            }

            copyFile = new File(desFilePath);

        }catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }

        return copyFile;
    }

    /**
     * Example: totalLen 10,000 and curIndex 8,192 leave 1,808, below 4,096, so 1,808 is returned.
     */
    private int getNextReadCount(long totalLen, int curIndex, int perPackageLen) {
        if (totalLen - curIndex < perPackageLen) {
            return (int) (totalLen - curIndex);
        } else {
            return perPackageLen;
        }
    }

    /**
     * An empty string means no external cache is available: on API level 8 and above the
     * platform's external cache directory is used, and below it a package path under mounted
     * external storage is built.
     */
    private String getSDCardCacheDir(Context context) {
        String sdCardCacheDir = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            if (context.getExternalCacheDir() == null) {
                Log.i(TAG, "ctx.getExternalCacheDir() == null");

            } else {
                sdCardCacheDir = makesureFileSepInTheEnd(context.getExternalCacheDir().getPath());

            }
        } else {
            if (!isSdCardExist()) {
                Log.i(TAG, "!isSdCardExist()");

            } else {
                sdCardCacheDir = String.format(Locale.getDefault(), Environment.getExternalStorageDirectory() + "/Android/data/%s/cache/",
                        context.getPackageName());

            }
        }
        return sdCardCacheDir;
    }

    /**
     * Falls back to the internal cache directory when external storage gives no path.
     */
    private String getCacheDir(Context context) {
        String desDir = getSDCardCacheDir(context);
        if (TextUtils.isEmpty(desDir)) {
            desDir = makesureFileSepInTheEnd(context.getCacheDir().getPath());
        }
        return desDir;
    }

    private boolean isSdCardExist() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * The trailing separator lets callers append a file name directly to the directory path.
     */
    private String makesureFileSepInTheEnd(String path) {
        if (!TextUtils.isEmpty(path) && !path.endsWith(File.separator)) {
            return path + File.separator;
        }
        return path;
    }

}
