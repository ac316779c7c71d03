/*
 * Resolves the server address on every call, so setting the api.base system property redirects
 * every later request; create builds a fresh RestAdapter for the current address each time.
 */
package com.taltanix.daijia.consumer.szyouyouclient.app;

import retrofit.RestAdapter;

/**
 * 创建 Retrofit 接口
 */
public class RetrofitUtils {

    /** 服务器地址 */
    public static final String API_HOST = "http://api.service.example";

    /**
     * 服务器地址，系统属性 api.base 可以指向别的服务器（例如本机的测试服务器）
     */
    public static String getBaseUrl() {
        return System.getProperty("api.base", API_HOST);
    }

    public static <T> T create(Class<T> service) {
        return new RestAdapter.Builder().setEndpoint(getBaseUrl()).build().create(service);
    }
}
