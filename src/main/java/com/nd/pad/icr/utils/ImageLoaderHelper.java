/*
 * Builds a Universal Image Loader configuration and installs it on the shared ImageLoader
 * instance. Its disk cache is a CacheFileDiskCache rooted at StoragePaths.imageCacheDir, so cached
 * images are grouped by their classid query value. initImageLoader must run before
 * ImageLoader.getInstance() is used to show images.
 */
package com.nd.pad.icr.utils;

import android.content.Context;

import com.nd.pad.icr.model.StoragePaths;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;

/**
 * Image Loader辅助类
 *
 * 用于和{@link com.nostra13.universalimageloader.cache.disc.DiskCache}相关的设置
 */
public final class ImageLoaderHelper {

    private ImageLoaderHelper() {
        // Hidden
    }

    /**
     * 初始化 {@link ImageLoader}
     *
     * 使用当前设置的
     * <ul>
     * <li>{@link com.nostra13.universalimageloader.cache.memory.MemoryCache}：{@link LRULimitedMemoryCache}(2 Mb)</li>
     * <li>{@link com.nostra13.universalimageloader.cache.disc.DiskCache}：{@link CacheFileDiskCache}</li>
     * </ul>
     *
     * @param context context
     */
    public static void initImageLoader(Context context) {
        // 获取File对象，指向缓存目录
        File cacheFolderFile = new File(StoragePaths.imageCacheDir);

        // Decoded bitmaps are capped at 90x150 px with one size per image, inside a 2 MB LRU
        // memory cache. Ten threads at NORM_PRIORITY - 2 (3) take the newest request first (LIFO),
        // and downloads time out after 5 s to connect and 30 s to read. No reserve directory is
        // passed, so a failed mkdirs in CacheFileDiskCache is not redirected.
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheExtraOptions(90, 150)
                .threadPoolSize(10)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LRULimitedMemoryCache(2 * 1024 * 1024))
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCacheFileCount(200)
                .diskCache(new CacheFileDiskCache(cacheFolderFile, null, new CacheFileNameGenerator()))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .imageDownloader(new BaseImageDownloader(context, 5 * 1000, 30 * 1000));

        if (IcrLog.isDebugLogOpen()) {
            configBuilder.writeDebugLogs();
        }
        ImageLoaderConfiguration config = configBuilder.build();

        // 初始化ImageLoader
        ImageLoader.getInstance().init(config);
    }
}
