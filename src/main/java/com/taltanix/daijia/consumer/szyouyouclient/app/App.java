/*
 * Gives one shared way to reach the "em" preferences in private mode, through the context that
 * Application stores in onCreate; it fails if used before that runs.
 */
package com.taltanix.daijia.consumer.szyouyouclient.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用全局数据
 */
public class App {

    private static final App me = new App();

    public static App me() {
        return me;
    }

    /**
     * 保存数据信息的 SharedPreferences，与 BaseActivity.getMyPreferences() 是同一份
     */
    public SharedPreferences getSharedPreferences() {
        return Application.getContext().getSharedPreferences("em", Context.MODE_PRIVATE);
    }
}
