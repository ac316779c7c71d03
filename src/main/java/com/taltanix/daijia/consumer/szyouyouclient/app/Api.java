/*
 * Runs blocking HTTP GETs for the order queries, on a new thread per call, and hands the parsed
 * result back on the main looper. findOne and findOrders only build the URL against
 * RetrofitUtils.getBaseUrl(). get then fetches the body, parses it as an ApiResult and calls
 * exactly one callback method: connErr for any failure to connect, read or parse, doSuccess for
 * code 0, and doError for any other code.
 */
package com.taltanix.daijia.consumer.szyouyouclient.app;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.taltanix.daijia.consumer.szyouyouclient.params.ApiResult;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

/**
 * 服务器的查询接口，结果在主线程回调
 */
public class Api {

    private static final Api instance = new Api();

    public static Api getInstance() {
        return instance;
    }

    /**
     * Exactly one of these methods runs per request, and always on the main thread.
     */
    public interface ApiCallbackJson1 {
        void doSuccess(JsonElement data);

        void doError(String message);

        void connErr();
    }

    /**
     * 通过订单id 找订单，urlHost 以 "?" 结尾
     */
    public void findOne(String urlHost, long orderId, ApiCallbackJson1 callback) {
        get(urlHost.replace(RetrofitUtils.API_HOST, RetrofitUtils.getBaseUrl()) + "orderId=" + orderId, callback);
    }

    /**
     * 手机号在一项服务下的订单
     */
    public void findOrders(String phone, String serviceType, ApiCallbackJson1 callback) {
        get(Uri.parse(RetrofitUtils.getBaseUrl() + "/api/orders").buildUpon()
                .appendQueryParameter("phone", phone)
                .appendQueryParameter("serviceType", serviceType).build().toString(), callback);
    }

    private void get(final String url, final ApiCallbackJson1 callback) {
        new Thread() {
            @Override
            public void run() {
                ApiResult result;
                try {
                    Reader reader = new InputStreamReader(new URL(url).openStream(), "UTF-8");
                    result = new Gson().fromJson(reader, ApiResult.class);
                    reader.close();
                } catch (Exception e) {
                    // Any exception, whether a bad URL, a refused connection or malformed JSON,
                    // collapses to null, which is reported as connErr; doError therefore only ever
                    // sees replies that the server actually answered.
                    result = null;
                }
                final ApiResult apiResult = result;
                // The callback is posted to the main looper, so it may touch views directly.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (apiResult == null) {
                            callback.connErr();
                        } else if (apiResult.code == 0) {
                            callback.doSuccess(apiResult.data);
                        } else {
                            callback.doError(apiResult.message);
                        }
                    }
                });
            }
        }.start();
    }
}
