package com.taltanix.daijia.consumer.szyouyouclient.view;

/**
 * 进行中的订单（extra orderId、orderType）
 */
public class OrderDetailRunning extends BaseActivity {
}
