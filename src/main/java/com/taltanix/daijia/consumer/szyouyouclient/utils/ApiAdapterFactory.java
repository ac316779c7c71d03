/*
 * Hands out one shared ApiAdapter; its applyPreferenceChanges calls apply(), which updates the
 * in-memory preferences at once and writes them to disk in the background, unlike commit().
 */
package com.taltanix.daijia.consumer.szyouyouclient.utils;

import android.content.SharedPreferences;

/**
 * 提供 ApiAdapter
 */
public class ApiAdapterFactory {

    private static final ApiAdapter apiAdapter = new ApiAdapter();

    public static ApiAdapter getApiAdapter() {
        return apiAdapter;
    }

    public static class ApiAdapter {

        /**
         * 保存 editor 的改动，在后台写入
         */
        public void applyPreferenceChanges(SharedPreferences.Editor editor) {
            editor.apply();
        }
    }
}
