package com.taltanix.daijia.consumer.szyouyouclient.app;

import com.taltanix.daijia.consumer.szyouyouclient.params.ApiResult;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * 服务器接口
 */
public interface ApiService {

    /**
     * 绑定推送设备
     */
    @FormUrlEncoded
    @POST("/api/bindDevice")
    void bindDevice(@Field("phone") String phone, @Field("deviceType") String deviceType,
                    @Field("cid") String cid, @Field("appKey") String appKey,
                    @Field("timestamp") String timestamp, @Field("token") String token,
                    Callback<ApiResult> callback);
}
