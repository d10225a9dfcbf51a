package com.galvito.livetelecast;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import backend.BackendServer;

import com.galvito.livetelecast.utils.HttpUtils;
import com.galvito.livetelecast.utils.JsonCreater;

/**
 * Starts the app on its host, Robolectric, as a device would: the application from the manifest,
 * the launcher activity, the main looper, and each activity the shown one asks for. It prints each
 * screen it reaches (the activity's class and its visible texts). It asserts nothing: run it with
 * the README's start command; the test run leaves it out. -Dlaunch.seconds sets how long it runs;
 * -Dlaunch.login=mobile:password:nickname first signs that account up, logs in and leaves the app,
 * so that the start shows a saved login.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        // An IOException from start is taken to mean a backend replacement is already running, and
        // the launch goes on against that one instead of stopping.
        try {
            BackendServer.start();
        } catch (IOException e) {
            System.out.println("Using the backend replacement already running: " + e);
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        Host host = new Host();
        host.print = true;
        String login = System.getProperty("launch.login");
        if (login != null) {
            // A saved login: the user signs up through the app's own register request (an account the server
            // already holds is kept) and logs in by phone, then leaves the app and starts it again.
            String[] account = login.split(":");
            // The nickname, account[2], is passed before the password, account[1], as
            // createRegisterJson takes them. Swapping the two would register the wrong password.
            new HttpUtils(null).excuteHttpPost(app, JsonCreater.createRegisterJson(account[0], account[2], account[1], "m",
                    null, null, "", "development"), 65539, "https://api.livecast.example", "/users/2/mobile/register/", null, "\r\n");
            host.run(2000);
            host.login(account[0], account[1]);
            host.finishAll();
            System.out.println("[left the app; starting it again]");
        }
        // resolveActivity returns null when no activity answers MAIN/LAUNCHER in this package, and
        // info.activityInfo then throws.
        host.start(new Intent(main).setClassName(app, info.activityInfo.name));
        // Integer.getInteger falls back to 8 when the property is missing or not a number, so the
        // default run is 8000 ms.
        host.run(1000L * Integer.getInteger("launch.seconds", 8));
        System.out.println("[screen] " + Host.texts(host.current()));
    }
}
