/*
 * Base activity for the app's screens. It supplies loading, toast, snackbar and preference
 * helpers, and registers seven broadcast receivers while the activity is started: new notices, new
 * activities, and the order accepted, arrived, confirmed, cancelled and paid events. Each receiver
 * shows an AlertDialog, and its confirm button picks a target screen by comparing the foreground
 * activity name from Utils.getCurrentActivityName. The order receivers share the alertDialog field
 * so that a newer order dialog closes the previous one. onCreate/onDestroy pair AppManager
 * registration, and onStart/onStop pair receiver registration, so subclasses that override these
 * must call super.
 */
package com.taltanix.daijia.consumer.szyouyouclient.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.taltanix.daijia.consumer.szyouyouclient.R;
import com.taltanix.daijia.consumer.szyouyouclient.adapter.AppManager;
import com.taltanix.daijia.consumer.szyouyouclient.app.Api;
import com.taltanix.daijia.consumer.szyouyouclient.app.App;
import com.taltanix.daijia.consumer.szyouyouclient.app.Application;
import com.taltanix.daijia.consumer.szyouyouclient.data.ShenBuOrder;
import com.github.mrengineer13.snackbar.SnackBar;
import com.taltanix.daijia.consumer.szyouyouclient.utils.CrashHandler;
import com.taltanix.daijia.consumer.szyouyouclient.utils.ToastUtil;
import com.taltanix.daijia.consumer.szyouyouclient.utils.Utils;
import com.taltanix.daijia.consumer.szyouyouclient.viewInterface.BaseViewInterface;
import com.taltanix.daijia.consumer.szyouyouclient.widget.ProgressHUD;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * 基类 Activity
 * <p/>
 * Activity 的方法可以根据自己项目自定义
 */
public class BaseActivity extends FragmentActivity implements BaseViewInterface, SnackBar.OnMessageClickListener {

    /**
     * Assigned in onCreate by casting Application.getContext(); it is also passed to the
     * CrashHandler built there.
     */
    protected Application mApp;//全局context
    /**
     * The receiver fields keep the exact instances created in onStart so that onStop unregisters
     * the same objects; they stay null until the first onStart.
     */
    protected NewNoticeBroadcastReceiver newNoticeReceiver;
    protected NewActivityBroadcastReceiver newActivityReceiver;
    protected OrderAcceptBroadcastReceiver orderAcceptReceiver;
    protected OrderArriveBroadcastReceiver orderArriveReceiver;
    protected OrderCancelBroadcastReceiver orderCancelBroadcastReceiver;
    protected OrderConfirmBroadcastReceiver orderConfirmBroadcastReceiver;
    protected OrderPayCompleteReceiver orderPayCompleteReceiver;
    String message = "";
    /**
     * Created lazily by the first showLoading call and reused for every later show and hide.
     */
    ProgressHUD dialog; // 加载数据的progress
    /**
     * Holds the last dialog shown by the pay-complete, confirm, arrive and accept receivers, so
     * each of them can dismiss its predecessor; the cancel, notice and activity receivers show
     * dialogs without storing them here.
     */
    AlertDialog alertDialog; // 弹框提示

    //消息提示框
    SnackBar snackBar;

