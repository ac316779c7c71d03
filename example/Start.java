/*
 * Brings the app up under Robolectric against a local order server and prints what a user would
 * see: the launcher's order list, the device binding the server recorded after a push client id,
 * and the dialog shown for an order-accepted push that arrives in the foreground. Each step waits
 * with idleUntil, because the app's replies come from background threads and only take effect when
 * the main looper runs.
 */
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltanix.daijia.consumer.szyouyouclient.R;
import com.taltanix.daijia.consumer.szyouyouclient.receiver.PushReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;

import push.PushServiceStub;
import server.ApiServerStub;

import static com.taltanix.daijia.consumer.szyouyouclient.AppState.*;

/**
 * The start: the app here, under Robolectric as Android's host, with the API server and push
 * service stand-ins. Not a test; run it with `mvn -B test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server take any free port; server.port() reports the one it got, and
        // that port goes into api.base, which RetrofitUtils.getBaseUrl reads on each call.
        ApiServerStub server = new ApiServerStub(0, Paths.get("stubs/orders.json"));
        System.setProperty("api.base", "http://127.0.0.1:" + server.port());
        Application app = app();
        // Signed in and agreed, so the launcher has a phone to query orders for and pushes are not
        // ignored as logged-out.
        signIn(true, true);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class comes from the package's launch intent rather than being named, so
        // this follows whatever activity the manifest marks as the launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        // Sets what Utils.isRunningInBackground and Utils.getCurrentActivityName read, so the push
        // below is handled as arriving while the launcher is on top.
        foreground(true);
        top(launcher);
        ListAdapter orders = ((ListView) screen.findViewById(R.id.order_list)).getAdapter();
        // The orders arrive through a post from a background thread, so the count only grows while
        // idleUntil runs the main looper.
        idleUntil(() -> orders.getCount() > 0);
        System.out.println("== " + launcher.getSimpleName() + " shows the orders of " + PHONE + ":");
        for (int i = 0; i < orders.getCount(); i++) {
            System.out.println("   " + orders.getItem(i));
        }

        PushServiceStub push = new PushServiceStub(app, PushReceiver.ACTIVCE_MESSAGE);
        push.sendClientId("cid-0001");
        idleUntil(() -> app.getSharedPreferences("em", 0).getBoolean("bindDevice", false));
        System.out.println("== the server recorded the binding: " + server.bindings);

        push.sendMessage("{\"type\":\"ORDER_ACCEPT\",\"title\":\"司机已接单\",\"description\":\"司机正在赶来\",\"data\":1001}");
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("== the push showed a dialog: "
                + ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText() + " / "
                + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        server.stop();
    }
}
