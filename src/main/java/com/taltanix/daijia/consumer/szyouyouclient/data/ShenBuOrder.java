/*
 * Holds one order as Gson fills it, by field name, from the server's JSON.
 */
package com.taltanix.daijia.consumer.szyouyouclient.data;

/**
 * 服务器返回的订单
 */
public class ShenBuOrder {
    public long id;
    public String startAddress;
    public String endAddress;
    public String status;
    public int type; // 0 代驾 1 专车 2 货运 3 代办 4 专线

    public void setType(int type) {
        this.type = type;
    }
}
