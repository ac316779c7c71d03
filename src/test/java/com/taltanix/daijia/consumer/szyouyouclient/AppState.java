/*
 * Sets up the app state that the tests and the start program rely on. This covers the sign-in
 * flags in the "em" preferences, and the process importance and top task that ActivityManager
 * reports through Robolectric's shadow. It also offers helpers that drive the main looper while
 * background threads post work to it.
 */
package com.taltanix.daijia.consumer.szyouyouclient;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The app's state as the sign-in stores it and as Android reports it, for the tests. */
public final class AppState {

    public static final String PHONE = "13800000000";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** what the sign-in stores in the "em" preferences */
    public static void signIn(boolean login, boolean agreed) {
        // commit() writes synchronously, so the app sees the flags on its very next read; PHONE is
        // stored even when login is false.
        app().getSharedPreferences("em", 0).edit().putBoolean("login", login)
                .putBoolean("isAgreed", agreed).putString("phone", PHONE).commit();
    }

    /** the app's process in the foreground or in the background */
    public static void foreground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(app().getPackageName(), 1, null);
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Replaces the whole process list with this one entry, which Utils.isRunningInBackground
        // finds by package name.
        shadowOf(activityManager()).setProcesses(Collections.singletonList(process));
    }

    /** the screen on top of the app's task */
    public static void top(Class<?> screen) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app(), screen);
        // Replaces the task list, so Utils.getCurrentActivityName returns this class's name.
        shadowOf(activityManager()).setTasks(Collections.singletonList(task));
    }

    /** runs the main looper until done, for at most ten seconds */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each round runs every due main-looper task and then checks the condition; the 20 ms
        // sleep between rounds gives background threads time to post.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    /** waits, for at most ten seconds, until a background thread posts to the main looper */
    public static void awaitMainLooperWork() throws InterruptedException {
        // Loops while nothing is queued and returns as soon as a post arrives, without running it;
        // the caller must idle afterwards.
        for (long end = System.currentTimeMillis() + 10_000; shadowOf(Looper.getMainLooper()).isIdle(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    private static ActivityManager activityManager() {
        return (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
    }
}
