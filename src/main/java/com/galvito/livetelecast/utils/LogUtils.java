/*
 * A single synchronized static method builds a timestamped line and appends it to log.txt,
 * creating the work-space directory when it is absent. The file is opened and closed on every
 * call.
 */
package com.galvito.livetelecast.utils;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends log lines to Constants.work_space/log.txt. It also runs inside the uncaught-exception
 * handler, so it never throws.
 */
public class LogUtils {

    private static final String LOG_FILE_NAME = "log.txt";

    public static synchronized void writeLogtoFile(String level, String tag, String text) {
        FileWriter writer = null;
        try {
            File dir = new File(Constants.work_space);
            if (!dir.exists()) {
                // The result of mkdirs is not checked. If the directory still does not exist, the
                // FileWriter below throws and the line is dropped.
                dir.mkdirs();
            }
            // Lines take the form "time level tag text", with seconds resolution in the device's
            // time zone. Locale.US keeps the digits ASCII.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            // true opens the file in append mode, so earlier lines are kept.
            writer = new FileWriter(new File(dir, LOG_FILE_NAME), true);
            writer.write(time + " " + level + " " + tag + " " + text + "\n");
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
