/*
 * Runs SignatureLauncher.sign under Robolectric against a local SigningServer that reads
 * per-device files from a temporary folder, with the player APK copied fresh from the app's assets
 * before each test. A listener turns each callback into a string in events so the whole sequence
 * can be compared at once, and the signed copy is then opened as a zip to check the device file
 * inside it.
 */
package com.nd.vrstore.signaturesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.os.Build;

import com.nd.vrstore.signaturesdk.internal.SignatureConfig;
import com.nd.vrstore.signaturesdk.internal.SignatureListener;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.signserver.SigningServer;

/** The VR player install's signing step, as VRPlayerHelper's InstallTask relies on it: done, and reported, before sign returns. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignatureLauncherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SigningServer server;
    private File apk;
    private final List<String> events = new ArrayList<>();

    /**
     * onError keeps neither the code nor the message, so a failure shows in events only as
     * "error".
     */
    private final SignatureListener listener = new SignatureListener() {
        @Override
        public void onStart() {
            events.add("start");
        }

        @Override
        public void onStep(int step) {
            events.add("step " + step);
        }

        @Override
        public void onComplete(String destPath) {
            events.add("complete " + destPath);
        }

        @Override
        public void onError(int errCode, String errMessage) {
            events.add("error");
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new SigningServer(tmp.newFolder("devices"), 0);
        // The base URL is set through a static call, so each setUp points it at that test's own
        // server.
        SignatureConfig.setBaseUrl(server.baseUrl() + "/v0.2");
        Application app = RuntimeEnvironment.getApplication();
        apk = new File(tmp.newFolder("player"), "signed_gearvr-player.apk");
        try (InputStream in = app.getAssets().open("gearvr-player.apk")) {
            Files.copy(in, apk.toPath());
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The device's file, binary, goes byte for byte into a copy of the APK; the listener hears start, the steps and the copy's path before sign returns. */
    @Test
    public void signPutsTheDeviceFileIntoACopy() throws Exception {
        // A zero byte and bytes above 0x7f make the byte comparison fail if the file were passed
        // through text decoding anywhere on the way.
        byte[] signature = {'s', 'i', 'g', 0, (byte) 0x80, (byte) 0xc3, (byte) 0xff};
        Files.write(new File(tmp.getRoot(), "devices/" + Build.SERIAL).toPath(), signature);

        SignatureLauncher.sign(RuntimeEnvironment.getApplication(), apk.getPath(), "vrstore", listener);

        // Build.SERIAL names the device file, the signed copy beside the source APK and the asset
        // entry inside it.
        File signed = new File(apk.getParent(), Build.SERIAL + "_signed_gearvr-player.apk");
        // List equality checks the order too, so a missing, extra or reordered callback fails.
        List<String> expected = List.of("start", "step 1", "step 2", "complete " + signed.getPath());
        assertEquals(expected, events);
        try (ZipFile zip = new ZipFile(signed)) {
            assertNotNull(zip.getEntry("assets/placeholder.txt"));
            try (InputStream in = zip.getInputStream(zip.getEntry("assets/oculussig_" + Build.SERIAL))) {
                assertArrayEquals(signature, in.readAllBytes());
            }
        }
    }
}
