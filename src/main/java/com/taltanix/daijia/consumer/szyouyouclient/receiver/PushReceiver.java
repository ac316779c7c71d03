/*
 * Turns push broadcasts into in-app events or status-bar notifications, and registers the device's
 * push client id with the server. onReceive reads the integer "action" extra. A payload action is
 * parsed from JSON into a PushMessage and routed by its type string through handlePushMessage,
 * while a client-id action goes to bindDevice. When Utils.isRunningInBackground reports true, a
 * message is shown by one of the show…Notify helpers, whose tap opens a screen with the order id
 * and type; otherwise a broadcast carrying the title, message and order fields is sent for
 * foreground screens. State is shared through the "em" SharedPreferences file: "login" gates all
 * push handling, "isAgreed" picks the tap target of notice notifications, "haveNewNotice" and
 * "notiMessage" are written for notices, and "bindDevice" records a finished registration so it is
 * skipped afterwards.
 */
package com.taltanix.daijia.consumer.szyouyouclient.receiver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.taltanix.daijia.consumer.szyouyouclient.R;
import com.taltanix.daijia.consumer.szyouyouclient.app.ApiService;
import com.taltanix.daijia.consumer.szyouyouclient.app.RetrofitUtils;
import com.taltanix.daijia.consumer.szyouyouclient.params.ApiResult;
import com.taltanix.daijia.consumer.szyouyouclient.params.PushMessage;
import com.taltanix.daijia.consumer.szyouyouclient.utils.ApiAdapterFactory;
import com.taltanix.daijia.consumer.szyouyouclient.utils.LogUtil;
import com.taltanix.daijia.consumer.szyouyouclient.utils.SecurityUtils;
import com.taltanix.daijia.consumer.szyouyouclient.utils.Utils;
import com.taltanix.daijia.consumer.szyouyouclient.view.AgreementActivity;
import com.taltanix.daijia.consumer.szyouyouclient.view.LoginActivity;
import com.taltanix.daijia.consumer.szyouyouclient.view.MessageNotifiActionActivity;
import com.taltanix.daijia.consumer.szyouyouclient.view.MyOrderActivity;
import com.taltanix.daijia.consumer.szyouyouclient.view.OrderDetailReview;
import com.taltanix.daijia.consumer.szyouyouclient.view.OrderDetailRunning;
import com.taltanix.daijia.consumer.szyouyouclient.view.PostPaid;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Lint's warning about SharedPreferences editors created without a visible commit or apply is
 * silenced for the whole class; in bindDevice the editor is handed to ApiAdapterFactory's adapter
 * instead of being applied in place.
 */
@SuppressLint("CommitPrefEdits")
public class PushReceiver extends BroadcastReceiver {

    public final static String ACTIVCE_MESSAGE = "com.taltanix.daijia.consumer.szyouyouclient.view.activity.ACTIVCE_MESSAGE";

