/*
 * Keeps one shared stack of activities: addActivity pushes an activity onto it and removeActivity
 * takes that instance out wherever it sits, so each add needs a matching remove.
 */
package com.taltanix.daijia.consumer.szyouyouclient.adapter;

import android.app.Activity;

import java.util.Stack;

/**
 * activity 栈管理
 */
public class AppManager {

    private static final AppManager instance = new AppManager();

    private final Stack<Activity> activityStack = new Stack<>();

    public static AppManager getAppManager() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }
}
