/*
 * Robolectric tests of the StartupUI splash activity, run with DeviceHost as a shadow and the
 * StartStandIns rule. One test calls the rule's start(), builds the splash, and then checks the
 * started service intents in order, the application's init flag, and that the activity finishes
 * only when the main looper's clock reaches 3000 ms. The other test clears the active network
 * before building the splash. It then checks for the toast, for the finish, and that no service
 * was started and init never ran.
 */
package com.nd.pad.icr.view.splash;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.DeviceHost;
import com.nd.pad.icr.StartStandIns;
import com.nd.pad.icr.service.InitBackgroundService;
import com.nd.pad.icr.service.update.ApkUpdateCheckService;
import com.nd.pad.vrclass.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceHost.class)
public class StartupUITest {

    /**
     * The rule is applied around each test, and only the first test also calls its start() itself.
     */
    @Rule
    public StartStandIns standIns = new StartStandIns();

    /** the splash starts the update check and the init service; init completes and the splash closes 3 s later. */
    @Test
    public void splashStartsInitAndClosesThreeSecondsAfterIt() throws Exception {
        // Called before the activity is built, so whatever it prepares is in place when setup()
        // runs the splash's creation.
        standIns.start();
        Application app = RuntimeEnvironment.getApplication();

        // setup() runs the main looper: the host creates the services the splash starts, and init runs
        StartupUI splash = Robolectric.buildActivity(StartupUI.class).setup().get();

        // getNextStartedService pops intents in the order they were started, so the update check
        // must be started before the init service.
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(ApkUpdateCheckService.class.getName(), check.getComponent().getClassName());
        assertEquals("com.nd.pad.icr.service.update.CHECK_APP", check.getAction());
        assertEquals(InitBackgroundService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Read right after setup(), so init must already have completed during the looper run that
        // setup() performs.
        assertTrue(AppApplication.getAppContext().getHasInit());
        // idleFor moves the paused main looper's clock forward: after 2900 ms nothing due at 3000
        // ms has run yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(splash.isFinishing());
        // These 100 ms bring the clock to 3000 ms, so the delayed close runs now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
    }

    /** with no network the splash says so and closes, and neither the update check nor init starts. */
    @Test
    public void withoutNetworkSplashClosesAndStartsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // With no active network info, the splash's connectivity check sees no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        StartupUI splash = Robolectric.buildActivity(StartupUI.class).setup().get();
        // Runs whatever the splash posted during setup, so the toast and the finish are both in
        // effect before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.network_not_available_when_start), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        // A null here means no service intent was queued at all, so neither the update check nor
        // init was started.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(AppApplication.getAppContext().getHasInit());
    }
}
