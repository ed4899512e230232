/*
 * Reports total and free space for the SD card directory given by StoragePaths and for the
 * internal data partition. Each method builds a StatFs for the path and multiplies a block count
 * by the block size. The String variants pass the byte count to FileUtils2.formatFileSize, while
 * the Val and Long variants return raw bytes. Free space uses getAvailableBlocks, which counts the
 * blocks open to ordinary apps, not every free block.
 */
package com.nd.pad.icr.utils;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.nd.pad.icr.model.StoragePaths;

import java.io.File;

/**
 * 用于获取各种存储大小，包括SD卡，ROM
 */
public final class StorageInfo {
    /**
     * 受保护的构造方法，防止工具类被意外实例化
     */
    private StorageInfo() {
    }

    /**
     * 获取SD卡总大小
     * 
     * @return SD卡总大小的格式化字符串
     */
    public static String getSDTotalSize() {
    	File path = new File(StoragePaths.getSdCardDir());
        StatFs st = new StatFs(path.getPath());
        long blockSize = st.getBlockSize();
        // blockSize is a long, so the int block count is widened before multiplying and the
        // product cannot overflow. For example, 1,000,000 blocks of 4096 bytes gives 4,096,000,000
        // bytes, which is above the int range.
        long totalPartionSize = st.getBlockCount() * blockSize;

        return FileUtils2.formatFileSize(totalPartionSize);
    }

    /**
     * 获取SD卡总存储空间
     * 
     * @return SD卡总存储空间
     */
    public static long getSDTotalSizeVal() {
    	File path = new File(StoragePaths.getSdCardDir());
        StatFs st = new StatFs(path.getPath());
        long blockSize = st.getBlockSize();
        long totalPartionSize = st.getBlockCount() * blockSize;

        return totalPartionSize;
    }

    /**
     * 获SD卡可用存储空间的格式化字符串
     * 
     * @return SD卡可用存储空间的格式化字符串
     */
    public static String getSDAvailableSize() {
    	File path = new File(StoragePaths.getSdCardDir());
        StatFs st = new StatFs(path.getPath());
        long blockSize = st.getBlockSize();
        long availableBlocks = st.getAvailableBlocks();
        // Both factors are longs, so the product of free blocks and block size is computed in 64
        // bits.
        long availablePartionSize = availableBlocks * blockSize;

        return FileUtils2.formatFileSize(availablePartionSize);
    }

    /**
     * 获SD卡可用存储空间长整型数据
     * 
     * @return SD卡可用存储空间长整型数据
     */
    public static long getSDAvailableSizeVal() {
    	File path = new File(StoragePaths.getSdCardDir());
        StatFs st = new StatFs(path.getPath());
        long blockSize = st.getBlockSize();
        long availableBlocks = st.getAvailableBlocks();
        long availablePartionSize = availableBlocks * blockSize;

        return availablePartionSize;
    }

    /**
     * 获取ROM的总空间
     * 
     * @return ROM的总空间
     */
    public static String getRomTotalSize() {
        // Environment.getDataDirectory points at the internal data partition, which is the source
        // of the ROM figures.
        File path = Environment.getDataDirectory();
        StatFs st = new StatFs(path.getPath());
        long blockSize = st.getBlockSize();
        long totalPartionSize = st.getBlockCount() * blockSize;
        
        return FileUtils2.formatFileSize(totalPartionSize);
    }

    /**
     * 获取ROM的可用空间
     * 
     * @return ROM的可用空间
     */
    public static String getRomAvailableSize() {
        File path = Environment.getDataDirectory();
        StatFs st = new StatFs(path.getPath());
        long blockSize = st.getBlockSize();
        long availableBlocks = st.getAvailableBlocks();
        long availablePartionSize = availableBlocks * blockSize;

        return FileUtils2.formatFileSize(availablePartionSize);
    }
    
	/**
	 * 获取SDCard的可用空间，统一了Android 4.3以下和Android 4.3及以上的区别
	 * 
	 * @return SDCard的可用空间大小
	 */
	public static long getSDAvailableSizeLong() {
		long availablePartionSize = 0;
		File path = new File(StoragePaths.getSdCardDir());
		StatFs st = new StatFs(path.getPath());
		
		long blockSize, availableBlocks;
		// getBlockSizeLong and getAvailableBlocksLong exist only from API 18, which is the first
		// level above JELLY_BEAN_MR1. Older devices fall back to the int getters, widened to long.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
	        blockSize = st.getBlockSizeLong();
	        availableBlocks = st.getAvailableBlocksLong();
		} else {
	        blockSize = st.getBlockSize();
	        availableBlocks = st.getAvailableBlocks();
		}
		
		// The result is in bytes. VrResourceCleaner compares it with its 500 MiB and 1000 MiB
		// limits.
		availablePartionSize = availableBlocks * blockSize;
		
		return availablePartionSize;
	}
}
