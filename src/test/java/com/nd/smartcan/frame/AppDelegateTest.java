package com.nd.smartcan.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.nd.smartcan.core.restful.ClientResource;
import com.nd.smartcan.frame.dao.GlobalHttpConfig;
import com.nd.smartcan.frame.util.AppContextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppDelegateTest {

    /** The app's start sets the global context and binds the shipped global arguments for every request. */
    @Test
    public void startLoadsContextAndGlobalArguments() {
        Application app = RuntimeEnvironment.getApplication();
        new AppDelegate(app);
        assertSame(app, AppContextUtils.getContext());
        assertEquals("true", GlobalHttpConfig.getArgument("ECI_LOG_ENABLE"));
        assertTrue(new ClientResource("${VR_PLAYER_SIGN_URI}/visitor/vrfile").getURI().startsWith("http://127.0.0.1:"));
    }
}