    /**
     * 消息提示
     */
    public void snackBarShow(String message) {
        // A new SnackBar replaces the field on every call, so onMessageClick only clears the most
        // recent one; this activity is registered as its click listener.
        snackBar = new SnackBar.Builder(this)
                .withOnClickListener(this)
                .withMessage(message)
                .withStyle(SnackBar.Style.DEFAULT)
                .withBackgroundColorId(R.color.sb__snack_bkgnd)
                .withDuration(SnackBar.SHORT_SNACK)
                .show();
    }
    /**
     * 设置状态栏透明效果
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void setStateBar() {
        // The runtime check does the gating; @TargetApi only silences lint, so nothing changes
        // below API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //设置透明状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //内容视图适配系统窗口
            ViewGroup mContentView = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);
            // The first child of the content frame is the root of the layout given to
            // setContentView, so call this after setting the layout; before that it is null and
            // the check below skips it.
            View mChildView = mContentView.getChildAt(0);
            if (mChildView != null) {
                ViewCompat.setFitsSystemWindows(mChildView, true);
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeActivity in onDestroy, so AppManager tracks exactly the created and
        // not yet destroyed activities.
        AppManager.getAppManager().addActivity(this);
        mApp = (Application) Application.getContext();
        //设置 异常捕获类
        new CrashHandler(mApp);
    }

    //取消订单广播接收者
    class OrderCancelBroadcastReceiver extends BroadcastReceiver {
        /**
         * Reads title, message and serviceType extras and shows a non-cancelable dialog that is
         * not stored in alertDialog, so a later order dialog does not close it.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String title = intent.getStringExtra("title"); // 获取参数
            final String message = intent.getStringExtra("message"); // 获取参数
            final String serviceType = intent.getStringExtra("serviceType"); // 获取参数
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // The foreground activity name decides below whether this activity finishes
                    // after navigating.
                    String currentName = Utils.getCurrentActivityName(context);
                    // Outside MyOrderActivity it opens that screen with the serviceType passed
                    // through; inside it the list is refreshed in place instead of stacking a
                    // second copy.
                    if (!(BaseActivity.this instanceof MyOrderActivity)) {
                        Intent intent = new Intent(context, MyOrderActivity.class);
                        intent.putExtra("serviceType", serviceType);
                        startActivity(intent);
                    } else {
                        MyOrderActivity activity = (MyOrderActivity) BaseActivity.this;
                        activity.onRefresh();
                    }
                    // When the running order detail screen is in front, this activity closes after
                    // the navigation above, so the cancelled order's detail is not left behind it.
                    if (currentName.equals("com.taltanix.daijia.consumer.szyouyouclient.view.OrderDetailRunning")) {
                        finish();
                    }
                }
            });
            // Dismisses only; no navigation and no finish.
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.show();
        }
    }

    //订单支付后的回执
    class OrderPayCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only one order dialog is kept open: for example, an accept dialog still on screen
            // when a pay-complete broadcast arrives is closed before the new one is shown.
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            // A missing orderId or orderType becomes 0; the id is boxed into a Long for the click
            // listener.
            final Long orderID = intent.getLongExtra("orderId", 0); // 获取参数
            final String title = intent.getStringExtra("title"); // 获取参数
            final String message = intent.getStringExtra("message"); // 获取参数
            final int type = intent.getIntExtra("orderType", 0); // order type
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    String currentName = Utils.getCurrentActivityName(context);
                    // Opens OrderDetailReview unless the foreground is already OrderDetailReview
                    // or PostPaid. This dialog is cancelable, so pressing back closes it without
                    // navigating.
                    if (!currentName.equals("com.taltanix.daijia.consumer.szyouyouclient.view.OrderDetailReview")
                            && !currentName.equals("com.taltanix.daijia.consumer.szyouyouclient.view.PostPaid")) {
                        Intent orderAcceptIntent = new Intent(); // intent
                        orderAcceptIntent.setClass(BaseActivity.this, OrderDetailReview.class);
                        orderAcceptIntent.putExtra("orderId", orderID);
                        orderAcceptIntent.putExtra("orderType", type);
                        startActivity(orderAcceptIntent);
                    }
                }
            });
            // show() returns the created dialog; storing it lets the next order broadcast dismiss
            // it.
            alertDialog = builder.show();
        }
    }

    //订单确认广播接收
    class OrderConfirmBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            final String title = intent.getStringExtra("title"); // 获取参数
            final String message = intent.getStringExtra("message"); // 获取参数
            // orderId and orderType default to 0 when the broadcast omits them.
            final long orderId = intent.getLongExtra("orderId", 0);
            final int orderType = intent.getIntExtra("orderType", 0);
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            // Non-cancelable, so the user must choose one of the two buttons.
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    String currentName = Utils.getCurrentActivityName(context);
                    // Opens PostPaid unless it is already in front, then closes this activity if
                    // it is the running order detail screen.
                    if (!currentName.equals("com.taltanix.daijia.consumer.szyouyouclient.view.PostPaid")) {
                        Intent intent = new Intent(context, PostPaid.class);
                        intent.putExtra("orderId", orderId);
                        intent.putExtra("orderType", orderType);
                        startActivity(intent);
                    }
                    if (currentName.equals("com.taltanix.daijia.consumer.szyouyouclient.view.OrderDetailRunning")) {
                        finish();
                    }
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    // The negative button also closes the running order detail screen, so that
                    // screen finishes whichever button is pressed.
                    String currentName = Utils.getCurrentActivityName(context);
                    if (currentName.equals("com.taltanix.daijia.consumer.szyouyouclient.view.OrderDetailRunning")) {
                        finish();
                    }
                }
            });
            alertDialog = builder.show();
        }
    }

    //订单到达后的回执
    class OrderArriveBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            // Same extras and defaults as the pay-complete receiver: orderId and orderType fall
            // back to 0.
            final Long orderID = intent.getLongExtra("orderId", 0); // 获取参数
            final String title = intent.getStringExtra("title"); // 获取参数
            final String message = intent.getStringExtra("message"); // 获取参数
            final int type = intent.getIntExtra("orderType", 0); // order type
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    String currentName = Utils.getCurrentActivityName(context);
                    // When not on OrderDetailRunning it simply opens it. When already there, the
                    // else branch finishes the current screen and starts a fresh one with the new
                    // extras. For example, while viewing order 5, a broadcast for order 7 replaces
                    // that screen with one for order 7.
                    if (!currentName.equals("com.taltanix.daijia.consumer.szyouyouclient.view.OrderDetailRunning")) {
                        Intent orderAcceptIntent = new Intent(); // intent
                        orderAcceptIntent.setClass(BaseActivity.this, OrderDetailRunning.class);
                        orderAcceptIntent.putExtra("orderId", orderID);
                        orderAcceptIntent.putExtra("orderType", type);
                        startActivity(orderAcceptIntent);
                    } else {
                        // 已经在订单详情 页了
                        Intent orderAcceptIntent = new Intent(); // intent
                        orderAcceptIntent.setClass(BaseActivity.this, OrderDetailRunning.class);
                        orderAcceptIntent.putExtra("orderId", orderID);
                        orderAcceptIntent.putExtra("orderType", type);
                        // finish() only schedules this activity to close; the startActivity on the
                        // next line still launches from it.
                        finish();
                        startActivity(orderAcceptIntent);
                    }
                }
            });
            alertDialog = builder.show();
        }
    }

    //接单后的回执
    class OrderAcceptBroadcastReceiver extends BroadcastReceiver {
        /**
         * Same flow as the arrive receiver: confirm always leads to an OrderDetailRunning showing
         * the broadcast's order, and the current screen is replaced if it is already that one.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            final Long orderID = intent.getLongExtra("orderId", 0); // 获取参数
            final String title = intent.getStringExtra("title"); // 获取参数
            final String message = intent.getStringExtra("message"); // 获取参数
            final int type = intent.getIntExtra("orderType", 0); // order type
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(R.string.ensure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    String currentName = Utils.getCurrentActivityName(context);
                    // Same two-way choice as the arrive receiver: either open OrderDetailRunning,
                    // or finish it and reopen it with the new orderId and orderType.
                    if (!currentName.equals("com.taltanix.daijia.consumer.szyouyouclient.view.OrderDetailRunning")) {
                        Intent orderAcceptIntent = new Intent(); // intent
                        orderAcceptIntent.setClass(BaseActivity.this, OrderDetailRunning.class);
                        orderAcceptIntent.putExtra("orderId", orderID);
                        orderAcceptIntent.putExtra("orderType", type);
                        startActivity(orderAcceptIntent);
                    } else {
                        // 已经在订单详情 页了
                        Intent orderAcceptIntent = new Intent(); // intent
                        orderAcceptIntent.setClass(BaseActivity.this, OrderDetailRunning.class);
                        orderAcceptIntent.putExtra("orderId", orderID);
                        orderAcceptIntent.putExtra("orderType", type);
                        finish();
                        startActivity(orderAcceptIntent);
                    }
                }
            });
            alertDialog = builder.show();
        }
    }

    /**
     * 新notice 广播接收者
     */
    class NewNoticeBroadcastReceiver extends BroadcastReceiver {
        /**
         * Shows the notice in a dialog that is not stored in alertDialog. The confirm button
         * routes through preference flags: agreement first, then login, then the message screen.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String title = intent.getStringExtra("title"); // 获取参数
            final String message = intent.getStringExtra("message"); // 获取参数
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(
                    R.string.ensure), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // The flags are read at click time rather than on receive, so a login finished
                    // while the dialog was open is taken into account.
                    SharedPreferences sp = getMyPreferences();
                    boolean isLogin = sp.getBoolean("login", false);
                    boolean isAgreed = sp.getBoolean("isAgreed", false);
                    // Without isAgreed the user goes to AgreementActivity; with it but without
                    // login, to LoginActivity; only with both set does MessageNotifiActionActivity
                    // open.
                    if (isAgreed) {
                        if (isLogin) {
                            Intent notiIntent = new Intent();
                            notiIntent.setClass(BaseActivity.this, MessageNotifiActionActivity.class);
                            // true marks the notice case; the new-activity receiver below sends
                            // false to the same screen.
                            notiIntent.putExtra("message", true);
                            startActivity(notiIntent);
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(BaseActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(BaseActivity.this, AgreementActivity.class);
                        startActivity(intent);
                    }

                }
            }).show();
        }
    }

    /**
     * 新activity 广播接收者
     */
    class NewActivityBroadcastReceiver extends BroadcastReceiver {
        /**
         * Identical routing to the notice receiver; the only difference is the false value of the
         * "message" extra.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String title = intent.getStringExtra("title"); // 获取参数
            final String message = intent.getStringExtra("message"); // 获取参数
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(getResources().getString(
                    R.string.ensure), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    SharedPreferences sp = getMyPreferences();
                    boolean isLogin = sp.getBoolean("login", false);
                    boolean isAgreed = sp.getBoolean("isAgreed", false);
                    if (isAgreed) {
                        if (isLogin) {
                            Intent notiIntent = new Intent();
                            notiIntent.setClass(BaseActivity.this, MessageNotifiActionActivity.class);
                            notiIntent.putExtra("message", false);
                            startActivity(notiIntent);
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(BaseActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(BaseActivity.this, AgreementActivity.class);
                        startActivity(intent);
                    }
                }
            }).show();
        }
    }

    /**
     * 通过订单id 找订单
     */
    private void findOnOrder(long orderId, int type) {
        // Maps order type 0 to 3 to a findOne endpoint; any other type makes no request.
        if (type == 0) {
            findOne("http://api.service.example/api/daijia/findOne?", orderId, type);
        } else if (type == 1) {
            findOne("http://api.service.example/api/zhuanche/findOne?", orderId, type);
        } else if (type == 2) {
            findOne("http://api.service.example/api/freight/findByOrderId?", orderId, type);
        } else if (type == 3) {
            findOne("http://api.service.example/api/errand/v2/orders/findOne?", orderId, type);
        }
    }

