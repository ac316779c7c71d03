/*
 * Stores itself in a static field in onCreate so that code without a Context can reach one;
 * getContext returns null before then.
 */
package com.taltanix.daijia.consumer.szyouyouclient.app;

import android.content.Context;

/**
 * 全局 Application
 */
public class Application extends android.app.Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    /**
     * 全局 context
     */
    public static Context getContext() {
        return context;
    }
}
