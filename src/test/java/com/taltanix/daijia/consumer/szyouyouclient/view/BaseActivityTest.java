package com.taltanix.daijia.consumer.szyouyouclient.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.taltanix.daijia.consumer.szyouyouclient.receiver.PushReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import push.PushServiceStub;

import static com.taltanix.daijia.consumer.szyouyouclient.AppState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void pushReachesStartedScreenAsDialog() {
        signIn(true, true);
        foreground(true);
        top(LoginActivity.class);
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();

        new PushServiceStub(app(), PushReceiver.ACTIVCE_MESSAGE)
                .sendMessage("{\"type\":\"ORDER_ACCEPT\",\"title\":\"接单\",\"description\":\"司机已出发\",\"data\":42}");
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = latestAlert();
        assertEquals("接单", text(dialog, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals("司机已出发", text(dialog, android.R.id.message));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(OrderDetailRunning.class.getName(), next.getComponent().getClassName());
        assertEquals(42L, next.getLongExtra("orderId", 0));
    }

    static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
