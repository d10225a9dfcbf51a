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

/**
 * Starts the app on its host, Robolectric, as a device would: the application from the manifest,
 * the launcher activity, the main looper, and each activity the shown one asks for. It prints each
 * screen it reaches (the activity's class and its visible texts). It asserts nothing: run it with
 * the README's start command; the test run leaves it out. -Dlaunch.seconds sets how long it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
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
        host.start(new Intent(main).setClassName(app, info.activityInfo.name));
        host.run(1000L * Integer.getInteger("launch.seconds", 8));
        System.out.println("[screen] " + Host.texts(host.current()));
    }
}
