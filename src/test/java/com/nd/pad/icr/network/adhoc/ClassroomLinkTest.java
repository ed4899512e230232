/*
 * Drives the app's network bridge end to end against a teacher reached over loopback: the bound
 * service links up, and commands, data and files from the teacher reach the app's listeners. It
 * also checks that the app's sends reach the teacher and either complete or time out, that refused
 * transfers are cancelled, that a dropped link is rejoined on the main looper's clock, and that
 * disconnect stops the rejoining. The teacher, temporary sdcard directory and service binder are
 * static and shared by all tests, while each test gets its own App that records callbacks as
 * strings in a queue. The system properties are set in @BeforeClass, before the first bind, and
 * @Before leaves every test linked.
 */
package com.nd.pad.icr.network.adhoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.teacher.TeacherStandIn.message;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import com.nd.pad.icr.bridge.network.ChannelStateListener;
import com.nd.pad.icr.bridge.network.CommandReceiveListener;
import com.nd.pad.icr.bridge.network.ConnectionChangeListener;
import com.nd.pad.icr.bridge.network.DataReceiveListener;
import com.nd.pad.icr.bridge.network.FileReceiveListener;
import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.model.waitteacher.LessonInfo;
import com.nd.pad.icr.network.AdHocNetworkManager;
import com.nd.smartcan.frame.util.AppContextUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.teacher.TeacherStandIn;

