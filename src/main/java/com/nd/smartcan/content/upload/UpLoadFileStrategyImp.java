/*
 * Decides whether a file may be uploaded: it must be non-null, have a positive length, be a
 * regular file and be readable. Any failed check logs the reason and returns false.
 */
package com.nd.smartcan.content.upload;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * 上传文件实现策略
 */
public class UpLoadFileStrategyImp implements IUpLoadFileStrategy {
    private final static String TAG = "UpLoadFileStrategyImp";

    @Override
    public final boolean isShouldUpLoad(Context context, File fileDes) {
        boolean result = false;
        if(null == fileDes ){
            Log.e(TAG,"文件策略检查，发现文件是null");
            return result;
        }
        // File.length returns 0 for a path that does not exist, so missing files are rejected here
        // before the isFile check.
        if(fileDes.length() <= 0){
            Log.e(TAG,"文件策略检查，发现文件是空");
            return result;
        }

        if(!fileDes.isFile()){
            Log.e(TAG, "文件策略检查，发现不是一个文件");
            return result;
        }

        if(!fileDes.canRead()){
            Log.e(TAG, "文件策略检查，发现文件不可读");
            return result;
        }
        result = true;
        return result;
    }
}
