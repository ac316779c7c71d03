/*
 * Holds a pass-through push payload; data stays raw JSON because its shape varies by type.
 */
package com.taltanix.daijia.consumer.szyouyouclient.params;

import com.google.gson.JsonElement;

/**
 * 透传的推送消息
 */
public class PushMessage {
    public String type;
    public String title;
    public String description;
    public JsonElement data;
}
