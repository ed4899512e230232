/*
 * Checks AppUpdateHandler against a stub UpdateServer holding a package folder with an apk and a
 * release.properties that names version 2. The version check, made for installed version 1,
 * reports an update that is not forced. update() then queues a request with the system
 * DownloadManager. The test fetches that request's URI into its destination, marks it successful
 * and broadcasts ACTION_DOWNLOAD_COMPLETE. After the main looper idles, the listener should have
 * reported the destination's absolute path, and the file should hold the apk's bytes.
 */
package com.nd.smartcan.frame.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;

import stubs.updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppUpdateDownloadManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** update() hands the new version's URL to the system download manager and reports the local path of the file. */
    @Test
    public void updateDownloadsThroughTheDownloadManagerAndReportsThePath() throws Exception {
        File data = folder.newFolder("server");
        File pkgDir = new File(data, "com.nd.pad.icr");
        pkgDir.mkdirs();
        byte[] apk = new byte[64 * 1024];
        new Random(3).nextBytes(apk);
        Files.write(new File(pkgDir, "vrclass.apk").toPath(), apk);
        // version_code 2 is higher than the installed 1 passed to checkVersionStatus, and apk
        // names the file to fetch.
        Files.write(new File(pkgDir, "release.properties").toPath(), "version_code=2\nversion_name=1.1\napk=vrclass.apk\n".getBytes());
        UpdateServer server = new UpdateServer(data, 0);
        try {
            Map<String, String> param = new HashMap<String, String>();
            param.put(AppUpdateHandler.VERSION_URL, server.baseUrl());
            param.put(AppUpdateHandler.ENV_CLIENT_KEY, "release");
            AppUpdateHandler handler = AppUpdateHandler.getInstance();
            handler.setExpireTime(0);
            handler.setParam(param);
            // Installed version 1 against the server's version_code 2.
            assertEquals(AppUpdateHandler.UPDATE_STATE.NEED_UNFORCE_UPDATE, handler.checkVersionStatus("com.nd.pad.icr", 1));

            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            final String[] reported = new String[1];
            handler.update(activity, new AppUpdateHandler.AppUpdateListener() {
                @Override
                public void onAppUpdateSuccess(String path) {
                    // A failure is stored as text with its code, so a wrong outcome shows in the
                    // assertion.
                    reported[0] = path;
                }

                @Override
                public void onAppUpdateFailed(String code, String msg) {
                    reported[0] = "failed " + code;
                }
            });

            // The download manager's part: fetch the queued URL into the request's destination, then report it done.
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor queued = manager.query(new DownloadManager.Query());
            queued.moveToFirst();
            // update() queued a single download, so the first row of the query is it.
            long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
            // The URL is the base URL followed by /files/<package>/<apk name>.
            assertEquals(server.baseUrl() + "/files/com.nd.pad.icr/vrclass.apk", request.getUri().toString());
            File local = new File(request.getDestination().getPath());
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, local.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            // Idling the main looper delivers the broadcast, so the listener has run before the
            // assertions.
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(local.getAbsolutePath(), reported[0]);
            assertArrayEquals(apk, Files.readAllBytes(local.toPath()));
        } finally {
            server.stop();
        }
    }
}
