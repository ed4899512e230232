package com.nd.pad.icr.model.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.DeviceHost;
import com.nd.pad.icr.ability.network.NetworkAbility;
import com.nd.pad.icr.ability.persistence.PersistenceStore;
import com.nd.pad.icr.ability.persistence.SharedPersistence;
import com.nd.pad.icr.message.MessageDispatcher;
import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.model.SessionManager;
import com.nd.pad.icr.model.StoragePaths;
import com.nd.pad.icr.model.activities.common.ClassActivityManager;
import com.nd.pad.icr.model.login.LoginInfoRequest;
import com.nd.pad.icr.model.state.ClassState;
import com.nd.pad.icr.model.vr.DeviceInfo2;
import com.nd.pad.icr.model.vr.VRResInfo;
import com.nd.pad.icr.network.NetworkMessageConverter;
import com.nd.pad.icr.network.TeacherNetworkBridge;
import com.nd.pad.icr.service.InitBackgroundService;
import com.nd.pad.icr.utils.HandlerManager;
import com.nd.pad.icr.utils.VRPlayerHelper;
import com.nd.pad.store.ObjectStore;
import com.nd.pad.vrclass.R;
import com.nd.vr.gearplayer.sdk.IVrClassroomService;
import com.nd.vr.gearplayer.sdk.VrClassroomService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import de.greenrobot.event.EventBus;

