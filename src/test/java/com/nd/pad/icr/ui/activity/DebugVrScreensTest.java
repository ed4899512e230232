/*
 * Robolectric tests open the VR apps and VR media debug screens by clicking through the debug
 * screen. They then install, list, play and uninstall items through VRPlayerHelper, bound to a
 * VrClassroomService built in-process. Each test first checks the screen with the helper marked
 * READY but no service set, then binds the player and opens a fresh screen. The helper's service
 * and state are set through static calls, so tearDown resets both and deletes the file the test
 * put in the download folder.
 */
package com.nd.pad.icr.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nd.pad.icr.model.StoragePaths;
import com.nd.pad.icr.utils.SharedPrefsProvider;
import com.nd.pad.icr.utils.VRPlayerHelper;
import com.nd.pad.vrclass.R;
import com.nd.vr.gearplayer.sdk.IVrClassroomService;
import com.nd.vr.gearplayer.sdk.VrClassroomService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The VR apps and VR media debug screens, opened from the debug screen, against the VR player. */
@RunWith(RobolectricTestRunner.class)
public class DebugVrScreensTest {

    private File testFile;

    @After
    public void tearDown() {
        VRPlayerHelper.setService(null);
        VRPlayerHelper.setCurServiceState(VRPlayerHelper.ServiceState.UNKNOWN);
        // testFile stays null when a test fails before creating its file.
        if (testFile != null) {
            testFile.delete();
        }
    }

