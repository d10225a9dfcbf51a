package com.galvito.livetelecast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galvito.livetelecast.rongcloudchat.RongCloudChatMgr;
import com.galvito.livetelecast.ui.LoginPreActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The host's part of running the app under Robolectric, as a device does it: it starts the
 * activities and services the app asks for, keeps the activity stack (pausing the one below,
 * destroying finished ones, handing results back, CLEAR_TOP and singleTask), and runs the main
 * looper in step with real time so that background threads and the server can answer.
 */
public class Host {
    /**
     * Each step sleeps this many real milliseconds and advances the looper by the same amount,
     * keeping looper time close to wall time.
     */
    private static final long STEP = 20;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    /**
     * Both maps are keyed by the started activity: one holds the request that started it, the
     * other the activity that asked, which gets the result back.
     */
    private final Map<Activity, ShadowActivity.IntentForResult> requests = new HashMap<Activity, ShadowActivity.IntentForResult>();
    private final Map<Activity, Activity> requesters = new HashMap<Activity, Activity>();
    /**
     * Services are keyed by class name; at most one instance runs per class.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    /**
     * When set, every screen that is shown is printed with its visible texts.
     */
    public boolean print;
    private Activity systemRequester;
    /**
     * Only one system request is held at a time; a later one replaces it.
     */
    private ShadowActivity.IntentForResult systemRequest;
    /** The start and stop calls the app made on screen-capture projections the system granted. */
    public final List<String> projectionCalls = new ArrayList<String>();

    /** Starts an activity of the app as the launcher or another app would. */
    public <T extends Activity> T start(Class<T> type) {
        return type.cast(start(new Intent(app, type)));
    }

    public Activity start(Intent intent) {
        try {
            return start(intent, null);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public <T extends Activity> T current(Class<T> type) {
        Activity top = current();
        return type.isInstance(top) ? type.cast(top) : null;
    }

    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    /** Another app installed on the device; it holds none of this app's permissions. */
    public Context otherApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.other";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        try {
            return app.createPackageContext(info.packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Leaves the app: every activity finishes, as the back key on each would do. */
    public void finishAll() {
        // Each activity is removed from the top. The one below is resumed before it is finished in
        // turn, as repeated back presses would do.
        while (!stack.isEmpty()) {
            current().finish();
            finish(stack.size() - 1);
        }
    }

    /** The intent of a system screen (not of this app) an activity started for a result, still unanswered; or null. */
    public Intent systemRequest() {
        return systemRequest == null ? null : systemRequest.intent;
    }

    /** Answers the waiting system screen as it would (e.g. the screen-capture dialog), then lets the device answer. */
    public void answerSystemRequest(int resultCode, Intent data) {
        ShadowActivity.IntentForResult request = systemRequest;
        // The request is cleared before the result is delivered, so a new request made while
        // handling the result is kept.
        systemRequest = null;
        // This needs a pending system request; without one, the requester and request are null.
        shadowOf(systemRequester).receiveResult(request.intent, resultCode, data);
        step();
    }

    /**
     * The result the system screen-capture dialog returns when the user allows the capture: it carries the
     * projection token. The system side of the projection only counts its start and stop calls.
     */
    public Intent screenCaptureGrant() {
        // The device asks for a MediaProjection callback before capture (change 269849258) only of apps
        // targeting SDK 34+; this app targets 22. Robolectric turns every change on, so the host sets it off.
        try {
            Compatibility.setOverrides(new Compatibility.ChangeConfig(new HashSet<Long>(), Collections.singleton(269849258L)));
        } catch (IllegalStateException alreadySet) {
            // set by an earlier grant in this sandbox
        }
        // The proxy is attached to a local Binder, so the app's asInterface call gets it back
        // directly.
        android.os.Binder token = new android.os.Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        if (name.equals("start") || name.equals("stop")) {
                            projectionCalls.add(name);
                        }
                        Class<?> type = method.getReturnType();
                        // Methods returning boolean return true. Methods returning int echo their
                        // only argument, or return 0 otherwise. All other methods return null.
                        return type == boolean.class ? Boolean.TRUE : type == int.class ? (Object) (args != null && args.length == 1 ? args[0] : 0) : null;
                    }
                });
        token.attachInterface(projection, "android.media.projection.IMediaProjection");
        Intent data = new Intent();
        data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return data;
    }

