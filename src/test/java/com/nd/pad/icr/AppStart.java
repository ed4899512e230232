/*
 * Runs the app under Robolectric for a given number of seconds beside local signing, update and
 * teacher servers. main starts the signing server on the port of the configured sign URI and makes
 * the update server the HTTP proxy. It then passes the duration and an optional script path as
 * system properties and runs Device through JUnitCore, exiting with the failure count. Device
 * starts the teacher, sets up the device (player, a whitelisted VR package, battery, storage,
 * Wi-Fi) and launches the launcher activity. It then steps the main looper in time with the wall
 * clock, printing alarms, activities the app opens and notification changes.
 */
package com.nd.pad.icr;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.nd.pad.icr.utils.DebugUtils;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import stubs.signserver.SigningServer;
import stubs.teacher.TeacherStandIn;
import stubs.updateserver.UpdateServer;

import static org.robolectric.Shadows.shadowOf;

/** The start: AppStart SECONDS [TEACHER_SCRIPT] runs the app under Robolectric beside its stand-ins (README, "Start"). */
public class AppStart {

    public static void main(String[] args) throws Exception {
        // as on the device, an uncaught exception ends the process
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.out.println("start: uncaught exception in " + thread.getName() + ", the process ends");
            e.printStackTrace(System.out);
            Runtime.getRuntime().halt(2);
        });
        Properties config = new Properties();
        // A missing resource gives a null stream, and load then throws.
        try (InputStream in = AppStart.class.getResourceAsStream("/http_global_param.properties")) {
            config.load(in);
        }
        // Listens on the port taken from VR_PLAYER_SIGN_URI, so the app's configured address
        // reaches it.
        SigningServer signing = new SigningServer(new File("stubs/signserver-data"),
                new URL(config.getProperty("VR_PLAYER_SIGN_URI")).getPort());
        UpdateServer update = new UpdateServer(new File("target/update-data"), 0);
        URL updateUrl = new URL(update.baseUrl());
        // With these properties set, plain HTTP requests made through Java's URL connections go to
        // the update server as their proxy.
        System.setProperty("http.proxyHost", updateUrl.getHost());
        System.setProperty("http.proxyPort", String.valueOf(updateUrl.getPort()));
        System.out.println("start: signing server " + signing.baseUrl() + ", update server " + update.baseUrl());

        // JUnitCore runs Device by class and passes no arguments, so the duration (30 s by
        // default) and the script path (empty for none) travel as system properties.
        System.setProperty("start.seconds", args.length > 0 ? args[0] : "30");
        System.setProperty("start.script", args.length > 1 ? new File(args[1]).getAbsolutePath() : "");
        int failures = 0;
        for (Failure failure : JUnitCore.runClasses(Device.class).getFailures()) {
            System.out.println("start: " + failure.getTrace());
            failures++;
        }
        // The exit status is the number of failures, so 0 when run passed.
        System.exit(failures);
    }

    /** The pad, and the teacher's PC in the same sandbox (the app's classes it shares, such as its log, need Android). */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = DeviceHost.class)
    public static class Device {

        @Test
        public void run() throws Exception {
            // Sends android.util.Log output to standard output, next to the "start:" lines.
            ShadowLog.stream = System.out;
            TeacherStandIn teacher = new TeacherStandIn(DebugUtils.getTeacherPort());
            teacher.start();
            if (!System.getProperty("start.script").isEmpty()) {
                File script = new File(System.getProperty("start.script"));
                Thread player = new Thread(() -> {
                    try {
                        // Waits up to 24 h (86,400,000 ms) for the app to link, and plays the
                        // script only once it has.
                        if (teacher.awaitLink(true, 24 * 3600 * 1000L)) {
                            teacher.play(script);
                            System.out.println("start: teacher script played");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, "teacher-script");
                // A daemon thread does not keep the JVM alive once the run ends.
                player.setDaemon(true);
                player.start();
            }
            Application app = RuntimeEnvironment.getApplication();
            DeviceHost.installPlayer(app);
            // a VR app of the teacher's whitelist
            PackageInfo vrApp = new PackageInfo();
            vrApp.packageName = "com.ND.virtuallife";
            shadowOf(app.getPackageManager()).installPackage(vrApp);
            // A sticky broadcast, so a receiver registered later still gets level 80 of scale 100,
            // that is 80 %.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
            // the storage: the folder that stands for it, in StatFs' 4 KiB blocks
            File sdcard = Environment.getExternalStorageDirectory();
            // Sizes in bytes become 4096-byte block counts; 100 GiB, for example, is 26,214,400
            // blocks.
            ShadowStatFs.registerStats(sdcard, (int) (sdcard.getTotalSpace() / 4096), (int) (sdcard.getFreeSpace() / 4096),
                    (int) (sdcard.getUsableSpace() / 4096));
            DeviceHost.onWifi(app);

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            System.out.println("start: launching " + launch.getComponent().getClassName());
            // setup takes the launcher activity through create, start and resume.
            ActivityController<? extends Activity> launcher = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();

            long seconds = Long.parseLong(System.getProperty("start.seconds"));
            long startNanos = System.nanoTime();
            long startUptime = SystemClock.uptimeMillis();
            boolean closed = false;
            Map<Integer, String> shown = new HashMap<>();
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            while (System.nanoTime() - startNanos < seconds * 1_000_000_000L) {
                Thread.sleep(20);
                // one task at a time, so that each notification shows, however briefly
                while (!main.isIdle()) {
                    main.runOneTask();
                    shown = printNotifications(app, shown);
                }
                // due is how far the looper's clock lags the wall clock: if uptime started at
                // 1000, 500 ms have passed and uptime now reads 1300, due is 200 ms. Advancing by
                // that amount runs delayed tasks as real time passes, and never by a negative
                // amount.
                long due = startUptime + (System.nanoTime() - startNanos) / 1_000_000 - SystemClock.uptimeMillis();
                main.idleFor(Duration.ofMillis(Math.max(0, due)));
                for (Intent alarm : DeviceHost.deliverAlarms(app)) {
                    System.out.println("start: alarm delivered: " + alarm);
                }
                // The closed flag makes the lifecycle run down to destroy only once.
                if (!closed && launcher.get().isFinishing()) {
                    launcher.pause().stop().destroy();
                    closed = true;
                    System.out.println("start: " + launch.getComponent().getShortClassName() + " closed");
                }
                // Drains every activity the app started since the last pass.
                for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                    System.out.println("start: the app opens " + next + (next.getExtras() == null ? "" : " " + next.getExtras()));
                }
                shown = printNotifications(app, shown);
            }
            System.out.println("start: " + seconds + " s are up");
        }

        /** Prints each notification as it comes, changes (title: text, progress; or its own layout's) and goes. */
        private static Map<Integer, String> printNotifications(Application app, Map<Integer, String> shown) {
            // Maps each notification id to its rendered text; only ids whose text differs from the
            // previous pass are printed.
            Map<Integer, String> now = new HashMap<>();
            for (StatusBarNotification posted : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
                Bundle extras = posted.getNotification().extras;
                int max = extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                RemoteViews layout = posted.getNotification().contentView;
                // A notification with no title but its own layout is inflated into a FrameLayout
                // and read by shows. Any other is printed as "title: text", plus "(30/100)", for
                // example, when its progress maximum is above 0.
                now.put(posted.getId(), !extras.containsKey(Notification.EXTRA_TITLE) && layout != null
                        ? shows(layout.apply(app, new FrameLayout(app)))
                        : extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + extras.getCharSequence(Notification.EXTRA_TEXT)
                        + (max > 0 ? " (" + extras.getInt(Notification.EXTRA_PROGRESS) + "/" + max + ")" : ""));
                if (!now.get(posted.getId()).equals(shown.get(posted.getId()))) {
                    System.out.println("start: notification " + posted.getId() + " " + now.get(posted.getId()));
                }
            }
            // Ids shown last time but absent now are printed as cleared.
            for (Integer id : shown.keySet()) {
                if (!now.containsKey(id)) {
                    System.out.println("start: notification " + id + " cleared");
                }
            }
            return now;
        }

        private static String shows(View view) {
            // A TextView gives its text and a ProgressBar "(progress/max)"; a group joins its
            // children's non-empty texts with single spaces, and any other view gives "".
            if (view instanceof TextView) {
                return ((TextView) view).getText().toString();
            } else if (view instanceof ProgressBar) {
                return "(" + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax() + ")";
            }
            StringBuilder texts = new StringBuilder();
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                String shown = shows(((ViewGroup) view).getChildAt(i));
                texts.append(texts.length() > 0 && !shown.isEmpty() ? " " : "").append(shown);
            }
            return texts.toString();
        }
    }
}
