package com.taltanix.daijia.consumer.szyouyouclient.view;

/**
 * 登录
 */
public class LoginActivity extends BaseActivity {
}
