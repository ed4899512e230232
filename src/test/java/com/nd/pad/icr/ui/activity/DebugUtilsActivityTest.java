/*
 * Robolectric tests open the debug screen through its launcher entry and check that its controls
 * write the DebugUtils settings, deliver mock events to the network listeners, delete the player
 * directory and open the two VR screens. openFromLauncher is also used by DebugVrScreensTest to
 * reach the VR screens. The listener test installs listeners on the AdHocNetworkManager instance,
 * which outlives a single test, so dropListeners clears all four after each test. type and text
 * write and read EditText fields by id.
 */
package com.nd.pad.icr.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import com.nd.pad.icr.bridge.network.CommandReceiveListener;
import com.nd.pad.icr.bridge.network.ConnectionChangeListener;
import com.nd.pad.icr.bridge.network.DataReceiveListener;
import com.nd.pad.icr.bridge.network.FileReceiveListener;
import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.model.StoragePaths;
import com.nd.pad.icr.network.AdHocNetworkManager;
import com.nd.pad.icr.network.adhoc.AdHocManager;
import com.nd.pad.icr.utils.DebugBoolItems;
import com.nd.pad.icr.utils.DebugUtils;
import com.nd.pad.icr.view.dialog.DebugInfoHelper;
import com.nd.pad.vrclass.R;
import com.nd.smartcan.MainLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The debug screen, opened from its own launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class DebugUtilsActivityTest {

    /** The screen as the launcher opens it: the entry for this activity among the package's launcher entries. */
    static DebugUtilsActivity openFromLauncher() {
        // Querying the package manager for MAIN/LAUNCHER activities checks the manifest entry
        // itself. If the activity loses its launcher filter, nothing matches and the
        // AssertionError is thrown rather than the activity being built directly.
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (entry.activityInfo.name.equals(DebugUtilsActivity.class.getName())) {
                // The matched class is set on the intent, so the activity receives the same
                // explicit intent a launcher would send.
                launcher.setClassName(app, entry.activityInfo.name);
                // setup() takes the activity through create, start and resume, so its views and
                // listeners exist when the test clicks.
                return Robolectric.buildActivity(DebugUtilsActivity.class, launcher).setup().get();
            }
        }
        throw new AssertionError("no launcher entry for the debug screen");
    }

    private static void type(DebugUtilsActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(DebugUtilsActivity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    @After
    public void dropListeners() {
        // Null listeners are set so events fired by later tests do not reach the lists of this
        // class's listener test.
        AdHocNetworkManager network = AdHocNetworkManager.getInstance();
        network.setConnectionChangeListener(null);
        network.setCommandReceivedListener(null);
        network.setDataReceivedListener(null);
        network.setFileReceiveListener(null);
    }

    /** Player code and group confirmed then reset, each switch kept, the teacher address saved for the next connect. */
    @Test
    public void settingsAreKept() {
        DebugUtilsActivity screen = openFromLauncher();
        // The box is compared with whatever DebugUtils holds rather than with a fixed default, so
        // the test does not depend on earlier stored state.
        assertEquals("the switch shows the update check in force", DebugUtils.isCloseSdpUpdate(), ((CheckBox) screen.findViewById(R.id.cb_close_update_apk)).isChecked());

        type(screen, R.id.editTextPlayer, "beta-7");
        type(screen, R.id.et_player_group, "teacher");
        // The player box is toggled before confirm, so confirm must store the box's current state,
        // whichever way it now points.
        screen.findViewById(R.id.cb_open_player).performClick();
        screen.findViewById(R.id.btn_confirm_player).performClick();
        assertEquals("beta-7", DebugUtils.getPlayerUpdateCode());
        assertEquals("teacher", DebugUtils.getPlayerUpdateGroup());
        assertEquals(((CheckBox) screen.findViewById(R.id.cb_open_player)).isChecked(), DebugUtils.getBoolItem(DebugBoolItems.PLAYER_STATE));
        // Reset stores the group "student" and refills both fields from DebugUtils, so the code
        // field must match the stored code afterwards.
        screen.findViewById(R.id.btn_reset_player).performClick();
        assertEquals("student", DebugUtils.getPlayerUpdateGroup());
        assertEquals("student", text(screen, R.id.et_player_group));
        assertEquals(DebugUtils.getPlayerUpdateCode(), text(screen, R.id.editTextPlayer));

        // Each boolean item except PLAYER_STATE, which the player confirm covers, is clicked
        // through its own view id and must flip the stored value. The item's name is the failure
        // message.
        for (DebugBoolItems item : DebugBoolItems.values()) {
            if (item != DebugBoolItems.PLAYER_STATE) {
                boolean before = DebugUtils.getBoolItem(item);
                screen.findViewById(item.getId()).performClick();
                assertEquals(item.name(), !before, DebugUtils.getBoolItem(item));
            }
        }
        List<String> started = new ArrayList<>();
        // Some switches start services, so the loop drains Robolectric's started-service queue
        // until it returns null and collects the class names.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            started.add(service.getComponent().getClassName());
        }
        // Only the fact that one of the clicks started DebugInfoHelper is checked, not which item
        // did it.
        assertTrue("the float window switch starts the overlay", started.contains(DebugInfoHelper.class.getName()));

        boolean closed = DebugUtils.isCloseUpdatePlayer();
        // The close-player box must flip the stored flag relative to its value before the click,
        // and the SD radio button must select USE_SD_PLAYER.
        screen.findViewById(R.id.cb_close_update_player).performClick();
        assertEquals(!closed, DebugUtils.isCloseUpdatePlayer());
        screen.findViewById(R.id.rb_close_update_player_sd).performClick();
        assertEquals(DebugUtils.CloseUpdatePlayerMode.USE_SD_PLAYER, DebugUtils.getCloseUpdatePlayerMode());

        type(screen, R.id.editTextIp, "127.0.0.1");
        type(screen, R.id.editTextPort, "5777");
        // The port text is stored as an int: "5777" becomes 5777.
        screen.findViewById(R.id.btn_change_ip_port).performClick();
        assertEquals("127.0.0.1", DebugUtils.getTeacherIp());
        assertEquals(5777, DebugUtils.getTeacherPort());
        // A second launch must show the saved address in its fields, which is where the next
        // connect reads it.
        DebugUtilsActivity again = openFromLauncher();
        assertEquals("127.0.0.1", text(again, R.id.editTextIp));
        assertEquals("5777", text(again, R.id.editTextPort));
    }

    /** The mock network buttons reach the network listeners as the network SDK's own events would. */
    @Test
    public void mockNetworkReachesListeners() throws Exception {
        // Callbacks may arrive on other threads while the test thread polls, so the list is
        // synchronized.
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        AdHocNetworkManager network = AdHocNetworkManager.getInstance();
        // Each callback adds a fixed label, and the labels alone are what the final list compares,
        // so changing a label changes the expected list.
        network.setConnectionChangeListener(new ConnectionChangeListener() {
            @Override
            public void onConnectionChanged(int state) {
                heard.add("congestion " + state);
            }

            @Override
            public void onMessage(String message) {
                heard.add("connected " + message);
            }

            @Override
            public void onError(String error) {
                heard.add("disconnected " + error);
            }
        });
        network.setCommandReceivedListener(new CommandReceiveListener() {
            @Override
            public void onCommandReceived(long cmdId, NetworkMessage message) {
                heard.add("command " + cmdId + " " + message.getActivityType() + " " + message.getProperties());
            }
        });
        network.setDataReceivedListener(new DataReceiveListener() {
            @Override
            public int onDataReceived(long dataId, NetworkMessage message, int status) {
                heard.add("data " + dataId + " " + message.getActivityType() + " " + status);
                return 1;
            }

            @Override
            public void onDataStart(long dataId) {
                heard.add("data failed");
            }

            @Override
            public void onProgress(long dataId, int position, int total) {
                heard.add("progress");
            }

            @Override
            public void onChunk(long dataId, byte[] chunk) {
                heard.add("data arrived " + chunk.length);
            }

            @Override
            public void onDataEnd(long dataId) {
                heard.add("data cancelled");
            }
        });
        network.setFileReceiveListener(new FileReceiveListener() {
            @Override
            public int onFileReceived(long fileId, String path, int id, NetworkMessage message) {
                heard.add("file " + fileId + " " + path + " " + id + " " + message.getActivityType());
                return 1;
            }

            @Override
            public void onFileStart(long fileId, String path) {
                heard.add("file arrived " + path);
            }

            @Override
            public void onFileProgress(long fileId, int progress) {
                heard.add("file failed");
            }

            @Override
            public void onFileChunk(long fileId, int chunk, int id) {
                heard.add("progress");
            }
        });
        AdHocManager.getInstance();
        DebugUtilsActivity screen = openFromLauncher();

        // Six buttons are clicked in a row; the events they cause may arrive on other threads and
        // in any order.
        for (int button : new int[] {R.id.btn_connect, R.id.btn_disconnect, R.id.btn_congestion, R.id.btn_rcv_cmd, R.id.btn_rcv_data, R.id.btn_rcv_file}) {
            screen.findViewById(button).performClick();
        }
        // The poll waits at most 300 × 50 ms = 15 s for 18 entries: 10 "progress" entries plus the
        // 8 labels compared at the end.
        for (int i = 0; i < 300 && heard.size() < 18; i++) {
            Thread.sleep(50);
        }

        // onProgress and onFileChunk both add "progress", and 10 of them must arrive. They are
        // counted, then removed so the remaining labels can be compared one by one.
        assertEquals(10, Collections.frequency(heard, "progress"));
        heard.removeAll(Collections.singleton("progress"));
        // A natural-order sort removes the dependence on arrival order. The expected list is
        // written in that sorted order, for example "command" before "congestion" because 'm' <
        // 'n'.
        heard.sort(null);
        // The ids, types and sizes inside the labels are the values the mock buttons send.
        assertEquals(List.of("command 1090 20 adjfosid", "congestion 2", "connected adfsa", "data 1090 30 300", "data arrived 300",
                "disconnected adfsa", "file 1090 sdcard/mock 89757 40", "file arrived sdcard/mock"), heard);
    }

    /** Deleting the player directory blocks Back until it is done; the buttons open the two VR screens. */
    @Test
    public void deletesPlayerDirectoryAndOpensVrScreens() throws Exception {
        // A nested file under player_student gives the delete a non-empty tree to remove.
        File player = new File(StoragePaths.h5Dir, "player_student");
        Files.createDirectories(new File(player, "js").toPath());
        Files.write(new File(player, "js/index.js").toPath(), new byte[] {1});
        DebugUtilsActivity screen = openFromLauncher();

        screen.findViewById(R.id.btn_delete_player_directory).performClick();
        // Back pressed while the delete runs must keep the activity open and show the waiting
        // toast instead.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals("正在删除中…请稍等！", ShadowToast.getTextOfLatestToast());
        // runUntil polls for the success toast, with 5000 as its limit; only then must the
        // directory be gone.
        MainLooper.runUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertFalse(player.exists());

        // Robolectric records the started activities without launching them, so each button is
        // checked by the class its intent names.
        screen.findViewById(R.id.btn_to_vr_debug).performClick();
        assertEquals(DebugVRUtilsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.btn_vr_media).performClick();
        assertEquals(DebugVRMediaUtilsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
