/*
 * startWithSavedReader prepares each test: it saves the paired address, starts BtReaderStandIn,
 * opens MainActivity and returns only once UseManager reports the link. The first test reads the
 * main screen's status lines for device info, battery and shutdown, then checks the toasts for a
 * lost link and a failed reconnect. It ends with a reconnect through the Bluetooth icon. The
 * second test sends WebSocket commands through WsClient and checks each reply's workmsg, retmsg
 * and payload.
 */
package com.ellavo.fpservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.util.Base64;

import com.ellavo.fpdevice.UseManager;
import com.ellavo.stubs.BtReaderStandIn;
import com.ellavo.stubs.Phone;
import com.ellavo.stubs.Sensor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The Bluetooth reader: its status lines, and capture, enrol, names and card serial over the WebSocket, with the app started with no USB device and the stand-in reader saved. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothReaderTest {
    /**
     * Set by startWithSavedReader; tearDown destroys it, so every test calls that method.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Kept so a test can change what the reader answers, as the battery value below.
     */
    private BtReaderStandIn reader;

    private void startWithSavedReader() throws Exception {
        Phone.grantPermissions();
        Phone.enableBluetooth(true);
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putString("device", BtReaderStandIn.pair()).commit();
        reader = new BtReaderStandIn();
        reader.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Phone.idle();
        // Waits for the link, so commands sent next go to a connected reader.
        waitFor(() -> UseManager.getInstance().IsBluetoothConnected());
    }

    @After
    public void tearDown() {
        controller.destroy();
        Phone.stopServices();
    }

    @Test
    public void statusLinesDeviceInfoLostLinkAndIconReconnect() throws Exception {
        startWithSavedReader();
        MainActivity a = controller.get();
        // The device info only arrives after the link is up, since BluetoothReader asks for it
        // then, so the test waits for one line and checks the others directly.
        waitFor(() -> lines().contains(a.getString(R.string.txt_btdevicever) + BtReaderStandIn.VERSION));
        assertTrue(lines().contains(a.getString(R.string.title_connected_to) + BtReaderStandIn.NAME));
        // The type is shown as eight upper-case hex digits, for example 0x1A becomes "0000001A".
        assertTrue(lines().contains(a.getString(R.string.txt_btdevicetype) + String.format("%08X", BtReaderStandIn.TYPE)));
        assertTrue(lines().contains(a.getString(R.string.txt_btdevicesn) + BtReaderStandIn.SERIAL));
        assertTrue(lines().contains(a.getString(R.string.txt_btdevicesensor) + BtReaderStandIn.SENSOR));

        UseManager.getInstance().getAsyncBluetoothReader().GetDeviceBat();
        // Battery voltage comes in tenths of a volt, so "4.1V" means the reader sent 41.
        waitFor(() -> lines().contains(a.getString(R.string.txt_btbatval) + "4.1V"));
        // With -1 the battery request must end in the error line instead of a voltage.
        reader.battery = -1;
        UseManager.getInstance().getAsyncBluetoothReader().GetDeviceBat();
        waitFor(() -> lines().contains(a.getString(R.string.txt_bterror)));

        // the reader shuts down and so drops the link; connecting again then fails
        UseManager.getInstance().getAsyncBluetoothReader().ShutDownDevice();
        waitFor(() -> a.getString(R.string.title_lost_connected).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(lines().contains(a.getString(R.string.txt_btcloseok)));
        // Tapping the Bluetooth icon asks for a reconnect, which fails because the reader is shut
        // down.
        a.findViewById(R.id.imageView2).performClick();
        waitFor(() -> a.getString(R.string.title_unable_connected).equals(ShadowToast.getTextOfLatestToast()));

        // the reader is switched on again (a new link): tapping the BT icon connects it
        ShadowBluetoothDevice.reset();
        new BtReaderStandIn().start();
        a.findViewById(R.id.imageView2).performClick();
        waitFor(() -> UseManager.getInstance().IsBluetoothConnected());
    }

    @Test
    public void webPageCommandsOnBluetoothReader() throws Exception {
        // The finger and the card are set before the start, so the reader has an image and a card
        // to return.
        Sensor.place(finger());
        Sensor.setCard(new byte[] {0x12, 0x34, 0x56, 0x78, (byte) 0x9A, 0, 0, 1});
        startWithSavedReader();
        WsClient ws = new WsClient();

        // A capture answers twice: first workmsg 7 carrying a PNG image, then workmsg 5 carrying
        // the 512-byte template.
        ws.send("capture", "0", "0");
        JSONObject r = ws.reply();
        assertEquals(7, r.getInt("workmsg"));
        byte[] png = Base64.decode(r.getString("image"), Base64.DEFAULT);
        // Checking the height shows the image decoded at the reader's own size.
        assertEquals(BtReaderStandIn.HEIGHT, ImageIO.read(new ByteArrayInputStream(png)).getHeight());
        r = ws.reply();
        assertEquals(5, r.getInt("workmsg"));
        assertEquals(1, r.getInt("retmsg"));
        assertEquals(512, Base64.decode(r.getString("data1"), Base64.DEFAULT).length);

        ws.send("enrol", "0", "0");
        assertEquals(7, ws.reply().getInt("workmsg"));
        r = ws.reply();
        assertEquals(6, r.getInt("workmsg"));
        assertEquals(1, r.getInt("retmsg"));

        ws.send("getsn", "", "");
        // getsn is expected to answer with BtReaderStandIn.NAME in the image field, and getname
        // with a fixed string.
        assertEquals(BtReaderStandIn.NAME, ws.reply().getString("image"));
        ws.send("getname", "", "");
        assertEquals("LRB1011", ws.reply().getString("image"));

        ws.send("getcardsn", "", "");
        r = ws.reply();
        assertEquals(1, r.getInt("retmsg"));
        assertEquals("123456789A000001", r.getString("data1"));
        // With no card present, the same request must report retmsg 0.
        Sensor.setCard(null);
        ws.send("getcardsn", "", "");
        assertEquals(0, ws.reply().getInt("retmsg"));
        ws.closeBlocking();
    }

    private List<String> lines() {
        return Fixtures.statusLines(controller.get());
    }

    private static void waitFor(BooleanSupplier condition) {
        Fixtures.waitFor(condition);
    }

    private static BufferedImage finger() {
        // A fixed seed with no shift or turn, so every run presses the same 256 by 288 finger.
        return Fixtures.finger(256, 288, 1, 0, 0, 0);
    }
}
