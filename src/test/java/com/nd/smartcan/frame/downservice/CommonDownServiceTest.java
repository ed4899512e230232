package com.nd.smartcan.frame.downservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubs.updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonDownServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A download left half done in its .tmp file goes on with a Range request and completes the file. */
    @Test
    public void partialDownloadResumesWithRange() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File data = folder.newFolder("server");
        byte[] content = new byte[300 * 1024];
        new Random(7).nextBytes(content);
        new File(data, "pkg").mkdirs();
        Files.write(new File(data, "pkg/app.apk").toPath(), content);
        File target = new File(folder.newFolder("down"), "app.apk");
        Files.write(new File(target.getPath() + ".tmp").toPath(), Arrays.copyOf(content, 100 * 1024));
        UpdateServer server = new UpdateServer(data, 0);
        try {
            String url = server.baseUrl() + "/files/pkg/app.apk";
            String taskId = CommonDownServiceUtils.generateTaskId(url, target.getPath());
            final List<CommonDownServiceConstant.DOWNLOAD_STATUS> statuses = new ArrayList<>();
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    statuses.add((CommonDownServiceConstant.DOWNLOAD_STATUS) intent.getSerializableExtra("broadcast_download_status"));
                }
            }, new IntentFilter(taskId));

            Intent create = new Intent(app, CommonDownService.class)
                    .putExtra("key_remote_down_url", url)
                    .putExtra("key_remote_down_file_path", target.getPath())
                    .putExtra("key_down_order_task_id", taskId)
                    .putExtra("key_down_order_code", "value_order_code_status_create")
                    .putExtra("key_broadcast_time", 2000L);
            Robolectric.buildService(CommonDownService.class, create).create().startCommand(0, 1);

            long end = System.currentTimeMillis() + 10000;
            while (!statuses.contains(CommonDownServiceConstant.DOWNLOAD_STATUS.FINISH)
                    && !statuses.contains(CommonDownServiceConstant.DOWNLOAD_STATUS.FAIL)
                    && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            assertEquals(CommonDownServiceConstant.DOWNLOAD_STATUS.BEGIN, statuses.get(0));
            assertEquals(CommonDownServiceConstant.DOWNLOAD_STATUS.FINISH, statuses.get(statuses.size() - 1));
            assertArrayEquals(content, Files.readAllBytes(target.toPath()));
            assertTrue(server.requests().toString(), server.requests().contains("GET /files/pkg/app.apk bytes=102400-"));
        } finally {
            server.stop();
        }
    }
}
