/*
 * Starts a su or sh process, writes each command to its stdin followed by exit, and waits for the
 * exit value. The second overload then sends a Message, so the caller can react on the Handler's
 * thread. checkRootPermission probes su by running a trivial echo.
 */
package com.galvito.livetelecast.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

/**
 * Runs shell commands, as root through su when asked.
 */
public class ShellUtils {

    private static final String TAG = "ShellUtils";

    /**
     * True when su runs a command and exits with 0.
     */
    public static boolean checkRootPermission() {
        // A -1 from failing to start su and any non-zero exit both give false.
        return execCommand(new String[]{"echo root"}, true, false) == 0;
    }

    /**
     * Returns the exit value of the shell, or -1 when it could not be run.
     */
    public static int execCommand(String[] commands, boolean isRoot, boolean isNeedResultMsg) {
        int result = -1;
        // Null or empty input starts no process and returns -1.
        if (commands == null || commands.length == 0) {
            return result;
        }
        Process process = null;
        DataOutputStream os = null;
        try {
            // One shell runs all commands in order, so shell state such as a cd carries over from
            // one command to the next.
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            os = new DataOutputStream(process.getOutputStream());
            for (String command : commands) {
                // Null entries are skipped. The others are sent as bytes in the platform charset,
                // one per line.
                if (command == null) {
                    continue;
                }
                os.write(command.getBytes());
                os.writeBytes("\n");
                os.flush();
            }
            // exit makes the shell end after the last command, so waitFor returns instead of
            // waiting for more input.
            os.writeBytes("exit\n");
            os.flush();
            if (isNeedResultMsg) {
                // Both streams are read to their end before waitFor. The output is only logged,
                // never returned.
                Log.d(TAG, "success:" + readAll(new BufferedReader(new InputStreamReader(process.getInputStream())))
                        + " error:" + readAll(new BufferedReader(new InputStreamReader(process.getErrorStream()))));
            }
            result = process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // destroy runs on every path, including after a normal exit.
            if (process != null) {
                process.destroy();
            }
        }
        return result;
    }

    /**
     * Runs the commands and then sends msg to handler, whatever the result.
     */
    public static int execCommand(String[] commands, boolean isRoot, boolean isNeedResultMsg,
                                  Context context, Message msg, Handler handler) {
        // The message is sent even when the commands failed, and result is not put into msg. The
        // context argument is not used.
        int result = execCommand(commands, isRoot, isNeedResultMsg);
        if (handler != null && msg != null) {
            handler.sendMessage(msg);
        }
        return result;
    }

    private static String readAll(BufferedReader reader) throws java.io.IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // readLine strips line breaks, so multi-line output is joined without separators.
            sb.append(line);
        }
        return sb.toString();
    }
}