    private void findOne(String urlHost, long orderId, final int type) {
        // The progress HUD is shown before the request; the Api callback below handles the reply.
        showLoading(BaseActivity.this);
        Api.getInstance().findOne(urlHost, orderId, new Api.ApiCallbackJson1() {
            @Override
            public void doSuccess(JsonElement data) {
                // On success the JSON is parsed into a ShenBuOrder with Gson and kept in mOrder.
                Gson gson = new Gson();
                mOrder = gson.fromJson(data, ShenBuOrder.class);
                // The order is tagged with the type that chose the endpoint, for example 1 for the
                // second endpoint in findOnOrder.
                mOrder.setType(type);
            }

            @Override
            public void doError(String message) {
                Message msg = new Message();
                msg.what = 15;
                msg.obj = message;
            }

            @Override
            public void connErr() {
                Message msg = new Message();
                msg.what = 15;
                msg.obj = getResources().getString(R.string.conn_error);
            }
        });
    }

    /**
     * Holds the order from the last successful findOne; each success overwrites it.
     */
    private ShenBuOrder mOrder;

    /**
     * 获取 保存数据信息的 SharedPreferences
     */
    public SharedPreferences getMyPreferences() {
        // The private "em" file backs getPreferencesEditor and the login and isAgreed flags read
        // by the notice receivers. The permission helper reads App.me().getSharedPreferences()
        // instead.
        return getSharedPreferences("em", Context.MODE_PRIVATE);
    }

