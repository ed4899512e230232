/*
 * Samples device load from procfs and StatFs: memory from /proc/meminfo, CPU time from /proc/stat,
 * network byte totals from /proc/net/dev, and the sizes of storage partitions. CPU and traffic
 * figures are kept in static arrays and refreshed at most once per second. Each refresh turns the
 * change since the previous sample into a rate. Calls made within the same second get the cached
 * arrays back unchanged. getDeviceInfo gathers these values into one shared DeviceInfo and clamps
 * each to a fixed range.
 */
package com.nd.eci.sdk.sysinfo;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.nd.eci.sdk.data.DeviceInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemStats {
    /**
     * Returns the live cpuStats array, not a copy. Entries 0 to 6 are the first seven counters of
     * the aggregate cpu line, 7 is their sum and 8 is the usage percent. Writing into it changes
     * the next usage calculation.
     */
    public static long[] getCpuInfo() {
        updateCpu();

        return cpuStats;
    }

    /**
     * Returns the first capture group of the first match, or "" when nothing matches.
     * Long.parseLong then rejects "" with a NumberFormatException, which getMemoryInfo catches.
     */
    private static String matchGroup(String target, String patString) {
        Pattern pat = Pattern.compile(patString);
        Matcher matcher = pat.matcher(target);

        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return "";
        }
    }

    /**
     * @return total, free, buffers, cached, used
     */
    public static long[] getMemoryInfo() {
        long[] memoryInfo = new long[5];

        try {
            String info = ShellRunner.runCommand(new String[] { "cat",
                    "/proc/meminfo" });

            // Values stay in kB as the file prints them. find() searches the whole text, so error
            // output placed first by runCommand does not stop a match. If a field is missing,
            // parsing stops there and that entry and all later ones stay 0.
            memoryInfo[0] = Long.parseLong(matchGroup(info,
                    "MemTotal:\\s+(\\d+)\\skB\n"));
            memoryInfo[1] = Long.parseLong(matchGroup(info,
                    "MemFree:\\s+(\\d+)\\skB\n")); // free
            memoryInfo[2] = Long.parseLong(matchGroup(info,
                    "Buffers:\\s+(\\d+)\\skB\n")); // buffers
            memoryInfo[3] = Long.parseLong(matchGroup(info,
                    "Cached:\\s+(\\d+)\\skB\n")); // cached

            // Used is total minus free, buffers and cached; for example, 2000000 - (500000 +
            // 100000 + 400000) gives 1000000 kB.
            memoryInfo[4] = memoryInfo[0]
                    - (memoryInfo[1] + memoryInfo[2] + memoryInfo[3]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return memoryInfo;
    }

    /**
     * @return rom, free, sdcard, free
     */
    public static long[] getSdcardInfo() {
        long[] sdcardInfo = new long[4];
        // Each size is block size times block count, in bytes; for example, 4096 * 1000000 gives
        // 4096000000. Entries 0 and 1 describe the system root partition, and entries 2 and 3
        // describe external storage.
        StatFs sf = new StatFs(Environment.getRootDirectory().getPath());
        long bSize = sf.getBlockSizeLong();
        long bCount = sf.getBlockCountLong();
        long availBlocks = sf.getAvailableBlocksLong();
        sdcardInfo[0] = bSize * bCount; /* 总大小 */
        sdcardInfo[1] = bSize * availBlocks; /* 可用大小 */
        sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
        bSize = sf.getBlockSizeLong();
        bCount = sf.getBlockCountLong();
        availBlocks = sf.getAvailableBlocksLong();
        sdcardInfo[2] = bSize * bCount; /* 总大小 */
        sdcardInfo[3] = bSize * availBlocks; /* 可用大小 */

        return sdcardInfo;
    }

    // 更新流量和CPU的频率,每一秒刷新一次
    private static long lastTrafficTime;

    private static long lastCpuTime;

    /**
     * Entries 0 and 1 hold byte totals from getUpdateBytes and getDownloadBytes, and entries 2 and
     * 3 hold the matching rates in KB/s.
     */
    private static long[] trafficStats = new long[4];

    private static long[] cpuStats = new long[9];

    /**
     * One instance is shared and refilled by every getDeviceInfo call, so objects returned earlier
     * change as well.
     */
    private static DeviceInfo deviceInfo = new DeviceInfo();

    static {
        // 以当前时间为起始时间
        lastCpuTime = System.currentTimeMillis();
        lastTrafficTime = System.currentTimeMillis();
    }

    /**
     * Returns the live trafficStats array, which later refreshes overwrite in place.
     */
    public static long[] getTraficByte() {
        // 流量信息
        updateTraffic();

        return trafficStats;
    }

    public static int getLinkSpeed(Context context) {
        return NetworkUtil.getLinkSpeed(context);
    }

    // 获取流量

    private static long getUpdateBytes() {
        FileReader fr;

        try {
            fr = new FileReader("/proc/net/dev");

            // 获取流量
            BufferedReader br = new BufferedReader(fr, 500);

            String line = null;

            long bytes = 0;

            while ((line = br.readLine()) != null) {
                line = line.trim();

                // Lines are trimmed because interface names are padded on the left. Only rmnet,
                // eth and wlan interfaces are counted, so header lines and other interfaces are
                // skipped.
                if (line.startsWith("rmnet") || line.startsWith("eth")
                        || line.startsWith("wlan")) {
                    // When the counters follow the colon after whitespace, the split leaves an
                    // empty first element, so index 9 is the kernel's transmitted-bytes counter. A
                    // line with too few fields adds 0.
                    String trafficStr = line.split(":")[1];
                    String[] trafficStrArray = trafficStr.split("\\s+");
                    long traffic = 0;

                    if (trafficStrArray.length > 10) {
                        traffic = Long.valueOf(trafficStrArray[9]);
                    }

                    bytes += traffic;
                }
            }

            br.close();

            return bytes;
        } catch (IOException e) {
            // -1 marks a read failure; updateTraffic stores it as the total.
            return -1;
        }
    }

    private static long getDownloadBytes() {
        FileReader fr;

        try {
            fr = new FileReader("/proc/net/dev");

            // 获取流量
            BufferedReader br = new BufferedReader(fr, 500);

            String line = null;

            long bytes = 0;

            while ((line = br.readLine()) != null) {
                line = line.trim();

                if (line.startsWith("rmnet") || line.startsWith("eth")
                        || line.startsWith("wlan")) {
                    String trafficStr = line.split(":")[1];
                    String[] trafficStrArray = trafficStr.split("\\s+");
                    long traffic = 0;

                    // With the same layout, index 1 is the received-bytes counter.
                    if (trafficStrArray.length > 2) {
                        traffic = Long.valueOf(trafficStrArray[1]);
                    }

                    bytes += traffic;
                }
            }

            br.close();

            return bytes;
        } catch (IOException e) {
            return -1;
        }
    }

    private static void updateTraffic() {
        // 当前时间
        long currentTime = System.currentTimeMillis();
        long timeInterval = currentTime - lastTrafficTime;

        // Within a second of the last refresh, nothing is read and the cached values stay.
        if (timeInterval >= 1000) {
            // 每秒更新一次流量
            long[] newTS = new long[4];

            // 更新流量
            newTS[0] = getUpdateBytes(); // 上传流量
            newTS[1] = getDownloadBytes(); // 下载流量

            // KB/s comes from the byte delta over whole seconds. For example, 3145728 bytes over
            // 3200 ms gives 3145728 / 3 / 1024 = 1024. The interval is at least 1000 ms, so the
            // divisor is at least 1.
            // The first refresh has no earlier totals, so its speeds stay 0.
            if (trafficStats[0] != 0 || trafficStats[1] != 0) {
                newTS[2] = (newTS[0] - trafficStats[0])
                        / ((currentTime - lastTrafficTime) / 1000)
                        / 1024; // 上传速度
                newTS[3] = (newTS[1] - trafficStats[1])
                        / ((currentTime - lastTrafficTime) / 1000)
                        / 1024; // 下载速度
            }

            // Copying into the existing array, rather than replacing it, makes arrays already
            // returned to callers show the new values.
            System.arraycopy(newTS, 0, trafficStats, 0, newTS.length);
            lastTrafficTime = currentTime;
        }
    }

    // 每一秒刷新一次
    private static void updateCpu() {
        long currentTime = System.currentTimeMillis();
        long timeInterval = currentTime - lastCpuTime;

        if (timeInterval >= 1000) {
            long[] newCS = new long[9];

            // CPU信息
            String load = ShellRunner.runCommand(new String[] { "cat",
                    "/proc/stat" });
            // Only the aggregate line with exactly ten numbers followed by a newline matches.
            // Otherwise every entry of the new sample stays 0.
            Pattern pat = Pattern
                    .compile("cpu\\s+(\\d+) (\\d+) (\\d+) (\\d+) (\\d+) (\\d+) (\\d+) (\\d+) (\\d+) (\\d+)\n");
            Matcher matcher = pat.matcher(load);

            if (matcher.find()) {
                newCS[7] = 0;
                // The first seven counters are summed as the total; index 3, the kernel's idle
                // time, is used for the usage below.
                for (int i = 0; i < 7; i++) {
                    newCS[i] = Long.parseLong(matcher.group(i + 1));
                    newCS[7] += newCS[i];
                }
            }

            // Usage is 100 * (delta total - delta idle) / delta total; for example, totals 10000
            // to 10400 and idle 8000 to 8300 give 100 * (400 - 300) / 400 = 25. A zero delta gives
            // 0 instead of dividing by zero. On the first refresh the earlier sample is all zero,
            // so the figure covers all time up to that read.
            newCS[8] = (newCS[7] - cpuStats[7]) == 0 ? 0 : 100
                    * (newCS[7] - cpuStats[7] - (newCS[3] - cpuStats[3]))
                    / (newCS[7] - cpuStats[7]); // CPU使用率

            System.arraycopy(newCS, 0, cpuStats, 0, newCS.length);
            lastCpuTime = currentTime;
        }
    }

    /**
     * Measures free bytes on the partition that holds the data directory.
     */
    public static long getAvailableSDCardSpace() {
        return availableSpaceAt(Environment.getDataDirectory().getPath());
    }

    private static long availableSpaceAt(String path) {
        StatFs statFs = new StatFs(path);
        long blockSize = statFs.getBlockSizeLong();
        long availableBlocks = statFs.getAvailableBlocksLong();

        return blockSize * availableBlocks;
    }

    /**
     * Returns 0 when external storage is not mounted. Otherwise it returns the total bytes of the
     * data directory's partition.
     */
    public static long getTotalSDCardSpace() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return totalSpaceAt(Environment.getDataDirectory().getPath());
        }

        return 0;
    }

    private static long totalSpaceAt(String path) {
        StatFs statFs = new StatFs(path);
        long blockSize = statFs.getBlockSizeLong();
        long totalBlocks = statFs.getBlockCountLong();

        return totalBlocks * blockSize;
    }

    /**
     * Fills the shared DeviceInfo and returns it. Free memory is converted from kB to MB; for
     * example, 3145728 kB gives 3072. Free memory and both rates are capped at 2^16 - 1 = 65535,
     * and link speed at 255. A failure reading link speed leaves link speed at 0.
     */
    public static DeviceInfo getDeviceInfo(Context context) {
        // cpu使用率
        int cpu_rate = (int) SystemStats.getCpuInfo()[8];
        deviceInfo.cpu_rate = cpu_rate;
        // 空闲内存
        int memory_free_mb = (int) SystemStats.getMemoryInfo()[1] / 1024;
        if (memory_free_mb > (int) Math.pow(2, 16) - 1) {
            memory_free_mb = (int) Math.pow(2, 16) - 1;
        }
        deviceInfo.memory_free_mb = memory_free_mb;
        // 上传速度
        long[] traficInfo = SystemStats.getTraficByte();
        int upload_rate = (int) traficInfo[2];
        if (upload_rate > (int) (Math.pow(2, 16) - 1)) {
            upload_rate = (int) (Math.pow(2, 16) - 1);
        }
        deviceInfo.upload_rate = upload_rate;
        // 下载速度
        int download_rate = (int) traficInfo[3];
        if (download_rate > (int) (Math.pow(2, 16) - 1)) {
            download_rate = (int) (Math.pow(2, 16) - 1);
        }
        deviceInfo.download_rate = download_rate;
        // 网络速率
        int link_speed = 0;
        try {
            link_speed = SystemStats.getLinkSpeed(context);
            if (link_speed > 255) {
                link_speed = 255;
            }
        } catch (Exception e) {
        }
        deviceInfo.link_speed = link_speed;
        return deviceInfo;
    }
}