    /**
     * Entry point for push broadcasts; the JSON parse, preference reads and notification building
     * all run on the thread that delivers the broadcast, while the bindDevice request completes
     * later through a Retrofit callback. A null extras bundle is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (null != bundle) {
            // Bundle.getInt yields 0 when "action" is absent, which matches neither case, so such
            // intents fall through the switch and are dropped without a log.
            int action = bundle.getInt("action");
            switch (action) {
                case 10001: // 透传消息
                    // Action 10001 carries the message as a raw byte array; a null array is only
                    // logged and nothing else happens.
                    byte[] payload = bundle.getByteArray("payload");
                    if (null != payload) {
                        // new String(byte[]) decodes with the platform default charset, which on
                        // Android is UTF-8.
                        String data = new String(payload);
                        Gson gson = new Gson();
                        // Gson fills PushMessage by matching JSON field names; the fields used
                        // afterwards are type, title, description and data.
                        PushMessage pushMessage = gson.fromJson(data, PushMessage.class);
                        LogUtil.e("datadata", "推送数据:"+pushMessage.type);
                        // The Context is passed on because routing needs it for preferences,
                        // string resources, the notification service and sending broadcasts.
                        handlePushMessage(context, pushMessage);

                    }else{
                        LogUtil.e("datadata", "推送数据:"+"为空");
                    }

                    break;
                case 10002: // 获取 clientid
                    // Action 10002 supplies the push client id; a null id skips registration
                    // entirely.
                    String clientId = bundle.getString("clientid");
                    if (null != clientId) {
                        // This runs on every client-id broadcast, but bindDevice returns early
                        // once the "bindDevice" preference is true.
                        bindDevice(context, clientId);
                    }
                    break;
            }
        }

    }

    /**
     * Dispatches one parsed message by comparing its type against a fixed set of names in an
     * if/else chain, so the first match wins and unknown types do nothing. Order types read the
     * order id from pushMessage.data and choose an orderType code; the ORDER_FINISHED mapping
     * shows these as 0 daijia, 1 zhuanche, 2 freight, 3 errand and 4 zhuanxian. Each branch does
     * at most one of two things: post a notification through a helper, or broadcast an action to
     * the running UI.
     */
    private void handlePushMessage(final Context context, PushMessage pushMessage) {
        // All flags this receiver reads or writes live in the private "em" preferences file.
        SharedPreferences mSp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
        boolean mIsLogin = mSp.getBoolean("login", false);
        // A logged-out user gets neither a notification nor a broadcast for any type; the message
        // is discarded, not queued.
        if (mIsLogin){
            // Calling equals on the constant is null-safe, so a message with no type passes
            // through every comparison without matching and without throwing.
            if ("NEW_NOTICE".equals(pushMessage.type)){
                // The notice flag and its text are stored before either display path runs, so they
                // are saved whether the app is in the background or foreground.
                SharedPreferences.Editor editor = context.getSharedPreferences("em", Context.MODE_PRIVATE).edit();
                editor.putBoolean("haveNewNotice", true);
                editor.putString("notiMessage", pushMessage.description);
                // apply writes to disk asynchronously, unlike commit, so the receiver does not
                // wait on storage here.
                editor.apply();
                // In the background the notice becomes a notification; showNewMessageNotify
                // decides its own tap target from the agreement and login flags.
                if (Utils.isRunningInBackground(context)) { // 应用后台显示状态栏通知
                    showNewMessageNotify(context, context.getResources().getString(R.string.new_notify),
                            context.getResources().getString(R.string.tips1),
                            context.getResources().getString(R.string.new_msg),
                            R.mipmap.lg_launcher);
                } else { // 应用显示
                    // In the foreground the notice goes out as a NEW_NOTICE_ARRIVED broadcast with
                    // only title and message, and nothing is posted to the status bar.
                    Intent intent = new Intent("com.taltanix.daijia.consumer.szyouyouclient.view.activity.NEW_NOTICE_ARRIVED");
                    intent.putExtra("title", pushMessage.title);
                    intent.putExtra("message", pushMessage.description);
                    context.sendBroadcast(intent);
                }
            }else if ("ORDER_ACCEPT".equals(pushMessage.type)){
                // ORDER_ACCEPT is the orderType 0 case; data is read as a long and the same id and
                // type go into either the notification or the broadcast.
                Long orderID = pushMessage.data.getAsLong();
                LogUtil.e("datadata", "orderId---->"+orderID);
                SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
                boolean isLogin = sp.getBoolean("login", false);
                if (isLogin) {
                    if (Utils.isRunningInBackground(context)) { // 应用后台显示状态栏通知
                        // Accept notifications open OrderDetailRunning with orderId and orderType
                        // extras, showing the driver_accept text.
                        showOrderNotify(context, context.getResources().getString(R.string.new_notify),
                                context.getResources().getString(R.string.tips1),
                                context.getResources().getString(R.string.driver_accept),
                                R.mipmap.lg_launcher, orderID, 0);
                    } else { // 应用显示
                        // The ORDER_ACCEPT action is shared by the accept types and the three
                        // RUN_ORDER types, so orderType is the field that tells them apart for a
                        // listener.
                        Intent intent = new Intent("com.taltanix.daijia.consumer.szyouyouclient.view.activity.ORDER_ACCEPT");
                        intent.putExtra("title", pushMessage.title);
                        intent.putExtra("message", pushMessage.description);
                        intent.putExtra("orderId", orderID);
                        intent.putExtra("orderType", 0);
                        context.sendBroadcast(intent);
                    }
                }
            }else if ("ORDER_ACCEPT_ZHUANXIAN".equals(pushMessage.type)){

                // Same flow as ORDER_ACCEPT but with orderType 4; the foreground broadcast still
                // uses the ORDER_ACCEPT action.
                Long orderID = pushMessage.data.getAsLong();
                LogUtil.e("datadata", "orderId---->"+orderID);
                SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
                boolean isLogin = sp.getBoolean("login", false);
                if (isLogin) {
                    if (Utils.isRunningInBackground(context)) { // 应用后台显示状态栏通知
                        showOrderNotify(context, context.getResources().getString(R.string.new_notify),
                                context.getResources().getString(R.string.tips1),
                                context.getResources().getString(R.string.driver_accept),
                                R.mipmap.lg_launcher, orderID, 4);
                    } else { // 应用显示
                        Intent intent = new Intent("com.taltanix.daijia.consumer.szyouyouclient.view.activity.ORDER_ACCEPT");
                        intent.putExtra("title", pushMessage.title);
                        intent.putExtra("message", pushMessage.description);
                        intent.putExtra("orderId", orderID);
                        intent.putExtra("orderType", 4);
                        context.sendBroadcast(intent);
                    }
                }
            }else if ("ARRIVE_PLACE".equals(pushMessage.type)){

                // Arrival uses orderType 0 and the driver_arrived text, and in the foreground
                // sends ORDER_ARRIVE rather than ORDER_ACCEPT.
                Long orderID = pushMessage.data.getAsLong();
                SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
                boolean isLogin = sp.getBoolean("login", false);
                if (isLogin) {
                    if (Utils.isRunningInBackground(context)) { // 应用后台显示状态栏通知
                        showOrderNotify(context, context.getResources().getString(R.string.new_notify),
                                context.getResources().getString(R.string.tips1),
                                context.getResources().getString(R.string.driver_arrived),
                                R.mipmap.lg_launcher, orderID, 0);
                    } else { // 应用显示
                        Intent intent = new Intent("com.taltanix.daijia.consumer.szyouyouclient.view.activity.ORDER_ARRIVE");
                        intent.putExtra("title", pushMessage.title);
                        intent.putExtra("message", pushMessage.description);
                        intent.putExtra("orderId", orderID);
                        intent.putExtra("orderType", 0);
                        context.sendBroadcast(intent);
                    }
                }
            }else if ("WAIT_ORDER_FREIGHT".equals(pushMessage.type)){
                // 货运开始预约等待
                Long orderID = pushMessage.data.getAsLong();
                // The freight waiting message reuses the arrival path, with the driver_arrived
                // text and the ORDER_ARRIVE action, but orderType 2.
                SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
                boolean isLogin = sp.getBoolean("login", false);
                if (isLogin) {
                    if (Utils.isRunningInBackground(context)) { // 应用后台显示状态栏通知
                        showOrderNotify(context, context.getResources().getString(R.string.new_notify),
                                context.getResources().getString(R.string.tips1),
                                context.getResources().getString(R.string.driver_arrived),
                                R.mipmap.lg_launcher, orderID, 2);
                    } else { // 应用显示
                        Intent intent = new Intent("com.taltanix.daijia.consumer.szyouyouclient.view.activity.ORDER_ARRIVE");
                        intent.putExtra("title", pushMessage.title);
                        intent.putExtra("message", pushMessage.description);
                        intent.putExtra("orderId", orderID);
                        intent.putExtra("orderType", 2);
                        context.sendBroadcast(intent);
                    }
                }

            }else if ("WAIT_ORDER_ZHUANXIAN".equals(pushMessage.type) ||
                    "RUN_ORDER_ZHUANXIAN".equals(pushMessage.type)){
                // 专线开始预约等待
                // 专线开始执行订单
                Long orderID = pushMessage.data.getAsLong();
                // Two types share this branch; both use orderType 4 and the ORDER_ARRIVE action,
                // and only the notification text differs.
                SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
                boolean isLogin = sp.getBoolean("login", false);
                if (isLogin) {
                    if (Utils.isRunningInBackground(context)) { // 应用后台显示状态栏通知
                        String contentStr ;
                        // Example: a RUN_ORDER_ZHUANXIAN message in the background shows the
                        // service_begin text, a WAIT_ORDER_ZHUANXIAN one shows driver_arrived, and
                        // both open OrderDetailRunning with type 4.
                        if ("RUN_ORDER_ZHUANXIAN".equals(pushMessage.type)){
                            contentStr = context.getResources().getString(R.string.service_begin);
                        }else {
                            contentStr = context.getResources().getString(R.string.driver_arrived);
                        }
                        showOrderNotify(context, context.getResources().getString(R.string.new_notify),
                                context.getResources().getString(R.string.tips1),
                                contentStr,
                                R.mipmap.lg_launcher, orderID, 4);
                    } else { // 应用显示
                        Intent intent = new Intent("com.taltanix.daijia.consumer.szyouyouclient.view.activity.ORDER_ARRIVE");
                        intent.putExtra("title", pushMessage.title);
                        intent.putExtra("message", pushMessage.description);
                        intent.putExtra("orderId", orderID);
                        intent.putExtra("orderType", 4);
                        context.sendBroadcast(intent);

                    }
                }

            }else if ("NEW_ACTIVITY".equals(pushMessage.type)){
                SharedPreferences.Editor editor = context.getSharedPreferences("em", Context.MODE_PRIVATE).edit();
                editor.putBoolean("haveNewNotice", true);
                editor.apply();
                if (Utils.isRunningInBackground(context)) { // 应用后台显示状态栏通知
                    // showActiveNotify picks its target the same way as showNewMessageNotify and
                    // differs only in the "message" extra, which it sets to false.
                    showActiveNotify(context, context.getResources().getString(R.string.new_notify),
                            context.getResources().getString(R.string.tips1),
                            context.getResources().getString(R.string.new_active_msg),
                            R.mipmap.lg_launcher);
                } else { // 应用显示
                    // The foreground path uses its own NEW_ACTIVITY_ARRIVED action, with title and
                    // message only.
                    Intent intent = new Intent("com.taltanix.daijia.consumer.szyouyouclient.view.activity.NEW_ACTIVITY_ARRIVED");
                    intent.putExtra("title", pushMessage.title);
                    intent.putExtra("message", pushMessage.description);
                    context.sendBroadcast(intent);
                }
            }else if ("ORDER_CONFIRM_ZHUAN".equals(pushMessage.type)){
                // The confirm branches depend only on the login check at the top of the method;
                // the order id comes from data read as a long.
                Long orderId = pushMessage.data.getAsLong();
                LogUtil.e("datadata", "orderId--->" + orderId);
                // orderType 1 marks the zhuanche confirmation; the five confirm branches differ
                // only in this code: 0 plain, 1 zhuanche, 2 freight, 3 errand, 4 zhuanxian.
                int orderType = 1;
                if (Utils.isRunningInBackground(context)) { // 应用后台显示状态栏通知
                    // showPostPaidNotify opens PostPaid with orderId and orderType, using the
                    // go_pay text.
                    showPostPaidNotify(context, context.getResources().getString(R.string.new_notify),
                            context.getResources().getString(R.string.tips1),
                            context.getResources().getString(R.string.go_pay),
                            R.mipmap.lg_launcher, orderId, orderType);
                } else { // 应用显示
                    // All five confirm types share the ORDER_CONFIRM action, so the orderType
                    // extra is what distinguishes them.
                    Intent intent = new Intent("com.taltanix.daijia.consumer.szyouyouclient.view.activity.ORDER_CONFIRM");
                    intent.putExtra("title", pushMessage.title);
                    intent.putExtra("message", pushMessage.description);
                    intent.putExtra("orderId", orderId);
                    intent.putExtra("orderType", orderType);
                    context.sendBroadcast(intent);

                }
            }else if ("ORDER_FINISHED".equals(pushMessage.type)){
                // Here data is not a bare number but a string of the form prefix_id, which carries
                // both the service and the order id.
                String str = pushMessage.data.getAsString();
                if (str != null) {
                    // Example: "zhuanche_12345" splits into ["zhuanche", "12345"], which gives
                    // orderType 1 and orderId 12345.
                    String[] strs = str.split("_");
                    // Strings that do not split into exactly two parts, such as "12345" or
                    // "a_b_c", are dropped with no notification and no broadcast.
                    if (strs.length == 2) {
                        // -1 marks an unrecognised prefix; prefixes are compared case-sensitively,
                        // so "Zhuanche_5" stays at -1.
                        int orderType = -1;
                        if ("daijia".equals(strs[0])) {
                            orderType = 0;
                        } else if ("zhuanche".equals(strs[0])) {
                            orderType = 1;
                        } else if ("errand".equals(strs[0])) {
                            orderType = 3;
                        } //货运
                        else if ("freight".equals(strs[0])) {
                            orderType = 2;
                        } else if ("zhuanxian".equals(strs[0])) {
                            orderType = 4;
                        }

                        // Only a recognised prefix goes on to the display paths; an unknown one is
                        // ignored without logging.
                        if (orderType != -1) {
                            // The id part is parsed only after the prefix is accepted, so a
                            // message with an unknown prefix never reaches parseLong.
                            long orderId = Long.parseLong(strs[1]);
                            if (Utils.isRunningInBackground(context)) { // 应用后台显示状态栏通知
                                // Finished orders open OrderDetailReview with the pay_complete
                                // text and the parsed type and id.
                                showReviewNotify(context, context.getResources().getString(R.string.new_notify),
                                        context.getResources().getString(R.string.tips1),
                                        context.getResources().getString(R.string.pay_complete),
                                        R.mipmap.lg_launcher, orderId, orderType);
                            } else { // 应用显示
                                // ORDER_FINISHED has its own action, and its broadcast carries the
                                // id and type parsed from the string.
                                Intent intent = new Intent("com.taltanix.daijia.consumer.szyouyouclient.view.activity.ORDER_FINISHED");
                                intent.putExtra("title", pushMessage.title);
                                intent.putExtra("message", pushMessage.description);
                                intent.putExtra("orderId", orderId);
                                intent.putExtra("orderType", orderType);
                                context.sendBroadcast(intent);
                            }
                        }
                    }
                }
            }else if ("ORDER_CONFIRM_ZHUANXIAN".equals(pushMessage.type)){
                // orderType 4 marks the zhuanxian payment confirmation; otherwise the same as the
                // other confirm branches.
                Long orderId = pushMessage.data.getAsLong();
                LogUtil.e("datadata", "orderId--->" + orderId);
                int orderType = 4;
                if (Utils.isRunningInBackground(context)) { // 应用后台显示状态栏通知
                    showPostPaidNotify(context, context.getResources().getString(R.string.new_notify),
                            context.getResources().getString(R.string.tips1),
                            context.getResources().getString(R.string.go_pay),
                            R.mipmap.lg_launcher, orderId, orderType);
                } else { // 应用显示
                    Intent intent = new Intent("com.taltanix.daijia.consumer.szyouyouclient.view.activity.ORDER_CONFIRM");
                    intent.putExtra("title", pushMessage.title);
                    intent.putExtra("message", pushMessage.description);
                    intent.putExtra("orderId", orderId);
                    intent.putExtra("orderType", orderType);
                    context.sendBroadcast(intent);

                }
            }else if ("ORDER_CONFIRM_FREIGHT".equals(pushMessage.type)){
                // 货运支付确认
                Long orderId = pushMessage.data.getAsLong();
                LogUtil.e("datadata", "orderId--->" + orderId);
                // Freight payment confirmation uses orderType 2.
                int orderType = 2;
                if (Utils.isRunningInBackground(context)) { // 应用后台显示状态栏通知
                    showPostPaidNotify(context, context.getResources().getString(R.string.new_notify),
                            context.getResources().getString(R.string.tips1),
                            context.getResources().getString(R.string.go_pay),
                            R.mipmap.lg_launcher, orderId, orderType);
                } else { // 应用显示
                    Intent intent = new Intent("com.taltanix.daijia.consumer.szyouyouclient.view.activity.ORDER_CONFIRM");
                    intent.putExtra("title", pushMessage.title);
                    intent.putExtra("message", pushMessage.description);
                    intent.putExtra("orderId", orderId);
                    intent.putExtra("orderType", orderType);
                    context.sendBroadcast(intent);


                }
            }else if ("ORDER_CONFIRM_ERRAND".equals(pushMessage.type)){
                // 代办支付确认
                Long orderId = pushMessage.data.getAsLong();
                LogUtil.e("datadata", "orderId--->" + orderId);
                // Errand payment confirmation uses orderType 3.
                int orderType = 3;
                if (Utils.isRunningInBackground(context)) { // 应用后台显示状态栏通知
                    showPostPaidNotify(context, context.getResources().getString(R.string.new_notify),
                            context.getResources().getString(R.string.tips1),
                            context.getResources().getString(R.string.go_pay),
                            R.mipmap.lg_launcher, orderId, orderType);
                } else { // 应用显示
                    Intent intent = new Intent("com.taltanix.daijia.consumer.szyouyouclient.view.activity.ORDER_CONFIRM");
                    intent.putExtra("title", pushMessage.title);
                    intent.putExtra("message", pushMessage.description);
                    intent.putExtra("orderId", orderId);
                    intent.putExtra("orderType", orderType);
                    context.sendBroadcast(intent);


                }
            }else if ("ORDER_CONFIRM".equals(pushMessage.type)){
                Long orderId = pushMessage.data.getAsLong();
                LogUtil.e("datadata", "orderId--->" + orderId);
                // The plain ORDER_CONFIRM type uses orderType 0.
                int orderType = 0;
                if (Utils.isRunningInBackground(context)) { // 应用后台显示状态栏通知
                    showPostPaidNotify(context, context.getResources().getString(R.string.new_notify),
                            context.getResources().getString(R.string.tips1),
                            context.getResources().getString(R.string.go_pay),
                            R.mipmap.lg_launcher, orderId, orderType);
                } else { // 应用显示
                    Intent intent = new Intent("com.taltanix.daijia.consumer.szyouyouclient.view.activity.ORDER_CONFIRM");
                    intent.putExtra("title", pushMessage.title);
                    intent.putExtra("message", pushMessage.description);
                    intent.putExtra("orderId", orderId);
                    intent.putExtra("orderType", orderType);
                    context.sendBroadcast(intent);

                }
            }else if ("CANCEL_ORDER".equals(pushMessage.type)){
                // Cancellations choose no orderType; the service is named by a localized string
                // resource that becomes the serviceType extra.
                Long orderId = pushMessage.data.getAsLong();
                LogUtil.e("datadata", "orderId--->" + orderId);
                if (Utils.isRunningInBackground(context)) { // 应用后台显示状态栏通知
                    // The notification opens MyOrderActivity with serviceType set to the daijia
                    // string rather than pointing at a single order.
                    showCancelNotify(context, context.getResources().getString(R.string.new_notify),
                            context.getResources().getString(R.string.tips1),
                            context.getResources().getString(R.string.cancel_daijia),
                            R.mipmap.lg_launcher, orderId, context.getResources().getString(R.string.daijia));
                } else { // 应用显示
                    // The ORDER_CANCEL broadcast carries title, message and serviceType but no
                    // order id.
                    Intent intent = new Intent("com.taltanix.daijia.consumer.szyouyouclient.view.activity.ORDER_CANCEL");
                    intent.putExtra("title", pushMessage.title);
                    intent.putExtra("message", pushMessage.description);
                    intent.putExtra("serviceType",
                            context.getResources().getString(R.string.daijia));
                    context.sendBroadcast(intent);

                }
            }else if ("CANCEL_ORDER_ZHUANCHE".equals(pushMessage.type)){
                // Zhuanche cancellation uses the cancel_zhuance text and the zhuance string as
                // serviceType.
                Long orderId = pushMessage.data.getAsLong();
                LogUtil.e("datadata", "orderId--->" + orderId);
                if (Utils.isRunningInBackground(context)) { // 应用后台显示状态栏通知
                    showCancelNotify(context, context.getResources().getString(R.string.new_notify),
                            context.getResources().getString(R.string.tips1),
                            context.getResources().getString(R.string.cancel_zhuance),
                            R.mipmap.lg_launcher, orderId, context.getResources().getString(R.string.zhuance));
                } else { // 应用显示
                    Intent intent = new Intent("com.taltanix.daijia.consumer.szyouyouclient.view.activity.ORDER_CANCEL");
                    intent.putExtra("title", pushMessage.title);
                    intent.putExtra("message", pushMessage.description);
                    intent.putExtra("serviceType",
                            context.getResources().getString(R.string.zhuance));
                    context.sendBroadcast(intent);

                }
            }else if ("CANCEL_ORDER_FREIGHT".equals(pushMessage.type)){
                // 货运取消订单
                Long orderId = pushMessage.data.getAsLong();
                // Freight cancellation uses the cancel_huoyun text and the huoyun string as
                // serviceType.
                LogUtil.e("datadata", "orderId--->" + orderId);
                if (Utils.isRunningInBackground(context)) { // 应用后台显示状态栏通知
                    showCancelNotify(context, context.getResources().getString(R.string.new_notify),
                            context.getResources().getString(R.string.tips1),
                            context.getResources().getString(R.string.cancel_huoyun),
                            R.mipmap.lg_launcher, orderId, context.getResources().getString(R.string.huoyun));
                } else { // 应用显示
                    Intent intent = new Intent("com.taltanix.daijia.consumer.szyouyouclient.view.activity.ORDER_CANCEL");
                    intent.putExtra("title", pushMessage.title);
                    intent.putExtra("message", pushMessage.description);
                    intent.putExtra("serviceType",
                            context.getResources().getString(R.string.huoyun));
                    context.sendBroadcast(intent);

                }
            }else if ("CANCEL_ORDER_ZHUANXIAN".equals(pushMessage.type)){
                // 专线取消订单
                Long orderId = pushMessage.data.getAsLong();
                // The zhuanxian cancellation names its service with the special_line string in
                // both display paths.
                LogUtil.e("datadata", "orderId--->" + orderId);
                if (Utils.isRunningInBackground(context)) { // 应用后台显示状态栏通知
                    showCancelNotify(context, context.getResources().getString(R.string.new_notify),
                            context.getResources().getString(R.string.tips1),
                            context.getResources().getString(R.string.cancel_zhuanxian),
                            R.mipmap.lg_launcher, orderId, context.getResources().getString(R.string.special_line));
                } else { // 应用显示
                    Intent intent = new Intent("com.taltanix.daijia.consumer.szyouyouclient.view.activity.ORDER_CANCEL");
                    intent.putExtra("title", pushMessage.title);
                    intent.putExtra("message", pushMessage.description);
                    intent.putExtra("serviceType",
                            context.getResources().getString(R.string.special_line));
                    context.sendBroadcast(intent);

                }
            }else if ("ORDER_ACCEPT_ZHUANCHE".equals(pushMessage.type)){
                // type = ORDER_ACCEPT_ZHUANCHE
                Long orderID = pushMessage.data.getAsLong();
                // Zhuanche accept uses orderType 1 and the shared ORDER_ACCEPT action.
                LogUtil.e("datadata", "orderId---->"+orderID);
                SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
                boolean isLogin = sp.getBoolean("login", false);
                if (isLogin) {
                    if (Utils.isRunningInBackground(context)) { // 应用后台显示状态栏通知
                        showOrderNotify(context, context.getResources().getString(R.string.new_notify),
                                context.getResources().getString(R.string.tips1),
                                context.getResources().getString(R.string.driver_accept),
                                R.mipmap.lg_launcher, orderID, 1);
                    } else { // 应用显示
                        Intent intent = new Intent("com.taltanix.daijia.consumer.szyouyouclient.view.activity.ORDER_ACCEPT");
                        intent.putExtra("title", pushMessage.title);
                        intent.putExtra("message", pushMessage.description);
                        intent.putExtra("orderId", orderID);
                        intent.putExtra("orderType", 1);
                        context.sendBroadcast(intent);
                    }
                }
            }else if ("ORDER_ACCEPT_ERRAND".equals(pushMessage.type)){
                // 代办
                Long orderID = pushMessage.data.getAsLong();
                LogUtil.e("datadata", "orderId---->"+orderID);
                SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
                boolean isLogin = sp.getBoolean("login", false);
                if (isLogin) {
                    if (Utils.isRunningInBackground(context)) { // 应用后台显示状态栏通知
                        // Errand accept shows the service_accept text instead of driver_accept,
                        // with orderType 3.
                        showOrderNotify(context, context.getResources().getString(R.string.new_notify),
                                context.getResources().getString(R.string.tips1),
                                context.getResources().getString(R.string.service_accept),
                                R.mipmap.lg_launcher, orderID, 3);
                    } else { // 应用显示
                        Intent intent = new Intent("com.taltanix.daijia.consumer.szyouyouclient.view.activity.ORDER_ACCEPT");
                        intent.putExtra("title", pushMessage.title);
                        intent.putExtra("message", pushMessage.description);
                        intent.putExtra("orderId", orderID);
                        intent.putExtra("orderType", 3);
                        context.sendBroadcast(intent);
                    }
                }

            }else if ("RUN_ORDER_ERRAND".equals(pushMessage.type) ||
                    "RUN_ORDER_ZHUAN".equals(pushMessage.type) ||
                    "RUN_ORDER".equals(pushMessage.type)){
                // Three start-of-service types share this branch and are told apart only by the
                // orderType chosen below.
                Long orderID = pushMessage.data.getAsLong();
                LogUtil.e("datadata", "orderId---->"+orderID);
                SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
                boolean isLogin = sp.getBoolean("login", false);
                if (isLogin) {
                    // Mapping: RUN_ORDER_ERRAND gives 3, RUN_ORDER_ZHUAN gives 1 and RUN_ORDER
                    // gives 0.
                    int mOrderType;
                    if ("RUN_ORDER_ERRAND".equals(pushMessage.type)){
                        mOrderType = 3;
                    }else if ("RUN_ORDER_ZHUAN".equals(pushMessage.type)){
                        mOrderType = 1;
                    }else if ("RUN_ORDER".equals(pushMessage.type)){
                        mOrderType = 0;
                    }else {
                        return;
                    }
                    if (Utils.isRunningInBackground(context)) { // 应用后台显示状态栏通知
                        // All three show the service_begin text and open OrderDetailRunning.
                        showOrderNotify(context, context.getResources().getString(R.string.new_notify),
                                context.getResources().getString(R.string.tips1),
                                context.getResources().getString(R.string.service_begin),
                                R.mipmap.lg_launcher, orderID, mOrderType);
                    } else { // 应用显示
                        // Start-of-service messages also travel on the ORDER_ACCEPT action, so a
                        // listener for that action receives accepts and starts alike.
                        Intent intent = new Intent("com.taltanix.daijia.consumer.szyouyouclient.view.activity.ORDER_ACCEPT");
                        intent.putExtra("title", pushMessage.title);
                        intent.putExtra("message", pushMessage.description);
                        intent.putExtra("orderId", orderID);
                        intent.putExtra("orderType", mOrderType);
                        context.sendBroadcast(intent);
                    }
                }
            }

        }
    }