    /**
     * Each call returns a new editor, so changes only persist if the caller applies or commits
     * that same editor; the annotation suppresses the lint warning about it.
     */
    @SuppressLint("CommitPrefEdits")
    public SharedPreferences.Editor getPreferencesEditor() {
        return getMyPreferences().edit();
    }

    /**
     * 显示加载数据的progress
     */
    @Override
    public void showLoading(Context context) {
        // Does nothing while finishing, so no window is attached to a closing activity. The first
        // call creates and shows the HUD; later calls re-show that instance if hidden. The context
        // argument only matters on that first creation.
        if (!isFinishing()) {
            if (dialog == null) {
                dialog = ProgressHUD.show(context, getResources().getString(
                        R.string.please_wait), false, true, null);
            } else {
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }
        }
    }

    /**
     * 隐藏加载数据的progress
     */
    @Override
    public void hideLoading(Context context) {
        // Does nothing if showLoading never created the HUD, if it is already hidden, or if the
        // activity is finishing.
        if (dialog != null) {
            if (dialog.isShowing() && !isFinishing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * toast提示
     */
    @Override
    public void showMessage(Context context, String text) {
        // Delegates to ToastUtil with the caller's context.
        ToastUtil.showMessage(context, text);
    }

    /**
     * 关闭activity 后面可以添加动画
     */
    @Override
    public void finishActivity() {
        // Implements the view interface's close hook; it currently only calls finish().
        finish();
    }

    //消息提示框，点击消失事件
    @Override
    public void onMessageClick(Parcelable token) {
        // The token is ignored: any click clears the queue of the current SnackBar and hides it.
        if (snackBar != null) {
            snackBar.clear();
            snackBar.hide();
        }
    }

    @Override
    protected void onStart() {
        // New receiver instances are made on every start and registered on this context. Dialogs
        // therefore only appear over an activity that is started, and broadcasts sent while it is
        // stopped are not received here.
        super.onStart();
        // 注册接收广播
        newNoticeReceiver = new NewNoticeBroadcastReceiver();
        IntentFilter noticeFilter = new IntentFilter(NEW_NOTICE_ARRIVED);
        // Each filter matches a single action constant defined below; a broadcast must carry that
        // exact action to reach the receiver.
        registerReceiver(newNoticeReceiver, noticeFilter);

        // 注册接收广播
        newActivityReceiver = new NewActivityBroadcastReceiver();
        IntentFilter newsFilter = new IntentFilter(NEW_ACTIVITY_ARRIVED);
        registerReceiver(newActivityReceiver, newsFilter);

        // 注册接收广播
        orderAcceptReceiver = new OrderAcceptBroadcastReceiver();
        IntentFilter orderAcceptFilter = new IntentFilter(ORDER_ACCEPT);
        registerReceiver(orderAcceptReceiver, orderAcceptFilter);

        // 注册接收广播
        orderArriveReceiver = new OrderArriveBroadcastReceiver();
        IntentFilter arriveFilter = new IntentFilter(ORDER_ARRIVE);
        registerReceiver(orderArriveReceiver, arriveFilter);

        //订单确认广播
        orderConfirmBroadcastReceiver = new OrderConfirmBroadcastReceiver();
        IntentFilter orderConfirmFilter = new IntentFilter(ORDER_CONFIRM);
        registerReceiver(orderConfirmBroadcastReceiver, orderConfirmFilter);

        //取消订单
        orderCancelBroadcastReceiver = new OrderCancelBroadcastReceiver();
        IntentFilter orderCancelFilter = new IntentFilter(ORDER_CANCEL);
        registerReceiver(orderCancelBroadcastReceiver, orderCancelFilter);

        //订单完成
        orderPayCompleteReceiver = new OrderPayCompleteReceiver();
        IntentFilter orderPayFilter = new IntentFilter(ORDER_FINISHED);
        // ORDER_FINISHED is the action the pay-complete receiver listens for.
        registerReceiver(orderPayCompleteReceiver, orderPayFilter);
    }

    @Override
    protected void onStop() {
        // Unregisters the seven instances stored in onStart; onStart always runs before onStop, so
        // none of the fields is null here.
        super.onStop();
        unregisterReceiver(newNoticeReceiver);
        unregisterReceiver(newActivityReceiver);
        unregisterReceiver(orderAcceptReceiver);
        unregisterReceiver(orderArriveReceiver);
        unregisterReceiver(orderConfirmBroadcastReceiver);
        unregisterReceiver(orderCancelBroadcastReceiver);
        unregisterReceiver(orderPayCompleteReceiver);
    }

    @Override
    protected void onDestroy() {
        // Removed from AppManager before the framework teardown, mirroring addActivity in
        // onCreate.
        AppManager.getAppManager().removeActivity(this);
        super.onDestroy();
    }

    /**
     * 点击返回按钮
     */
    public void backAction(View view) {
        // The public signature with a View parameter matches what a layout's onClick attribute
        // needs.
        finish();
    }

    /**
     * Action strings for the broadcasts. Senders provide title and message extras, plus orderId
     * and orderType for order events and serviceType for cancellation.
     */
    public static final String NEW_NOTICE_ARRIVED = "com.taltanix.daijia.consumer.szyouyouclient.view.activity.NEW_NOTICE_ARRIVED";

    public static final String NEW_ACTIVITY_ARRIVED = "com.taltanix.daijia.consumer.szyouyouclient.view.activity.NEW_ACTIVITY_ARRIVED";

    public static final String ORDER_ACCEPT = "com.taltanix.daijia.consumer.szyouyouclient.view.activity.ORDER_ACCEPT";

    public static final String ORDER_ARRIVE = "com.taltanix.daijia.consumer.szyouyouclient.view.activity.ORDER_ARRIVE";

    public static final String ORDER_CANCEL = "com.taltanix.daijia.consumer.szyouyouclient.view.activity.ORDER_CANCEL";

    public static final String ORDER_CONFIRM = "com.taltanix.daijia.consumer.szyouyouclient.view.activity.ORDER_CONFIRM";

    public static final String ORDER_FINISHED = "com.taltanix.daijia.consumer.szyouyouclient.view.activity.ORDER_FINISHED";

    /**
     * Called by myCheckPermission only when every requested permission is already granted at check
     * time.
     */
    public interface PermissionCallback {
        void perAccept();
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void myCheckPermission(final String[] permissions, String shouldShowStr, String refuseStr, final int requestCode, View rootView, PermissionCallback callback) {
        // All permissions are checked, and the non-short-circuit & folds the results: for example,
        // [granted, denied] yields canNext false.
        int[] permissionInt = new int[permissions.length];
        boolean canNext = true;
        for (int i = 0; i < permissions.length; ++i) {
            permissionInt[i] = ContextCompat.checkSelfPermission(BaseActivity.this, permissions[i]);
            canNext = canNext & permissionInt[i] == PackageManager.PERMISSION_GRANTED;
        }
        if (canNext) {
            callback.perAccept();
        } else {
            // Whether to show a rationale is decided by the first permission in the array only.
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(BaseActivity.this, permissions[0]);
            Log.e("shouldShow", "" + shouldShow);
            // With a rationale due, a long Snackbar explains why, and its confirm action asks the
            // system for all the permissions again.
            if (shouldShow) {
                Snackbar.make(rootView, shouldShowStr, Snackbar.LENGTH_LONG).
                        setAction(R.string.ensure, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityCompat.requestPermissions(BaseActivity.this, permissions, requestCode);
                            }
                        }).show();
            } else {
                // On Android, shouldShowRequestPermissionRationale is false both before the first
                // request and after the user chose not to be asked again. The "notFirstLocPer" +
                // requestCode flag tells the two apart; for example, requestCode 3 uses key
                // "notFirstLocPer3".
                SharedPreferences sp = App.me().getSharedPreferences();
                SharedPreferences.Editor editor = sp.edit();
                //跳转到系统设置页的boolean值
                boolean notFirstShow = sp.getBoolean("notFirstLocPer" + requestCode, false);
                // After the first request, the Snackbar sends the user to this app's settings
                // page, since the system dialog is not offered again in that state.
                if (notFirstShow) {
                    Snackbar.make(rootView, refuseStr, Snackbar.LENGTH_LONG).setAction(R.string.ensure, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PackageManager packageManager = BaseActivity.this.getPackageManager();
                            // getPackageName()是当前应用的包名
                            PackageInfo packInfo = null;
                            String packageName = "";
                            try {
                                // The package name is read back through PackageManager to build
                                // the "package:" URI for the app details settings screen.
                                packInfo = packageManager.getPackageInfo(getPackageName(), 0);
                                packageName = packInfo.packageName;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            Uri packageURI = Uri.parse("package:" + packageName);
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            startActivity(intent);
                        }
                    }).show();
                } else {
                    // First time only: requests directly, then sets the flag with apply so that
                    // later calls take the settings path.
                    requestPermissions(permissions, requestCode);
                    editor.putBoolean("notFirstLocPer" + requestCode, true);
                    editor.apply();
                }
            }
        }
    }

}
