/*
 * One Robolectric test runs the DebugInfoHelper service and checks the view it adds to the window
 * manager. A Wi-Fi connection is set up through Robolectric shadows, so a connectivity broadcast
 * fills in SSID, IP and link speed. Posting a MockFileRef on the default EventBus drives the state
 * colour, and removing the active network turns the colour grey and clears the IP. Destroying the
 * service must remove the view.
 */
package com.nd.pad.icr.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.nd.pad.icr.network.adhoc.AdHocManager;
import com.nd.pad.icr.network.mock.MockFileRef;
import com.nd.pad.vrclass.R;
import com.nd.smartcan.MainLooper;

import de.greenrobot.event.EventBus;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The network overlay shows the Wi-Fi link and the app's version, refreshed on connectivity changes and on AdHocManager's state posts. */
@RunWith(RobolectricTestRunner.class)
public class DebugInfoHelperTest {

    private static String text(View overlay, int id) {
        return ((TextView) overlay.findViewById(id)).getText().toString();
    }

    private static int stateColour(View overlay) {
        // The state is the background colour of tv_ns, which must be a ColorDrawable or the cast
        // fails.
        return ((ColorDrawable) overlay.findViewById(R.id.tv_ns).getBackground()).getColor();
    }

    private static void awaitColour(View overlay, int colour) throws InterruptedException {
        // Updates arrive asynchronously, so runUntil polls for the colour with 5000 as its limit;
        // the assert after it reports the actual colour on timeout.
        MainLooper.runUntil(() -> stateColour(overlay) == colour, 5000);
        assertEquals(colour, stateColour(overlay));
    }

    @Test
    public void overlayFollowsTheNetwork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("classroom");
        // The four bytes form the address the IP field must show in dotted form, 192.168.0.10.
        shadowOf(wifi).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 0, 10}));
        shadowOf(wifi).setLinkSpeed(54);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        AdHocManager.getInstance();

        ServiceController<DebugInfoHelper> service = Robolectric.buildService(DebugInfoHelper.class).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // The overlay is taken to be the last view added to the window manager.
        View overlay = windows.getViews().get(windows.getViews().size() - 1);
        assertEquals(String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode), text(overlay, R.id.tv_verson_code));

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The link-speed field is the one waited on; once it is filled, 54 shows as "54Mbps".
        MainLooper.runUntil(() -> !text(overlay, R.id.tv_cs).isEmpty(), 5000);
        assertTrue(text(overlay, R.id.tv_ssid).contains("classroom"));
        assertEquals("192.168.0.10", text(overlay, R.id.tv_ip));
        assertEquals("54Mbps", text(overlay, R.id.tv_cs));

        MockFileRef link = new MockFileRef();
        // The same object is posted twice with its size changed: 0 must turn the state green, and
        // 2 must turn it red.
        link.size = 0;
        EventBus.getDefault().post(link);
        awaitColour(overlay, Color.GREEN);
        link.size = 2;
        EventBus.getDefault().post(link);
        awaitColour(overlay, Color.RED);

        // With no active network, the broadcast must turn the state grey and empty the IP field.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitColour(overlay, Color.GRAY);
        assertEquals("", text(overlay, R.id.tv_ip));

        service.destroy();
        assertFalse(windows.getViews().contains(overlay));
    }
}
