/*
 * Robolectric tests drive the update debug screen and then run the update check service that the
 * screen starts, against a local update server. setUp clears the shared preferences and resets the
 * update handler's expire time. It writes a release.properties with version_code=0 into a
 * temporary folder, starts the server on that folder, and sets the JVM proxy properties so plain
 * HTTP goes to the server; tearDown undoes both. Each test builds a fresh activity on cleared
 * preferences, so the defaults the first test asserts are the ones the screen shows with nothing
 * stored.
 */
package com.nd.pad.icr.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.nd.pad.icr.service.update.ApkUpdateCheckService;
import com.nd.pad.icr.service.update.DownloadService;
import com.nd.pad.icr.utils.DebugUtils;
import com.nd.pad.icr.utils.SharedPrefsProvider;
import com.nd.pad.vrclass.R;
import com.nd.smartcan.MainLooper;
import com.nd.smartcan.frame.update.AppUpdateHandler;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import stubs.updateserver.UpdateServer;

/** The update debug screen, and the check it sets, against the update-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DebugUpdateUtilsActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SharedPrefsProvider.getDefaultSharedPreference().edit().clear().commit();
        // The handler is a process-wide instance from getInstance, so its expire time is reset for
        // every test rather than carried over.
        AppUpdateHandler.getInstance().setExpireTime(0);
        File data = folder.newFolder();
        new File(data, "com.nd.pad.icr").mkdirs();
        // The server serves files under this folder, and the com.nd.pad.icr segment matches the
        // package path that the check's request must start with.
        Files.write(new File(data, "com.nd.pad.icr/release.properties").toPath(), "version_code=0\napk=none.apk\n".getBytes());
        // The port actually in use is read back from baseUrl() below, not from this argument.
        server = new UpdateServer(data, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", server.baseUrl().replaceAll(".*:", ""));
    }

    @After
    public void tearDown() {
        // Proxy properties are JVM-wide, so they are cleared before the server stops; otherwise
        // later tests would send HTTP to a closed port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /** The environment and interval chosen, "restart now" restarts the check, which asks for that environment. */
    @Test
    public void environmentIntervalAndRestartNowSetTheCheck() throws Exception {
        DebugUpdateUtilsActivity screen = Robolectric.buildActivity(DebugUpdateUtilsActivity.class).setup().get();
        // With cleared preferences the screen opens with the check switched on and an interval of
        // 3.
        assertTrue(((Switch) screen.findViewById(R.id.switch_update)).isChecked());
        EditText checkTime = screen.findViewById(R.id.et_check_time);
        assertEquals("3", checkTime.getText().toString());

        screen.findViewById(R.id.btn_env_prod).performClick();
        assertEquals(DebugUtils.Env.PROD.ordinal(), DebugUtils.getEnvOrdinal());
        assertEquals("(当前环境为:生产)", ((TextView) screen.findViewById(R.id.tv_current_env)).getText().toString());

        checkTime.setText("5");
        screen.findViewById(R.id.btn_restart_now).performClick();
        // The interval field is read as minutes and stored in milliseconds: typing 5 gives 5 * 60
        // * 1000 = 300000.
        assertEquals(5 * 60 * 1000, DebugUtils.getSdpUpdateCheckTime());
        ShadowApplication shadowApp = shadowOf(app);
        // Restart-now leaves the CHECK_NOW intent first in the started-service queue and a plain
        // start of ApkUpdateCheckService after it, with a stop of that service in the separate
        // stopped queue.
        Intent checkNow = shadowApp.getNextStartedService();
        assertEquals("com.nd.pad.icr.service.update.CHECK_NOW", checkNow.getAction());
        assertEquals(ApkUpdateCheckService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertEquals(ApkUpdateCheckService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The repeating alarm is set with the same 300000 ms interval as the stored check time.
        assertEquals(5 * 60 * 1000, shadowOf(alarms).getNextScheduledAlarm().interval);

        // Robolectric only records startService, so the captured CHECK_NOW intent is handed to a
        // built service by hand to make the check run.
        Robolectric.buildService(ApkUpdateCheckService.class, checkNow).create().startCommand(0, 1);
        // The request is made off the main thread, so runUntil polls until the server has logged
        // one, with 8000 as its limit.
        MainLooper.runUntil(() -> !server.requests().isEmpty(), 8000);
        // The full request list is the failure message, so a wrong path shows what was asked
        // instead.
        assertTrue(server.requests().toString(), server.requests().get(0).startsWith("GET /v0.3/manage/android/com.nd.pad.icr/release/"));
    }

    /** With the check switched off the controls are disabled, and "check now" asks nothing and stops a download. */
    @Test
    public void switchOffStopsTheCheck() throws Exception {
        DebugUpdateUtilsActivity screen = Robolectric.buildActivity(DebugUpdateUtilsActivity.class).setup().get();
        ((Switch) screen.findViewById(R.id.switch_update)).setChecked(false);
        // Unchecking the switch stores the closed flag at once and disables both the restart
        // button and the interval field.
        assertTrue(DebugUtils.isCloseSdpUpdate());
        assertFalse(screen.findViewById(R.id.btn_restart_now).isEnabled());
        assertFalse(screen.findViewById(R.id.et_check_time).isEnabled());

        Robolectric.buildService(ApkUpdateCheckService.class,
                new Intent(app, ApkUpdateCheckService.class).setAction("com.nd.pad.icr.service.update.CHECK_NOW"))
                .create().startCommand(0, 1);
        // The service reacts asynchronously: the sleep lets background work finish, and idling the
        // main looper runs whatever it posted back.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        // With the check closed, CHECK_NOW stops DownloadService, sends no request to the server
        // and starts no activity.
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(server.requests().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
