/*
 * Checks how an incoming pass-through push turns into app behaviour. In the background it posts a
 * single notification whose tap opens a screen with order or service extras; in the foreground it
 * sends the matching app broadcast instead. Notices also set flags in the "em" preferences, an
 * unagreed user is sent to the agreement, and logged-out users or unreadable finished-order data
 * produce nothing.
 */
package com.taltanix.daijia.consumer.szyouyouclient.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.taltanix.daijia.consumer.szyouyouclient.R;
import com.taltanix.daijia.consumer.szyouyouclient.view.AgreementActivity;
import com.taltanix.daijia.consumer.szyouyouclient.view.BaseActivity;
import com.taltanix.daijia.consumer.szyouyouclient.view.MessageNotifiActionActivity;
import com.taltanix.daijia.consumer.szyouyouclient.view.MyOrderActivity;
import com.taltanix.daijia.consumer.szyouyouclient.view.OrderDetailReview;
import com.taltanix.daijia.consumer.szyouyouclient.view.OrderDetailRunning;
import com.taltanix.daijia.consumer.szyouyouclient.view.PostPaid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import push.PushServiceStub;

import static com.taltanix.daijia.consumer.szyouyouclient.AppState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    private NotificationManager notifications;

    @Before
    public void setUp() {
        signIn(true, true);
        notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** sends the push as the push service does, in the background or the foreground */
    private void push(boolean foreground, String type, String data) {
        // Clearing notifications and recorded broadcasts first means every later assertion
        // concerns this one push alone.
        notifications.cancelAll();
        shadowOf(app()).clearBroadcastIntents();
        // The tests below expect foreground(true) to produce a broadcast and foreground(false) a
        // notification.
        foreground(foreground);
        // Title "标题" and description "内容" are fixed, and notification() and broadcast() compare
        // against them; data is inserted raw, so a string must arrive already quoted.
        new PushServiceStub(app(), PushReceiver.ACTIVCE_MESSAGE).sendMessage(
                "{\"type\":\"" + type + "\",\"title\":\"标题\",\"description\":\"内容\",\"data\":" + data + "}");
        // The receiver runs on the main looper, so nothing happens until this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the app's own broadcasts that the push brought about */
    private List<Intent> appBroadcasts() {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            // The push delivery itself is recorded with the ACTIVCE_MESSAGE action, so it is
            // filtered out to leave only what the app sent.
            if (!PushReceiver.ACTIVCE_MESSAGE.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    /** the one notification, id 1, with the branch's icon, title and text; returns the intent that its tap opens */
    private Intent notification(int text, Class<?> target) {
        // Exactly one notification, read back by id 1; the saved Intent of its pending intent is
        // what a tap would start.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals(R.mipmap.bar_icon, notification.icon);
        assertEquals(app().getString(R.string.tips1), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app().getString(text), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(target.getName(), opens.getComponent().getClassName());
        return opens;
    }

    /** the one app broadcast, with the push's title and message */
    private Intent broadcast(String action) {
        List<Intent> sent = appBroadcasts();
        // The push title becomes the title extra, and its description becomes the message extra.
        assertEquals(1, sent.size());
        assertEquals(action, sent.get(0).getAction());
        assertEquals("标题", sent.get(0).getStringExtra("title"));
        assertEquals("内容", sent.get(0).getStringExtra("message"));
        return sent.get(0);
    }

    @Test
    public void orderPushesNotifyInBackgroundAndBroadcastInForeground() {
        // type, data, notification text, screen, orderType (or serviceType's string for cancels), broadcast
        Object[][] rows = {
                {"ORDER_ACCEPT", "11", R.string.driver_accept, OrderDetailRunning.class, 0, BaseActivity.ORDER_ACCEPT},
                {"ORDER_ACCEPT_ZHUANCHE", "11", R.string.driver_accept, OrderDetailRunning.class, 1, BaseActivity.ORDER_ACCEPT},
                {"ORDER_ACCEPT_ERRAND", "11", R.string.service_accept, OrderDetailRunning.class, 3, BaseActivity.ORDER_ACCEPT},
                {"ORDER_ACCEPT_ZHUANXIAN", "11", R.string.driver_accept, OrderDetailRunning.class, 4, BaseActivity.ORDER_ACCEPT},
                {"RUN_ORDER", "11", R.string.service_begin, OrderDetailRunning.class, 0, BaseActivity.ORDER_ACCEPT},
                {"RUN_ORDER_ZHUAN", "11", R.string.service_begin, OrderDetailRunning.class, 1, BaseActivity.ORDER_ACCEPT},
                {"RUN_ORDER_ERRAND", "11", R.string.service_begin, OrderDetailRunning.class, 3, BaseActivity.ORDER_ACCEPT},
                {"ARRIVE_PLACE", "11", R.string.driver_arrived, OrderDetailRunning.class, 0, BaseActivity.ORDER_ARRIVE},
                {"WAIT_ORDER_FREIGHT", "11", R.string.driver_arrived, OrderDetailRunning.class, 2, BaseActivity.ORDER_ARRIVE},
                {"WAIT_ORDER_ZHUANXIAN", "11", R.string.driver_arrived, OrderDetailRunning.class, 4, BaseActivity.ORDER_ARRIVE},
                {"RUN_ORDER_ZHUANXIAN", "11", R.string.service_begin, OrderDetailRunning.class, 4, BaseActivity.ORDER_ARRIVE},
                {"ORDER_CONFIRM", "11", R.string.go_pay, PostPaid.class, 0, BaseActivity.ORDER_CONFIRM},
                {"ORDER_CONFIRM_ZHUAN", "11", R.string.go_pay, PostPaid.class, 1, BaseActivity.ORDER_CONFIRM},
                {"ORDER_CONFIRM_FREIGHT", "11", R.string.go_pay, PostPaid.class, 2, BaseActivity.ORDER_CONFIRM},
                {"ORDER_CONFIRM_ERRAND", "11", R.string.go_pay, PostPaid.class, 3, BaseActivity.ORDER_CONFIRM},
                {"ORDER_CONFIRM_ZHUANXIAN", "11", R.string.go_pay, PostPaid.class, 4, BaseActivity.ORDER_CONFIRM},
                {"ORDER_FINISHED", "\"daijia_11\"", R.string.pay_complete, OrderDetailReview.class, 0, BaseActivity.ORDER_FINISHED},
                {"ORDER_FINISHED", "\"zhuanche_11\"", R.string.pay_complete, OrderDetailReview.class, 1, BaseActivity.ORDER_FINISHED},
                {"ORDER_FINISHED", "\"freight_11\"", R.string.pay_complete, OrderDetailReview.class, 2, BaseActivity.ORDER_FINISHED},
                {"ORDER_FINISHED", "\"errand_11\"", R.string.pay_complete, OrderDetailReview.class, 3, BaseActivity.ORDER_FINISHED},
                {"ORDER_FINISHED", "\"zhuanxian_11\"", R.string.pay_complete, OrderDetailReview.class, 4, BaseActivity.ORDER_FINISHED},
                {"CANCEL_ORDER", "11", R.string.cancel_daijia, MyOrderActivity.class, R.string.daijia, BaseActivity.ORDER_CANCEL},
                {"CANCEL_ORDER_ZHUANCHE", "11", R.string.cancel_zhuance, MyOrderActivity.class, R.string.zhuance, BaseActivity.ORDER_CANCEL},
                {"CANCEL_ORDER_FREIGHT", "11", R.string.cancel_huoyun, MyOrderActivity.class, R.string.huoyun, BaseActivity.ORDER_CANCEL},
                {"CANCEL_ORDER_ZHUANXIAN", "11", R.string.cancel_zhuanxian, MyOrderActivity.class, R.string.special_line, BaseActivity.ORDER_CANCEL},
        };
        // Each row gives the type and data, the notification text and screen, the orderType (or,
        // for cancels, the resource whose text becomes serviceType) and the broadcast action;
        // ORDER_FINISHED carries the type in its data, so "zhuanche_11" gives orderType 1 and
        // orderId 11.
        for (Object[] row : rows) {
            // Labels assertion messages, such as "ORDER_FINISHED "daijia_11"", so a failure names
            // its row.
            String type = row[0] + " " + row[1];
            push(false, (String) row[0], (String) row[1]);
            // The same push is sent twice: in the background it must give the row's notification,
            // and in the foreground exactly the row's broadcast with no notification.
            Intent opens = notification((Integer) row[2], (Class<?>) row[3]);
            push(true, (String) row[0], (String) row[1]);
            Intent sent = broadcast((String) row[5]);
            assertTrue(type, shadowOf(notifications).getAllNotifications().isEmpty());
            // The tap intent and the broadcast carry the same extras: cancels carry the service
            // name as serviceType, and all other types carry orderId 11 as a long and the row's
            // orderType as an int.
            for (Intent extras : new Intent[]{opens, sent}) {
                if (row[3] == MyOrderActivity.class) {
                    assertEquals(type, app().getString((Integer) row[4]), extras.getStringExtra("serviceType"));
                } else {
                    // The defaults 0 and -1 differ from every expected value, so a missing extra
                    // fails.
                    assertEquals(type, 11L, extras.getLongExtra("orderId", 0));
                    assertEquals(type, row[4], extras.getIntExtra("orderType", -1));
                }
            }
        }
    }

    @Test
    public void noticesStoreTheFlagAndOpenTheMessagesOrTheAgreement() {
        SharedPreferences prefs = app().getSharedPreferences("em", 0);
        // type, notification text, message extra, broadcast, stored notiMessage
        Object[][] rows = {
                {"NEW_NOTICE", R.string.new_msg, true, BaseActivity.NEW_NOTICE_ARRIVED, "内容"},
                {"NEW_ACTIVITY", R.string.new_active_msg, false, BaseActivity.NEW_ACTIVITY_ARRIVED, null},
        };
        // NEW_NOTICE stores the description "内容" as notiMessage while NEW_ACTIVITY leaves it
        // unset; both set haveNewNotice and open MessageNotifiActionActivity with message true or
        // false.
        for (Object[] row : rows) {
            String type = (String) row[0];
            // Clearing the preferences resets haveNewNotice and notiMessage left by the previous
            // row; signIn then restores the login, the agreement and the phone.
            prefs.edit().clear().commit();
            signIn(true, true);
            // data is JSON null, since notices carry nothing in it.
            push(false, type, "null");
            assertTrue(type, prefs.getBoolean("haveNewNotice", false));
            assertEquals(type, row[4], prefs.getString("notiMessage", null));
            // The default is the negation of the expected value, so only an extra that is present
            // and correct passes.
            assertEquals(type, row[2], notification((Integer) row[1], MessageNotifiActionActivity.class)
                    .getBooleanExtra("message", !(Boolean) row[2]));
            push(true, type, "null");
            broadcast((String) row[3]);

            // With the agreement not accepted, the same background notice opens AgreementActivity
            // instead.
            signIn(true, false);
            push(false, type, "null");
            notification((Integer) row[1], AgreementActivity.class);
        }
    }

    @Test
    public void loggedOutPushesAndMalformedFinishedOrdersDoNothing() {
        // Both arrival modes are checked, since each takes its own path.
        for (boolean foreground : new boolean[]{false, true}) {
            // Logged out, neither notices nor order pushes may notify, broadcast or set
            // haveNewNotice.
            signIn(false, true);
            for (String type : new String[]{"NEW_NOTICE", "ORDER_ACCEPT", "CANCEL_ORDER"}) {
                push(foreground, type, "11");
                assertNothing(type);
            }
            assertFalse(app().getSharedPreferences("em", 0).getBoolean("haveNewNotice", false));

            signIn(true, true);
            // Finished-order data with an unknown prefix, an extra segment or no prefix at all
            // must be dropped; "taxi_11" uses a prefix outside the five that the first test maps.
            for (String data : new String[]{"\"taxi_11\"", "\"zhuanche_11_2\"", "\"11\""}) {
                push(foreground, "ORDER_FINISHED", data);
                assertNothing(data);
            }
        }
    }

    /**
     * Nothing visible: no notification, and no broadcast beyond the push delivery itself.
     */
    private void assertNothing(String what) {
        assertTrue(what, shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(what, appBroadcasts().isEmpty());
    }
}
