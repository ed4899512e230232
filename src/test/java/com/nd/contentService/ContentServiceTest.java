/*
 * Runs ContentService and the content DAOs against a ContentServer started for each test in a
 * temporary folder, with CSBaseUrl bound to it. The asynchronous calls report to Heard, which
 * implements both the transfer listener and the completion callback, and waitFor pumps the main
 * looper until Heard records an end. Failure cases point CSBaseUrl elsewhere: at a socket that
 * accepts connections but never answers, or at a LoopbackServer that plays back queued replies.
 */
package com.nd.contentService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.nd.smartcan.LoopbackServer;
import com.nd.smartcan.MainLooper;
import com.nd.smartcan.content.dao.PackProcessDao;
import com.nd.smartcan.content.model.Dentry;
import com.nd.smartcan.content.model.DentryList;
import com.nd.smartcan.content.model.PackProcess;
import com.nd.smartcan.content.model.Recycle;
import com.nd.smartcan.core.restful.ClientResource;
import com.nd.smartcan.datatransfer.DataTransfer;
import com.nd.smartcan.datatransfer.DataTransferConfiguration;
import com.nd.smartcan.frame.AppDelegate;
import com.nd.smartcan.frame.dao.GlobalHttpConfig;
import com.nd.smartcan.frame.exception.DaoException;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.contentservice.ContentServer;

