/*
 * Names Universal Image Loader disk-cache files by passing each image URI to
 * FileUtils2.getCacheFileName and returning its result unchanged.
 */
package com.nd.pad.icr.utils;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

/**
 * 缓存文件命名生产
 */
public class CacheFileNameGenerator implements FileNameGenerator {

	@Override
	public String generate(final String imageUri) {
	    
		return FileUtils2.getCacheFileName(imageUri);
	}
}
