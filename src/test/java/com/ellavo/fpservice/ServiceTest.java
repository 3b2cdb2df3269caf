/*
 * Drives the app under Robolectric from outside. Each test starts the activity and its service,
 * then checks the buttons, the foreground notification, the listening socket or the JSON replies a
 * WsClient receives. With no USB module attached, the device commands come back with retmsg 0,
 * while opendevice and aboutimage still answer. Text that is not a full command is sent straight
 * back.
 */
package com.ellavo.fpservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;

import com.ellavo.stubs.Phone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;

/** The service and its WebSocket commands with no reader attached: start and stop, Back, the device commands and non-JSON messages. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private MainActivity activity;

    @Before
    public void startApp() {
        activity = Fixtures.startApp();
    }

    /**
     * Phone keeps created services in a static map; clearing it here makes the next test's start
     * build its service anew rather than reuse this one.
     */
    @After
    public void stopApp() {
        Phone.stopServices();
    }

    @Test
    public void startAndStopButtonsRunTheServiceWhoseNotificationOpensItsScreen() throws Exception {
        assertTrue(ForegroundService.serviceIsLive);
        View start = activity.findViewById(R.id.btn_start);
        View stop = activity.findViewById(R.id.btn_stop);
        assertEquals(View.GONE, start.getVisibility());

        // Phone.idle runs the click's queued work and then the stop request, which destroys the
        // service; only after that is serviceIsLive false.
        stop.performClick();
        Phone.idle();
        assertFalse(ForegroundService.serviceIsLive);
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals(View.GONE, stop.getVisibility());
        assertEquals(activity.getString(R.string.server_close), Fixtures.lastStatusLine(activity));

        // Another idle is needed so Phone creates the service from the new start request before a
        // client can connect.
        start.performClick();
        Phone.idle();
        assertTrue(ForegroundService.serviceIsLive);
        WsClient ws = new WsClient();
        ws.send("opendevice", "", "");
        assertEquals(15, ws.reply().getInt("workmsg"));

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification must open NotificationActivity through its content intent;
        // building that activity from the saved intent checks that it lays out a content view.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), open.getComponent().getClassName());
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, open).setup().get();
        assertNotNull(screen.findViewById(android.R.id.content));
    }

    @Test
    public void otherHostsCannotConnect() throws Exception {
        // Connecting and closing a client first waits for the server to listen, since the WsClient
        // constructor retries for up to about five seconds.
        new WsClient().closeBlocking();
        InetAddress external = null;
        // Keeps the last address that is neither loopback nor link-local; the test needs the
        // machine to have one.
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                    external = address;
                }
            }
        }
        assertNotNull(external);
        try (Socket socket = new Socket()) {
            // The server must refuse at once; reaching the 2000 ms timeout raises
            // SocketTimeoutException, which is not caught, so that also fails the test.
            socket.connect(new InetSocketAddress(external, ForegroundService.PORT), 2000);
            fail("connected through " + external);
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void backKeepsTheAppRunning() {
        // onKeyDown must return true for Back instead of finishing the activity, so the service
        // keeps running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
        assertTrue(ForegroundService.serviceIsLive);
    }

    @Test
    public void withoutReaderCommandsSayNoDevice() throws Exception {
        WsClient ws = new WsClient();
        ws.send("opendevice", "", "");
        JSONObject reply = ws.reply();
        assertEquals(15, reply.getInt("workmsg"));
        assertEquals(1, reply.getInt("retmsg"));

        ws.send("aboutimage", "", "");
        reply = ws.reply();
        assertEquals(18, reply.getInt("workmsg"));
        // The logo arrives as base64 of MainActivity.logoimage, whose first two bytes are the JPEG
        // start-of-image marker.
        byte[] logo = Base64.decode(reply.getString("image"), Base64.DEFAULT);
        assertArrayEquals(MainActivity.logoimage, logo);
        assertEquals((byte) 0xFF, logo[0]);
        assertEquals((byte) 0xD8, logo[1]);

        // Each row pairs a command with the workmsg its reply must carry; the command name labels
        // the assertions so a failure names it.
        String[][] noDevice = {{"capture", "1"}, {"enrol", "1"}, {"getname", "20"}, {"getsn", "19"}, {"getcardsn", "48"}};
        for (String[] command : noDevice) {
            ws.send(command[0], "0", "0");
            reply = ws.reply();
            assertEquals(command[0], Integer.parseInt(command[1]), reply.getInt("workmsg"));
            assertEquals(command[0], 0, reply.getInt("retmsg"));
        }
    }

    @Test
    public void messageThatIsNotTheCommandJsonIsEchoed() throws Exception {
        WsClient ws = new WsClient();
        ws.send("hello reader");
        assertEquals("hello reader", ws.next());
        // A JSON message with cmd but no data1 or data2 is also echoed verbatim rather than run as
        // a capture.
        ws.send("{\"cmd\":\"capture\"}");
        assertEquals("{\"cmd\":\"capture\"}", ws.next());
    }
}
