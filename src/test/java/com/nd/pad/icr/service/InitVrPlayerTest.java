package com.nd.pad.icr.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.DeviceHost;
import com.nd.pad.icr.utils.VRPlayerHelper;
import com.nd.pad.vrclass.R;
import com.nd.smartcan.MainLooper;
import com.nd.smartcan.frame.dao.GlobalHttpConfig;
import com.nd.vr.gearplayer.sdk.VrClassroomService;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.signserver.SigningServer;

/**
 * The player half of the init service and the player's install, with the VR player and signing server
 * stand-ins, services bound as Android binds them (DeviceHost). The rest of initApp is taken as done for this
 * process, so that only the player half runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceHost.class)
public class InitVrPlayerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppApplication app;
    private SigningServer server;
    private final List<Object> initCompleted = new ArrayList<>();

    public void onEvent(InitBackgroundService.InitCompletedEvent event) {
        initCompleted.add(event);
    }

    @Before
    public void setUp() throws Exception {
        app = (AppApplication) RuntimeEnvironment.getApplication();
        app.setHasInit();
        DeviceHost.reset();
        server = new SigningServer(tmp.newFolder("devices"), 0);
        // the shipped VR_PLAYER_SIGN_URI, which the app's start binds, at this server's port
        URL shipped = new URL((String) GlobalHttpConfig.getArgument("VR_PLAYER_SIGN_URI"));
        GlobalHttpConfig.bindArgument("VR_PLAYER_SIGN_URI",
                new URL("http", shipped.getHost(), new URL(server.baseUrl()).getPort(), shipped.getPath()).toString());
        EventBus.getDefault().register(this);
        VRPlayerHelper.setService(null);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.stop();
    }

    private void startInit() throws InterruptedException {
        Robolectric.buildService(InitBackgroundService.class).create().startCommand(0, 1);
        MainLooper.runUntil(() -> !initCompleted.isEmpty(), 5000);
    }

    private String notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(256).extras.getCharSequence("android.text").toString();
    }

    private File signedPlayer() {
        return new File(app.getExternalFilesDir("player"), Build.SERIAL + "_signed_gearvr-player.apk");
    }

    /** No player: its APK is signed through the signing server, the installer opens on it, init completes. */
    @Test
    public void missingPlayerIsSignedAndInstalled() throws Exception {
        Files.write(new File(tmp.getRoot(), "devices/" + Build.SERIAL).toPath(), "signature of this pad".getBytes(StandardCharsets.UTF_8));

        startInit();

        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(signedPlayer()), installer.getData());
        assertEquals(app.getString(R.string.vr_player_sign_success), notification());
        assertEquals(1, initCompleted.size());
    }

    /** The signing server has nothing for this pad: vr_player_sign_fail, no installer, and init still completes. */
    @Test
    public void signingServerFailingStillCompletesInit() throws Exception {
        startInit();

        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.vr_player_sign_fail), notification());
        assertEquals(VRPlayerHelper.ServiceState.SIGN_FAIL, VRPlayerHelper.getCurServiceState());
        assertEquals(1, initCompleted.size());
    }

    /** A current player is bound, reports ready, and VRPlayerHelper's state becomes READY. */
    @Test
    public void currentPlayerIsBoundAndReady() throws Exception {
        DeviceHost.installPlayer(app);

        startInit();

        assertEquals(VRPlayerHelper.ServiceState.READY, VRPlayerHelper.getCurServiceState());
        assertEquals(app.getString(R.string.vr_network_connected) + ":" + app.getString(R.string.vr_player_ready), notification());
        assertEquals(0, VRPlayerHelper.getAllPackageExtraInfo().getRecordItems().size());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, initCompleted.size());
    }

    /** A player older than the asset's version code is installed again. */
    @Test
    public void olderPlayerIsReinstalled() throws Exception {
        Files.write(new File(tmp.getRoot(), "devices/" + Build.SERIAL).toPath(), "signature of this pad".getBytes(StandardCharsets.UTF_8));
        DeviceHost.installPlayer(app, VRPlayerHelper.getAssetsVRPlayerVersionCode() - 1);

        startInit();

        assertEquals(Uri.fromFile(signedPlayer()), shadowOf(app).getNextStartedActivity().getData());
        assertNull(VRPlayerHelper.getService());
    }

    /** Once the installed player's package-added broadcast comes, the init service binds it. */
    @Test
    public void packageAddedBindsThePlayer() throws Exception {
        startInit();
        DeviceHost.installPlayer(app);

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + VrClassroomService.PACKAGE)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        assertEquals(VRPlayerHelper.ServiceState.READY, VRPlayerHelper.getCurServiceState());
    }
}
