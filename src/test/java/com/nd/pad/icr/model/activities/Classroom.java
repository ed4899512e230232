package com.nd.pad.icr.model.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.nd.pad.icr.DeviceHost;
import com.nd.pad.icr.ability.persistence.PersistenceStore;
import com.nd.pad.icr.message.MessageDispatcher;
import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.model.SessionManager;
import com.nd.pad.icr.model.activities.common.ClassActivityManager;
import com.nd.pad.icr.model.login.LoginInfoRequest;
import com.nd.pad.icr.network.AdHocNetworkManager;
import com.nd.pad.icr.service.InitBackgroundService;
import com.nd.pad.icr.utils.HandlerManager;
import com.nd.pad.icr.utils.VRPlayerHelper;
import com.nd.pad.store.ObjectStore;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import de.greenrobot.event.EventBus;
import stubs.teacher.TeacherStandIn;

/**
 * The classroom as the app's start sets it up (services bound by DeviceHost, the VR player's too), with the teacher
 * stand-in at the other end of the app's own link. The native library binds to the class loader that loads it first, so one teacher and link serve all the
 * tests of a class; each test starts linked, the teacher's id known (as a 202 or 390 gives it).
 */
public class Classroom extends ExternalResource {

    public static TeacherStandIn teacher;
    public ClassActivityManager manager;
    public PersistenceStore store;

    @Override
    protected void before() throws Throwable {
        if (teacher == null) {
            teacher = new TeacherStandIn(0);
            System.setProperty("adhoc.teacher", "127.0.0.1:" + teacher.start());
            System.setProperty("adhoc.sdcard", Files.createTempDirectory("sdcard").toString());
        }
        teacher.setAcknowledging(true);
        teacher.setRate(0);
        // a new process with the VR player on the pad, started as NetSdkService restarts it (no update check)
        SessionManager.getInstance().getSessionContext().reset();
        SessionManager.getInstance().getSessionContext().setVrConnectionInfo(null);
        Application app = RuntimeEnvironment.getApplication();
        DeviceHost.installPlayer(app);
        app.startService(new Intent(app, InitBackgroundService.class).putExtra("isFromAutoRestart", true));
        settle();
        assertTrue(teacher.awaitLink(true, 5000));
        Thread.sleep(100); // the native link reports itself up just after the teacher takes it
        AdHocNetworkManager.getInstance().setTeacherId("teacher-1");
        settle();
        for (int type : new int[] {203, 211, 212, 215, 390, 392, 1001}) {
            while (teacher.awaitFrame(type, 0) != null) {
                // sent in an earlier test
            }
        }
        manager = ClassActivityManager.getInstance();
        store = (PersistenceStore) ObjectStore.getInstance().get("data_persist_service");
    }

    /** Runs what the test queued, then stops the player and activities while this test's application is current. */
    @Override
    protected void after() {
        try {
            settle();
            VRPlayerHelper.setService(null);
            VRPlayerHelper.setCurServiceState(VRPlayerHelper.ServiceState.UNKNOWN);
            settle();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        manager.clearAllActivities();
        EventBus.getDefault().unregister(MessageDispatcher.getInstance());
    }

    /** Runs what the app queued on its message and UI threads and on the main looper. */
    public static void settle() throws InterruptedException {
        for (int round = 0; round < 3; round++) {
            for (Handler handler : Arrays.asList(HandlerManager.getInstance().getHandler(),
                    HandlerManager.getInstance().getUIHandler())) {
                CountDownLatch drained = new CountDownLatch(1);
                handler.post(drained::countDown);
                assertTrue(drained.await(5, TimeUnit.SECONDS));
            }
            ShadowLooper.idleMainLooper();
        }
    }

    public static Notification notification(int id) {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    public static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The teacher sends a command of that activity type (the student acknowledges it), and the app handles it. */
    public void send(int activityType, String properties, byte[]... blocks) throws Exception {
        NetworkMessage message = TeacherStandIn.message(activityType, "teacher-" + activityType, properties);
        if (blocks.length > 0) {
            message.setBlockCount(blocks.length);
            message.setData(blocks);
        }
        assertEquals("ack", teacher.sendCommand(message));
        settle();
    }

    /** The next frame of that activity type the student sends, once the teacher's acknowledgement has reached the app. */
    public TeacherStandIn.Received sent(int activityType) throws InterruptedException {
        TeacherStandIn.Received frame = teacher.awaitFrame(activityType, 5000);
        assertNotNull("no " + activityType + " sent", frame);
        Thread.sleep(100);
        settle();
        return frame;
    }

    public LoginInfoRequest login() throws InterruptedException {
        return sent(203).message.parseProperties(LoginInfoRequest.class);
    }

    /** The teacher answers the student's next login request with that result code (0: logged in as u-1). */
    public void answerLogin(int resultCode) throws Exception {
        send(203, "{\"uuid\":\"" + login().getUuid() + "\",\"resultCode\":" + resultCode
                + ",\"userInfo\":{\"userId\":\"u-1\"}}");
    }
}
