package com.nd.vrlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import android.app.Application;
import android.os.Environment;

import com.nd.vrlog.internal.FileLogger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogTest {

    /**
     * Without its folder the file sink writes nothing and FILE_LOG keeps the console quiet; with
     * the folder present, BOTH sends a line to the console and to the day's file.
     */
    @Test
    public void writesToConsoleAndFileWhenTheFolderExists() throws Exception {
        // Robolectric gives each test its own storage, while FileLogger keeps the folder of the
        // test that loaded it: the folder is made at both places.
        File dir = new File(Environment.getExternalStorageDirectory(), "nd/log");
        Log.setLogType(Log.LOG_TYPE.FILE_LOG);
        Log.info("Player", "quiet");
        assertTrue(ShadowLog.getLogsForTag("Player").isEmpty());
        assertFalse(dir.exists());

        FileLogger.getLogDir().mkdirs();
        assertTrue(dir.mkdirs() || dir.isDirectory());
        Log.setLogType(Log.LOG_TYPE.BOTH);
        Log.warn("Player", "volume %d%%", new Object[]{80}, null);

        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Player");
        assertEquals("volume 80%", items.get(items.size() - 1).msg);
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.trim().endsWith("W/Player volume 80%"));
    }
}
