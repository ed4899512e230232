/*
 * Gathers the fixed settings an engine is created with: the callback handler, a downloader made by
 * the factory, the builder's uploader and a task executor from the factory. The Builder collects
 * the optional parts, and build() turns them into a configuration whose fields no longer change.
 */
package com.nd.smartcan.datatransfer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nd.smartcan.datatransfer.assist.QueueProcessingType;
import com.nd.smartcan.datatransfer.download.IFileDownloader;
import com.nd.smartcan.datatransfer.upload.IFileUpLoader;

import java.util.concurrent.Executor;

/**
 * Engine settings: the handler the listeners are called on, the default downloader and uploader,
 * and the executor the tasks run on.
 */
public final class DataTransferConfiguration {

    private static final int DEFAULT_THREAD_POOL_SIZE = 3;

    final Handler handler;
    final IFileDownloader mIFileDownloader;
    final IFileUpLoader mIFileUpLoader;
    final Executor taskExecutor;

    private DataTransferConfiguration(Builder builder) {
        // Falls back to a handler on the main looper when the builder set none.
        handler = builder.handler != null ? builder.handler : new Handler(Looper.getMainLooper());
        // The builder offers no way to choose another downloader, so the factory's is always used.
        mIFileDownloader = DefaultConfigurationFactory.createIFileDownloader(builder.context);
        // Null when fileUpLoader() was never called.
        mIFileUpLoader = builder.fileUpLoader;
        // Pool size 3, FIFO queue order, and a priority one below normal: NORM_PRIORITY 5 minus 1
        // gives 4 on Java's 1 to 10 scale.
        taskExecutor = DefaultConfigurationFactory.createExecutor(DEFAULT_THREAD_POOL_SIZE,
                Thread.NORM_PRIORITY - 1, QueueProcessingType.FIFO);
    }

    public static class Builder {
        private final Context context;
        private Handler handler;
        private IFileUpLoader fileUpLoader;

        public Builder(Context context) {
            // Keeps the application context, so the builder does not hold on to an Activity that
            // is passed in.
            this.context = context.getApplicationContext();
        }

        public Builder handler(Handler handler) {
            this.handler = handler;
            return this;
        }

        public Builder fileUpLoader(IFileUpLoader fileUpLoader) {
            this.fileUpLoader = fileUpLoader;
            return this;
        }

        public DataTransferConfiguration build() {
            return new DataTransferConfiguration(this);
        }
    }
}
