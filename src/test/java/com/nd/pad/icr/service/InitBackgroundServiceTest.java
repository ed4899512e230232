/*
 * Starts InitBackgroundService under Robolectric with DeviceHost as a shadow, then checks what its
 * init leaves behind: the entries in ObjectStore, MessageDispatcher registered on EventBus, a
 * bound NetSdkService, the teacher link, one InitCompletedEvent and a repeating alarm aimed at
 * ApkUpdateCheckService. The same service is then restarted by the keep-alive and boot broadcasts,
 * and the test checks that each restart posts a completion event while the stored network object
 * stays the same instance. The StartStandIns rule's start() comes before the service starts, and
 * its teacher field is what the link is awaited on.
 */
package com.nd.pad.icr.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.nd.pad.icr.DeviceHost;
import com.nd.pad.icr.StartStandIns;
import com.nd.pad.icr.ability.network.NetworkAbility;
import com.nd.pad.icr.ability.persistence.ClassDataStore;
import com.nd.pad.icr.ability.persistence.SharedPersistence;
import com.nd.pad.icr.message.MessageDispatcher;
import com.nd.pad.icr.network.adhoc.NetSdkService;
import com.nd.pad.icr.service.update.ApkUpdateCheckService;
import com.nd.pad.store.ObjectStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceHost.class)
public class InitBackgroundServiceTest {

    @Rule
    public StartStandIns standIns = new StartStandIns();

    /**
     * Gathers every InitCompletedEvent posted on the default EventBus; the greenrobot EventBus
     * finds the handler by its onEvent name, and the method is public so that lookup reaches it.
     */
    public static class Completions {
        final List<InitBackgroundService.InitCompletedEvent> events = new ArrayList<>();

        public void onEvent(InitBackgroundService.InitCompletedEvent event) {
            events.add(event);
        }
    }

    /**
     * Init fills the stores, registers the dispatchers, binds NetSdkService, which joins the teacher, posts
     * InitCompletedEvent and arms the update alarm; started again by the keep-alive broadcast and at boot, it
     * does not init twice.
     */
    @Test
    public void initRunsOncePerProcess() throws Exception {
        standIns.start();
        Application app = RuntimeEnvironment.getApplication();
        Completions completions = new Completions();
        EventBus.getDefault().register(completions);

        app.startService(new Intent(app, InitBackgroundService.class));
        // Idling the main looper runs the work the start and the service binding posted there, so
        // the checks below see a finished init.
        shadowOf(Looper.getMainLooper()).idle();

        Object network = ObjectStore.getInstance().get("network");
        assertTrue(network instanceof NetworkAbility);
        assertSame(ClassDataStore.getInstance(), ObjectStore.getInstance().get("persistence"));
        assertTrue(ObjectStore.getInstance().get("data_persist_service") instanceof SharedPersistence);
        assertTrue(EventBus.getDefault().isRegistered(MessageDispatcher.getInstance()));
        assertNotNull(DeviceHost.service(NetSdkService.class));
        // Waits at most 10000 ms for the teacher side to report the link as up.
        assertTrue(standIns.teacher.awaitLink(true, 10000));
        assertEquals(1, completions.events.size());
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // 3 * 60 * 1000 is 180000 ms, so the update check repeats every three minutes.
        assertEquals(3 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(ApkUpdateCheckService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        app.sendBroadcast(new Intent("com.nd.vr.gearplayer.IS_ALIVE"));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // Three events are one from the first start plus one for each of the two broadcasts, so
        // each restart still reports completion, while assertSame shows the stores were not filled
        // again.
        assertEquals(3, completions.events.size());
        assertSame(network, ObjectStore.getInstance().get("network"));
        // after a kill the system starts it again with its intent, so the update alarm is armed again
        assertEquals(Service.START_REDELIVER_INTENT, DeviceHost.service(InitBackgroundService.class)
                .onStartCommand(new Intent(app, InitBackgroundService.class), 0, 0));
    }
}
