/*
 * Holds the common reply envelope; data stays raw JSON for each caller to map.
 */
package com.taltanix.daijia.consumer.szyouyouclient.params;

import com.google.gson.JsonElement;

/**
 * 服务器接口的返回结果
 */
public class ApiResult {
    public int code; // 0 表示成功
    public String message;
    public JsonElement data;
}
