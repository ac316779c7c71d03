/*
 * Declares the loading, message and finish actions that each screen implements, each given the
 * Context to act on.
 */
package com.taltanix.daijia.consumer.szyouyouclient.viewInterface;

import android.content.Context;

/**
 * 每个页面都有的界面操作
 */
public interface BaseViewInterface {

    void showLoading(Context context);

    void hideLoading(Context context);

    void showMessage(Context context, String text);

    void finishActivity();
}
