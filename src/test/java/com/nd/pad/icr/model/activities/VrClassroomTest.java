package com.nd.pad.icr.model.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;

import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.DeviceHost;
import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.model.StoragePaths;
import com.nd.pad.icr.model.state.ClassState;
import com.nd.pad.icr.model.vr.DeviceInfo2;
import com.nd.pad.icr.model.vr.VRResInfo;
import com.nd.pad.icr.network.mock.MockReceivedFile;
import com.nd.pad.icr.utils.VRPlayerHelper;
import com.nd.pad.vrclass.R;
import com.nd.vr.gearplayer.sdk.IVrClassroomService;
import com.nd.vr.gearplayer.sdk.VrClassroomService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import de.greenrobot.event.EventBus;
import stubs.teacher.TeacherStandIn;

/** The VR classroom jobs through ClassActivityManager as initApp sets it up, the player stand-in bound by init. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceHost.class)
public class VrClassroomTest {

    private static final String VR_APP = "com.ND.virtuallife.solarsystem";

    @Rule
    public Classroom classroom = new Classroom();
    private final AppApplication app = AppApplication.getAppContext();
    private final String sessionId = UUID.randomUUID().toString();
    private final String sdcard = Environment.getExternalStorageDirectory().getPath();
    private IVrClassroomService player;

    @Before
    public void spaceAndPlayer() {
        ShadowStatFs.registerStats(sdcard, 1_000_000, 1_000_000, 1_000_000);
        player = VRPlayerHelper.getService();
    }

    /** The teacher's 390 VRResRequest, version 1. */
    private void requestResource(String resourcePackage, String md5, int resType) throws Exception {
        classroom.send(390, "{\"teacherId\":\"teacher-1\",\"classSessionId\":\"" + sessionId + "\",\"resourcePackage\":\""
                + resourcePackage + "\",\"resourceVersion\":\"1\",\"resourceMd5\":\"" + md5 + "\",\"resType\":" + resType + "}");
    }

    /** A file's 391: its VRResVersion, version 1, an APK. */
    private static NetworkMessage resource(String resourcePackage) {
        return TeacherStandIn.message(391, "res-1", "{\"resourcePackage\":\"" + resourcePackage
                + "\",\"resourceVersion\":\"1\",\"resourceMd5\":\"\",\"resType\":0}");
    }

    private String sendResource(String resourcePackage, File file) throws Exception {
        String answer = Classroom.teacher.sendFile(resource(resourcePackage), file);
        Classroom.settle();
        return answer;
    }

    private static String play(String packageName, int resType) {
        return "{\"op\":\"play\",\"packageName\":\"" + packageName + "\",\"resType\":" + resType
                + ",\"extParam\":\"{\\\"media_type\\\":1,\\\"media_layout_type\\\":0}\"}";
    }

    /** Class begun, the student logged in (under the device serial) and the teacher's state sync answered with this activity. */
    private void beginAndRestore(int activityType, String data) throws Exception {
        classroom.send(202, "{\"classSessionId\":\"" + sessionId + "\",\"teacherId\":\"teacher-1\"}");
        classroom.answerLogin(0);
        classroom.send(211, "{\"pCount\":1,\"idx\":0}", ("{\"classSessionId\":\"" + sessionId + "\",\"activities\":[{\"activityType\":"
                + activityType + ",\"activityId\":\"a-1\",\"data\":" + JSONObject.quote(data) + "}]}").getBytes(StandardCharsets.UTF_8));
    }

    private static File file(String path, byte[] content) throws Exception {
        File file = new File(path);
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), content);
        return file;
    }

    /** lesson.mp4 installed in the player, and the whitelisted VR app on the pad. */
    private void lessonAndVrApp() throws Exception {
        player.installMediaFile(file(sdcard + "/lesson.mp4", new byte[] {1}).getPath(), "lesson.mp4");
        PackageInfo info = new PackageInfo();
        info.packageName = VR_APP;
        shadowOf(app.getPackageManager()).installPackage(info);
        Classroom.settle();
    }

    private VRResInfo report() throws InterruptedException {
        return classroom.sent(392).message.parseProperties(VRResInfo.class);
    }

    private void assertReport(int errorCode, String errorMessage) throws InterruptedException {
        VRResInfo report = report();
        assertEquals(errorCode, report.getErrorCode());
        assertEquals(errorMessage, report.getErrorMessage());
    }

    /**
     * 390: device info and the resource's status go to the teacher; with little free space the player's resources
     * in its record JSON are uninstalled first; a media file already downloaded (its MD5 the request's) is installed
     * through the player, reported installed and its download removed.
     */
    @Test
    public void resourceRequestReportsCleansAndInstallsThePresentPackage() throws Exception {
        player.installMediaFile(file(sdcard + "/old.mp4", new byte[] {1}).getPath(), "old.mp4");
        Classroom.settle();
        byte[] lesson = "a lesson in VR".getBytes(StandardCharsets.UTF_8);
        File present = file(StoragePaths.downloadDir + "/lesson.mp4", lesson);
        ShadowStatFs.registerStats(sdcard, 1_000_000, 1_000, 1_000);

        requestResource("lesson.mp4", HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(lesson)), 2);

        assertEquals(ClassState.WAIT_VR_RESOURCE_TRANSFER, classroom.manager.getCurrentState());
        assertEquals(Build.SERIAL, classroom.sent(390).message.parseProperties(DeviceInfo2.class).getDeviceId());
        assertEquals(VRResInfo.VRResState.NOT_NEED_DOWNLOAD.getCode(), report().getState());
        assertEquals(VRResInfo.VRResState.INSTALLED.getCode(), report().getState());
        assertNull(player.getMediaFileInfo("old.mp4"));
        assertNotNull(player.getMediaFileInfo("lesson.mp4"));
        assertFalse(present.exists());
    }

    /**
     * 391: while waiting for the transfer, the lesson's package is accepted (a refusal would cancel it under way),
     * comes whole into the pad's receive folder ("/sdcard/eci/file" on the pad) and its progress is shown; handed on,
     * it is moved to the download folder, installed through the player, and reported without error messages.
     */
    @Test
    public void transferIsAcceptedShownMovedInstalledAndReported() throws Exception {
        requestResource("com.nd.pad.icr", "", 0);
        report();
        File apk = file(sdcard + "/teacher/demo.apk", Files.readAllBytes(new File("target/resources.ap_").toPath()));
        Classroom.teacher.setRate(64);

        assertEquals("ack", sendResource("com.nd.pad.icr", apk));

        assertTrue(Classroom.logged("接收资源进度更新 receiveSize：" + apk.length() + ",totalSize:" + apk.length()));
        // handed on at /sdcard/eci/file, not on this host (a resource error is reported); on a pad that is the
        // external storage: from there to NetSdkService's callback, by the debug screen's mock
        report();
        MockReceivedFile handed = new MockReceivedFile();
        handed.sessionId = 99;
        handed.fileInfo = resource("com.nd.pad.icr");
        handed.filePath = file(sdcard + "/eci/file/demo.apk",
                Files.readAllBytes(new File(System.getProperty("adhoc.sdcard"), "eci/file/demo.apk").toPath())).getPath();
        handed.fileSize = (int) apk.length();
        handed.needToReceive = handed.success = true;
        EventBus.getDefault().post(handed);

        assertReport(0, null);
        assertReport(0, null);
        assertEquals(StoragePaths.downloadDir + "/com.nd.pad.icr1.apk", player.getPackageInfo("com.nd.pad.icr").applicationInfo.sourceDir);
    }

    /** A file is refused while no transfer is awaited, for another package than the request's, and without 2.5 times
     * its size free; each refusal reported with its message. */
    @Test
    public void transferRefusedWhenNotWaitingForAnotherPackageOrWithoutSpace() throws Exception {
        File apk = file(sdcard + "/teacher/demo.apk", new byte[200_000]);
        String failed = app.getString(R.string.res_download_fail) + ":";
        Classroom.teacher.setRate(64);

        assertEquals("cancelled", sendResource("com.nd.pad.icr", apk));
        assertReport(VRResInfo.VRResReceiveError.RECEIVE_FAIL.getErrorCode(), app.getString(R.string.state_error));

        requestResource("com.nd.pad.icr", "", 0);
        report();
        assertEquals("cancelled", sendResource("com.other.vr", apk));
        assertReport(VRResInfo.VRResReceiveError.RECEIVE_FAIL.getErrorCode(), failed + app.getString(R.string.package_no_consistent));

        ShadowStatFs.registerStats(sdcard, 1_000_000, 2, 2);
        assertTrue(sendResource("com.nd.pad.icr", apk).startsWith("refused"));
        assertReport(VRResInfo.VRResReceiveError.RECEIVE_FAIL_SD_OUT.getErrorCode(), failed + app.getString(R.string.space_not_enough));
    }

    /** 397: in a lesson "forbidden" shows the forbidden notification, another op clears it. */
    @Test
    public void forbiddenNotificationShownAndCleared() throws Exception {
        classroom.send(202, "{\"classSessionId\":\"" + sessionId + "\",\"teacherId\":\"teacher-1\"}");

        classroom.send(397, "{\"op\":\"forbidden\"}");
        assertEquals(app.getString(R.string.forbidden_vr_receive_res), shadowOf(Classroom.notification(1536)).getContentText().toString());

        classroom.send(397, "{\"op\":\"allow\"}");
        assertNull(Classroom.notification(1536));
    }

    /**
     * 399: the lesson's state restore plays again the whitelisted VR app it lists (its activity, with isVRplayer);
     * a resource the teacher then plays goes through the player; teaching ends it and the player stops.
     */
    @Test
    public void playStartsTheVrAppOrPlaysThroughThePlayerAndStopsOnEnd() throws Exception {
        lessonAndVrApp();

        beginAndRestore(399, play(VR_APP, 0));

        assertEquals(ClassState.PLAY_VR, classroom.manager.getCurrentState());
        Intent vrApp = shadowOf(app).getNextStartedActivity();
        assertEquals(VR_APP + "/com.ND.virtuallife.VRClassRoomActivity", vrApp.getComponent().flattenToString());
        assertTrue(vrApp.getBooleanExtra("isVRplayer", false));

        classroom.send(399, play("lesson.mp4", 2));
        assertTrue(player.isPlaying());

        classroom.send(206, "{}");
        assertFalse(player.isPlaying());
    }

    /** Once the lesson's play has ended, a VR app the student opens is no longer closed. */
    @Test
    public void endedPlayLeavesAnOpenedVrAppAlone() throws Exception {
        lessonAndVrApp();
        beginAndRestore(399, play(VR_APP, 0));
        classroom.send(206, "{}");
        shadowOf(app).clearBroadcastIntents();

        app.sendBroadcast(new Intent("com.nd.vr.bc.VRClassRoom.open"));
        Classroom.settle();

        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            assertFalse("com.nd.vr.bc.closevr".equals(intent.getAction()));
        }
    }

    /**
     * A resource played while the player is not ready (its service restarting) is played once it is ready, after a
     * VR resource request in the lesson and with a VR app started meanwhile; teaching ends it and closes the VR app.
     */
    @Test
    public void playWaitsForThePlayerToBeReady() throws Exception {
        lessonAndVrApp();
        beginAndRestore(204, "{}");
        requestResource("lesson.mp4", "", 2);
        app.sendBroadcast(new Intent("com.nd.vr.gearplayer.ACTION_SERVICE_UNDISCONNECTED"));
        Classroom.settle();

        classroom.send(399, play("lesson.mp4", 2));
        classroom.send(399, play(VR_APP, 0));
        assertFalse(player.isPlaying());
        assertNotNull(shadowOf(app).getNextStartedActivity());

        app.sendBroadcast(new Intent(VrClassroomService.ACTION_SERVICE_READY));
        Classroom.settle();
        assertTrue(player.isPlaying());

        classroom.send(206, "{}");
        boolean closed = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            closed |= "com.nd.vr.bc.closevr".equals(intent.getAction());
        }
        assertTrue(closed);
    }
}