/**
 * The VR classroom jobs (J11-J14) through ClassActivityManager wired as InitBackgroundService.initApp wires it, the
 * teacher's frames through the link's codec, and the VR player stand-in bound by the init service itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceHost.class)
public class VrClassroomTest {

    private static final String VR_APP = "com.ND.virtuallife.solarsystem";

    private final AppApplication app = AppApplication.getAppContext();
    private final String sessionId = UUID.randomUUID().toString();
    private final String sdcard = Environment.getExternalStorageDirectory().getPath();
    private ClassActivityManager manager;
    private TeacherNetworkBridge teacher;

    @Before
    public void wireAsInitAppDoes() {
        HandlerManager.getInstance().initHandlers();
        ObjectStore.getInstance().put("network", new NetworkAbility());
        ObjectStore.getInstance().put("data_persist_service", new SharedPersistence());
        if (!EventBus.getDefault().isRegistered(MessageDispatcher.getInstance())) {
            MessageDispatcher.getInstance().register();
        }
        com.nd.pad.icr.view.messages.MessageDispatcher.getInstance().register();
        manager = ClassActivityManager.getInstance();
        manager.initialize();
        teacher = new TeacherNetworkBridge();
        manager.bindNetworkBridge(teacher);
        manager.setPersistenceService((PersistenceStore) ObjectStore.getInstance().get("data_persist_service"));
        app.setHasInit();
        SessionManager.getInstance().getSessionContext().reset();
        SessionManager.getInstance().getSessionContext().setVrConnectionInfo(null);
        ShadowStatFs.registerStats(sdcard, 1_000_000, 1_000_000, 1_000_000);
    }

    @After
    public void clearActivities() throws InterruptedException {
        settle();
        VRPlayerHelper.setService(null);
        VRPlayerHelper.setCurServiceState(VRPlayerHelper.ServiceState.UNKNOWN);
        settle();
        manager.clearAllActivities();
        EventBus.getDefault().unregister(MessageDispatcher.getInstance());
    }

    /** Runs what the app queued on its message and UI threads and on the main looper. */
    private static void settle() throws InterruptedException {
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

    /** The VR player app installed on the pad and bound by the init service at the app's start, as Android binds (DeviceHost); returns the player. */
    private IVrClassroomService startPlayer() throws InterruptedException {
        DeviceHost.reset();
        DeviceHost.installPlayer(app, VRPlayerHelper.getAssetsVRPlayerVersionCode());
        Robolectric.buildService(InitBackgroundService.class).create().startCommand(0, 1);
        settle();
        assertEquals(VRPlayerHelper.ServiceState.READY, VRPlayerHelper.getCurServiceState());
        return VRPlayerHelper.getService();
    }

    private void send(int activityType, String properties, byte[]... blocks) throws InterruptedException {
        NetworkMessage message = new NetworkMessage();
        message.setActivityType(activityType);
        message.setActivityId("teacher-" + activityType);
        message.setProperties(properties);
        if (blocks.length > 0) {
            message.setBlockCount(blocks.length);
            message.setData(blocks);
        }
        assertTrue(teacher.teacherSends(NetworkMessageConverter.toBytes(message)));
        settle();
    }

    /** The teacher's 390 VRResRequest, version 1. */
    private void requestResource(String resourcePackage, String md5, int resType) throws InterruptedException {
        send(390, "{\"teacherId\":\"teacher-1\",\"classSessionId\":\"" + sessionId + "\",\"resourcePackage\":\""
                + resourcePackage + "\",\"resourceVersion\":\"1\",\"resourceMd5\":\"" + md5 + "\",\"resType\":" + resType + "}");
    }

    /** The teacher sends a file as 391, with its VRResVersion (version 1, an APK); returns the session or -1 if refused. */
    private long sendResource(String resourcePackage, File file) throws InterruptedException {
        long session = teacher.teacherSendsFile(NetworkMessageConverter.toBytes(fileInfo(resourcePackage)), file);
        settle();
        return session;
    }

    private static NetworkMessage fileInfo(String resourcePackage) {
        NetworkMessage message = new NetworkMessage();
        message.setActivityType(391);
        message.setActivityId("res-1");
        message.setProperties("{\"resourcePackage\":\"" + resourcePackage + "\",\"resourceVersion\":\"1\",\"resourceMd5\":\"\",\"resType\":0}");
        return message;
    }

    private static String play(String packageName, int resType) {
        return "{\"op\":\"play\",\"packageName\":\"" + packageName + "\",\"resType\":" + resType
                + ",\"extParam\":\"{\\\"media_type\\\":1,\\\"media_layout_type\\\":0}\"}";
    }

    /** Class begun, the student logged in (under the device serial) and the teacher's state sync answered with this activity. */
    private void beginAndRestore(int activityType, String data) throws InterruptedException {
        send(202, "{\"classSessionId\":\"" + sessionId + "\",\"teacherId\":\"teacher-1\"}");
        String uuid = teacher.lastSent(203).parseProperties(LoginInfoRequest.class).getUuid();
        send(203, "{\"uuid\":\"" + uuid + "\",\"resultCode\":0,\"userInfo\":{\"userId\":\"u-1\"}}");
        send(211, "{\"pCount\":1,\"idx\":0}", ("{\"classSessionId\":\"" + sessionId + "\",\"activities\":[{\"activityType\":"
                + activityType + ",\"activityId\":\"a-1\",\"data\":" + JSONObject.quote(data) + "}]}").getBytes(StandardCharsets.UTF_8));
    }

    /** A file with these bytes; returns it. */
    private static File file(String path, byte[] content) throws Exception {
        File file = new File(path);
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), content);
        return file;
    }

    private void installOnPad(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The VRResInfo of each 392 the student sent, in order. */
    private List<VRResInfo> reports() {
        List<VRResInfo> reports = new ArrayList<>();
        for (NetworkMessage message : teacher.sent) {
            if (message.getActivityType() == 392) {
                reports.add(message.parseProperties(VRResInfo.class));
            }
        }
        return reports;
    }

    private void assertLastReport(int errorCode, String errorMessage) {
        VRResInfo report = reports().get(reports().size() - 1);
        assertEquals(errorCode, report.getErrorCode());
        assertEquals(errorMessage, report.getErrorMessage());
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private String string(int id) {
        return app.getString(id);
    }

    /**
     * J11, 390: the teacher id is taken, device info and the resource's status go to the teacher; with little free
     * space the player's resources in its record JSON are uninstalled first; a media file already downloaded (its
     * MD5 the request's) is installed through the player, reported installed and its download removed.
     */
    @Test
    public void resourceRequestReportsCleansAndInstallsThePresentPackage() throws Exception {
        IVrClassroomService player = startPlayer();
        player.installMediaFile(file(sdcard + "/old.mp4", new byte[] {1}).getPath(), "old.mp4");
        settle();
        byte[] lesson = "a lesson in VR".getBytes(StandardCharsets.UTF_8);
        File present = file(StoragePaths.downloadDir + "/lesson.mp4", lesson);
        ShadowStatFs.registerStats(sdcard, 1_000_000, 1_000, 1_000);

        requestResource("lesson.mp4", HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(lesson)), 2);

        assertEquals("teacher-1", teacher.teacherId);
        assertEquals(ClassState.WAIT_VR_RESOURCE_TRANSFER, manager.getCurrentState());
        assertEquals(Build.SERIAL, teacher.lastSent(390).parseProperties(DeviceInfo2.class).getDeviceId());
        assertEquals(2, reports().size());
        assertEquals(VRResInfo.VRResState.NOT_NEED_DOWNLOAD.getCode(), reports().get(0).getState());
        assertEquals(VRResInfo.VRResState.INSTALLED.getCode(), reports().get(1).getState());
        assertNull(player.getMediaFileInfo("old.mp4"));
        assertNotNull(player.getMediaFileInfo("lesson.mp4"));
        assertFalse(present.exists());
    }

    /**
     * J12, 391: while waiting for the transfer, the lesson's package is accepted, its progress shown; the complete
     * file is moved to the download folder and installed through the player; each step is reported, the successes
     * without an error message.
     */
    @Test
    public void transferIsAcceptedShownMovedInstalledAndReported() throws Exception {
        IVrClassroomService player = startPlayer();
        requestResource("com.nd.pad.icr", "", 0);
        assertEquals(VRResInfo.VRResState.UNINSTALL.getCode(), reports().get(0).getState());
        File received = new File(sdcard + "/eci/file/demo.apk");
        Files.createDirectories(received.getParentFile().toPath());
        Files.copy(new File("target/resources.ap_").toPath(), received.toPath(), StandardCopyOption.REPLACE_EXISTING);

        long session = sendResource("com.nd.pad.icr", received);

        assertTrue(session > 0);
        Notification progress = notification(512);
        assertEquals(string(R.string.res_downloading), text(progress));
        assertEquals(received.length() / 2, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        File downloaded = new File(StoragePaths.downloadDir, "com.nd.pad.icr1.apk");
        teacher.fileArrives(session, received);
        settle();

        assertFalse(received.exists());
        assertFalse(downloaded.exists());
        assertNotNull(player.getPackageInfo("com.nd.pad.icr"));
        assertEquals(3, reports().size());
        assertEquals(VRResInfo.VRResState.NOT_NEED_DOWNLOAD.getCode(), reports().get(1).getState());
        assertNull(reports().get(1).getErrorMessage());
        assertEquals(VRResInfo.VRResState.INSTALLED.getCode(), reports().get(2).getState());
        assertLastReport(0, null);
        assertEquals(string(R.string.vr_res_install_success), text(notification(512)));
    }

    /** J12: a file is refused while no transfer is awaited, for another package than the request's, and without 2.5 times its size free; each refusal reported with its message. */
    @Test
    public void transferRefusedWhenNotWaitingForAnotherPackageOrWithoutSpace() throws Exception {
        File received = file(sdcard + "/eci/file/demo.apk", new byte[4096]);
        String failed = string(R.string.res_download_fail) + ":";

        assertEquals(-1, sendResource("com.nd.pad.icr", received));
        assertLastReport(VRResInfo.VRResReceiveError.RECEIVE_FAIL.getErrorCode(), string(R.string.state_error));

        requestResource("com.nd.pad.icr", "", 0);
        assertEquals(-1, sendResource("com.other.vr", received));
        assertLastReport(VRResInfo.VRResReceiveError.RECEIVE_FAIL.getErrorCode(), failed + string(R.string.package_no_consistent));

        ShadowStatFs.registerStats(sdcard, 1_000_000, 2, 2);
        assertEquals(-1, sendResource("com.nd.pad.icr", received));
        assertLastReport(VRResInfo.VRResReceiveError.RECEIVE_FAIL_SD_OUT.getErrorCode(), failed + string(R.string.space_not_enough));
        assertTrue(received.exists());
    }

    /** J13, 397: in a lesson "forbidden" shows the forbidden notification, another op clears it. */
    @Test
    public void forbiddenNotificationShownAndCleared() throws Exception {
        send(202, "{\"classSessionId\":\"" + sessionId + "\",\"teacherId\":\"teacher-1\"}");

        send(397, "{\"op\":\"forbidden\"}");
        assertEquals(string(R.string.forbidden_vr_receive_res), text(notification(1536)));

        send(397, "{\"op\":\"allow\"}");
        assertNull(notification(1536));
    }

    /**
     * J14, 399: the lesson's state restore plays again the whitelisted VR app it lists (its activity, with
     * isVRplayer); a resource the teacher then plays goes through the player; teaching ends it and the player stops.
     */
    @Test
    public void playStartsTheVrAppOrPlaysThroughThePlayerAndStopsOnEnd() throws Exception {
        IVrClassroomService player = startPlayer();
        player.installMediaFile(file(sdcard + "/lesson.mp4", new byte[] {1}).getPath(), "lesson.mp4");
        settle();
        installOnPad(VR_APP);

        beginAndRestore(399, play(VR_APP, 0));

        assertEquals(ClassState.PLAY_VR, manager.getCurrentState());
        Intent vrApp = shadowOf(app).getNextStartedActivity();
        assertEquals(VR_APP + "/com.ND.virtuallife.VRClassRoomActivity", vrApp.getComponent().flattenToString());
        assertTrue(vrApp.getBooleanExtra("isVRplayer", false));

        send(399, play("lesson.mp4", 2));
        assertTrue(player.isPlaying());

        send(206, "{}");
        assertFalse(player.isPlaying());
    }

    /**
     * J14: a resource played while the player is not ready (its service restarting) is played once it is ready, after
     * a VR resource request in the lesson and with a VR app started meanwhile; teaching ends it and closes the VR app.
     */
    @Test
    public void playWaitsForThePlayerToBeReady() throws Exception {
        IVrClassroomService player = startPlayer();
        player.installMediaFile(file(sdcard + "/lesson.mp4", new byte[] {1}).getPath(), "lesson.mp4");
        settle();
        installOnPad(VR_APP);
        beginAndRestore(204, "{}");
        requestResource("lesson.mp4", "", 2);
        app.sendBroadcast(new Intent("com.nd.vr.gearplayer.ACTION_SERVICE_UNDISCONNECTED"));
        settle();

        send(399, play("lesson.mp4", 2));
        send(399, play(VR_APP, 0));
        assertFalse(player.isPlaying());
        assertNotNull(shadowOf(app).getNextStartedActivity());

        app.sendBroadcast(new Intent(VrClassroomService.ACTION_SERVICE_READY));
        settle();
        assertTrue(player.isPlaying());

        send(206, "{}");
        boolean closed = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            closed |= "com.nd.vr.bc.closevr".equals(intent.getAction());
        }
        assertTrue(closed);
    }
}
