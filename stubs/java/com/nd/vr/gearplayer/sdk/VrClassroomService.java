package com.nd.vr.gearplayer.sdk;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the VR player app (com.nd.vr.gearplayer.cls): its classroom service, which the app binds with
 * android.intent.action.VR_SERVICE. It keeps the VR apps and media files installed into it in its own lists (media
 * files copied into its own folder), plays one at a time (it shows nothing), keeps each one's last install or play
 * time, and answers with the player's broadcasts: service ready once bound, install and uninstall results.
 */
public class VrClassroomService extends Service {

    public static final String PACKAGE = "com.nd.vr.gearplayer.cls";
    public static final String ACTION_INSTALL_RESULT = "com.nd.vr.gearplayer.ACTION_INSTALL_RESULT";
    public static final String ACTION_UNINSTALL_RESULT = "com.nd.vr.gearplayer.ACTION_UNINSTALL_RESULT";
    public static final String ACTION_SERVICE_READY = "com.nd.vr.gearplayer.ACTION_SERVICE_READY";
    /** install_ret: installed, and a file that is no VR app or media file */
    public static final int INSTALL_OK = 1;
    public static final int INSTALL_BAD_FILE = -2;

    private final Map<String, PackageInfo> apps = new LinkedHashMap<>();
    /** by name; each one's packageName is the path of the player's copy */
    private final Map<String, PackageInfo> mediaFiles = new LinkedHashMap<>();
    private final Map<String, Long> lastTimes = new LinkedHashMap<>();
    private String playing;

    @Override
    public IBinder onBind(Intent intent) {
        // ready once the binding is through, as the player announces itself
        new Handler(Looper.getMainLooper()).post(() -> sendBroadcast(new Intent(ACTION_SERVICE_READY)));
        return binder;
    }

    private void sendResult(String action, String packageName, int installResult) {
        Intent intent = new Intent(action).putExtra("package", packageName);
        if (ACTION_INSTALL_RESULT.equals(action)) {
            intent.putExtra("install_ret", installResult);
        }
        sendBroadcast(intent);
    }

    private final IVrClassroomService.Stub binder = new IVrClassroomService.Stub() {

        @Override
        public synchronized boolean play(String path, Bundle params) {
            String name = apps.containsKey(path) ? path : new File(path).getName();
            if (!apps.containsKey(name) && !mediaFiles.containsKey(name)) {
                return false;
            }
            playing = name;
            lastTimes.put(name, System.currentTimeMillis());
            return true;
        }

        @Override
        public synchronized boolean exit(String path) {
            boolean wasPlaying = playing != null;
            playing = null;
            return wasPlaying;
        }

        @Override
        public void install(String uriPath) {
            PackageInfo info = getPackageManager().getPackageArchiveInfo(uriPath, 0);
            if (info == null) {
                sendResult(ACTION_INSTALL_RESULT, null, INSTALL_BAD_FILE);
                return;
            }
            synchronized (this) {
                apps.put(info.packageName, info);
                lastTimes.put(info.packageName, System.currentTimeMillis());
            }
            sendResult(ACTION_INSTALL_RESULT, info.packageName, INSTALL_OK);
        }

        @Override
        public void installMediaFile(String uriPath, String packageName) {
            File copy = new File(getExternalFilesDir("media"), packageName);
            PackageInfo info = new PackageInfo();
            try {
                Files.copy(new File(uriPath).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // a media file's version is its MD5
                info.versionName = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(copy.toPath())));
            } catch (IOException | NoSuchAlgorithmException | RuntimeException e) {
                sendResult(ACTION_INSTALL_RESULT, packageName, INSTALL_BAD_FILE);
                return;
            }
            info.packageName = copy.getPath();
            synchronized (this) {
                mediaFiles.put(packageName, info);
                lastTimes.put(packageName, System.currentTimeMillis());
            }
            sendResult(ACTION_INSTALL_RESULT, packageName, INSTALL_OK);
        }

        @Override
        public void uninstall(String packageName) {
            synchronized (this) {
                apps.remove(packageName);
                lastTimes.remove(packageName);
            }
            sendResult(ACTION_UNINSTALL_RESULT, packageName, 0);
        }

        @Override
        public void uninstallMediaFile(String packageName) {
            PackageInfo info;
            synchronized (this) {
                info = mediaFiles.remove(packageName);
                lastTimes.remove(packageName);
            }
            if (info != null) {
                new File(info.packageName).delete();
            }
            sendResult(ACTION_UNINSTALL_RESULT, packageName, 0);
        }

        @Override
        public synchronized List<PackageInfo> getInstalledApps() {
            return new ArrayList<>(apps.values());
        }

        @Override
        public synchronized List<PackageInfo> getAllMediaFilesInfo() {
            return new ArrayList<>(mediaFiles.values());
        }

        @Override
        public synchronized PackageInfo getMediaFileInfo(String packageName) {
            return mediaFiles.get(packageName);
        }

        @Override
        public synchronized PackageInfo getPackageInfo(String packageName) {
            return apps.get(packageName);
        }

        /** VRResourceRecordData's JSON: each installed app and media file with its last install or play time */
        @Override
        public synchronized String getAllPackageExtraInfo() {
            try {
                JSONArray items = new JSONArray();
                for (Map.Entry<String, Long> entry : lastTimes.entrySet()) {
                    items.put(new JSONObject().put("packageName", entry.getKey()).put("lastTime", entry.getValue()));
                }
                return new JSONObject().put("recordItems", items).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        /** installs each APK found in the folder, as the player's debug install does */
        @Override
        public void launchTraceView(String path) {
            File[] files = new File(path).listFiles((dir, name) -> name.endsWith(".apk"));
            for (File file : files == null ? new File[0] : files) {
                install(file.getPath());
            }
        }

        @Override
        public synchronized boolean isPlaying() {
            return playing != null;
        }
    };
}
