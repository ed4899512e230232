/*
 * Static file helpers: deleting, creating and moving files and folders, hashing a file with MD5,
 * extracting one zip entry, reading a file or asset into a string, deriving cache file names and
 * extensions, and measuring external storage. Methods report failure either by throwing
 * IOException or IcrException, or by logging under the UTILS_FILE tag held in tags and returning
 * false, null, zero or the text read so far. extractZipEntry builds on deleteFile,
 * deleteDirectory, makeDirs and createFile, and moveFile builds on createDirectoryQuietly and
 * getExtensionName.
 */
package com.nd.pad.icr.utils;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.exception.ErrorCode;
import com.nd.pad.icr.exception.IcrException;
import com.nd.pad.icr.utils.log.LogTag;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 文件工具类
 */
public final class FileUtils2 {

    private static final LogTag[] tags = {LogTag.UTILS_FILE};

    // 用来将字节转换成 16 进制表示的字符
    private static final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    private FileUtils2() {
        // Hidden
    }

    /**
     * 删除指定文件，路径为空则不做处理
     *
     * @param filePath 文件名
     * @throws IOException 路径为文件夹或删除失败时抛出
     */
    public static void deleteFile(String filePath) throws IOException {
        if (EmptyCheck.isNullOrBlank(filePath)) {
            // NO-OP
            return;
        }
        File file = new File(filePath);
        deleteFile(file);
    }

