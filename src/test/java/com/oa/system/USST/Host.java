package com.oa.system.USST;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: the host's part that Robolectric leaves to its caller. It lets the app's
 * background tasks finish, runs the main looper through the app's timers, and starts each
 * activity that the app asks for, as the system would.
 */
final class Host {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Waits for the AsyncTasks queued so far and runs the main looper, a few seconds on. */
    static void settle() {
        for (int round = 0; round < 4; round++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            try {
                done.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** Starts the launcher activity as the launcher does, and follows the app to where it rests. */
    static Activity launch() {
        return run(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), Prelogin.class));
    }

    /** Starts the activity the intent names and follows each activity that the app starts next. */
    static Activity run(Intent intent) {
        Activity screen = null;
        while (intent != null) {
            try {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, intent).setup().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            settle();
            intent = follow();
        }
        return screen;
    }

    /** The next activity the app asked for, or null. */
    static Intent follow() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The URL that the topmost visible WebView of the screen shows. */
    static String url(Activity screen) {
        return url(screen.getWindow().getDecorView());
    }

    private static String url(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof WebView) {
            return ((WebView) view).getUrl();
        }
        String found = null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String url = url(group.getChildAt(i));
                found = url != null ? url : found;
            }
        }
        return found;
    }

    /** Saves the server address of both school types, as IPSettings saves it. */
    static void saveAddress(String url) {
        DataHandler handler = new DataHandler(app()).open();
        handler.insertIP(1, url);
        handler.insertIP(2, url);
        handler.close();
    }

    /** Stores a signed-in account, as the sign-in does. */
    static void storeAccount(String uid, String uname, String name, String type, String schooltype) {
        DataHandler handler = new DataHandler(app()).open();
        handler.insertUserAccount(uid, uname, name, type, schooltype);
        handler.close();
    }
}
