/*
 * Stand-in for the push service, whose SDK and servers can't be had here: it sends the app the two
 * broadcasts that the push service sends, to the action that the manifest gives PushReceiver.
 */
package push;

import android.content.Context;
import android.content.Intent;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PushServiceStub {

    private final Context context;
    private final String action;

    public PushServiceStub(Context context, String action) {
        this.context = context;
        this.action = action;
    }

    /** the client id that the push service gives this device */
    public void sendClientId(String clientId) {
        send(new Intent(action).putExtra("action", 10002).putExtra("clientid", clientId));
    }

    /** a pass-through message: the JSON of a PushMessage */
    public void sendMessage(String json) {
        send(new Intent(action).putExtra("action", 10001).putExtra("payload", json.getBytes(UTF_8)));
    }

    private void send(Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }
}
