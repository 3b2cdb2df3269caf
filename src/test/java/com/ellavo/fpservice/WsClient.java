package com.ellavo.fpservice;

import com.ellavo.stubs.Phone;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.concurrent.LinkedBlockingQueue;

/** A web page's side: a WebSocket client on 127.0.0.1 that keeps the main looper going while it waits. */
class WsClient extends WebSocketClient {
    /**
     * The WebSocket library calls onMessage on its own thread, so the queue must be one that is
     * safe across threads.
     */
    final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();

    WsClient() throws Exception {
        super(new URI("ws://127.0.0.1:" + ForegroundService.PORT));
        // The server may not listen yet. Reconnecting up to 50 times, 100 ms apart, waits about 5
        // s, and the constructor returns even if no attempt opened.
        boolean open = connectBlocking();
        for (int i = 0; !open && i < 50; i++) {
            Thread.sleep(100);
            open = reconnectBlocking();
        }
    }

    void send(String cmd, String data1, String data2) throws JSONException {
        send(new JSONObject().put("cmd", cmd).put("data1", data1).put("data2", data2).toString());
    }

    /** The next message, running the main looper while it waits; fails after 15 s. */
    String next() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            String message = received.poll();
            if (message != null) {
                return message;
            }
            // Under Robolectric the service's replies pass through the main looper, which runs
            // only when driven, so waiting must keep running it.
            Phone.run(20);
        }
        throw new AssertionError("no message from the service");
    }

    /** The next reply, as JSON. */
    JSONObject reply() throws Exception {
        return new JSONObject(next());
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onMessage(String message) {
        // Messages are queued in arrival order, so next() returns them in that order.
        received.add(message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
    }
}
