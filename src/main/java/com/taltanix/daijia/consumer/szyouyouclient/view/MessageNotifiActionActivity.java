package com.taltanix.daijia.consumer.szyouyouclient.view;

/**
 * 通知与活动消息（extra message：true 通知，false 活动）
 */
public class MessageNotifiActionActivity extends BaseActivity {
}
