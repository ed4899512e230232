/*
 * A JUnit rule whose start() the test calls itself. It starts an update server on a temporary
 * folder and routes HTTP through it as a proxy, starts the teacher and stores its port, and
 * installs the player. after() stops these again.
 */
package com.nd.pad.icr;

import com.nd.pad.icr.utils.SharedPrefsProvider;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import stubs.teacher.TeacherStandIn;
import stubs.updateserver.UpdateServer;

/** What the app's start finds beside it: the update server (by the proxy setting), the teacher and the VR player. */
public class StartStandIns extends ExternalResource {

    public final TeacherStandIn teacher = new TeacherStandIn(0);
    private final TemporaryFolder data = new TemporaryFolder();
    private UpdateServer updates;

    public void start() throws Exception {
        data.create();
        updates = new UpdateServer(data.getRoot(), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", updates.baseUrl().replaceAll(".*:", ""));
        // Records the teacher's port under "PORT" so the app connects to it.
        SharedPrefsProvider.getDefaultSharedPreference().edit().putInt("PORT", teacher.start()).commit();
        DeviceHost.installPlayer(RuntimeEnvironment.getApplication());
    }

    @Override
    protected void after() {
        teacher.stop();
        // Null when start() never ran or failed before the server was created.
        if (updates != null) {
            updates.stop();
        }
        data.delete();
    }
}
