package com.taltanix.daijia.consumer.szyouyouclient.view;

/**
 * 用户协议
 */
public class AgreementActivity extends BaseActivity {
}
