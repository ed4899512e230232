/*
 * Builds the app's fixed directory paths under external storage once, when the class loads, and
 * creates those directories on request. Every constant derives from appRootDir, which calls
 * getSdCardDir during static initialization. The paths therefore reflect the storage directory as
 * it was when the class first loaded.
 */
package com.nd.pad.icr.model;

import android.content.Context;
import android.os.Environment;

import com.nd.pad.icr.utils.FileUtils2;

import java.io.IOException;

/**
 * Every path hangs off the external storage ("/sdcard" on the pad); for example, downloadDir is
 * "/sdcard/com.nd.pad.icr/Download".
 */
public final class StoragePaths {
	
    /** The Constant appRootDir. */ 
    public static final String appRootDir = getSdCardDir() + "/com.nd.pad.icr";

    public static final String downloadDir = appRootDir + "/Download";

    public static final String h5Dir = appRootDir + "/h5";
    
    public static final String logDir = appRootDir + "/log";
    
    public static final String updateDir = appRootDir + "/update/";
    
    public static final String imageCacheDir = appRootDir + "/imagecache";
    
    /**
     * Names the same directory as logDir, only with a trailing slash, the form updateDir also
     * uses.
     */
    public static final String logDirTrailing = appRootDir + "/log/";
    
    public static String getSdCardDir(){
    	return Environment.getExternalStorageDirectory().getPath();
    }
    
    /**
     * Instantiates a new storage paths.
     */
    private StoragePaths() {
    }
    
    /**
     * Creates appRootDir before its children so each parent exists first. An IOException is only
     * printed, and the directories after the one that failed are not attempted.
     */
    public static void createAppDirectories(Context context) {
        try {
            FileUtils2.createDirectory(appRootDir);
            FileUtils2.createDirectory(downloadDir);
            FileUtils2.createDirectory(h5Dir);
            FileUtils2.createDirectory(logDir);
            FileUtils2.createDirectory(updateDir);            
            FileUtils2.createDirectory(imageCacheDir);
            FileUtils2.createDirectory(logDirTrailing);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