    /**
     * 显示通知栏
     */
    private void showOrderNotify(Context context, String tips, String title, String content, int icon, long orderID, int orderType) {
        // Posts the notification for accepted, arrived and started orders, and tapping it opens
        // OrderDetailRunning with the orderId and orderType extras. The drawn icons come from
        // fixed resources, bar_icon for the small icon and lg_launcher for the large one.
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
        Intent notificationIntent = new Intent(context, OrderDetailRunning.class);
        notificationIntent.putExtra("orderId", orderID);
        notificationIntent.putExtra("orderType", orderType);
        LogUtil.e("showOrderNotify", "orderType-->"+orderType);
        // With FLAG_ACTIVITY_CLEAR_TOP, if OrderDetailRunning is already in the task, the
        // activities above it are finished and it comes to the front instead of a second copy
        // being stacked.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT: PendingIntent matching ignores extras, so a
        // later notification for the same activity reuses this PendingIntent and overwrites its
        // orderId and orderType with the newest values.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.mipmap.bar_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.lg_launcher));
        // setColor sets the accent tint behind the small icon on platform versions that support a
        // notification colour.
        builder.setColor(context.getResources().getColor(R.color.title_bg));
        builder.setTicker(tips);
        // The shown time is the moment of posting, not a time taken from the push message.
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(contentIntent);

        Notification notification = builder.build();
        // FLAG_AUTO_CANCEL removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Every helper in this receiver posts with id 1, so a new push notification replaces
        // whichever one is showing instead of adding another.
        mNotificationManager.notify(1, notification);
    }

