/*
 * Reads the app's state from ActivityManager: whether its own process is in the foreground, and
 * which activity sits on top of the first running task.
 */
package com.taltanix.daijia.consumer.szyouyouclient.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * 应用状态
 */
public class Utils {

    /**
     * 应用是否在后台运行：系统报告本应用的进程不在前台
     */
    public static boolean isRunningInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // A null list, or no process with this package's name, counts as background; only an
        // IMPORTANCE_FOREGROUND entry gives false.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())) {
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return true;
    }

    /**
     * 最上层的 activity 的类名
     */
    public static String getCurrentActivityName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Assumes at least one running task; an empty list throws IndexOutOfBoundsException.
        return am.getRunningTasks(1).get(0).topActivity.getClassName();
    }
}
