/*
 * Checks how a push client id leads to a device binding. PushServiceStub delivers the id, the app
 * sends it with the signed-in phone to the server named by api.base, and a success sets bindDevice
 * in the "em" preferences. The request runs on a background thread and posts its result back, so
 * the tests drive the main looper by hand.
 */
package com.taltanix.daijia.consumer.szyouyouclient.receiver;

import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;

import push.PushServiceStub;
import server.ApiServerStub;

import static com.taltanix.daijia.consumer.szyouyouclient.AppState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BindDeviceTest {

    private ApiServerStub server;
    private PushServiceStub push;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        signIn(true, true);
        prefs = app().getSharedPreferences("em", 0);
        push = new PushServiceStub(app(), PushReceiver.ACTIVCE_MESSAGE);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private void startServer(int port) throws Exception {
        // Port 0 takes any free port; the port actually bound goes into api.base, so later
        // requests reach this server.
        server = new ApiServerStub(port, new File("stubs/orders.json").toPath());
        System.setProperty("api.base", "http://127.0.0.1:" + server.port());
    }

    @Test
    public void clientIdBindsDeviceToSignedInPhone() throws Exception {
        startServer(0);
        push.sendClientId("cid-1");
        idleUntil(() -> prefs.getBoolean("bindDevice", false));

        assertEquals(1, server.bindings.size());
        assertEquals(PHONE, server.bindings.get(0).get("phone"));
        assertEquals("cid-1", server.bindings.get(0).get("cid"));
        // The server keeps the form fields of each binding; deviceType arrives as "3".
        assertEquals("3", server.bindings.get(0).get("deviceType"));
    }

    @Test
    public void boundDeviceRefusalAndUnreachableServer() throws Exception {
        // once bound, a new client id makes no call
        startServer(0);
        prefs.edit().putBoolean("bindDevice", true).commit();
        push.sendClientId("cid-2");
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep gives any background request time to reach the server, and the second idle
        // runs whatever it posted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.bindings.isEmpty());
        server.stop();

        // a server answer with a non-zero code leaves the flag false
        prefs.edit().putBoolean("bindDevice", false).commit();
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int[] calls = {0};
        refusing.createContext("/", exchange -> {
            calls[0]++;
            byte[] body = "{\"code\":1,\"message\":\"refused\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        System.setProperty("api.base", "http://127.0.0.1:" + refusing.getAddress().getPort());
        push.sendClientId("cid-3");
        shadowOf(Looper.getMainLooper()).idle();
        // idle runs the receiver, awaitMainLooperWork waits for the reply to be posted, and the
        // last idle runs it; a single call shows that a refused reply is not retried.
        awaitMainLooperWork();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls[0]);
        refusing.stop(0);
        assertFalse(prefs.getBoolean("bindDevice", false));

        // unreachable: the receiver waits a second without blocking the main thread, tries
        // again, and binds once the server is up
        int port;
        // Opening and closing a socket on port 0 yields a port with nothing listening, so the
        // first attempt fails to connect.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("api.base", "http://127.0.0.1:" + port);
        push.sendClientId("cid-4");
        shadowOf(Looper.getMainLooper()).idle();
        awaitMainLooperWork(); // the failure
        long failing = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
        // Handling the failure returns well within the one-second wait, so the retry is scheduled
        // on the looper rather than slept on the main thread.
        assertTrue(System.currentTimeMillis() - failing < 500);
        startServer(port);
        // 999 ms of looper time stays just short of the delay; the sleep and idle let any early
        // request land, and the empty bindings show that none was sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.bindings.isEmpty());
        // The final millisecond reaches the delayed retry, which now finds the server listening on
        // that port.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        idleUntil(() -> prefs.getBoolean("bindDevice", false));
        assertEquals("cid-4", server.bindings.get(0).get("cid"));
    }
}
