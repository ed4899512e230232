/*
 * Runs an external command and returns all of its output as one string: the whole error stream
 * first, then a newline, then standard output. The bytes are decoded with the platform default
 * charset. On failure it logs the exception and returns an empty string. The process is destroyed
 * in every case.
 */
package com.nd.eci.sdk.sysinfo;

import com.nd.eci.sdk.log.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ShellRunner {

    public static String runCommand(String[] command) {
        ProcessBuilder pb = new ProcessBuilder(command);

        InputStream is1 = null;
        InputStream is2 = null;

        Process process = null;

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            process = pb.start();

            // 先读取错误流
            is1 = process.getErrorStream();
            int c = 0;

            while ((c = is1.read()) != -1) {
                out.write(c);
            }

            // Because this separator is always written, a successful run returns at least "\n",
            // and an empty result can only mean a failure.
            out.write((int) ('\n'));
            /**
             * 读取正确流
             */
            is2 = process.getInputStream();

            c = 0;

            while ((c = is2.read()) != -1) {
                out.write(c);
            }

            String result = new String(out.toByteArray());

            return result;
        } catch (IOException e) {
            AppLogger.error2(e.toString());
        } catch (Exception e) {
            AppLogger.error2(e.toString());
        } finally {
            // Runs on success and on failure alike: it closes whichever streams were opened and
            // then destroys the process, so no child process outlives the call.
            try {
                if (is1 != null) {
                    is1.close();
                }

                if (is2 != null) {
                    is2.close();
                }
            } catch (IOException e) {
                AppLogger.error2(e.toString());
            }

            if (process != null) {
                process.destroy();
            }
        }

        return "";
    }
}
