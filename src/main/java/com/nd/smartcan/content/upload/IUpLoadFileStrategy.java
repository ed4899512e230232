package com.nd.smartcan.content.upload;

import android.content.Context;

import java.io.File;

/**
 * Decides whether a file is sent at all.
 */
public interface IUpLoadFileStrategy {

    boolean isShouldUpLoad(Context context, File fileDes);
}
