/*
 * Logs every uncaught exception, then passes it to the handler that was installed before any
 * CrashHandler; constructing one installs it as the process-wide default.
 */
package com.taltanix.daijia.consumer.szyouyouclient.utils;

import android.util.Log;

import com.taltanix.daijia.consumer.szyouyouclient.app.Application;

/**
 * 异常捕获：记下未捕获的异常，再交给原来的处理者
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Application application) {
        // Read before replacing it, since setDefaultUncaughtExceptionHandler below overwrites it.
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // 每个页面都会新建一个，只接在原来的处理者后面
        defaultHandler = current instanceof CrashHandler ? ((CrashHandler) current).defaultHandler : current;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("CrashHandler", "uncaught exception in " + thread.getName(), ex);
        // With no earlier handler, the exception is only logged.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
