package com.nd.pad.icr.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import com.nd.pad.icr.AppApplication;
import com.nd.vr.gearplayer.sdk.IVrClassroomService;
import com.nd.vr.gearplayer.sdk.VrClassroomService;
import com.nd.vrstore.signaturesdk.internal.SignatureConfig;
import com.nd.vrstore.signaturesdk.internal.SignatureListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.signserver.SigningServer;

/** The VR player as InitBackgroundService drives it through VRPlayerHelper: installed (J17), bound and ready (J2). */
@RunWith(RobolectricTestRunner.class)
public class VRPlayerHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SigningServer server;
    private final List<String> events = new ArrayList<>();

    private final SignatureListener listener = new SignatureListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onStep(int step) {
        }

        @Override
        public void onComplete(String destPath) {
            events.add("complete " + destPath);
        }

        @Override
        public void onError(int errCode, String errMessage) {
            events.add("error");
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new SigningServer(tmp.newFolder("devices"), 0);
        SignatureConfig.setBaseUrl(server.baseUrl() + "/v0.2");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void installPlayer() throws InterruptedException {
        VRPlayerHelper.installPlayer(AppApplication.getAppContext(), listener);
        for (int i = 0; i < 200 && events.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** J17: the player APK from assets is signed for this device through the signing server and the installer opens on it. */
    @Test
    public void playerIsSignedAndInstalled() throws Exception {
        Files.write(new File(tmp.getRoot(), "devices/" + Build.SERIAL).toPath(), "signature of this pad".getBytes(StandardCharsets.UTF_8));

        installPlayer();

        File signed = new File(AppApplication.getAppContext().getExternalFilesDir("player"), Build.SERIAL + "_signed_gearvr-player.apk");
        assertEquals(List.of("complete " + signed.getPath()), events);
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(signed.getPath(), installer.getData().getPath());
        try (ZipFile zip = new ZipFile(signed)) {
            assertEquals("signature of this pad".length(), zip.getEntry("assets/oculussig_" + Build.SERIAL).getSize());
        }
        assertEquals("VR播放器安装成功", ShadowToast.getTextOfLatestToast());
    }

    /** J17: when the signing server has no file for this device, the listener gets the error and no installer opens. */
    @Test
    public void signingFailureInstallsNothing() throws Exception {
        installPlayer();

        assertEquals(List.of("error"), events);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("VR播放器安装失败", ShadowToast.getTextOfLatestToast());
    }

    /** J2, the player half: the app binds the player's VR_SERVICE, the player reports ready, answers a call with its broadcast, and its records are read. */
    @Test
    public void boundPlayerReportsReady() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("android.intent.action.VR_SERVICE");
        intent.setClassName(VrClassroomService.PACKAGE, VrClassroomService.class.getName());
        IBinder binder = Robolectric.buildService(VrClassroomService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
        VRPlayerHelper.ResultListener playerListener = new VRPlayerHelper.ResultListener() {
            @Override
            public void onInstalled(String packageName, int result, String msg) {
                events.add("installed " + packageName + " " + result);
            }

            @Override
            public void onUninstalled(String packageName) {
            }

            @Override
            public void onServiceReady() {
                events.add("ready");
            }

            @Override
            public void onServiceDisconnected() {
            }
        };
        VRPlayerHelper.registerListener(app, playerListener);

        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                VRPlayerHelper.setService(IVrClassroomService.Stub.asInterface(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("ready"), events);
        VRPlayerHelper.installMediaFile(tmp.newFile("lesson.mp4").getPath(), "lesson.mp4", "1.0", playerListener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ready", "installed lesson.mp4 1"), events);
        assertEquals("lesson.mp4", VRPlayerHelper.getAllPackageExtraInfo().getRecordItems().get(0).getPackageName());
    }
}