    /** Runs the device for the given time. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        // At least one step runs, even for 0 ms.
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the device until the condition holds, for 15 seconds at most; returns whether it held. */
    public boolean runUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            // The condition is checked before every step, so one that already holds returns at
            // once. An exception thrown by the condition aborts the run instead of being retried.
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                step();
            }
            return true;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clicks a view of the shown activity and lets the device answer. */
    public void click(int id) {
        current().findViewById(id).performClick();
        // Only one 20 ms step follows the click; anything slower has to be waited for.
        step();
    }

    /** Logs in by phone on the login screen, as a user would, and waits until the chat is connected. */
    public void login(String mobile, String password) {
        start(LoginPreActivity.class);
        ((EditText) current().findViewById(R.id.et_login_pre_account)).setText(mobile);
        ((EditText) current().findViewById(R.id.et_login_pre_password)).setText(password);
        click(R.id.bt_pre_login);
        // The wait's result is not checked here; a caller that needs the login asserts it itself.
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return RongCloudChatMgr.getInstance().isConnected() && !(current() instanceof LoginPreActivity);
            }
        });
    }

    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        collect(view, texts);
        return texts.toString();
    }

    public static String texts(Activity activity) {
        return activity.getClass().getSimpleName() + ":" + texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, StringBuilder texts) {
        // Invisible and gone views are skipped with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private void step() {
        try {
            // The sleep gives background threads real time before the looper's delayed messages
            // for the same 20 ms run.
            Thread.sleep(STEP);
            ShadowLooper.idleMainLooper(STEP, TimeUnit.MILLISECONDS);
            Activity top = current();
            // At most one activity start is handled per step, and a start for a result from the
            // top activity goes first.
            ShadowActivity.IntentForResult forResult = top == null ? null : shadowOf(top).getNextStartedActivityForResult();
            Intent next = shadowOf(app).getNextStartedActivity();
            // A target with no component, or in another package, is a system screen. It waits for
            // answerSystemRequest instead of being started.
            if (forResult != null && (forResult.intent.getComponent() == null
                    || !app.getPackageName().equals(forResult.intent.getComponent().getPackageName()))) {
                systemRequester = top;
                systemRequest = forResult;
            } else if (forResult != null) {
                start(forResult.intent, forResult);
            } else if (next != null) {
                start(next, null);
            }
            // All pending service starts and stops are drained in the same step.
            for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
                startService(started);
            }
            for (Intent stopped = shadowOf(app).getNextStoppedService(); stopped != null; stopped = shadowOf(app).getNextStoppedService()) {
                ServiceController<? extends Service> controller = services.remove(stopped.getComponent().getClassName());
                if (controller != null) {
                    controller.destroy();
                }
            }
            // The keys are copied because entries are removed while iterating.
            for (String name : new ArrayList<String>(services.keySet())) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    services.remove(name).destroy();
                }
            }
            // Going from the top down keeps the lower indices valid after a removal.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    finish(i);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Activity start(Intent intent, ShadowActivity.IntentForResult forResult) throws ClassNotFoundException {
        // The intent must name an explicit component.
        String name = intent.getComponent().getClassName();
        ActivityInfo info;
        try {
            info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(name + " is not in the manifest", e);
        }
        // singleTask is treated like CLEAR_TOP: an existing instance is reused and everything
        // above it finishes.
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        // singleTop reuses only the top activity, which gets the intent through onNewIntent.
        if (singleTop && !stack.isEmpty() && current().getClass().getName().equals(name)) {
            ActivityController<? extends Activity> controller = stack.get(stack.size() - 1);
            controller.newIntent(intent);
            return shown(controller);
        }
        // The nearest instance from the top is reused. If there is none, a new instance is built
        // below.
        for (int i = stack.size() - 1; clearTop && i >= 0; i--) {
            if (stack.get(i).get().getClass().getName().equals(name)) {
                while (stack.size() - 1 > i) {
                    stack.get(stack.size() - 1).get().finish();
                    finish(stack.size() - 1);
                }
                ActivityController<? extends Activity> controller = stack.get(i);
                controller.newIntent(intent);
                return shown(controller);
            }
        }
        Activity below = current();
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        // A below activity that is already finishing is not paused here; the finishing pass in
        // step removes it.
        if (below != null && !below.isFinishing()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        if (forResult != null) {
            requests.put(controller.get(), forResult);
            // The requester is the activity that was below, or null when the stack was empty.
            requesters.put(controller.get(), below);
        }
        stack.add(controller);
        return shown(controller);
    }

    private Activity shown(ActivityController<? extends Activity> controller) {
        if (print) {
            ShadowLooper.idleMainLooper();
            System.out.println("[screen] " + texts(controller.get()));
        }
        return controller.get();
    }

    private void finish(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        Activity done = controller.get();
        // The index is read after the removal, so it equals the new size only if the removed
        // activity was on top.
        boolean top = index == stack.size();
        if (top) {
            // Only the top activity is resumed; the ones below were already paused and stopped
            // when they were covered.
            controller.pause().stop();
        }
        controller.destroy();
        ShadowActivity.IntentForResult request = requests.remove(done);
        Activity requester = requesters.remove(done);
        // The result reaches the requester only while it is still alive, with the code and data
        // set by the finished activity.
        if (request != null && requester != null && !requester.isFinishing()) {
            shadowOf(requester).receiveResult(request.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        }
        if (top && !stack.isEmpty()) {
            // The new top is restarted and resumed, as the device does after a back press.
            shown(stack.get(stack.size() - 1).restart().resume());
        }
    }

    private void startService(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        // A second start of a running service reuses its instance, so onCreate runs only once.
        if (controller == null) {
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, controller);
        }
        // Every start command passes flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }
}
