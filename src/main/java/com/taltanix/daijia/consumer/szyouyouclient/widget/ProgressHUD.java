/*
 * Builds a dialog with the ProgressHUD style and the progress_hud layout. show sets its message,
 * whether it can be cancelled and its cancel listener, then displays it and returns it so the
 * caller can dismiss it later.
 */
package com.taltanix.daijia.consumer.szyouyouclient.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.taltanix.daijia.consumer.szyouyouclient.R;

/**
 * 加载数据时显示的 progress
 */
public class ProgressHUD extends Dialog {

    public ProgressHUD(Context context) {
        super(context, R.style.ProgressHUD);
    }

    public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate,
                                   boolean cancelable, OnCancelListener cancelListener) {
        ProgressHUD dialog = new ProgressHUD(context);
        dialog.setContentView(R.layout.progress_hud);
        ((TextView) dialog.findViewById(R.id.message)).setText(message);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
