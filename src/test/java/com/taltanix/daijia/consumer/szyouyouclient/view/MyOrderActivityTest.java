/*
 * Checks MyOrderActivity against a local ApiServerStub. The tests write orders to a temporary JSON
 * file, point the app at the stub through the api.base system property, open the screen with a
 * serviceType extra and wait on the main looper until the list fills. The second test aims the app
 * at a port where nothing listens and expects the connection-error toast. Both reuse
 * BaseActivityTest's dialog helpers and share AppState with the app.
 */
package com.taltanix.daijia.consumer.szyouyouclient.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.taltanix.daijia.consumer.szyouyouclient.R;
import com.taltanix.daijia.consumer.szyouyouclient.widget.ProgressHUD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import server.ApiServerStub;

import static com.taltanix.daijia.consumer.szyouyouclient.AppState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyOrderActivityTest {

    /**
     * The template fills id, phone, service type and status, while both addresses are fixed. For
     * example, order 1 with PHONE, "代驾" and "进行中".
     */
    private static final String ORDER = "{\"id\": %d, \"phone\": \"%s\", \"serviceType\": \"%s\", "
            + "\"startAddress\": \"火车站\", \"endAddress\": \"机场\", \"status\": \"%s\"}";

    private static MyOrderActivity open(String serviceType) {
        // The screen is marked as top before it is built, so the ORDER_CANCEL dialog later finds
        // MyOrderActivity on top.
        top(MyOrderActivity.class);
        return Robolectric.buildActivity(MyOrderActivity.class,
                new Intent(app(), MyOrderActivity.class).putExtra("serviceType", serviceType)).setup().get();
    }

    @Test
    public void listsTheSignedInPhonesOrdersAndReloadsThemOnCancel() throws Exception {
        signIn(true, true);
        Path data = File.createTempFile("orders", ".json").toPath();
        // Only order 1 matches both the signed-in PHONE and "代驾". Order 2 differs in service type
        // and order 3 in phone, so the list must end up with one row.
        Files.writeString(data, "[" + String.format(ORDER, 1, PHONE, "代驾", "进行中") + ","
                + String.format(ORDER, 2, PHONE, "专车", "进行中") + ","
                + String.format(ORDER, 3, "13900000000", "代驾", "进行中") + "]");
        // Port 0 makes the server pick a free port, which port() then reports.
        ApiServerStub server = new ApiServerStub(0, data);
        // The base URL is set before the screen is opened, because opening it starts the request.
        System.setProperty("api.base", "http://127.0.0.1:" + server.port());
        try {
            MyOrderActivity screen = open("代驾");
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressHUD);
            ListAdapter orders = ((ListView) screen.findViewById(R.id.order_list)).getAdapter();
            // The loading HUD shown while the request runs must be gone once rows arrive.
            idleUntil(() -> orders.getCount() > 0);
            assertEquals(1, orders.getCount());
            // A row reads as the id, two spaces, the start and end joined by an arrow, two spaces,
            // and the status.
            assertEquals("1  火车站 → 机场  进行中", orders.getItem(0));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());

            // the server cancels the order; the cancel dialog's button reloads the list
            Files.writeString(data, "[" + String.format(ORDER, 1, PHONE, "代驾", "已取消") + "]");
            app().sendBroadcast(new Intent(BaseActivity.ORDER_CANCEL).putExtra("title", "订单取消")
                    .putExtra("message", "司机取消了订单").putExtra("serviceType", "代驾"));
            shadowOf(Looper.getMainLooper()).idle();
            BaseActivityTest.click(BaseActivityTest.latestAlert(), DialogInterface.BUTTON_POSITIVE);
            idleUntil(() -> orders.getItem(0).toString().endsWith("已取消"));
            // On MyOrderActivity itself the positive button reloads the list; it neither starts a
            // new screen nor finishes this one.
            assertNull(shadowOf(screen).getNextStartedActivity());
            assertFalse(screen.isFinishing());
        } finally {
            // Stopping the server in finally frees the port even when an assert fails.
            server.stop();
        }
    }

    @Test
    public void unreachableServerShowsConnectionError() throws Exception {
        signIn(true, true);
        // The socket grabs a free port and closes it at once, so the app's request is refused on
        // that port.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("api.base", "http://127.0.0.1:" + free.getLocalPort());
        }
        open("专车");
        // The toast is awaited, not checked at once, because the failure arrives only after the
        // request is tried.
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app().getString(R.string.conn_error), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