    /**
     * 删除给定文件, 文件不存在则直接完成
     *
     * @param file 文件
     */
    public static void deleteFile(File file) throws IOException {
        if (null == file) {
            // NO-OP
            return;
        }

        // A missing file counts as already deleted. A directory is refused even when empty, so
        // directories must go through deleteDirectory.
        if (file.exists()) {
            if (file.isDirectory()) {
                throw new IOException("target file is directory:" + file.getAbsolutePath());
            } else {
                if (!file.delete()) {
                    throw new IOException("fail to delete dir:" + file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * 根据文件路径创建文件, 如果是已存在的文件则继续, 如果路径所代表的是文件夹则抛出异常
     *
     * @param file file to create
     * @throws IOException 创建文件失败后会抛出异常
     */
    public static void createFile(File file) throws IOException {
        // An existing regular file is left as it is, with its contents kept. Parent folders are
        // made first because createNewFile does not create them.
        if (!file.exists()) {
            makeDirs(file.getParentFile());
            if (!file.createNewFile()) {
                throw new IOException("fail to create file:" + file.getAbsolutePath());
            }
        } else if (file.isDirectory()) {
            throw new IOException("cannot create file, the file to create is a directory:" + file.getAbsolutePath());
        }
    }

    public static File createDirectory(String path) throws IOException {
        File dir = new File(path);
        makeDirs(dir);
        return dir;
    }

    public static void makeDirs(File dir) throws IOException {
        // A regular file already at the path is an error, not something to replace.
        if (dir.exists() && !dir.isDirectory()) {
            throw new IOException("the dir:" + dir.getAbsolutePath() + " to create is an existing file");
        }
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                // mkdirs also returns false when the folder appears between the exists check and
                // the call, so success is judged by isDirectory instead.
                if (!dir.isDirectory()) {
                    throw new IOException("cannot create dir:" + dir.getAbsolutePath());
                }
            }
        }
    }

    public static File createDirectoryQuietly(String path) {
        try {
            // Any IOException is logged at debug level and turned into a null result.
            return createDirectory(path);
        } catch (IOException e) {
            IcrLog.logTaggedDebugFile(tags, Log.getStackTraceString(e));
        }
        return null;
    }

    /**
     * 获取文件的MD5校验码
     *
     * @param file 文件
     * @return md5校验码
     */
    public static String getFileMd5(File file) {
        // Returns null for a null, missing or non-regular file and for any read or digest error,
        // so callers cannot tell these cases apart.
        if (file == null || !file.exists() || !file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Reads in 1024-byte chunks, so a large file is hashed without being loaded whole. The
            // result is 32 lowercase hex characters.
            while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                digest.update(buffer, 0, len);
            }
            return toHexString(digest.digest());
        } catch (FileNotFoundException e) {
            IcrLog.logTaggedError(tags, "FileNotFoundException", e);
        } catch (NoSuchAlgorithmException e) {
            IcrLog.logTaggedError(tags, "NoSuchAlgorithmException", e);
        } catch (IOException e) {
            IcrLog.logTaggedError(tags, "IOException", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    IcrLog.logTaggedError(tags, "close IOException", e);
                }
            }
        }
        return null;
    }

    /**
     * 将字节数组转换为十六进制字符串
     *
     * @param bytes 字节数组
     * @return 十六进制字符串
     */
    private static String toHexString(byte[] bytes) {
        // Masking with 0x00F0 drops the sign bits a negative byte gains when widened to int. For
        // byte 0x9C (-100), (b & 0xF0) >>> 4 is 9 and b & 0x0F is 12, which gives "9c".
        StringBuilder hexString = new StringBuilder(2 * bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            // 字节的高 4 位
            hexString.append(hexDigits[(bytes[i] & 0x00F0) >>> 4]);
            // 字节的低 4 位
            hexString.append(hexDigits[bytes[i] & 0x000F]);
        }
        return hexString.toString();
    }

    /**
     * 删除method参数中指定path的目录
     *
     * @param path 目录全路径
     * @return 删除成功返回true， 否则返回false
     */
    public static boolean deleteDirectory(String path) {
        IcrLog.logTaggedDebugFile(tags, "删除文件夹路径：" + path);
        if (!path.endsWith(File.separator))
            path = path + File.separator;
        boolean bRet = false;

        File dirFile = new File(path);
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!(dirFile.exists()) || !(dirFile.isDirectory())) {
            IcrLog.logTaggedDebugFile(tags, "如果dir对应的文件不存在，或者不是一个目录，则退出");
            return false;
        }

        bRet = true;
        // 删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        // listFiles returns null on an I/O error. The loop is then skipped, and the final delete
        // of the folder decides the result.
        if (null != files) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                // Anything that is not a regular file is handled recursively. The first failure
                // stops the walk and leaves the remaining entries in place, so a partial delete is
                // possible.
                if (file.isFile())
                {
                    // 删除子文件
                    bRet = file.delete();
                    if (!bRet)
                        break;
                }
                else
                {
                    // 删除子目录
                    bRet = FileUtils2.deleteDirectory(file.getAbsolutePath());
                    if (!bRet)
                        break;
                }

            }
        }
        if (!bRet) {
            IcrLog.logTaggedDebugFile(tags, "删除文件失败");
            return false;
        }

        IcrLog.logTaggedDebugFile(tags, "所有文件(包括子目录)已删除，删除父文件夹");
        // 删除当前目录
        return dirFile.delete();
    }

    /**
     * 解压缩一个文件
     *
     * @param zipPath      压缩文件路径
     * @param fileInZip    压缩包内要解压的文件的路径
     * @param destFilePath 要写入的文件路径
     * @throws IcrException 参数无效、写入、删除或重命名失败时抛出
     */
    public static void extractZipEntry(String zipPath, String fileInZip, String destFilePath) throws IcrException {
        InputStream is = null;
        FileOutputStream os = null;
        // A trailing separator marks a directory entry, which cannot be written to a single file.
        // The same check keeps destFilePath from naming a folder.
        if (fileInZip == null || fileInZip.isEmpty() || fileInZip.endsWith(File.separator)) {
            throw new IcrException(ErrorCode.INVALID_PARAMETER, new Exception("Invalid fileInZip " + fileInZip));
        }
        if (null == destFilePath || destFilePath.isEmpty() || destFilePath.endsWith(File.separator)) {
            throw new IcrException(ErrorCode.INVALID_PARAMETER, new Exception("Invalid destFilePath " + destFilePath));
        }

        // 去掉压缩包内文件路径开头的路径分隔符
        String fileEntryPath = fileInZip;
        // Zip entry names carry no leading separator, so "/res/a.png" is matched as "res/a.png".
        while (null != fileEntryPath && fileEntryPath.startsWith(File.separator)) {
            fileEntryPath = fileEntryPath.substring(1);
        }

        // Content goes to destFilePath + "_Tmp" and is renamed only after the full copy, so a
        // failed copy leaves any existing destination untouched.
        String tempFilePath = destFilePath + "_Tmp";
        IcrLog.logTaggedDebugFile(tags, "Extract zip file : " + zipPath + ", file : " + fileInZip +
                        " to " + destFilePath + ",temp path : " + tempFilePath
        );

        File tempFile = new File(tempFilePath);
        try {
            // A leftover temp path, possibly a directory, is cleared first, since FileOutputStream
            // cannot open a directory.
            if (tempFile.exists()) {
                if (tempFile.isFile()) {
                    FileUtils2.deleteFile(tempFile);
                } else {
                    FileUtils2.deleteDirectory(tempFilePath);
                }
            }
            // 确保解压结果输出路径存在
            FileUtils2.makeDirs(tempFile.getParentFile());
        } catch (IOException e) {
            IcrLog.logTaggedError(tags, "Extract prepare failed" + Log.getStackTraceString(e));
            throw new IcrException(ErrorCode.CAN_NOT_DELETE, e);
        }

        ZipFile zipFile = null;
        try {
            // A missing or unreadable archive is reported as INVALID_PARAMETER rather than as a
            // write failure.
            zipFile = new ZipFile(zipPath);
        } catch (IOException e) {
            IcrLog.logTaggedError(tags, "Extract open file failed" + Log.getStackTraceString(e));
            throw new IcrException(ErrorCode.INVALID_PARAMETER, e);
        }

        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            // 解压路径分隔符统一为File.separator
            String path = entry.getName().replace("\\", File.separator);
            // Only the first matching entry is copied; the loop breaks right after it, in 32 KB
            // chunks.
            if (path.equals(fileEntryPath)) {
                try {
                    is = zipFile.getInputStream(entry);
                    if (!tempFile.exists()) {
                        createFile(tempFile);
                    }
                    os = new FileOutputStream(tempFile);

                    byte[] buffer = new byte[1024 * 32];
                    int len = 0;
                    while ((len = is.read(buffer, 0, buffer.length)) != -1) {
                        os.write(buffer, 0, len);
                    }
                    os.flush();
                } catch (IOException e) {
                    IcrLog.logTaggedError(tags, "Extract write file failed" + Log.getStackTraceString(e));
                    // The archive is closed here because the throw skips the close after the loop;
                    // the finally block closes the two streams.
                    try {
                        zipFile.close();
                    } catch (IOException ce) {
                        ce.printStackTrace();
                    }
                    throw new IcrException(ErrorCode.CAN_NOT_WRITE_FILE, e);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (os != null) {
                        try {
                            os.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                break;
            }
        }

        // If no entry matched, no temp file exists. The destination is then kept, and the method
        // fails with CAN_NOT_RENAME_FILE.
        try {
            zipFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        File destFile = new File(destFilePath);
        if (!tempFile.exists()) {
            IcrLog.logTaggedError(tags, "Entry not found in zip: " + fileInZip);
            throw new IcrException(ErrorCode.CAN_NOT_RENAME_FILE, new Exception("Entry not found"));
        }

        boolean rename = false;
        try {
            // The old destination is removed first because renameTo's behaviour with an existing
            // target depends on the platform. A missing destination counts as done, and a
            // directory there throws.
            FileUtils2.deleteFile(destFilePath);
        } catch (IOException e) {
            IcrLog.logTaggedError(tags, "Extract write file failed" + Log.getStackTraceString(e));
            throw new IcrException(ErrorCode.CAN_NOT_DELETE, e);
        }
        // Success needs renameTo to return true and the destination to exist afterwards. If the
        // rename fails, the old destination is already gone and the data remains in the temp file.
        if (tempFile.renameTo(destFile) && new File(destFilePath).exists()) {
            rename = true;
        }
        if (!rename) {
            IcrLog.logTaggedError(tags, "Rename file failed!");
            throw new IcrException(ErrorCode.CAN_NOT_RENAME_FILE, new Exception("Rename failed"));
        }

        IcrLog.logTaggedDebugFile(tags, "Extract " + zipPath + " finished, rename result = " + rename);
    }

    /**
     * 文件内容转换成string，若文件不存在则返回一个空字符串
     */
    public static String readFileToString(String PathName) {
        // Lines are joined with their breaks removed, so "a\nb" reads as "ab", and bytes are
        // decoded with the platform default charset. A missing or unreadable file is logged and
        // yields "" or whatever was read before the error.
        StringBuilder result = new StringBuilder();
        File file = new File(PathName);
        // Only a directory is refused up front; any other path, existing or not, is opened.
        if (!file.isDirectory()) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    result.append(line);
                }
                inputStreamReader.close();
                bufferedReader.close();

            } catch (IOException e) {
                IcrLog.logTaggedError(tags, Log.getStackTraceString(e));
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            IcrLog.logTaggedDebugFile(tags, "The File doesn't not exist.");
        }
        return result.toString();
    }

    /**
     * 读取asset中的文件并转换成string，若文件不存在则返回一个空字符串
     */
    public static String readAssetToString(String assertName) {
        // Opens the asset through the application context's AssetManager. As in readFileToString,
        // line breaks are dropped, and any exception, including a missing asset, is logged and
        // yields the text read so far.
        StringBuilder result = new StringBuilder();

        InputStreamReader inputStreamReader = null;
        try {
            //获得bufferedReader
            inputStreamReader = new InputStreamReader(AppApplication.getAppContext().getResources().getAssets().open(assertName));
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line);
            }

            inputStreamReader.close();
            bufferedReader.close();
        } catch (Exception e) {
            IcrLog.logTaggedError(tags, "read asset file failed:\n" + Log.getStackTraceString(e));
        } finally {
            if (null != inputStreamReader) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    IcrLog.logTaggedError(tags, "close input stream failed:\n" + Log.getStackTraceString(e));
                }
            }
        }

        return result.toString();
    }

    /**
     * 根据URL获得缓存文件名
     *
     * @param url url
     * @return 缓存文件名
     */
    public static String getCacheFileName(String url) {
        String filename;
        if (StringUtils2.isBlank(url)) {
            filename = "ImageSDCardCacheFile.jpg";
        } else {
            String extension = getFileExtension(url);
            // 只保留url末尾的127个字符
            if (url.length() > 127) {
                int index = url.length() - 127;
                url = url.substring(index, url.length());
            }

            filename = url.replaceAll("[\\W]", "_");
            if (!StringUtils2.isBlank(extension)) {
                filename = filename + "." + extension.replaceAll("[\\W]", "_");
            }
        }

        return filename;
    }


    /**
     * 获取文件扩展名
     *
     * @param filePath 文件路径
     * @return 扩展名
     */
    public static String getFileExtension(String filePath) {
        // Null or blank input comes back unchanged. A dot before the last separator belongs to a
        // folder, so "v1.2/readme" gives "". "a.tar.gz" gives "gz" and "a." gives "". A query
        // string is kept, so "a.jpg?x=1" gives "jpg?x=1".
        if (!EmptyCheck.isNullOrBlank(filePath)) {
            int extensionPos = filePath.lastIndexOf(".");
            int lastSlashPos = filePath.lastIndexOf(File.separator);
            if (extensionPos == -1) {
                return "";
            } else if (lastSlashPos >= extensionPos) {
                return "";
            } else {
                return filePath.substring(extensionPos + 1);
            }
        }
        return filePath;
    }

    /**
     * 格式化文件大小
     *
     * @param size 文件大小，单位字节
     * @return 格式化后的文件大小
     */
    public static String formatFileSize(long size) {
        // "##.0" always prints one decimal, rounding half-even. 512 gives "512.0B", 1536 gives
        // "1.5K" and 3145728 gives "3.0M". Thresholds are powers of 1024, and zero or negative
        // sizes return the fixed "0.00B".
        DecimalFormat df = new DecimalFormat("##.0");
        String fileSizeString = "0.00B";
        if (size <= 0) {
            return fileSizeString;
        } else if (size < 1024) {
            // [0, 1KB]
            fileSizeString = df.format((double)size) + "B";
        } else if (size < 1048576) {
            // (1KB, 1MB)
            fileSizeString = df.format((double)size / 1024) + "K";
        } else if (size < 1073741824) {
            // [1MB, 1GB)
            fileSizeString = df.format((double) size / 1048576) + "M";
        } else {
            // [1GB, )
            fileSizeString = df.format((double) size / 1073741824) + "G";
        }
        return fileSizeString;
    }

    /**
     * 获取文件扩展名。
     */
    public static String getExtensionName(String filename) {
        // Unlike getFileExtension, a name with no dot or a trailing dot comes back whole.
        // "photo.png" gives "png", but "README" and "a." are returned unchanged. Null and "" are
        // returned as is, and separators are not checked.
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot > -1) && (dot < (filename.length() - 1))) {
                return filename.substring(dot + 1);
            }
        }
        return filename;
    }

    /**
     * 移动文件
     *
     * @param sourcePath 源文件
     * @param targetDir  目标文件
     * @param name       文件名
     * @param ext        是否添加以前的后缀
     * @return 移动结果
     */
    public static boolean moveFile(String sourcePath, String targetDir, String name, boolean ext) {
        boolean result = false;
        File file = new File(sourcePath);

        // Only an existing regular file is moved; otherwise the result is false. The target folder
        // is created quietly, so a creation failure shows up only as a failed renameTo.
        if (file.exists() && file.isFile()) {
            File folder = new File(targetDir);
            if (!folder.exists()) {
                FileUtils2.createDirectoryQuietly(targetDir);
            }

            // getExtensionName returns the whole name when there is no dot, so moving "README"
            // with ext true yields name + ".README".
            String extension = getExtensionName(file.getName());
            if (StringUtils2.isNotBlank(extension) || StringUtils2.isNotBlank(name)) {
                String targetFile = targetDir + File.separator;
                targetFile += name;
                if (ext) {
                    targetFile += "." + extension;
                }

                // The result is renameTo's own success flag; no copy-and-delete fallback is tried.
                result = file.renameTo(new File(targetFile));
            } else {
                result = file.renameTo(new File(targetDir + file.getName()));
            }
        }

        return result;
    }

    /**
     * 获取外部空间可用容量，以MB为单位
     */
    public static int getSDCardAvailableSpaceWithMB() {
        long size = getSDCardAvailableSpace();
        // Integer division by 1024 * 1024 truncates: 1,610,612,736 bytes gives 1536. An unmounted
        // card gives 0.
        return ((0 != size) ? (int)(size / (1024 * 1024)) : 0);
    }

    /**
     * 获取外部空间全部容量，以MB为单位
     */
    public static int getSDCardTotalSpaceWithMB() {
        long size = getSDCardTotalSpace();
        return ((0 != size) ? (int)(size / (1024 * 1024)) : 0);
    }

    /**
     * 获取外部空间全部容量
     */
    public static long getSDCardTotalSpace() {
        long result = 0;
        File sdcardDir = null;
        // Only MEDIA_MOUNTED counts, so a read-only mount or an absent card gives 0. Total bytes
        // are the block size times the block count.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSizeLong();
            long count = sf.getBlockCountLong();
            result = blockSize * count;
        } else {
            IcrLog.logTaggedDebugFile(tags, "没有外部存储设备");
        }
        return result;
    }

    /**
     * 获取外部空间可用容量
     */
    public static long getSDCardAvailableSpace() {
        long result = 0;
        File sdcardDir = null;
        // Uses the blocks available to apps rather than all free blocks, multiplied by the block
        // size.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSizeLong();
            long availCount = sf.getAvailableBlocksLong();
            result = blockSize * availCount;
        } else {
            IcrLog.logTaggedDebugFile(tags, "没有外部存储设备");
        }
        return result;
    }
}