    /**
     * 待支付订单通知
     */
    private void showPostPaidNotify(Context context, String tips, String title,
                                    String content, int icon, long orderID,int orderType) {
        // Posts the awaiting-payment notification, whose tap opens PostPaid for the given orderId
        // and orderType, under the same id 1 and PendingIntent rules as showOrderNotify.
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

        Intent notificationIntent = new Intent(context, PostPaid.class);
        notificationIntent.putExtra("orderId", orderID);
        notificationIntent.putExtra("orderType", orderType);

        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.mipmap.bar_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.lg_launcher));
        builder.setColor(context.getResources().getColor(R.color.title_bg));
        builder.setTicker(tips);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(contentIntent);

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(1, notification);
    }

    /**
     * Posts the completed-order notification, whose tap opens OrderDetailReview for orderId and
     * orderType, built the same way as the other helpers.
     */
    private void showReviewNotify(Context context, String tips, String title, String content, int icon, long orderID, int orderType) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
        Intent notificationIntent = new Intent(context, OrderDetailReview.class);
        notificationIntent.putExtra("orderId", orderID);
        notificationIntent.putExtra("orderType", orderType);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // PendingIntents are matched per target class, so this one is separate from those for
        // OrderDetailRunning or PostPaid, but the shared notification id still leaves only the
        // latest notification visible.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.mipmap.bar_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.lg_launcher));
        builder.setColor(context.getResources().getColor(R.color.title_bg));
        builder.setTicker(tips);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(contentIntent);

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(1, notification);

    }

    /**
     * Posts the cancellation notification; its tap opens MyOrderActivity with the localized
     * service name passed in by the caller.
     */
    private void showCancelNotify(Context context, String tips, String title, String content, int icon, long orderID, String serviceString) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
        Intent notificationIntent = new Intent(context, MyOrderActivity.class);
        // Only serviceType travels on this intent; with FLAG_UPDATE_CURRENT a freight cancel
        // arriving after a daijia cancel leaves the huoyun string as the extra.
        notificationIntent.putExtra("serviceType",serviceString);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.mipmap.bar_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.lg_launcher));
        builder.setColor(context.getResources().getColor(R.color.title_bg));
        builder.setTicker(tips);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(contentIntent);

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(1, notification);

    }

    /**
     * Posts the new-notice notification; its tap target is decided from two preference flags read
     * when the notification is posted, not when it is tapped.
     */
    private void showNewMessageNotify(Context context, String tips, String title, String content, int icon) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

        Intent notificationIntent;

        SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
        boolean isLogin = sp.getBoolean("login",false);
        // isAgreed defaults to false, so a device with no stored value is sent to
        // AgreementActivity.
        boolean isAgreed = sp.getBoolean("isAgreed",false);

        // Decision: agreed and logged in leads to MessageNotifiActionActivity, agreed but logged
        // out to LoginActivity, and not agreed to AgreementActivity whatever the login state.
        if (isAgreed){
            if (isLogin){

                notificationIntent = new Intent(context, MessageNotifiActionActivity.class);
                // true marks the tap as coming from a notice; showActiveNotify sends false to the
                // same activity for activity announcements.
                notificationIntent.putExtra("message",true);

            }else {

                notificationIntent = new Intent(context, LoginActivity.class);

            }
        }else {

            notificationIntent = new Intent(context, AgreementActivity.class);

        }

        // The flag is added after the branch so it applies to whichever target was chosen.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // showActiveNotify also targets MessageNotifiActionActivity with request code 0, so under
        // FLAG_UPDATE_CURRENT whichever of the two posts last sets the "message" extra.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.mipmap.bar_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.lg_launcher));
        builder.setColor(context.getResources().getColor(R.color.title_bg));
        builder.setTicker(tips);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(contentIntent);

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(1, notification);
    }

    /**
     * Posts the activity-announcement notification, choosing its tap target by the same agreement
     * and login rules as showNewMessageNotify.
     */
    private void showActiveNotify(Context context, String tips, String title, String content, int icon) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
        Intent notificationIntent ;

        SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
        boolean isLogin = sp.getBoolean("login",false);
        boolean isAgreed = sp.getBoolean("isAgreed",false);

        if (isAgreed){
            if (isLogin){

                notificationIntent = new Intent(context, MessageNotifiActionActivity.class);
                // false here and true in showNewMessageNotify; this extra is the only difference
                // between the intents the two helpers build.
                notificationIntent.putExtra("message",false);

            }else {

                notificationIntent = new Intent(context, LoginActivity.class);

            }
        }else {

            notificationIntent = new Intent(context, AgreementActivity.class);

        }
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.mipmap.bar_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.lg_launcher));
        builder.setColor(context.getResources().getColor(R.color.title_bg));
        builder.setTicker(tips);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(contentIntent);

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(1, notification);
    }

    /**
     * Registers the push client id with the server. The "bindDevice" preference makes later calls
     * return at once, and it is set only when the server replies with code 0. The request fields
     * are gathered into a map so SecurityUtils.getToken can derive a token from them, and the same
     * values are then passed as separate arguments to ApiService.bindDevice, which answers through
     * the callback.
     */
    private void bindDevice(final Context context, final String clientId) {
        // 绑定设备
        final SharedPreferences sp = context.getSharedPreferences("em", Context.MODE_PRIVATE);
        // A missing phone is sent as an empty string; the request is not skipped.
        String phone = sp.getString("phone", "");
        String appKey = "YOUR_APP_KEY";
        // Milliseconds since the epoch, taken on each call, so every attempt carries its own time.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String deviceType = "3";
        boolean bindDevice = sp.getBoolean("bindDevice", false);
        // Once the flag is true nothing is sent, even when a different client id arrives.
        if (!bindDevice) {
            ApiService apiService = RetrofitUtils.create(ApiService.class);
            // The token is derived from this map alone; the same five values are then passed one
            // by one to the request below.
            Map<String, String> params = new HashMap<>();
            params.put("phone", phone);
            params.put("deviceType", deviceType);
            params.put("cid", clientId);
            params.put("appKey", appKey);
            params.put("timestamp", timestamp);
            String token = SecurityUtils.getToken(params);
            apiService.bindDevice(phone, deviceType, clientId, appKey,
                    timestamp, token, new Callback<ApiResult>() {
                        @Override
                        public void success(ApiResult apiResult, Response response) {
                            // A reply with a code other than 0 leaves the flag false and triggers
                            // no retry; the next client-id broadcast will try registration again.
                            if (apiResult.code == 0) {
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putBoolean("bindDevice", true);
                                // The edited flag is handed to the adapter from ApiAdapterFactory
                                // instead of being applied here.
                                ApiAdapterFactory.getApiAdapter().applyPreferenceChanges(editor);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // On a network or HTTP failure the method posts, one second later
                            // on the main thread and without blocking it, a call of bindDevice
                            // with the same clientId. Each call rebuilds the timestamp and token,
                            // so every attempt is signed afresh. The retries continue until a
                            // success callback arrives.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    bindDevice(context, clientId);
                                }
                            }, 1000);
                        }
                    });
        }
    }

}
