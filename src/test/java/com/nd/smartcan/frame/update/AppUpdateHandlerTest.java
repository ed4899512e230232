/*
 * Drives AppUpdateHandler's version check under Robolectric against a loopback server holding one
 * canned JSON reply, then checks the returned state, the request path the check built and the
 * download URL it kept.
 */
package com.nd.smartcan.frame.update;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.nd.smartcan.LoopbackServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppUpdateHandlerTest {

    /** The update check asks the server for the package, env and version, and reads a forced newer version. */
    @Test
    public void newerForcedVersionNeedsForceUpdate() throws Exception {
        LoopbackServer server = new LoopbackServer();
        try {
            server.reply(200, "{\"code\":\"0\",\"msg\":\"\",\"data\":{\"version_code\":\"12\",\"is_force_update\":\"1\","
                    + "\"download_url\":\"http://127.0.0.1/app.apk\"}}");
            Map<String, String> param = new HashMap<String, String>();
            param.put(AppUpdateHandler.VERSION_URL, server.url());
            param.put(AppUpdateHandler.ENV_CLIENT_KEY, "dev");
            AppUpdateHandler handler = AppUpdateHandler.getInstance();
            handler.setParam(param);

            assertEquals(AppUpdateHandler.UPDATE_STATE.NEED_FORCE_UPDATE, handler.checkVersionStatus("com.nd.pad.icr", 11));
            // The path's last three segments are the package, the "dev" value given under
            // ENV_CLIENT_KEY and the installed version 11; got.get(0) is the first request the
            // server received.
            assertEquals("/v0.3/manage/android/com.nd.pad.icr/dev/11", server.got.get(0).uri);
            assertEquals("http://127.0.0.1/app.apk", handler.getDownloadUrl());
        } finally {
            // Stopping in finally frees the server even when an assertion fails.
            server.stop();
        }
    }
}