    /**
     * The debug screen's button must start exactly this class. Because Robolectric only records
     * the start, the captured intent is then used to build the screen.
     */
    private static <T extends Activity> T openFromDebugScreen(int button, Class<T> screen) {
        DebugUtilsActivity debug = DebugUtilsActivityTest.openFromLauncher();
        debug.findViewById(button).performClick();
        Intent intent = shadowOf(debug).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** A player that is ready but gives no list: the screen shows an empty list. */
    private static <T extends Activity> void showsEmptyListWithoutPlayer(int button, Class<T> screen) {
        // With the state READY but no service set, a refresh followed by idling the main looper
        // must leave the list empty.
        VRPlayerHelper.setCurServiceState(VRPlayerHelper.ServiceState.READY);
        Activity activity = openFromDebugScreen(button, screen);
        activity.findViewById(R.id.btn_refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ListView) activity.findViewById(R.id.vr_resource_list)).getAdapter().getCount());
    }

    /** The player bound and ready, with its results registered, as InitBackgroundService leaves it. */
    private static void bindPlayer() {
        Application app = RuntimeEnvironment.getApplication();
        // The intent names the player's package and service class as a bind would. onBind returns
        // the binder, which asInterface wraps for the helper.
        Intent intent = new Intent("android.intent.action.VR_SERVICE").setClassName(VrClassroomService.PACKAGE, VrClassroomService.class.getName());
        VRPlayerHelper.setService(IVrClassroomService.Stub.asInterface(Robolectric.buildService(VrClassroomService.class, intent).create().get().onBind(intent)));
        // The callbacks do nothing; the tests observe results through toasts, the list and
        // isPlaying instead.
        VRPlayerHelper.registerListener(app, new VRPlayerHelper.ResultListener() {
            @Override
            public void onInstalled(String packageName, int result, String msg) {
            }

            @Override
            public void onUninstalled(String packageName) {
            }

            @Override
            public void onServiceReady() {
            }

            @Override
            public void onServiceDisconnected() {
            }
        });
        VRPlayerHelper.setCurServiceState(VRPlayerHelper.ServiceState.READY);
    }

    private static View row(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.vr_resource_list);
        // Exactly one item is required before the first row view is built, so a list that did not
        // refresh to one entry fails here.
        assertEquals(1, list.getAdapter().getCount());
        return list.getAdapter().getView(0, null, list);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Trace view installs the APKs in the download folder, a VR app plays for the seconds given and is uninstalled. */
    @Test
    public void vrAppsScreen() throws Exception {
        showsEmptyListWithoutPlayer(R.id.btn_to_vr_debug, DebugVRUtilsActivity.class);
        bindPlayer();
        // nanoTime in the name keeps the file apart from any left by earlier runs.
        testFile = new File(StoragePaths.downloadDir, "vrdebug" + System.nanoTime() + ".apk");
        Files.createDirectories(testFile.getParentFile().toPath());
        // The file at target/resources.ap_ is copied in as the APK, so the test needs it relative
        // to the working directory. Its package name, com.nd.pad.icr, is what the refreshed list
        // must contain.
        Files.copy(new File("target/resources.ap_").toPath(), testFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        DebugVRUtilsActivity screen = openFromDebugScreen(R.id.btn_to_vr_debug, DebugVRUtilsActivity.class);

        screen.findViewById(R.id.btn_start_debug_install).performClick();
        screen.findViewById(R.id.btn_refresh).performClick();
        ListView list = (ListView) screen.findViewById(R.id.vr_resource_list);
        int position = positionOf(list, "com.nd.pad.icr");
        View row = list.getAdapter().getView(position, null, list);
        assertEquals("com.nd.pad.icr", ((TextView) row.findViewById(R.id.tv_vr_package_name)).getText().toString());

        type(screen, R.id.et_package_name, "com.nd.pad.icr");
        type(screen, R.id.et_end_count, "3");
        // Play stores the package name under VR_PACKAGE_NAME and starts playback. The 3 typed into
        // et_end_count is seconds, so idling the main looper for 3 s must end playback.
        screen.findViewById(R.id.btn_playvr).performClick();
        assertEquals("com.nd.pad.icr", SharedPrefsProvider.getDefaultSharedPreference().getString("VR_PACKAGE_NAME", null));
        assertEquals("播放VR：com.nd.pad.icr", ShadowToast.getTextOfLatestToast());
        assertTrue(VRPlayerHelper.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(VRPlayerHelper.isPlaying());
        assertEquals("关闭VR播放", ShadowToast.getTextOfLatestToast());

        // The row's uninstall button removes the package; after idling, positionOf must find no
        // row for it.
        row.findViewById(R.id.btn_uninstall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("卸载完成", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, positionOf(list, "com.nd.pad.icr"));
    }

    /**
     * Each adapter item is cast to PackageInfo and its packageName compared; -1 means absent,
     * which the uninstall check relies on.
     */
    private static int positionOf(ListView list, String packageName) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (packageName.equals(((PackageInfo) list.getAdapter().getItem(i)).packageName)) {
                return i;
            }
        }
        return -1;
    }

    /** A media file from the download folder is installed, played as the chosen type and format for N seconds, uninstalled. */
    @Test
    public void vrMediaScreen() throws Exception {
        showsEmptyListWithoutPlayer(R.id.btn_vr_media, DebugVRMediaUtilsActivity.class);
        bindPlayer();
        testFile = new File(StoragePaths.downloadDir, "lesson" + System.nanoTime() + ".mp4");
        Files.createDirectories(testFile.getParentFile().toPath());
        // Only the file's name is typed into et_path, so the screen must find the file in the
        // download folder itself.
        Files.write(testFile.toPath(), new byte[] {0, 0, 0, 24});
        DebugVRMediaUtilsActivity screen = openFromDebugScreen(R.id.btn_vr_media, DebugVRMediaUtilsActivity.class);

        type(screen, R.id.et_path, testFile.getName());
        screen.findViewById(R.id.btn_install).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The expected toast appends the install's code, 1, directly after the file name.
        assertEquals("安装VR媒体资源：" + testFile.getName() + "code:1", ShadowToast.getTextOfLatestToast());
        View row = row(screen);
        assertEquals(testFile.getName(), ((TextView) row.findViewById(R.id.tv_vr_package_name)).getText().toString());

        screen.findViewById(R.id.rb_video).performClick();
        screen.findViewById(R.id.rb_left_to_right).performClick();
        // Video type and left-to-right format are chosen before play; the 2 in et_end_time means
        // idling the main looper for 2 s must stop playback.
        type(screen, R.id.et_end_time, "2");
        row.findViewById(R.id.btn_vr_play).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("播放VR媒体资源："));
        assertTrue(VRPlayerHelper.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(VRPlayerHelper.isPlaying());

        // Uninstalling the only item must leave the list empty.
        row.findViewById(R.id.btn_uninstall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(testFile.getName() + "卸载完成", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) screen.findViewById(R.id.vr_resource_list)).getAdapter().getCount());
    }
}
