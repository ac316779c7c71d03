package com.taltanix.daijia.consumer.szyouyouclient.view;

/**
 * 订单支付（extra orderId、orderType）
 */
public class PostPaid extends BaseActivity {
}
