/*
 * Places Universal Image Loader disk-cache files into subfolders chosen per image. getFile names
 * the file from the URI without its query and reads the classid query value through
 * parseQueryParams and extractQuery. That value becomes a subfolder of cacheDir only when
 * isWithinDir confirms its canonical path stays inside cacheDir. Missing folders are created on
 * demand, and reserveCacheDir is the fallback when creation fails.
 */
package com.nd.pad.icr.utils;

import com.nostra13.universalimageloader.cache.disc.impl.BaseDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 用于图片加载功能的disk cache
 *
 * 根据图片url地址中的classid参数，将缓存文件放入相应的子目录中
 *
 */
public class CacheFileDiskCache extends BaseDiskCache {

    /**
     * Constructor
     *
     * @param cacheDir
     *            Directory for file caching
     */
    public CacheFileDiskCache(File cacheDir) {
        super(cacheDir);
    }

    /**
     * Constructor
     *
     * @param cacheDir
     *            Directory for file caching
     * @param reserveCacheDir
     *            null-ok; Reserve directory for file caching. It's used when
     *            the primary directory isn't available.
     */
    public CacheFileDiskCache(File cacheDir, File reserveCacheDir) {
        super(cacheDir, reserveCacheDir);
    }

    /**
     * Constructor
     *
     * @param cacheDir
     *            Directory for file caching
     * @param reserveCacheDir
     *            null-ok; Reserve directory for file caching. It's used when
     *            the primary directory isn't available.
     * @param fileNameGenerator
     *            {@linkplain FileNameGenerator Name generator} for cached files
     */
    public CacheFileDiskCache(File cacheDir, File reserveCacheDir,
                              FileNameGenerator fileNameGenerator) {
        super(cacheDir, reserveCacheDir, fileNameGenerator);
    }

    @Override
    protected File getFile(String imageUri) {

        // 去除url中的参数部分（问号及以后的部分）
        String[] imgURIArray = imageUri.split("[?]");
        // split drops trailing empty strings, so an input made only of '?' characters gives an
        // empty array, and the whole URI is then used for the name.
        String tempUrl = imgURIArray.length > 0 ? imgURIArray[0] : imageUri;
        String fileName = fileNameGenerator.generate(tempUrl);

        File targetCacheDir = cacheDir;
        String dirPath = cacheDir.getAbsolutePath();

        // 解析URL
        Map<String, String> paramMap = null;

        paramMap = parseQueryParams(imageUri);

        // 以classid参数的值作为子目录名
        if (paramMap.size() > 0 && paramMap.containsKey("classid")) {
            File classDir = new File(dirPath, paramMap.get("classid"));
            // The canonical check rejects values such as "../x" that would leave cacheDir; the
            // file then stays directly in cacheDir.
            if (isWithinDir(cacheDir, classDir)) {
                targetCacheDir = classDir;
            }
        }

        if (!targetCacheDir.exists()) {
            // If the class folder cannot be created, the reserve directory itself is used, without
            // the class folder. If both fail, the returned File points into a missing directory.
            if (!targetCacheDir.mkdirs()) {
                if (reserveCacheDir != null) {
                    if (reserveCacheDir.exists() || reserveCacheDir.mkdirs()) {
                        targetCacheDir = reserveCacheDir;
                    }
                }
            }
        }

        return new File(targetCacheDir, fileName);
    }

    /**
     * 对url进行解析得到具体的参数
     *
     * @param url url
     * @return 一个保存参数的map
     */
    public static Map<String, String> parseQueryParams(String url) {
        Map<String, String> paramMap = new HashMap<String, String>();
        String query = extractQuery(url);
        if (query != null) {
            String[] paramsArray = query.split("[&]");
            for (String u : paramsArray) {
                String[] kv = u.split("[=]");
                if (kv.length > 1) {
                    paramMap.put(kv[0], kv[1]);
                } else {
                    if(!kv[0].equals("")){
                        paramMap.put(kv[0], "");
                    }
                }
            }
        }
        return paramMap;
    }

    private static boolean isWithinDir(File baseDir, File dir) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String dirPath = dir.getCanonicalPath();
            // The trailing separator stops a sibling such as /cache12 from matching the base
            // /cache; an IOException while resolving either path counts as outside.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return dirPath.equals(basePath) || dirPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private static String extractQuery(String url) {
        // Returns null when there is no '?' or nothing follows it, so parseQueryParams yields an
        // empty map.
        url = url.trim().toLowerCase();
        String[] urlParts = url.split("[?]");
        String query = url.length() > 1 && urlParts.length > 1
                && urlParts[1] != null ? urlParts[1] : null;
        return query;
    }

}
