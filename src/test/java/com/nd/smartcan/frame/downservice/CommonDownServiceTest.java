/*
 * Drives CommonDownService under Robolectric against a stub UpdateServer serving a 2 MiB random
 * file. Each start intent carries the URL, target path, task id and an order code. The service
 * broadcasts status changes under the task id, and the receiver registered in setUp appends them
 * to statuses. awaitEnd pumps the main looper until FINISH or FAIL shows up or 10 seconds pass.
 * The tests then check the order of statuses, the downloaded bytes and the requests the server
 * received.
 */
package com.nd.smartcan.frame.downservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.nd.smartcan.frame.downservice.CommonDownServiceConstant.DOWNLOAD_STATUS;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubs.updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonDownServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<DOWNLOAD_STATUS> statuses = new ArrayList<>();
    private byte[] content;
    private File target;
    private String url;
    private String taskId;
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        File data = folder.newFolder("server");
        // 2 MiB of random bytes from a fixed seed, so the content is the same on every run.
        content = new byte[2 * 1024 * 1024];
        new Random(7).nextBytes(content);
        new File(data, "pkg").mkdirs();
        Files.write(new File(data, "pkg/app.apk").toPath(), content);
        target = new File(folder.newFolder("down"), "app.apk");
        server = new UpdateServer(data, 0);
        url = server.baseUrl() + "/files/pkg/app.apk";
        // The task id comes from the URL and target path; the receiver filters on it as the
        // action.
        taskId = CommonDownServiceUtils.generateTaskId(url, target.getPath());
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast carries its status as a serializable extra.
                statuses.add((DOWNLOAD_STATUS) intent.getSerializableExtra("broadcast_download_status"));
            }
        }, new IntentFilter(taskId));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Every order names the same URL, path and task id; only the order code differs.
     */
    private Intent order(String code) {
        return new Intent(app, CommonDownService.class)
                .putExtra("key_remote_down_url", url)
                .putExtra("key_remote_down_file_path", target.getPath())
                .putExtra("key_down_order_task_id", taskId)
                .putExtra("key_down_order_code", code)
                .putExtra("key_is_down_in_not_wifi", true)
                .putExtra("key_broadcast_time", 2000L);
    }

    private void awaitEnd() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Pumps the main looper in 10 ms slices so broadcasts are delivered. It stops after 10
        // seconds without failing, leaving the assertions that follow to report it.
        while (!statuses.contains(DOWNLOAD_STATUS.FINISH) && !statuses.contains(DOWNLOAD_STATUS.FAIL)
                && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** A download left half done in its .tmp file goes on with a Range request and completes the file. */
    @Test
    public void partialDownloadResumesWithRange() throws Exception {
        // 100 KiB = 102400 bytes of the real content sit in the .tmp file beside the target.
        Files.write(new File(target.getPath() + ".tmp").toPath(), Arrays.copyOf(content, 100 * 1024));
        Robolectric.buildService(CommonDownService.class, order("value_order_code_status_create")).create().startCommand(0, 1);

        awaitEnd();
        assertEquals(DOWNLOAD_STATUS.BEGIN, statuses.get(0));
        assertEquals(DOWNLOAD_STATUS.FINISH, statuses.get(statuses.size() - 1));
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        // The resumed request asks for bytes=102400-, starting just after the 102400 bytes already
        // in the .tmp file.
        assertTrue(server.requests().toString(), server.requests().contains("GET /files/pkg/app.apk bytes=102400-"));
    }

    /** A create order for the file whose task was ordered to stop and is still ending runs to the end. */
    @Test
    public void createAfterStopRunsTheNewTask() throws Exception {
        // One service instance receives create, stop and create again, with start ids 1, 2 and 3.
        ServiceController<CommonDownService> service = Robolectric.buildService(CommonDownService.class).create();
        service.withIntent(order("value_order_code_status_create")).startCommand(0, 1);
        service.withIntent(order("value_order_code_status_stop")).startCommand(0, 2);
        service.withIntent(order("value_order_code_status_create")).startCommand(0, 3);

        awaitEnd();
        // The status list is the failure message, so any unexpected sequence is shown.
        assertEquals(statuses.toString(), DOWNLOAD_STATUS.FINISH, statuses.get(statuses.size() - 1));
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
    }
}
