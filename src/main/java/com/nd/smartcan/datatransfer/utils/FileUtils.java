package com.nd.smartcan.datatransfer.utils;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * File helpers of the transfer engine.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * @return the external storage root, or null when no storage is mounted.
     */
    public static File getSDPath() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory();
        }
        return null;
    }

    /**
     * Opens file for writing, appending or from the start, buffered by bufferSize bytes.
     */
    public static OutputStream openOutput(File file, boolean append, int bufferSize) throws FileNotFoundException {
        return new BufferedOutputStream(new FileOutputStream(file, append), bufferSize);
    }
}
