package com.nd.smartcan.content.upload;

import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * Gives the upload one chunk of the source at a time, as a file of its own, and disposes of it
 * after the chunk is sent.
 */
public interface IGetFile {

    /**
     * @return a file holding the bytes from beginCopyPos up to endPos, or null when none can be made
     */
    File getCopyFile(Context context, RandomAccessFile randomFile, long beginCopyPos, long endPos);

    boolean dealWithAfterUpLoad(File copyFile);
}
