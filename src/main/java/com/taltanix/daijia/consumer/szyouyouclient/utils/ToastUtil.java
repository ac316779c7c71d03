/*
 * Shows text in a short toast; call it from the main thread.
 */
package com.taltanix.daijia.consumer.szyouyouclient.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * toast 提示
 */
public class ToastUtil {

    public static void showMessage(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
