/*
 * Runs the app's update check end to end against UpdateServer. setUp makes an installed version-1
 * APK, a version-2 APK, a patch between them made by the xdelta3 tool and a dev.properties
 * announcing version 2, then routes HTTP to the server through the proxy system properties. Each
 * test starts the check as the app does, then deliver and drive act for the system: every
 * started-service intent becomes a Robolectric service, created once per class and kept in
 * services, and gets onStartCommand with a rising startId, until a started activity, taken as the
 * installer, appears or time runs out. Results are read from the server's request log, the
 * installer's URI and the external files directory.
 */
package com.nd.pad.icr.service.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.nd.pad.icr.DeviceHost;
import com.nd.pad.icr.utils.SharedPrefsProvider;
import com.nd.smartcan.MainLooper;
import com.nd.smartcan.frame.update.AppUpdateHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import stubs.updateserver.UpdateServer;

/**
 * The update check as the app starts it, against the update-server stand-in (reached through the proxy
 * setting); the test plays the host's part, creating each service the app starts and handing it its intents.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    /**
     * Serves as the installed package's name, the server's directory name and part of every
     * request path.
     */
    private static final String PKG = "com.nd.pad.icr";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private File pkgDir;
    private byte[] installed;
    private byte[] newer;
    private UpdateServer server;
    /**
     * Keyed by service class name, so later intents reach the same instance, as further starts
     * reach a running service.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<String, ServiceController<?>>();
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DeviceHost.onWifi(app);
        // Starts from empty default preferences, so values an earlier test saved there do not
        // carry over.
        SharedPrefsProvider.getDefaultSharedPreference().edit().clear().commit();
        AppUpdateHandler.getInstance().setExpireTime(0);

        // The installed version 1 and its APK; the server holds version 2 and a patch from 1 to 2.
        installed = new byte[200 * 1024];
        // Fixed seeds give the same bytes each run: installed is 204800 bytes, newer is 205800
        // bytes whose first 153600 bytes match installed and whose last 52200 come from seed 2.
        new Random(1).nextBytes(installed);
        newer = Arrays.copyOf(installed, installed.length + 1000);
        byte[] changed = new byte[newer.length - 150 * 1024];
        new Random(2).nextBytes(changed);
        System.arraycopy(changed, 0, newer, 150 * 1024, changed.length);
        File installedApk = folder.newFile("installed.apk");
        Files.write(installedApk.toPath(), installed);
        // The package manager now reports versionCode 1 with installed.apk as the app's own APK.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PKG);
        info.versionCode = 1;
        info.applicationInfo.sourceDir = installedApk.getPath();

        File data = folder.newFolder("server");
        pkgDir = new File(data, PKG);
        pkgDir.mkdirs();
        File newApk = new File(pkgDir, "vrclass.apk");
        Files.write(newApk.toPath(), newer);
        // The patch encodes installed.apk into vrclass.apk.
        xdelta(installedApk, newApk, new File(pkgDir, "vrclass-1-2.xd3"));
        // patch_from=1 matches the installed versionCode, so the patch route is offered.
        Files.write(new File(pkgDir, "dev.properties").toPath(),
                "version_code=2\nversion_name=2.0\napk=vrclass.apk\npatch=vrclass-1-2.xd3\npatch_from=1\n".getBytes());
        server = new UpdateServer(data, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.baseUrl().replaceAll(".*:", "")));
    }

    @After
    public void tearDown() {
        // Clearing the proxy keeps later tests in this JVM from routing through a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /**
     * A newer version: the patch is downloaded and merged, the merged APK checked, and the installer opened on it;
     * the splash's own check then installs the downloaded APK.
     */
    @Test
    public void newerVersionIsPatchedCheckedAndInstalled() throws Exception {
        Intent installer = checkAsTheAppStartsIt();

        assertNotNull(installer);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        File apk = new File(installer.getData().getPath());
        assertArrayEquals(newer, Files.readAllBytes(apk.toPath()));
        assertTrue(server.requests().contains("GET /v0.3/manage/android/" + PKG + "/dev/1"));
        // The patch was fetched and the full APK never was, yet the installer's file equals newer,
        // so the merge produced it.
        assertTrue(server.requests().contains("GET /files/" + PKG + "/vrclass-1-2.xd3"));
        assertFalse(server.requests().contains("GET /files/" + PKG + "/vrclass.apk"));

        // at the next start the splash's CHECK_APP installs the downloaded APK without asking the server
        int asked = server.requests().size();
        deliver(new Intent(app, ApkUpdateCheckService.class).setAction("com.nd.pad.icr.service.update.CHECK_APP"));
        assertEquals(installer.getData(), drive(2000).getData());
        // An unchanged request count shows the second install needed no server call.
        assertEquals(asked, server.requests().size());
    }

    /** A patch that does not fit the installed APK can't be merged: the full APK is downloaded and installed instead. */
    @Test
    public void patchThatCannotMergeFallsBackToTheFullApk() throws Exception {
        File other = folder.newFile("other.apk");
        Files.write(other.toPath(), newer.clone());
        // The patch is made from a copy of newer, not from the installed bytes, so merging it onto
        // installed.apk fails.
        xdelta(other, new File(pkgDir, "vrclass.apk"), new File(pkgDir, "vrclass-1-2.xd3"));

        Intent installer = checkAsTheAppStartsIt();

        assertNotNull(installer);
        assertArrayEquals(newer, Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
        assertTrue(server.requests().contains("GET /files/" + PKG + "/vrclass-1-2.xd3"));
        assertTrue(server.requests().contains("GET /files/" + PKG + "/vrclass.apk"));
    }

    /** A full download whose MD5 is not the announced one is deleted and not installed. */
    @Test
    public void downloadWithWrongMd5IsDeletedAndNotInstalled() throws Exception {
        new File(pkgDir, "vrclass-1-2.xd3").delete();
        // With no patch listed, only the full APK download is possible.
        Files.write(new File(pkgDir, "dev.properties").toPath(), "version_code=2\nversion_name=2.0\napk=vrclass.apk\n".getBytes());
        startCheck();
        // The download intent is held back here so the file can be changed on the server before it
        // runs.
        Intent download = awaitStartedService();
        // the file changes on the server after the check announced its MD5
        byte[] corrupt = newer.clone();
        // Flipping the lowest bit of byte 5 keeps the length but changes the MD5.
        corrupt[5] ^= 1;
        Files.write(new File(pkgDir, "vrclass.apk").toPath(), corrupt);
        deliver(download);

        assertNull(drive(8000));

        assertTrue(server.requests().contains("GET /files/" + PKG + "/vrclass.apk"));
        File downloadDir = app.getExternalFilesDir(null);
        // No .apk is left in the download directory, so the bad file was deleted.
        assertEquals(0, downloadDir.listFiles((dir, name) -> name.endsWith(".apk")).length);
    }

    /** The server has nothing newer: nothing is downloaded or installed. */
    @Test
    public void noUpdateLeavesAllAsItIs() throws Exception {
        Files.write(new File(pkgDir, "dev.properties").toPath(), "version_code=1\nversion_name=1.0\napk=vrclass.apk\n".getBytes());

        assertNull(checkAsTheAppStartsIt());

        // The single request is the version query.
        assertEquals(1, server.requests().size());
        assertFalse(services.containsKey(DownloadService.class.getName()));
        assertEquals(0, app.getExternalFilesDir(null).list().length);
    }

    /** A lesson start stops the running download, and holds a scheduled check off while the lesson runs. */
    @Test
    public void runningLessonStopsTheDownloadAndHoldsTheCheckOff() throws Exception {
        startCheck();
        deliver(awaitStartedService());
        awaitStartedService();
        // The intent after the delivered download is not examined; the one after it carries the
        // create order and its task id.
        Intent createOrder = awaitStartedService();
        assertEquals("value_order_code_status_create", createOrder.getStringExtra("key_down_order_code"));

        ApkUpdateUtils.sendUpdateBroadcast(app, true);
        ShadowLooper.idleMainLooper();

        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The stopped service is destroyed and dropped from the map, so a later start would create
        // a fresh instance.
        services.remove(DownloadService.class.getName()).destroy();
        Intent stopOrder = awaitStartedService();
        assertEquals("value_order_code_status_stop", stopOrder.getStringExtra("key_down_order_code"));
        // The same task id ties the stop order to the download it created.
        assertEquals(createOrder.getStringExtra("key_down_order_task_id"), stopOrder.getStringExtra("key_down_order_task_id"));

        int asked = server.requests().size();
        deliver(new Intent(app, ApkUpdateCheckService.class).setAction("com.nd.pad.icr.service.update.CHECK"));
        // The pause gives background work time to reach the server; the count staying the same
        // shows the check held off.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(asked, server.requests().size());
    }

    private Intent checkAsTheAppStartsIt() throws Exception {
        startCheck();
        return drive(8000);
    }

    /** InitBackgroundService starts the check this way. */
    private void startCheck() throws Exception {
        ApkUpdateUtils.startUpdateService(app, "com.nd.pad.icr.service.update.CHECK");
        // Robolectric only records a started service, so deliver has to run it.
        deliver(shadowOf(app).getNextStartedService());
    }

    private Intent awaitStartedService() throws Exception {
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled; runUntil keeps polling
        // for at most 8000 ms.
        MainLooper.runUntil(() -> (started[0] = shadowOf(app).getNextStartedService()) != null, 8000);
        return started[0];
    }

    /** Runs the services the app starts until the installer opens (returned) or the time is up (null). */
    private Intent drive(long millis) throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        long end = System.currentTimeMillis() + millis;
        // Each pass idles the main looper, runs every pending service start, then returns the
        // first started activity; the 10 ms sleep gives background threads time between passes.
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Intent started;
            while ((started = shadowApp.getNextStartedService()) != null) {
                deliver(started);
            }
            Intent activity = shadowApp.getNextStartedActivity();
            if (activity != null) {
                return activity;
            }
            Thread.sleep(10);
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void deliver(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<?> controller = services.get(name);
        if (controller == null) {
            // A new service is created with its first intent; later intents reach it through
            // withIntent.
            controller = Robolectric.buildService((Class) Class.forName(name), intent).create();
            services.put(name, controller);
        }
        // The pre-increment makes start ids 1, 2, 3 across all services.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private static void xdelta(File source, File target, File patch) throws Exception {
        // Needs xdelta3 on the PATH: -e encodes, -f overwrites the patch file and -s names the
        // source; inheritIO shows the tool's output in the test log.
        Process process = new ProcessBuilder("xdelta3", "-e", "-f", "-s", source.getPath(), target.getPath(), patch.getPath())
                .inheritIO().start();
        // A nonzero exit code fails the test before a bad patch is ever served.
        assertEquals(0, process.waitFor());
    }
}