/**
 * NetSdkService as AdHocManager binds it, over the libadhoc_sdk stand-in, to the teacher stand-in. The native
 * library binds to the class loader that loads it first, so one link serves the class; each test starts linked,
 * no teacher id known.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassroomLinkTest {
    private static TeacherStandIn teacher;
    private static File sdcard;
    private static INetSdkService service;

    private final App app = new App();

    @BeforeClass
    public static void startTeacher() throws Exception {
        teacher = new TeacherStandIn(0);
        // The port is the one start() returns; both properties must be set before the first bind
        // in @Before.
        System.setProperty("adhoc.teacher", "127.0.0.1:" + teacher.start());
        sdcard = Files.createTempDirectory("sdcard").toFile();
        System.setProperty("adhoc.sdcard", sdcard.getPath());
    }

    @Before
    public void linkUpWithoutTeacherId() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        AppContextUtils.init(context);
        // Gives external storage block counts so that code reading StatFs for that path finds
        // stats.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        AdHocNetworkManager bridge = AdHocNetworkManager.getInstance();
        bridge.setCommandReceivedListener(app);
        bridge.setDataReceivedListener(app);
        bridge.setFileReceiveListener(app);
        bridge.setConnectionChangeListener(app);
        if (service == null) {
            // the host's part: it creates the started service and hands its binder to the bind
            IBinder binder = Robolectric.buildService(NetSdkService.class).create().get().onBind(new Intent());
            // Makes the bind that AdHocNetworkManager.init issues for this component receive the
            // binder created above.
            shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, NetSdkService.class), binder);
            service = INetSdkService.Stub.asInterface(binder);
            bridge.init(context);
            // Robolectric delivers the bind's connection callback on the main looper, so idling it
            // completes the bind before the link is awaited.
            shadowOf(Looper.getMainLooper()).idle();
        } else if (service.getConnectedMasterId() != null) {
            // the teacher drops the link and the app rejoins, a second later on its clock
            teacher.drop();
            app.await("disconnected");
            teacher.restore();
            // Each pass waits up to 200 ms for the link, then advances the main looper by one
            // second so any pending rejoin can run; after 10 passes the assertion below decides.
            for (int i = 0; i < 10 && !teacher.awaitLink(true, 200); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
        } else {
            // No teacher id was learned in the previous test, so no drop is needed; connect is
            // called again and the assertion below waits for the link.
            AdHocManager.getInstance().connect(context);
        }
        // All three branches must end with the teacher seeing a live link within 5 s.
        assertTrue(teacher.awaitLink(true, 5000));
    }

    @After
    public void teacherDefaults() {
        teacher.setAcknowledging(true);
        teacher.setRate(0);
    }

    private void learnTeacherId() throws Exception {
        assertEquals("ack", teacher.sendCommand(message(202, "lesson-1", "{\"teacherId\":\"teacher-1\"}")));
        // The App's 202 handler passes teacher-1 to setTeacherId, which in turn produces the
        // onMessage callback recorded as "connected teacher-1".
        app.await("connected teacher-1");
    }

    @Test
    public void linkComesUpAndA202GivesTheTeacherId() throws Exception {
        assertEquals("ack", teacher.sendCommand(message(202, "lesson-1", "{\"teacherId\":\"teacher-1\"}")));

        // The command callback is awaited before the connection event because await discards
        // whatever it skips.
        app.await("command 202 {\"teacherId\":\"teacher-1\"}");
        app.await("connected teacher-1");
        assertTrue(service.isConnected());
    }

    @Test
    public void commandSentReachesTheTeacherAndCompletes() throws Exception {
        learnTeacherId();

        AdHocNetworkManager.getInstance().sendData(message(212, "device-1", "{\"energy\":80}"), 10, app);

        // awaitFrame returns null when no frame of that type arrives in time, so a missing frame
        // fails here with a null dereference.
        assertEquals("{\"energy\":80}", teacher.awaitFrame(212, 5000).message.getProperties());
        app.await("sent true");
    }

    @Test
    public void commandTheTeacherNeverAcknowledgesTimesOut() throws Exception {
        learnTeacherId();
        teacher.setAcknowledging(false);

        AdHocNetworkManager.getInstance().sendData(message(212, "device-1", "{\"energy\":80}"), 1, app);

        // The frame still reaches the teacher; it just never answers it.
        assertNotNull(teacher.awaitFrame(212, 5000));
        // The onReady callback is what records "timed out".
        app.await("timed out");
    }

    @Test
    public void commandDataAndFileFromTheTeacherReachTheListeners() throws Exception {
        File file = new File(sdcard, "lesson.bin");
        Files.write(file.toPath(), "a lesson".getBytes());

        assertEquals("ack", teacher.sendCommand(message(206, "teach-1", "{\"lock\":1}")));
        app.await("command 206 {\"lock\":1}");
        assertEquals("ack", teacher.sendData(message(1001, "module-1", "{\"classSessionId\":\"s1\"}"), new byte[200000]));
        app.await("data 1001 200000");
        // A progress event reports total then received, here 65536 of the 200000 bytes.
        app.await("progress 200000 65536");
        app.await("chunk 200000");
        assertEquals("ack", teacher.sendFile(message(391, "res-1", "{\"resType\":0}"), file));
        // "a lesson" is 8 bytes. The path is reported under /sdcard, while the bytes land under
        // the temporary directory named by adhoc.sdcard, as the next assertion reads them.
        app.await("file 391 /sdcard/eci/file/lesson.bin 8");
        app.await("file done /sdcard/eci/file/lesson.bin");
        assertEquals("a lesson", new String(Files.readAllBytes(new File(sdcard, "eci/file/lesson.bin").toPath())));
    }

    @Test
    public void dataOrFileTheAppRefusesIsCancelled() throws Exception {
        File file = new File(sdcard, "refused.bin");
        Files.write(file.toPath(), new byte[300000]);
        // A nonzero rate for this test only; @After resets it to 0.
        teacher.setRate(64);
        // onDataReceived and onFileReceived return this value; 0 here makes the teacher see the
        // transfers as cancelled.
        app.verdict = 0;

        assertEquals("cancelled", teacher.sendData(message(1001, "module-1", "{\"classSessionId\":\"s1\"}"), new byte[300000]));
        app.await("data cancelled");
        assertEquals("cancelled", teacher.sendFile(message(391, "res-1", "{\"resType\":0}"), file));
        // The refused file is reported through onFileProgress with the code the bridge passes.
        app.await("file failed -18");
        // The refused file must not be left on disk.
        assertFalse(new File(sdcard, "eci/file/refused.bin").exists());
    }

    @Test
    public void droppedLinkIsRejoinedAfterAboutASecond() throws Exception {
        learnTeacherId();

        teacher.drop();
        app.await("disconnected teacher-1");
        teacher.restore();

        // The rejoin waits on the main looper's clock, so without advancing it no link appears.
        assertFalse(teacher.awaitLink(true, 300));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(teacher.awaitLink(true, 5000));
    }

    @Test
    public void disconnectStopsTheRejoining() throws Exception {
        learnTeacherId();

        AdHocManager.getInstance().disconnect();

        app.await("disconnected teacher-1");
        assertTrue(teacher.awaitLink(false, 5000));
        // Two seconds of looper time is past the one-second rejoin delay seen above, yet no link
        // must return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(teacher.awaitLink(true, 500));
    }

    /** The app's listeners, as the classroom registers them; a 202 hands its teacher id on as ClassBeginActivity does. */
    private static class App implements CommandReceiveListener, DataReceiveListener, FileReceiveListener,
            ConnectionChangeListener, ChannelStateListener {
        /**
         * Callbacks are recorded as strings in arrival order; listener threads add to it while the
         * test thread polls it.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        /**
         * Volatile because it is written by the test thread and read on the threads that deliver
         * the callbacks.
         */
        volatile int verdict = 1;

        /**
         * Consumes events in order and returns at the first one starting with the prefix; events
         * before it are dropped, and 10 s with no event at all fails the test.
         */
        void await(String event) throws InterruptedException {
            for (String e; (e = events.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (e.startsWith(event)) {
                    return;
                }
            }
            throw new AssertionError("no " + event);
        }

        @Override
        public void onCommandReceived(long id, NetworkMessage message) {
            events.add("command " + message.getActivityType() + " " + message.getProperties());
            if (message.getActivityType() == 202) {
                // Hands the teacher id on, as the classroom's class begin handling does, which
                // leads to the "connected" event.
                AdHocNetworkManager.getInstance().setTeacherId(message.parseProperties(LessonInfo.class).getTeacherId());
            }
        }

        @Override
        public int onDataReceived(long id, NetworkMessage message, int size) {
            events.add("data " + message.getActivityType() + " " + size);
            return verdict;
        }

        @Override
        public void onProgress(long id, int total, int received) {
            events.add("progress " + total + " " + received);
        }

        @Override
        public void onChunk(long id, byte[] chunk) {
            events.add("chunk " + chunk.length);
        }

        /**
         * Each string below is the event the tests await for its callback, kept as the code
         * records it.
         */
        @Override
        public void onDataEnd(long id) {
            events.add("data cancelled");
        }

        @Override
        public void onDataStart(long id) {
            events.add("data failed");
        }

        @Override
        public int onFileReceived(long id, String path, int size, NetworkMessage message) {
            events.add("file " + message.getActivityType() + " " + path + " " + size);
            return verdict;
        }

        @Override
        public void onFileChunk(long id, int total, int received) {
            events.add("file progress " + total + " " + received);
        }

        @Override
        public void onFileStart(long id, String path) {
            events.add("file done " + path);
        }

        @Override
        public void onFileProgress(long id, int code) {
            events.add("file failed " + code);
        }

        @Override
        public void onMessage(String teacherId) {
            events.add("connected " + teacherId);
        }

        @Override
        public void onError(String teacherId) {
            events.add("disconnected " + teacherId);
        }

        /**
         * Not recorded; the tests follow connection through onMessage and onError instead.
         */
        @Override
        public void onConnectionChanged(int state) {
        }

        @Override
        public void onStateChanged(boolean success) {
            events.add("sent " + success);
        }

        @Override
        public void onReady() {
            events.add("timed out");
        }
    }
}
