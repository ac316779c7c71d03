/*
 * Lists the signed-in phone's orders for one service. onCreate picks the service, binds an
 * ArrayAdapter to order_list and calls onRefresh, which shows the loading state and calls
 * Api.findOrders. The callback arrives on the main thread, and every branch hides the loading
 * state before it fills the list or shows an error.
 */
package com.taltanix.daijia.consumer.szyouyouclient.view;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taltanix.daijia.consumer.szyouyouclient.R;
import com.taltanix.daijia.consumer.szyouyouclient.app.Api;
import com.taltanix.daijia.consumer.szyouyouclient.data.ShenBuOrder;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * 我的订单：登录手机号在一项服务（extra serviceType，服务名称）下的订单
 */
public class MyOrderActivity extends BaseActivity {

    private String serviceType;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_order);
        serviceType = getIntent().getStringExtra("serviceType");
        // Without the extra, the service name in R.string.daijia is used.
        if (serviceType == null) {
            serviceType = getResources().getString(R.string.daijia);
        }
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.order_list)).setAdapter(adapter);
        onRefresh();
    }

    /**
     * 重新加载订单列表
     */
    public void onRefresh() {
        showLoading(this);
        // With no stored phone, an empty string is sent and the query still runs.
        String phone = getMyPreferences().getString("phone", "");
        Api.getInstance().findOrders(phone, serviceType, new Api.ApiCallbackJson1() {
            @Override
            public void doSuccess(JsonElement data) {
                hideLoading(MyOrderActivity.this);
                // Clearing first makes each refresh replace the list instead of appending to it;
                // an order with id 5, from X to Y, with status S shows as "5  X → Y  S".
                adapter.clear();
                for (ShenBuOrder order : new Gson().fromJson(data, ShenBuOrder[].class)) {
                    adapter.add(order.id + "  " + order.startAddress + " → " + order.endAddress + "  " + order.status);
                }
            }

            @Override
            public void doError(String message) {
                hideLoading(MyOrderActivity.this);
                showMessage(MyOrderActivity.this, message);
            }

            @Override
            public void connErr() {
                hideLoading(MyOrderActivity.this);
                showMessage(MyOrderActivity.this, getResources().getString(R.string.conn_error));
            }
        });
    }
}
