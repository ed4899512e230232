package com.nd.pad.icr.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Looper;
import android.widget.EditText;

import com.nd.pad.icr.network.adhoc.AdHocManager;
import com.nd.pad.icr.network.adhoc.INetSdkService;
import com.nd.pad.icr.network.adhoc.NetSdkService;
import com.nd.pad.icr.ui.activity.DebugUtilsActivity;
import com.nd.pad.icr.utils.LoginPrefs;
import com.nd.pad.vrclass.R;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The change-student and exit receivers, reached through the actions their manifest entries give. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private static int callbacks(Application app) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            count += "com.nd.pad.icr.CHANGE_STUDENT_CALLBACK".equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    /** Hands the broadcast to the receiver that the manifest gives for its action, as the system does. */
    private static void deliver(Application app, Intent intent) throws Exception {
        ResolveInfo entry = app.getPackageManager().queryBroadcastReceivers(intent.setPackage(app.getPackageName()), 0).get(0);
        ((BroadcastReceiver) Class.forName(entry.activityInfo.name).getConstructor().newInstance()).onReceive(app, intent);
    }

    /** Change student sets, then clears, the stored login; each time a toast and the callback broadcast. */
    @Test
    public void changeStudentSetsAndClearsLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        deliver(app, new Intent("com.nd.pad.icr.CHANGE_STUDENT").putExtra("userName", "s0412").putExtra("userPwd", "pw-77"));
        assertEquals("s0412", LoginPrefs.getUserName());
        assertEquals("pw-77", LoginPrefs.getPassword());
        assertEquals(app.getString(R.string.student_changed, "s0412", "pw-77"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, callbacks(app));

        deliver(app, new Intent("com.nd.pad.icr.CHANGE_STUDENT").putExtra("isClear", true));
        assertEquals("", LoginPrefs.getUserName());
        assertEquals(app.getString(R.string.student_clear), ShadowToast.getTextOfLatestToast());
        assertEquals(2, callbacks(app));
    }

    /**
     * Exit: its action reaches ExitReceiver, which disconnects the link and then ends the process. The test
     * JVM cannot run System.exit, so the receiver is resolved, not sent, and its disconnect is run on the link
     * that the next connect made to the teacher address saved on the debug screen.
     */
    @Test
    public void exitDisconnectsTheLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(ExitReceiver.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(new Intent("com.nd.pad.icr.EXIT").setPackage(app.getPackageName()), 0).get(0).activityInfo.name);

        final List<String> link = Collections.synchronizedList(new ArrayList<String>());
        INetSdkService service = (INetSdkService) Proxy.newProxyInstance(INetSdkService.class.getClassLoader(), new Class<?>[] {INetSdkService.class},
                (proxy, method, args) -> {
                    link.add(method.getName() + (method.getName().equals("setCallback") || args == null ? "" : " " + Arrays.toString(args)));
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) {
                        return false;
                    }
                    return type == long.class ? (Object) 0L : type == int.class ? (Object) 0 : null;
                });
        Binder binder = new Binder();
        binder.attachInterface(service, "com.nd.pad.icr.network.adhoc.INetSdkService");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NetSdkService.class), binder);
        // forget a link that an earlier test in this JVM left bound, so that this connect binds again
        for (String name : new String[] {"netSdkService", "serviceStarted"}) {
            Field field = AdHocManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
        }

        DebugUtilsActivity debug = Robolectric.buildActivity(DebugUtilsActivity.class).setup().get();
        ((EditText) debug.findViewById(R.id.editTextIp)).setText("127.0.0.1");
        ((EditText) debug.findViewById(R.id.editTextPort)).setText("5777");
        debug.findViewById(R.id.btn_change_ip_port).performClick();
        AdHocManager.getInstance().connect(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(link.toString(), link.contains("start [127.0.0.1, 5777]"));

        AdHocManager.getInstance().disconnect();
        assertEquals("disJoin", link.get(link.size() - 1));
    }
}
