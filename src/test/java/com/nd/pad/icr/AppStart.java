package com.nd.pad.icr;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.nd.vr.gearplayer.sdk.VrClassroomService;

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

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;

import stubs.signserver.SigningServer;
import stubs.teacher.TeacherStandIn;
import stubs.updateserver.UpdateServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric as Android would, for the seconds given, beside the stand-ins it
 * needs: the teacher's PC (at the app's teacher port, 5666; the native ad-hoc library finds it on 127.0.0.1),
 * the signing server (at the port of VR_PLAYER_SIGN_URI), the update server (the HTTP proxy setting points
 * at it) and the VR player app installed on the device. With a teacher script, the teacher plays it once the
 * app is linked.
 *
 * Run: AppStart SECONDS [TEACHER_SCRIPT] (README, "Start").
 */
public class AppStart {

    public static void main(String[] args) throws Exception {
        File work = Files.createTempDirectory("icr-start").toFile();
        Properties config = new Properties();
        try (InputStream in = AppStart.class.getResourceAsStream("/http_global_param.properties")) {
            config.load(in);
        }
        SigningServer signing = new SigningServer(new File(work, "devices"),
                new URL(config.getProperty("VR_PLAYER_SIGN_URI")).getPort());
        UpdateServer update = new UpdateServer(new File(work, "updates"), 0);
        URL updateUrl = new URL(update.baseUrl());
        System.setProperty("http.proxyHost", updateUrl.getHost());
        System.setProperty("http.proxyPort", String.valueOf(updateUrl.getPort()));
        System.out.println("start: signing server " + signing.baseUrl() + ", update server " + update.baseUrl());

        TeacherStandIn teacher = new TeacherStandIn(5666);
        teacher.start();
        if (args.length > 1) {
            File script = new File(args[1]);
            Thread player = new Thread(() -> {
                try {
                    if (teacher.awaitLink(true, Long.MAX_VALUE)) {
                        teacher.play(script);
                        System.out.println("start: teacher script played");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, "teacher-script");
            player.setDaemon(true);
            player.start();
        }

        System.setProperty("start.seconds", args.length > 0 ? args[0] : "30");
        int failures = 0;
        for (Failure failure : JUnitCore.runClasses(Device.class).getFailures()) {
            System.out.println("start: " + failure.getTrace());
            failures++;
        }
        System.exit(failures);
    }

    /** The pad: the app's process under Robolectric, with the VR player installed beside it. */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = DeviceHost.class)
    public static class Device {

        @Test
        public void run() throws Exception {
            ShadowLog.stream = System.out;
            Application app = RuntimeEnvironment.getApplication();
            installPlayer(app);

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            System.out.println("start: launching " + launch.getComponent().getClassName());
            ActivityController<? extends Activity> launcher = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();

            long seconds = Long.parseLong(System.getProperty("start.seconds"));
            long startNanos = System.nanoTime();
            long startUptime = SystemClock.uptimeMillis();
            boolean closed = false;
            while (System.nanoTime() - startNanos < seconds * 1_000_000_000L) {
                Thread.sleep(20);
                long due = startUptime + (System.nanoTime() - startNanos) / 1_000_000 - SystemClock.uptimeMillis();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, due)));
                if (!closed && launcher.get().isFinishing()) {
                    launcher.pause().stop().destroy();
                    closed = true;
                    System.out.println("start: " + launch.getComponent().getShortClassName() + " closed");
                }
                for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                    System.out.println("start: the app opens " + next);
                }
            }
            System.out.println("start: " + seconds + " s are up");
        }

        /** The VR player app (its stand-in), at the version the app brings in its assets. */
        private static void installPlayer(Application app) throws IOException {
            PackageInfo player = new PackageInfo();
            player.packageName = VrClassroomService.PACKAGE;
            try (InputStream in = app.getAssets().open("vr_player_version_code.txt")) {
                player.versionCode = Integer.parseInt(new String(in.readAllBytes()).trim());
            }
            player.applicationInfo = new ApplicationInfo();
            player.applicationInfo.packageName = VrClassroomService.PACKAGE;
            ServiceInfo service = new ServiceInfo();
            service.packageName = VrClassroomService.PACKAGE;
            service.name = VrClassroomService.class.getName();
            service.applicationInfo = player.applicationInfo;
            service.exported = true;
            player.services = new ServiceInfo[]{service};
            shadowOf(app.getPackageManager()).installPackage(player);
        }
    }
}
