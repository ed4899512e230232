/*
 * Exercises the screen cast over a link to a TeacherStandIn that is started once per class. A
 * fresh ScreenCastService is built before each test and destroyed after it. One path sends the
 * teacher's cast into VideoActivity, where a registered ShadowMediaCodec decoder logs its
 * configured size and the NAL type of each unit. Another path sends this screen out through
 * ScreencastActivity's encoder: the test writes the frames itself and expects the teacher to get
 * them, covering pause, resume, mouse events and a stop by the system. Waits run the main looper
 * through MainLooper.runUntil, failing after 10 s.
 */
package com.nd.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

import com.nd.eci.sdk.IAdhoc;
import com.nd.eci.sdk.service.AdhocService;
import com.nd.screen.activity.ScreencastActivity;
import com.nd.screen.activity.VideoActivity;
import com.nd.screen.callback.CaptureCallback;
import com.nd.screen.callback.CaptureDataCallback;
import com.nd.screen.event.MouseEvent;
import com.nd.screen.nativesdk.NativeScreenCapture;
import com.nd.screen.sdk.IScreencastCallback;
import com.nd.screen.service.ScreenCastService;
import com.nd.smartcan.MainLooper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.teacher.TeacherStandIn;

/**
 * The screen cast as a host app drives it: it binds AdhocService for the link to the teacher
 * stand-in and ScreenCastService for the cast; the native stand-in libadhoc_screencast_module rides on
 * that link. The native library binds to the class loader that loads it first, so one link serves all
 * the tests of this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = LocalSockets.class)
public class ScreenCastTest {
    /**
     * Static so the teacher and the link outlive one test and are reused by the next.
     */
    private static TeacherStandIn teacher;
    /**
     * Whatever start() returns, used only to point the link at the teacher.
     */
    private static int teacherPort;
    private static IAdhoc link;

    /**
     * Rebuilt before and destroyed after each test, so no test sees another's service.
     */
    private ServiceController<ScreenCastService> service;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startTeacher() throws Exception {
        teacher = new TeacherStandIn(0);
        teacherPort = teacher.start();
    }

    @Before
    public void linkAndScreenCastService() throws Exception {
        // Only the first test of the class builds and starts the link, and later ones reuse it.
        if (link == null) {
            // In one process asInterface finds the local interface on the returned binder, so the
            // calls go straight to AdhocService.
            link = IAdhoc.Stub.asInterface(Robolectric.buildService(AdhocService.class).create().get().onBind(new Intent()));
            link.start(InetAddress.getLoopbackAddress().getHostAddress(), teacherPort);
            link.join();
        }
        // Checked in every test, so a link lost after an earlier test fails here within 5 s.
        assertTrue(teacher.awaitLink(true, 5000));
        service = Robolectric.buildService(ScreenCastService.class).create();
    }

    @After
    public void stopService() {
        service.destroy();
    }

    /**
     * Fails with "no <what>" when the condition is still false after 10 s of running the main
     * looper.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        assertTrue("no " + what, MainLooper.runUntil(condition, 10000));
    }

    private static Intent started(Class<?> activity) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array lets the lambda hand back the intent it popped.
        Intent[] found = new Intent[1];
        await(activity.getSimpleName(), () -> {
            // Each poll pops one started activity, and intents for other classes are dropped, not
            // kept.
            Intent intent = shadowOf(app).getNextStartedActivity();
            found[0] = intent;
            return intent != null && intent.getComponent().getClassName().equals(activity.getName());
        });
        return found[0];
    }

    @Test
    public void teacherCastPlaysInVideoActivityWithItsSizeAndRateUntilItEnds() throws Exception {
        // A copy-on-write list, because the test reads it while the codec's callbacks may still
        // add to it.
        List<String> decoder = new CopyOnWriteArrayList<>();
        // Registers an AVC decoder with 1024-byte input and output buffers. It passes input to
        // output unchanged and logs what it is configured with and each unit it is given.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Byte 4 follows the 00 00 00 01 start code, and its low five bits are the
                        // NAL type, for example 0x67 & 0x1f = 7.
                        decoder.add("nal " + (in.get(4) & 0x1f));
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        // Logs, for example, "800x480 sps true" when the format carries csd-0.
                        decoder.add(format.getInteger(MediaFormat.KEY_WIDTH) + "x" + format.getInteger(MediaFormat.KEY_HEIGHT)
                                + " sps " + format.containsKey("csd-0"));
                    }
                }));

        // the first page starts only once the teacher has sent the whole cast, the second at once
        castPlaysWhole(decoder, folder.getRoot(), "800 480 20", 13, true);
        // Five units: SPS, PPS, an IDR slice and two P slices.
        castPlaysWhole(decoder, folder.getRoot(), "1024 600 10", 5, false);
    }

    /** The teacher casts an H.264-like file (SPS, PPS, an IDR slice, P slices) of this size and rate. */
    private static void castPlaysWhole(List<String> decoder, File folder, String sizeAndRate, int units, boolean slowPage)
            throws Exception {
        // "800 480 20" splits into width, height and frame rate, and the file is named after the
        // width, "800.h264".
        String[] args = sizeAndRate.split(" ");
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The configure line comes first, then one "nal <type>" per unit in file order.
        List<String> expected = new ArrayList<>(List.of(args[0] + "x" + args[1] + " sps true"));
        for (int i = 0; i < units; i++) {
            // Unit 0 is SPS (7), 1 is PPS (8), 2 is IDR (5), and the rest are P slices (1), so 13
            // units give 7, 8, 5 and ten 1s.
            int type = i == 0 ? 7 : i == 1 ? 8 : i == 2 ? 5 : 1;
            // Each unit is a start code, a header byte 0x60 | type, and one payload byte i + 1, so
            // no two units are alike.
            stream.write(new byte[] {0, 0, 0, 1, (byte) (0x60 | type), (byte) (i + 1)});
            expected.add("nal " + type);
        }
        Files.write(new File(folder, args[0] + ".h264").toPath(), stream.toByteArray());
        // play runs on its own thread while the test waits for VideoActivity, and its failure is
        // rethrown on that thread, not the test's.
        Thread cast = new Thread(() -> {
            try {
                teacher.play(new BufferedReader(new StringReader("cast " + sizeAndRate + " " + args[0] + ".h264")), folder);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        cast.start();
        // The extras must carry the requested size and rate, e.g. "800 480 20".
        Intent intent = started(VideoActivity.class);
        assertEquals(sizeAndRate, intent.getIntExtra("width", 0) + " " + intent.getIntExtra("height", 0) + " "
                + intent.getIntExtra("frame_rate", 0));
        // Joining here means every unit was sent before any decoder exists, yet the page must
        // still decode the cast from its first unit.
        if (slowPage) {
            cast.join();
        }
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        // The activity finishing marks the end of the cast, after which the full log must match in
        // order.
        await("end of the cast", video.get()::isFinishing);
        assertEquals(expected.toString(), decoder.toString());
        // Cleared because the decoder registration and its log are shared by both casts.
        decoder.clear();
        video.pause().stop().destroy();
        // For the fast page this is where the test waits for play to return.
        cast.join();
    }

    @Test
    public void teacherWatchesThisScreenPausesResumesAndMovesTheMouse() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IBinder binder = service.get().onBind(new Intent());
        // the host app is another process: its calls reach the service as parcels
        IScreencastCallback screencast = IScreencastCallback.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return binder.transact(code, data, reply, flags);
            }
        });
        List<String> mouse = new CopyOnWriteArrayList<>();
        // Records each mouse event as "button x,y timestamp"; start and stop are left empty.
        NativeScreenCapture.startScreenCaptureActivityForICR(app, new CaptureCallback() {
            @Override
            public void start(int width, int height, int frameRate, int bitRate, CaptureDataCallback dataCallback) {
            }

            @Override
            public void stop() {
            }

            @Override
            public void onMouseEvent(MouseEvent[] mouseEvents) {
                for (MouseEvent event : mouseEvents) {
                    mouse.add(event.button + " " + event.positionX + "," + event.positionY + " " + event.timestamp);
                }
            }
        });
        // Built from the intent that startScreenCaptureActivityForICR caused to be started.
        ScreencastActivity capture = Robolectric.buildActivity(ScreencastActivity.class, started(ScreencastActivity.class))
                .setup().get();

        // the teacher asks before the user has allowed the capture: the start is retried until then
        teacher.captureStart(640, 360, 15, 1000000);
        // Sent before consent, so mouse events must be delivered without waiting for the capture.
        teacher.mouse(1, 10.5f, 20.25f, 1234L);
        await("mouse event", () -> mouse.size() == 1);
        assertEquals("1 10.5,20.25 1234", mouse.get(0));
        // A fresh Binder serves as the projection token, and the same bundle is reused for the
        // later grant.
        Bundle token = new Bundle();
        token.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
        // The first activity started for a result is the consent request, and RESULT_OK grants it.
        shadowOf(capture).receiveResult(shadowOf(capture).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtras(token));
        // 0x65 is 0x60 | 5, an IDR slice.
        screenReachesTeacher(capture, new byte[] {0, 0, 0, 1, 0x65, 1});

        screencast.pauseScreencast();
        // A null encoder field shows the capture has stopped.
        await("pause", () -> encoder(capture) == null);
        screencast.resumeScreencast();
        // 0x41 is 0x40 | 1, a P slice, and payload 2 sets it apart from the first frame.
        screenReachesTeacher(capture, new byte[] {0, 0, 0, 1, 0x41, 2});

        // the user stops the capture from the system, which runs the projection's stop callbacks: consent is
        // asked again, and the new grant casts again
        MediaProjection granted = ReflectionHelpers.getField(capture, "projection");
        ReflectionHelpers.<Map<?, MediaProjection.Callback>>getField(granted, "mCallbacks").values()
                .forEach(MediaProjection.Callback::onStop);
        await("stop by the system", () -> encoder(capture) == null);
        screencast.resumeScreencast();
        // After a stop by the system, resume must start a new consent request instead of reusing
        // the old grant.
        Intent consent = shadowOf(capture).getNextStartedActivityForResult().intent;
        assertTrue("no new consent asked",
                consent.filterEquals(app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent()));
        shadowOf(capture).receiveResult(consent, Activity.RESULT_OK, new Intent().putExtras(token));
        screenReachesTeacher(capture, new byte[] {0, 0, 0, 1, 0x41, 3});

        teacher.captureStop();
        // A stop from the teacher must also clear the encoder.
        await("stop", () -> encoder(capture) == null);
    }

    @Test
    public void refusedCaptureClosesTheCaptureScreen() throws Exception {
        ScreencastActivity capture = Robolectric.buildActivity(ScreencastActivity.class, started(ScreencastActivity.class))
                .setup().get();

        // RESULT_CANCELED with no data refuses consent.
        shadowOf(capture).receiveResult(shadowOf(capture).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);

        assertTrue(capture.isFinishing());
    }

    private static MediaCodec encoder(ScreencastActivity capture) {
        // The activity's private encoder field, null while nothing is captured.
        return ReflectionHelpers.getField(capture, "encoder");
    }

    /** Robolectric has no screen: the test draws a frame into the encoder's input, as the display would. */
    private static void screenReachesTeacher(ScreencastActivity capture, byte[] frame) throws InterruptedException {
        // Capture starts asynchronously after consent or resume, so the wait is for a live
        // encoder.
        await("capture", () -> encoder(capture) != null);
        MediaCodec encoder = encoder(capture);
        // The timeout is in microseconds, here 1 s.
        int index = encoder.dequeueInputBuffer(1000000);
        encoder.getInputBuffer(index).put(frame);
        encoder.queueInputBuffer(index, 0, frame.length, 0, 0);
        // The teacher must receive exactly these bytes within 5 s, so the frame crosses the link
        // unchanged.
        assertArrayEquals(frame, teacher.awaitScreenFrame(5000));
    }
}
