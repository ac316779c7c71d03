package com.taltanix.daijia.consumer.szyouyouclient.view;

/**
 * 已完成订单的评价（extra orderId、orderType）
 */
public class OrderDetailReview extends BaseActivity {
}
