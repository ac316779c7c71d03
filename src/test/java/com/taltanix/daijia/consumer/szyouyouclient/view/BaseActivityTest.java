/*
 * Checks what BaseActivity does, through real subclasses built with Robolectric. Push messages and
 * order or notice broadcasts must become alert dialogs, and their buttons must start other screens
 * or finish the current one. Snackbars, the loading HUD, toasts, the runtime-permission flow, the
 * status bar, the activity stack and the crash handler are checked too. Most tests first set
 * shared state through the AppState helpers and build a screen. They then send an intent through
 * the application context and drain the main looper so the receiver runs. Next they read the
 * newest ShadowDialog, click one of its buttons, and judge the result by the shadow's next started
 * intent and by isFinishing.
 */
package com.taltanix.daijia.consumer.szyouyouclient.view;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.taltanix.daijia.consumer.szyouyouclient.R;
import com.taltanix.daijia.consumer.szyouyouclient.adapter.AppManager;
import com.taltanix.daijia.consumer.szyouyouclient.receiver.PushReceiver;
import com.taltanix.daijia.consumer.szyouyouclient.widget.ProgressHUD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import push.PushServiceStub;

import static com.taltanix.daijia.consumer.szyouyouclient.AppState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void pushReachesStartedScreenAsDialog() {
        // The logged-in flag goes first and the agreed flag second, as the rows of
        // noticeDialogsOpenWhatTheSignInFlagsAllow pass them.
        signIn(true, true);
        foreground(true);
        top(LoginActivity.class);
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // The message arrives as a broadcast, the way PushServiceStub sends it. Its "data" of 42
        // must come out as the long extra orderId on the screen that the positive button opens.
        new PushServiceStub(app(), PushReceiver.ACTIVCE_MESSAGE)
                .sendMessage("{\"type\":\"ORDER_ACCEPT\",\"title\":\"接单\",\"description\":\"司机已出发\",\"data\":42}");
        // Without draining the looper the broadcast is still queued and no dialog exists yet.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = latestAlert();
        assertEquals("接单", text(dialog, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals("司机已出发", text(dialog, android.R.id.message));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // getNextStartedActivity removes the intent it returns, so a second call would not see it
        // again.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(OrderDetailRunning.class.getName(), next.getComponent().getClassName());
        assertEquals(42L, next.getLongExtra("orderId", 0));
    }

    /** a started screen, on top, that gets the app's broadcast; returns it with its dialog answered */
    private ActivityController<? extends BaseActivity> answer(Class<? extends BaseActivity> screen, String action, int button) {
        // The screen is marked as top before it is built, so what the dialog's buttons do can
        // depend on which screen is on top.
        top(screen);
        ActivityController<? extends BaseActivity> controller = Robolectric.buildActivity(screen).setup();
        // Every row gets every extra. The caller checks only those that matter for the screen
        // opened: serviceType for MyOrderActivity, orderId and orderType for the order screens.
        app().sendBroadcast(new Intent(action).putExtra("title", "标题").putExtra("message", "内容")
                .putExtra("orderId", 7L).putExtra("orderType", 2).putExtra("serviceType", "货运"));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = latestAlert();
        // The action is used as the assertion message, so a failure names the broadcast that
        // caused it.
        assertEquals(action, "标题", text(dialog, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals(action, "内容", text(dialog, android.R.id.message));
        click(dialog, button);
        // The controller is handed back so the caller can inspect the started intent and finishing
        // state and then destroy the screen.
        return controller;
    }

    @Test
    public void orderDialogsLeadToTheOrderScreens() {
        // broadcast, the screen on top, the screen that the positive button opens (none), whether the top one finishes
        Object[][] rows = {
                {BaseActivity.ORDER_ACCEPT, LoginActivity.class, OrderDetailRunning.class, false},
                {BaseActivity.ORDER_ACCEPT, OrderDetailRunning.class, OrderDetailRunning.class, true},
                {BaseActivity.ORDER_ARRIVE, LoginActivity.class, OrderDetailRunning.class, false},
                {BaseActivity.ORDER_ARRIVE, OrderDetailRunning.class, OrderDetailRunning.class, true},
                {BaseActivity.ORDER_CONFIRM, LoginActivity.class, PostPaid.class, false},
                {BaseActivity.ORDER_CONFIRM, OrderDetailRunning.class, PostPaid.class, true},
                {BaseActivity.ORDER_CONFIRM, PostPaid.class, null, false},
                {BaseActivity.ORDER_FINISHED, LoginActivity.class, OrderDetailReview.class, false},
                {BaseActivity.ORDER_FINISHED, OrderDetailReview.class, null, false},
                {BaseActivity.ORDER_FINISHED, PostPaid.class, null, false},
                {BaseActivity.ORDER_CANCEL, LoginActivity.class, MyOrderActivity.class, false},
                {BaseActivity.ORDER_CANCEL, OrderDetailRunning.class, MyOrderActivity.class, true},
        };
        // Each row builds and destroys its own screen. A screen left from an earlier row therefore
        // never answers a later broadcast or leaves a started intent behind.
        for (Object[] row : rows) {
            @SuppressWarnings("unchecked")
            Class<? extends BaseActivity> screen = (Class<? extends BaseActivity>) row[1];
            // For example, a label such as "<ORDER_CONFIRM value> on PostPaid". When a screen is
            // already the target, as with ORDER_CONFIRM on PostPaid, no screen is started.
            String what = row[0] + " on " + screen.getSimpleName();
            ActivityController<? extends BaseActivity> controller = answer(screen, (String) row[0], DialogInterface.BUTTON_POSITIVE);
            Intent next = shadowOf(controller.get()).getNextStartedActivity();
            // A null target in the table means the positive button must start nothing at all.
            if (row[2] == null) {
                assertNull(what, next);
            } else {
                assertEquals(what, ((Class<?>) row[2]).getName(), next.getComponent().getClassName());
                // The order-list screen is keyed by service type, while the detail and payment
                // screens are keyed by order id and order type.
                if (row[2] == MyOrderActivity.class) {
                    assertEquals(what, "货运", next.getStringExtra("serviceType"));
                } else {
                    assertEquals(what, 7L, next.getLongExtra("orderId", 0));
                    assertEquals(what, 2, next.getIntExtra("orderType", 0));
                }
            }
            // The Boolean in the table and the autoboxed isFinishing are compared by equals. For
            // example, ORDER_CANCEL on OrderDetailRunning must finish that screen while it opens
            // MyOrderActivity.
            assertEquals(what, row[3], controller.get().isFinishing());
            // Destroying the screen ends its lifecycle before the next row starts.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void noticeDialogsOpenWhatTheSignInFlagsAllow() {
        // broadcast, agreed, logged in, the screen that the positive button opens, its message extra
        Object[][] rows = {
                {BaseActivity.NEW_NOTICE_ARRIVED, true, true, MessageNotifiActionActivity.class, true},
                {BaseActivity.NEW_NOTICE_ARRIVED, true, false, LoginActivity.class, null},
                {BaseActivity.NEW_NOTICE_ARRIVED, false, true, AgreementActivity.class, null},
                {BaseActivity.NEW_ACTIVITY_ARRIVED, true, true, MessageNotifiActionActivity.class, false},
                {BaseActivity.NEW_ACTIVITY_ARRIVED, true, false, LoginActivity.class, null},
                {BaseActivity.NEW_ACTIVITY_ARRIVED, false, true, AgreementActivity.class, null},
        };
        for (Object[] row : rows) {
            // For example, row three passes false as agreed and true as logged in, and so must
            // land on AgreementActivity rather than LoginActivity.
            signIn((Boolean) row[2], (Boolean) row[1]);
            // The top screen is the same for every row, so only the two flags decide which screen
            // opens.
            ActivityController<? extends BaseActivity> controller = answer(OrderDetailReview.class, (String) row[0], DialogInterface.BUTTON_POSITIVE);
            Intent next = shadowOf(controller.get()).getNextStartedActivity();
            String what = row[0] + " " + row[1] + " " + row[2];
            assertEquals(what, ((Class<?>) row[3]).getName(), next.getComponent().getClassName());
            // The message extra is true for a notice and false for an activity. It is absent
            // (null) when the flags send the user to sign in or to agree first, and getExtras can
            // itself be null then.
            assertEquals(what, row[4], next.getExtras() == null ? null : next.getExtras().get("message"));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void negativeButtonsOnlyCloseTheRunningOrder() {
        // Each broadcast is tried on OrderDetailRunning and on LoginActivity, and the negative
        // button must never start a screen.
        for (String action : new String[]{BaseActivity.ORDER_CONFIRM, BaseActivity.ORDER_CANCEL}) {
            for (Class<? extends BaseActivity> screen : Arrays.asList(OrderDetailRunning.class, LoginActivity.class)) {
                ActivityController<? extends BaseActivity> controller = answer(screen, action, DialogInterface.BUTTON_NEGATIVE);
                assertNull(shadowOf(controller.get()).getNextStartedActivity());
                // Of the four cases, only ORDER_CONFIRM on OrderDetailRunning finishes the screen.
                // ORDER_CANCEL finishes it only through the positive button.
                assertEquals(action + screen, action.equals(BaseActivity.ORDER_CONFIRM) && screen == OrderDetailRunning.class,
                        controller.get().isFinishing());
                controller.pause().stop().destroy();
            }
        }
    }

    @Test
    public void snackbarLoadingToastAndFinish() {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The second message is sent while the first is still on screen, so the first stays
        // visible and the second waits in the queue.
        screen.snackBarShow("已复制");
        screen.snackBarShow("已保存");
        View snack = screen.findViewById(com.github.mrengineer13.snackbar.R.id.snackContainer);
        assertEquals("已复制", ((TextView) snack.findViewById(com.github.mrengineer13.snackbar.R.id.snackMessage)).getText().toString());
        assertEquals(View.VISIBLE, snack.getVisibility());
        snack.findViewById(com.github.mrengineer13.snackbar.R.id.snackButton).performClick();
        // One second of looper time lets the hide run its course before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(View.VISIBLE, snack.getVisibility()); // the queued one is cleared too

        screen.showLoading(screen);
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud instanceof ProgressHUD && hud.isShowing());
        assertEquals(screen.getString(R.string.please_wait), text(hud, R.id.message));
        screen.hideLoading(screen);
        assertFalse(hud.isShowing());
        // Showing the loading HUD again reuses the dialog it had before and does not create a new
        // one.
        screen.showLoading(screen);
        assertSame(hud, ShadowDialog.getLatestDialog());
        assertTrue(hud.isShowing());

        screen.showMessage(screen, "你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());

        screen.finishActivity();
        assertTrue(screen.isFinishing());
        PostPaid other = Robolectric.buildActivity(PostPaid.class).setup().get();
        // backAction accepts a null view, as a click handler that ignores its argument would.
        other.backAction(null);
        assertTrue(other.isFinishing());
    }

    /**
     * A single permission keeps the asserts on the requested array simple.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    /** asks for the camera on a new screen; returns the snackbar's text, or null when none shows */
    private String check(LoginActivity screen, int requestCode, BaseActivity.PermissionCallback callback) {
        // The arguments are, in order: the rationale text, the text that points to settings, the
        // request code, the view the snackbar anchors to, and the callback run when access is
        // granted.
        screen.myCheckPermission(CAMERA, "需要相机来扫码", "请在设置中打开相机权限", requestCode,
                screen.findViewById(android.R.id.content), callback);
        // The snackbar is posted, so it exists only after the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = screen.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Each step of the permission test needs a fresh screen so that the last requested permission
     * and the snackbar views start empty.
     */
    private static LoginActivity screen() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void grantedPermissionsCallBack() {
        shadowOf(app()).grantPermissions(CAMERA);
        // The one-element array is a flag the lambda can set, since a lambda cannot assign a local
        // variable.
        boolean[] accepted = {false};
        // A granted permission shows no snackbar and calls the callback directly.
        assertNull(check(screen(), 5, () -> accepted[0] = true));
        assertTrue(accepted[0]);
    }

    @Test
    public void refusedPermissionsExplainThenAskOnceThenOpenSettings() {
        // Any path that reports a grant fails the test, because the camera is never granted here.
        BaseActivity.PermissionCallback never = () -> fail("not granted");
        // with a rationale: a snackbar whose action asks again
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA[0], true);
        LoginActivity screen = screen();
        assertEquals("需要相机来扫码", check(screen, 5, never));
        screen.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // The snackbar action asks again with the same request code that check was given.
        assertEquals(5, shadowOf(screen).getLastRequestedPermission().requestCode);

        // the first refusal without one: ask, and remember it
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA[0], false);
        screen = screen();
        assertNull(check(screen, 6, never));
        assertArrayEquals(CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        assertEquals(6, shadowOf(screen).getLastRequestedPermission().requestCode);
        // The flag key is "notFirstLocPer" plus the request code, so code 6 is stored as
        // notFirstLocPer6 in the "em" preferences. It marks that the direct request has been used
        // up.
        assertTrue(app().getSharedPreferences("em", 0).getBoolean("notFirstLocPer6", false));

        // later: a snackbar whose action opens the app's settings
        screen = screen();
        assertEquals("请在设置中打开相机权限", check(screen, 6, never));
        assertNull(shadowOf(screen).getLastRequestedPermission());
        screen.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent's data is "package:" plus the app's package name, so it opens this
        // app's details page.
        assertEquals("package:" + app().getPackageName(), settings.getDataString());
    }

    @Test
    public void stateBarIsTranslucentAndContentFitsSystemWindows() {
        LoginActivity screen = screen();
        // The content must have a child before setStateBar runs, because the assert reads
        // fitsSystemWindows on child 0 of the content view.
        screen.setContentView(new FrameLayout(screen));
        screen.setStateBar();
        assertNotEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        assertTrue(((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0).getFitsSystemWindows());
    }

    @Test
    public void screensJoinTheStackAndInstallTheCrashHandler() throws Exception {
        // The default handler is process-wide, so it is saved here and restored in finally to keep
        // it from leaking into other tests.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // A recording handler is put in place before any screen is built. The crash handler that
        // the screens install can then pass crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        try {
            ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
            // A second screen is built so the asserts below also show that more screens neither
            // log a crash twice nor hand it on twice.
            Robolectric.buildActivity(PostPaid.class).setup();
            // The stack is a private field of AppManager, so it is read by reflection.
            Field field = AppManager.class.getDeclaredField("activityStack");
            field.setAccessible(true);
            List<?> stack = (List<?>) field.get(AppManager.getAppManager());
            assertTrue(stack.contains(controller.get()));

            RuntimeException crash = new RuntimeException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(Collections.singletonList(crash), handedOn);
            assertEquals(1, ShadowLog.getLogsForTag("CrashHandler").size());

            controller.pause().stop().destroy();
            // Destroying the screen must remove it from the stack.
            assertFalse(stack.contains(controller.get()));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The assert fails when the newest dialog is already closed. The cast fails if that dialog
        // is not an AlertDialog.
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Draining the looper lets whatever the click handler posts run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