/** The content service's jobs against its stand-in, through ContentService (its engine set up as initDentry does) and the DAOs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentServiceTest {

    /**
     * Each test gets a fresh folder, removed afterwards, holding the server's storage and every
     * file sent or saved.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private ContentServer server;
    private String session;

    /**
     * Fields are volatile or copy-on-write because callbacks may come from transfer threads while
     * the test reads them from its own.
     */
    static class Heard implements TransferListener, CompletionCallback {
        final List<Long> progress = new CopyOnWriteArrayList<Long>();
        volatile String dentryId;
        volatile String md5;
        volatile String error;
        volatile Boolean completedOk;
        volatile String renewedSession;
        /**
         * Set by each ending callback (onError, onSuccess or onComplete); waitFor polls it.
         */
        volatile boolean ended;

        @Override
        public void onProgress(String fullUrl, long uploadedTransfer, long fileSize) {
            progress.add(uploadedTransfer);
        }

        @Override
        public void onError(String fullUrl, String message, int statusCode) {
            error = message;
            ended = true;
        }

        @Override
        public void onSuccess(String fullUrl, String jsonObj, String feedback) {
            // The dentry id arrives as jsonObj and the MD5 as feedback, which is how the
            // assertions read them.
            dentryId = jsonObj;
            md5 = feedback;
            ended = true;
        }

        @Override
        public void onEntityReady(TransferEntity uploadEntity) {
            // Fills the entity's session from renewedSession; upload passes the renewal flag only
            // when renewedSession is set.
            uploadEntity.parentId = renewedSession;
        }

        @Override
        public void onComplete(String relativeUrl, String path, boolean isOK, Exception e) {
            completedOk = isOK;
            ended = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        new AppDelegate(app);
        server = new ContentServer(tmp.newFolder("cs"), 0);
        session = server.newSession();
        // Rebound in every setUp because some tests point CSBaseUrl at another address.
        GlobalHttpConfig.bindArgument("CSBaseUrl", server.baseUrl());
        DataTransfer.getInstance().init(new DataTransferConfiguration.Builder(app).build());
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included.
        server.stop();
    }

    private static void waitFor(Heard heard) throws InterruptedException {
        // Fails the test if no ending callback comes within 20000 ms.
        assertTrue("no end reported", MainLooper.runUntil(() -> heard.ended, 20000));
    }

    private File file(String name, byte[] data) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    private static byte[] data(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // Content depends only on the index, so equal lengths give equal bytes and equal MD5s;
            // a shorter array is a prefix of a longer one but hashes differently.
            data[i] = (byte) (i * 31 + i / 7);
        }
        return data;
    }

    private static ServerSocket silentService() throws Exception {
        // Port 0 picks a free port. Connections complete through the listen backlog of 50, but
        // nothing ever reads or replies, so a client waits until its read time-out.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Points every later request of the test at the silent socket; the next setUp binds the
        // server again.
        GlobalHttpConfig.bindArgument("CSBaseUrl", "http://127.0.0.1:" + silent.getLocalPort() + "/v0.1/");
        return silent;
    }

    private TransferEntity entity(File file, String path, String name, String parentId) {
        TransferEntity entity = new TransferEntity();
        entity.file = file;
        entity.name = name;
        entity.url = path;
        entity.parentId = parentId;
        return entity;
    }

    /** Uploads through ContentService with the given time-outs (-1: none given), and waits for the end. */
    private Heard upload(TransferEntity entity, int connTimeOut, int writeTimeOut, int timeOut, Heard heard)
            throws Exception {
        // The final flag is true exactly when the Heard has a renewed session to fill in.
        ContentService.instance.doUpload(app, entity, connTimeOut, writeTimeOut, timeOut, heard, null,
                heard.renewedSession != null);
        waitFor(heard);
        return heard;
    }

    /** Uploads the file as {path}/{name} with no time-outs given, as doUpload(context, entity, listener) does. */
    private Heard upload(File file, String path, String name, String parentId, Heard heard) throws Exception {
        return upload(entity(file, path, name, parentId), -1, -1, -1, heard);
    }

    private String upload(String path, String name, byte[] data) throws Exception {
        Heard heard = upload(file(name, data), path, name, session, new Heard());
        assertNull(heard.error);
        return heard.dentryId;
    }

    /**
     * A file goes in chunks of 1 MB with progress, the given time-outs taking no part in the chunk
     * size; the same content again goes by MD5 alone, with or without the file; an MD5 the service
     * doesn't hold, without a file, fails.
     */
    @Test
    public void uploadsInChunksThenQuickByMd5() throws Exception {
        // 2 * 1048576 + 552 = 2097704 bytes: two full 1 MB chunks and one of 552, so progress
        // reads 1048576, 2097152 and 2097704.
        byte[] data = data(2 * 1048576 + 552);
        File first = file("a.bin", data);
        Heard chunked = upload(entity(first, "/docs", "a.bin", session), 10000, 60000, 20000, new Heard());
        assertEquals(Arrays.asList(1048576L, 2097152L, 2097704L), chunked.progress);
        assertEquals(ContentUploader.computeMd5(first), chunked.md5);
        // UUID.fromString throws on anything that is not a UUID, so this line asserts the id's
        // form.
        UUID.fromString(chunked.dentryId);

        Heard quick = upload(file("b.bin", data), "/docs", "b.bin", session, new Heard());
        // Same bytes under another name: no chunk is sent, yet the service makes a new dentry.
        assertTrue(quick.progress.isEmpty());
        assertEquals(chunked.md5, quick.md5);
        assertNotEquals(chunked.dentryId, quick.dentryId);

        // No file at all: the MD5 in remoteUrl is all the upload carries.
        TransferEntity byMd5 = entity(null, "/docs", "c.bin", session);
        byMd5.remoteUrl = chunked.md5;
        Heard noFile = upload(byMd5, -1, -1, -1, new Heard());
        assertEquals(chunked.md5, noFile.md5);
        assertNotEquals(quick.dentryId, noFile.dentryId);

        // The MD5 of ten bytes never uploaded, which the service doesn't hold.
        byMd5.remoteUrl = ContentUploader.computeMd5(file("d.bin", data(10)));
        assertEquals(app.getString(R.string.contentservicesdk_is_upload_fail), upload(byMd5, -1, -1, -1, new Heard()).error);
    }

    /** The time-out a caller gives is the read time-out: a service that never answers fails the upload soon. */
    @Test
    public void uploadTimeOutIsTheReadTimeOut() throws Exception {
        try (ServerSocket silent = silentService()) {
            // Read time-out 300 ms against connect 10000 and write 60000: the silent socket
            // accepts, so only the read time-out can end the upload within waitFor's 20000 ms.
            Heard heard = upload(entity(file("t.bin", data(300)), "/docs", "t.bin", session), 10000, 60000, 300,
                    new Heard());
            assertEquals(app.getString(R.string.contentservicesdk_is_upload_fail), heard.error);
        }
    }

    /** A chunk refused for an expired session is sent again under the session the listener renews. */
    @Test
    public void expiredSessionIsRenewedThroughTheListener() throws Exception {
        String expired = server.newSession();
        // The chunk sent under the expired session is refused; the listener swaps in the live
        // session for the retry.
        server.expire(expired);
        Heard heard = new Heard();
        heard.renewedSession = session;
        upload(file("c.bin", data(300)), "/docs", "c.bin", expired, heard);
        assertNull(heard.error);
        UUID.fromString(heard.dentryId);
    }

    /** A listener that fails to fill an empty session hears the failed upload once. */
    @Test
    public void failedSessionFillIsReportedOnce() throws Exception {
        // Errors are collected apart from Heard so a second report would show in the count.
        List<String> errors = new CopyOnWriteArrayList<String>();
        Heard heard = new Heard() {
            @Override
            public void onEntityReady(TransferEntity uploadEntity) {
                throw new IllegalStateException("no session");
            }

            @Override
            public void onError(String fullUrl, String message, int statusCode) {
                errors.add(message);
                super.onError(fullUrl, message, statusCode);
            }
        };
        // Empty session on both sides, so the listener is asked to fill it and throws.
        heard.renewedSession = "";
        upload(file("s.bin", data(10)), "/docs", "s.bin", "", heard);
        // A second error within 500 ms would make runUntil return true.
        assertFalse(MainLooper.runUntil(() -> errors.size() > 1, 500));
        assertEquals(1, errors.size());
    }

    /** A chunk reply that is not JSON counts as a failed try: the third ends the upload. */
    @Test
    public void nonJsonChunkRepliesFailAfterThreeTries() throws Exception {
        LoopbackServer busy = new LoopbackServer();
        try {
            // Replies go out in queue order: the first request gets this JSON 404 and the next
            // three get HTML. Four requests seen means the third HTML reply ended the upload.
            busy.reply(404, "{\"code\":\"CS_INODE_NOT_FOUND\",\"message\":\"no\"}");
            for (int i = 0; i < 3; i++) {
                busy.reply(200, "<html>busy</html>");
            }
            GlobalHttpConfig.bindArgument("CSBaseUrl", busy.url() + "/v0.1/");
            Heard heard = upload(file("d.bin", data(300)), "/docs", "d.bin", session, new Heard());
            assertEquals(app.getString(R.string.contentservicesdk_is_upload_fail), heard.error);
            assertEquals(4, busy.got.size());
        } finally {
            busy.stop();
        }
    }

    /** A static file downloads with progress; a missing one ends in a failed completion. */
    @Test
    public void downloadsWithProgress() throws Exception {
        final byte[] data = data(70000);
        upload("/docs", "e.bin", data);
        File saved = new File(tmp.newFolder("down"), "e.bin");
        Heard heard = new Heard();
        // heard serves as both listener and completion callback for the file saved as e.bin.
        ContentService.instance.doDownload("/e.bin", "docs", 0, saved, heard, heard);
        waitFor(heard);
        assertTrue(heard.completedOk);
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
        // The last progress figure is the full 70000 bytes.
        assertEquals(70000L, (long) heard.progress.get(heard.progress.size() - 1));

        Heard missing = new Heard();
        ContentService.instance.doDownload("/none.bin", "docs", 0, new File(saved.getParent(), "none.bin"), missing,
                missing);
        waitFor(missing);
        assertFalse(missing.completedOk);
    }

    /** A download in flight is not started again: a second call with a callback hears the refusal alone. */
    @Test
    public void duplicateDownloadIsRefusedToTheCallback() throws Exception {
        Heard first = new Heard();
        List<Exception> refusals = new CopyOnWriteArrayList<Exception>();
        try (ServerSocket silent = silentService()) {
            File saved = new File(tmp.getRoot(), "x.bin");
            // Against the silent socket this download stays in flight, so the second call for the
            // same URL is refused.
            ContentService.instance.doDownload("/x.bin", "docs", 0, saved, first, first);
            ContentService.instance.doDownload("/x.bin", "docs", 0, saved, null,
                    (relativeUrl, path, isOK, e) -> refusals.add(e));
            // The refusal message names the URL that is already downloading.
            assertEquals(app.getString(R.string.contentservicesdk_is_downloading, "/x.bin"),
                    refusals.get(0).getMessage());
        }
        waitFor(first);
        // Once the socket closes, the first download fails; waiting for it to leave the in-flight
        // set keeps it from reaching the next test.
        assertTrue(MainLooper.runUntil(() -> !ContentService.instance.isDownload("/x.bin"), 10000));
        assertFalse(first.completedOk);
        assertEquals(1, refusals.size());
    }

    /** Download and picture URLs go to the download host that answers, and the file downloads there. */
    @Test
    public void urlsGoToTheDownloadHostThatAnswers() throws Exception {
        byte[] data = data(5000);
        String dentryId = upload("/pics", "f.jpg", data);
        int port = Integer.parseInt(server.baseUrl().replaceAll(".*:(\\d+)/.*", "$1"));
        server.setHosts("127.0.0.1:1", "localhost:" + port);
        ContentService.instance.initDentry(new Handler(Looper.getMainLooper()), app);
        long end = System.currentTimeMillis() + 10000;
        while (!ContentService.instance.getDownloadFileUrl(dentryId).contains("localhost") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        String base = "http://localhost:" + port + "/v0.1/download?dentryId=" + dentryId;
        assertEquals(base, ContentService.instance.getDownloadFileUrl(dentryId));
        // A requested size of 200 appears in the URL as size=240.
        assertEquals(base + "&size=240", ContentService.instance.getDownloadPictureUrl(dentryId, 200));

        TransferEntity entity = new TransferEntity();
        entity.url = ContentService.instance.getDownloadFileUrl(dentryId);
        // Here file is the target folder and fileName the name saved inside it.
        entity.file = tmp.newFolder("pics");
        entity.fileName = "f.jpg";
        Heard heard = new Heard();
        ContentService.instance.doDownload(app, entity, heard, heard);
        waitFor(heard);
        assertArrayEquals(data, Files.readAllBytes(new File(entity.file, "f.jpg").toPath()));
    }

    /** Packing a folder reports its progress up to 100; an expired session is refused. */
    @Test
    public void packProgressReachesTheEnd() throws Exception {
        upload("/pack", "g.bin", data(1000));
        upload("/pack", "h.bin", data(2000));
        PackProcessDao dao = new PackProcessDao();
        // The first argument is left null and the session is passed as a UUID.
        PackProcess process = dao.getPackProcess(null, UUID.fromString(session), "/pack");
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms, for at most 10000 ms, until packing reports 100.
        while (process.getProcess() < 100 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            process = dao.getPackProcess(null, UUID.fromString(session), "/pack");
        }
        assertEquals(100.0, process.getProcess(), 0);
        assertEquals("packed", process.getMessage());

        server.expire(session);
        try {
            dao.getPackProcess(null, UUID.fromString(session), "/pack");
            fail();
        } catch (DaoException e) {
            // After expiry the DAO raises a DaoException carrying the service's 403.
            assertEquals(403, e.getStatus().getCode());
        }
    }

    private List<String> recycled(UUID space) throws Exception {
        DentryList list = Recycle.list(new Dentry.DentryBuilder().setPath("/bin").build(), null, 0, null, space);
        String[] ids = new String[list.getItems().size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = list.getItems().get(i).getDentryId().toString();
        }
        // Sorted so the comparison ignores the order in which the bin lists the entries.
        Arrays.sort(ids);
        return Arrays.asList(ids);
    }

    /** Deleted dentries are listed in the recycle bin, restored, deleted for good, flushed. */
    @Test
    public void recycleBinListsRestoresDeletesAndFlushes() throws Exception {
        UUID space = UUID.fromString(session);
        String a = upload("/bin", "a.txt", data(10));
        String b = upload("/bin", "b.txt", data(20));
        for (String id : new String[] { a, b }) {
            // Deletes go straight to the dentries resource, which moves each dentry into the bin.
            new ClientResource(server.baseUrl() + "dentries/" + id + "?session=" + session).delete();
        }
        List<String> both = Arrays.asList(a, b);
        // Arrays.asList gives a fixed-size list that still allows sorting in place.
        Collections.sort(both);
        assertEquals(both, recycled(space));

        Recycle.restore(Collections.singletonList(UUID.fromString(a)), space);
        assertEquals(Collections.singletonList(b), recycled(space));
        Recycle.delete(Collections.singletonList(UUID.fromString(b)), space);
        assertTrue(recycled(space).isEmpty());

        // The restored dentry a is deleted again so that flush has something to empty.
        new ClientResource(server.baseUrl() + "dentries/" + a + "?session=" + session).delete();
        assertEquals(Collections.singletonList(a), recycled(space));
        Recycle.flush(space);
        assertTrue(recycled(space).isEmpty());

        try {
            Recycle.restore(Collections.singletonList(UUID.fromString(a)), space);
            fail();
        } catch (DaoException e) {
            // A flushed dentry is gone for good: restoring it fails with 404 and
            // CS_DENTRY_NOT_FOUND.
            assertEquals(404, e.getStatus().getCode());
            assertEquals("CS_DENTRY_NOT_FOUND", e.getExtraErrorInfo().getCode());
        }
    }
}
