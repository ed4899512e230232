/*
 * Drives AdhocService end to end as another app would, through a Binder that hands only parcels
 * across, against one TeacherStandIn started for the whole class on its own port. Each test binds
 * afresh, calls start, join and the send methods, and then waits for the events these cause.
 * Client records the remote callbacks and Reporter the in-process EventReporter calls, each as
 * short strings in an Events queue, in the same wording, so a test can await the same text on
 * either side. The static teacher, its port and a temporary folder are shared by all tests; after
 * each test the service is stopped and setRate(0) is called on the teacher.
 */
package com.nd.eci.sdk.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.teacher.TeacherStandIn.message;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.nd.eci.sdk.IAdhoc;
import com.nd.eci.sdk.IAdhocCallback;
import com.nd.eci.sdk.api.AdhocImplement;
import com.nd.eci.sdk.api.impl.EventReporterStub;
import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.network.NetworkMessageConverter;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.teacher.TeacherStandIn;

/**
 * Another app binds AdhocService and drives the ad-hoc network through IAdhoc (calls and callbacks as parcels),
 * over the libadhoc_sdk stand-in, to the teacher stand-in; an app in the same process hears through EventReporter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdhocServiceTest {
    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
    private static TeacherStandIn teacher;
    /**
     * The teacher is built with 0; this is the port its start() returns, which every test passes
     * to the service as the teacher's port.
     */
    private static int teacherPort;
    /**
     * Holds the logs, receive folders and the files the tests send.
     */
    private static File folder;

    /**
     * JUnit makes a new instance for each test, so the client's and reporter's queues start empty
     * in every test.
     */
    private final Client client = new Client();
    private final Reporter reporter = new Reporter();
    /**
     * The proxy set by onServiceConnected during bind; every test calls the service through it.
     */
    private IAdhoc adhoc;

    @BeforeClass
    public static void startTeacher() throws Exception {
        teacher = new TeacherStandIn(0);
        teacherPort = teacher.start();
        folder = Files.createTempDirectory("adhoc-app").toFile();
    }

    @AfterClass
    public static void stopTeacher() {
        teacher.stop();
    }

    /** Another app binds the service by its name; the host creates it and hands over its binder across the processes. */
    @Before
    public void bind() {
        Application context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setClassName(context.getPackageName(), AdhocService.class.getName());
        // The service must be exported in the manifest, or another app could not bind it by name.
        assertTrue(context.getPackageManager().resolveService(intent, 0).serviceInfo.exported);
        // The service is created here and its onBind binder is taken directly, so the shadow can
        // hand it out, wrapped, when bindService is called below.
        IBinder binder = Robolectric.buildService(AdhocService.class, intent).create().get().onBind(intent);
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, AdhocService.class), acrossProcesses(binder));
        // Registered before any call so that in-process events from the first start onward reach
        // the reporter.
        AdhocImplement.getInstance().setCallback(reporter);
        // The connection callback is posted to the main looper, so only the idle below runs it and
        // sets adhoc before the null check.
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The wrapping Binder has no local interface attached, so asInterface returns a
                // proxy and each call is marshalled into a parcel.
                adhoc = IAdhoc.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(adhoc);
    }

    @After
    public void stop() throws Exception {
        // Stopping here leaves the next test's start to begin with no link; setRate(0) drops any
        // rate a test has set on the shared teacher.
        adhoc.stop();
        teacher.setRate(0);
    }

    /** The binder driver's part: calls reach the other app as parcels, and it sees no local object. */
    private static IBinder acrossProcesses(final IBinder target) {
        // A plain Binder with no attached interface: onTransact passes the raw parcels on to the
        // target's transact, so neither side ever gets the other's object.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return target.transact(code, data, reply, flags);
            }
        };
    }

    /**
     * Encodes a message as the wire bytes the send methods take as a command or a head.
     */
    private static byte[] bytes(int type, String id, String properties) {
        return NetworkMessageConverter.toBytes(message(type, id, properties));
    }

    @Test
    public void anotherAppJoinsSendsReceivesAndTheHeartbeatCarriesTheDeviceFigures() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The link speed set here is what the heartbeat's last figure is checked against below.
        shadowOf(wifi).setLinkSpeed(72);
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        File recv = new File(folder, "recv");

        // The log path, receive folder and callback are all passed in one call; the callback goes
        // through a parcel-only binder as well.
        assertTrue(adhoc.startAndJoin(LOOPBACK, 2, teacherPort, new File(folder, "log").getPath(), "adhoc",
                recv.getPath(), client.acrossProcesses()));
        client.events.await("connected");
        reporter.events.await("connected");
        assertTrue(teacher.awaitLink(true, 5000));
        // The name set here appears in the reporter's "sent … to teacher-1" event below.
        adhoc.setMasterName("teacher-1");

        // a module's command as ModuleAdHocActivity builds it: no activity id, the lesson, the module's bytes
        NetworkMessage module = message(1001, null, "{\"classSessionId\":\"s1\"}");
        module.setData(new byte[][] {{1, 2, 3}});
        byte[] command = NetworkMessageConverter.toBytes(module);
        // The returned session id is the key that the later "sent" events must carry.
        long sessionId = adhoc.sendCmd(command, command.length);
        assertArrayEquals(new byte[] {1, 2, 3}, teacher.awaitFrame(1001, 5000).payload);
        client.events.await("sent " + sessionId);
        reporter.events.await("sent " + sessionId + " to teacher-1");
        // 150000 bytes, all zero but the last, so a copy that drops or zeroes the tail fails the
        // comparison.
        byte[] payload = new byte[150000];
        payload[149999] = 7;
        byte[] head = bytes(1001, "module-1", "{\"classSessionId\":\"s1\"}");
        sessionId = adhoc.sendData(payload, head, payload.length);
        assertArrayEquals(payload, teacher.awaitFrame(1001, 5000).payload);
        client.events.await("sent " + sessionId);
        // a file of 4 MiB to a teacher that reads 4 MiB/s, paused under way: it does not arrive until resumed
        byte[] answer = new byte[4 << 20];
        // A fixed seed gives the same content on every run.
        new Random(7).nextBytes(answer);
        File answerFile = new File(folder, "answer.bin");
        Files.write(answerFile.toPath(), answer);
        head = bytes(391, "res-1", "{\"resType\":0}");
        teacher.setRate(4096);
        sessionId = adhoc.sendFile(answerFile.getPath(), head, head.length);
        // Waiting for 65536 bytes of progress before pausing puts the pause in the middle of the
        // transfer.
        client.events.await("progress " + sessionId + " 65536");
        adhoc.pause(sessionId);
        // While paused, no frame of type 391 reaches the teacher within 2 s.
        assertNull(teacher.awaitFrame(391, 2000));
        // Session 0 is refused with -1 by both pauseSession and resumeSession.
        assertEquals(-1, AdhocImplement.getInstance().pauseSession(0));
        assertEquals(-1, AdhocImplement.getInstance().resumeSession(0));
        adhoc.resume(sessionId);
        // After the resume the whole file arrives as one frame, named after the file and equal
        // byte for byte.
        TeacherStandIn.Received file = teacher.awaitFrame(391, 10000);
        assertEquals("answer.bin", file.name);
        assertArrayEquals(answer, file.payload);
        client.events.await("progress " + sessionId + " " + answer.length);
        client.events.await("sent " + sessionId);

        // The teacher's command is acknowledged, and both listeners see describe's "type
        // properties" form of it.
        assertEquals("ack", teacher.sendCommand(message(206, "teach-1", "{\"lock\":1}")));
        client.events.await("cmd 206 {\"lock\":1}");
        reporter.events.await("cmd 206 {\"lock\":1}");
        assertEquals("ack", teacher.sendData(message(1001, "module-1", "{\"classSessionId\":\"s1\"}"), payload));
        // The client sees a begin, one progress event of 65536 of the 150000 bytes, and the
        // completion; the reporter has no progress event to await.
        client.events.await("data begin 1001 150000");
        client.events.await("data progress 150000 65536");
        client.events.await("data 150000");
        reporter.events.await("data begin 1001 150000");
        reporter.events.await("data 150000");
        File lesson = new File(folder, "lesson.bin");
        Files.write(lesson.toPath(), "a lesson".getBytes());
        // "a lesson" is 8 bytes, the size the begin events must report.
        assertEquals("ack", teacher.sendFile(message(391, "res-2", "{\"resType\":0}"), lesson));
        client.events.await("file begin lesson.bin 391 8");
        client.events.await("file lesson.bin");
        reporter.events.await("file begin lesson.bin 391 8");
        reporter.events.await("file lesson.bin");
        // A received file is written into the receive folder under its own name.
        assertEquals("a lesson", new String(Files.readAllBytes(new File(recv, "lesson.bin").toPath())));

        // cpu %, free memory MB, upload and download KB/s, link Mbps
        int[] heartbeat = teacher.awaitHeartbeat(10000);
        assertEquals(72, heartbeat[4]);
        assertTrue(heartbeat[1] > 0);
        assertTrue(heartbeat[0] >= 0 && heartbeat[0] <= 100);
        // Upload and download rates are checked only to lie within 0 to 65535.
        assertTrue(heartbeat[2] >= 0 && heartbeat[2] <= 65535 && heartbeat[3] >= 0 && heartbeat[3] <= 65535);

        // stop returns 0, and the teacher then sees the link go down.
        assertEquals(0, adhoc.stop());
        assertTrue(teacher.awaitLink(false, 5000));
    }

    @Test
    public void joinBeforeStartIsRefusedAndSendsWithoutALinkFail() throws Exception {
        // join before any start returns false.
        assertFalse(adhoc.join());

        byte[] command = bytes(212, "device-1", "{}");
        // With no link, sendCmd returns -1 in place of a session id.
        assertEquals(-1, adhoc.sendCmd(command, command.length));
    }

    @Test
    public void dataAndFilesTheAppCancelsEndWithAnErrorAndLeaveNoFile() throws Exception {
        File recv = new File(folder, "cancelled");
        File big = new File(folder, "big.bin");
        Files.write(big.toPath(), new byte[300000]);
        // The client now cancels each reception from within its begin callback.
        client.cancelling = true;
        // The slow rate keeps the 300000 bytes in flight when the cancel arrives.
        teacher.setRate(64);
        assertTrue(adhoc.startAndJoin(LOOPBACK, 2, teacherPort, folder.getPath(), "adhoc", recv.getPath(),
                client.acrossProcesses()));
        client.events.await("connected");
        assertTrue(teacher.awaitLink(true, 5000));

        // The teacher's send ends with "cancelled", and both listeners get error -18 for data and
        // then for the file.
        assertEquals("cancelled", teacher.sendData(message(1001, "module-1", "{}"), new byte[300000]));
        client.events.await("data failed -18");
        reporter.events.await("data failed -18");
        assertEquals("cancelled", teacher.sendFile(message(391, "res-1", "{}"), big));
        client.events.await("file failed -18");
        reporter.events.await("file failed -18");
        // A cancelled file leaves nothing behind in the receive folder.
        assertFalse(new File(recv, "big.bin").exists());
    }

    @Test
    public void aDroppedLinkIsRejoinedEvenWithNoCallbackSet() throws Exception {
        // start and join are called without a callback, so only the reporter hears the link.
        assertTrue(adhoc.start(LOOPBACK, teacherPort));
        assertTrue(adhoc.join());
        reporter.events.await("connected");
        assertTrue(teacher.awaitLink(true, 5000));

        // After drop the reporter gets "closed -1"; after restore the link comes back without
        // another join call.
        teacher.drop();
        reporter.events.await("closed -1");
        teacher.restore();

        reporter.events.await("connected");
        assertTrue(teacher.awaitLink(true, 5000));
    }

    private static class Events {
        /**
         * Callbacks arrive on other threads, so the queue is a blocking, thread-safe one.
         */
        private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        void add(String event) {
            queue.add(event);
        }

        void await(String event) throws InterruptedException {
            // Events that do not match are taken off the queue and dropped, so a test must await
            // its events in the order they arrive. It fails after 10 s with no event at all.
            for (String e; (e = queue.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (e.equals(event)) {
                    return;
                }
            }
            throw new AssertionError("no " + event);
        }
    }

    /**
     * Gives "type properties", for example "206 {"lock":1}", the form the tests await.
     */
    private static String describe(byte[] info) {
        NetworkMessage message = NetworkMessageConverter.fromBytes(info);
        return message.getActivityType() + " " + message.getProperties();
    }

    /** The other app's callbacks; a cancelling app cancels each reception as it begins. */
    private class Client extends IAdhocCallback.Stub {
        final Events events = new Events();
        volatile boolean cancelling;

        /**
         * Wraps itself the same way as the service binder, so the service's callbacks also cross
         * as parcels.
         */
        IAdhocCallback acrossProcesses() {
            return IAdhocCallback.Stub.asInterface(AdhocServiceTest.acrossProcesses(this));
        }

        @Override
        public void onConnectionAvaialble() {
            events.add("connected");
        }

        @Override
        public void onConnectionClosed(int errCode) {
            events.add("closed " + errCode);
        }

        @Override
        public void onSendProgress(long sessionId, int progress) {
            events.add("progress " + sessionId + " " + progress);
        }

        @Override
        public void onSendException(long sessionId, int errCode, String errMsg) {
            events.add("send failed " + sessionId + " " + errCode);
        }

        @Override
        public void onSendComplete(long sessionId) {
            events.add("sent " + sessionId);
        }

        @Override
        public void onCmdArrive(long sessionId, byte[] data) {
            events.add("cmd " + describe(data));
        }

        @Override
        public void onCmdArriveEx(long sessionId, byte[] data) {
        }

        @Override
        public void onDataArriveBegin(long sessionId, byte[] info, int dataSize) throws RemoteException {
            events.add("data begin " + NetworkMessageConverter.fromBytes(info).getActivityType() + " " + dataSize);
            if (cancelling) {
                // Calls back into the service from inside the callback, while the begin event is
                // still being delivered.
                adhoc.cancelReceive(sessionId);
            }
        }

        @Override
        public void onDataArriveProgress(long sessionId, int dataSize, int recvSize) {
            events.add("data progress " + dataSize + " " + recvSize);
        }

        @Override
        public void onDataArriveComplete(long sessionId, byte[] data) {
            events.add("data " + data.length);
        }

        @Override
        public void onDataArriveException(long sessionId, int errCode, String errMsg) {
            events.add("data failed " + errCode);
        }

        @Override
        public void onFileArriveBegin(long sessionId, String fileName, byte[] info, int fileSize)
                throws RemoteException {
            events.add("file begin " + fileName + " " + NetworkMessageConverter.fromBytes(info).getActivityType() + " "
                    + fileSize);
            if (cancelling) {
                adhoc.cancelReceive(sessionId);
            }
        }

        @Override
        public void onFileArriveProgress(long sessionId, int fileSize, int recvSize) {
        }

        @Override
        public void onFileArriveComplete(long sessionId, String fileName) {
            events.add("file " + fileName);
        }

        @Override
        public void onFileArriveException(long sessionId, int errCode, String errMsg) {
            events.add("file failed " + errCode);
        }
    }

    /** An app in the pad's own process, hearing through AdhocImplement's EventReporter. */
    private static class Reporter extends EventReporterStub {
        /**
         * Each EventReporter call maps to the client's wording: notifyStop gives "connected",
         * notifyFailure gives "closed", reportTextCode and updateTextCode give the failure events.
         */
        final Events events = new Events();

        @Override
        public void notifyStop() {
            events.add("connected");
        }

        @Override
        public void notifyFailure(int code) {
            events.add("closed " + code);
        }

        @Override
        public void reportName(long sessionId, String userId) {
            events.add("sent " + sessionId + " to " + userId);
        }

        @Override
        public void reportData(long sessionId, String from, byte[] data) {
            events.add("cmd " + describe(data));
        }

        @Override
        public void reportDataCode(long sessionId, String from, byte[] info, int size) {
            events.add("data begin " + NetworkMessageConverter.fromBytes(info).getActivityType() + " " + size);
        }

        @Override
        public void updateBytes(long sessionId, byte[] data) {
            events.add("data " + data.length);
        }

        @Override
        public void reportTextCode(long sessionId, int code, String message) {
            events.add("data failed " + code);
        }

        @Override
        public void reportBlob(long sessionId, String from, String fileName, byte[] info, int size) {
            events.add("file begin " + fileName + " " + NetworkMessageConverter.fromBytes(info).getActivityType() + " "
                    + size);
        }

        @Override
        public void updateName(long sessionId, String fileName) {
            events.add("file " + fileName);
        }

        @Override
        public void updateTextCode(long sessionId, int code, String message) {
            events.add("file failed " + code);
        }
    }
}
