package com.nd.pad.icr;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.core.FileAppender;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppApplicationTest {

    /** What the runtime's own handler (on the device: the one that ends the process) is handed. */
    private static final List<Throwable> handedOn = new ArrayList<>();

    /** The device's runtime has its handler in place before the Application is created. */
    @BeforeClass
    public static void runtimeHandler() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
    }

    @AfterClass
    public static void noRuntimeHandler() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** A subscriber that fails on what it is sent. */
    public static class FailingSubscriber {
        public void onEvent(String event) {
            throw new IllegalStateException("subscriber failed on " + event);
        }
    }

    private static String logOf(String logger, String appender) throws Exception {
        File file = new File(((FileAppender<?>) ((Logger) org.slf4j.LoggerFactory.getLogger(logger))
                .getAppender(appender)).getFile());
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** An uncaught exception is written to the crash log and handed on to the runtime's handler. */
    @Test
    public void uncaughtExceptionIsWrittenToTheCrashLogAndHandedOn() throws Exception {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("worker crashed");
        });
        thread.start();
        thread.join();

        assertEquals(1, handedOn.size());
        assertEquals("worker crashed", handedOn.get(0).getMessage());
        assertTrue(logOf("log_file_crash", "CRASH_FILE").contains("java.lang.IllegalStateException: worker crashed"));
    }

    /** An exception in an EventBus subscriber is logged to the app's log. */
    @Test
    public void subscriberExceptionIsLogged() throws Exception {
        FailingSubscriber subscriber = new FailingSubscriber();
        EventBus.getDefault().register(subscriber);
        EventBus.getDefault().post("lesson-1");
        EventBus.getDefault().unregister(subscriber);

        String expected = "subscriber failed on lesson-1";
        for (int i = 0; i < 100 && !logOf("log_file", "ICR_FILE").contains(expected); i++) {
            Thread.sleep(20);
        }
        assertTrue(logOf("log_file", "ICR_FILE").contains(expected));
    }
}
