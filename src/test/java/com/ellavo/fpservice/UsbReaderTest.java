/*
 * Runs the app with a USB module attached, plugged in or opened by a tap through UsbModuleStandIn,
 * with Sensor holding the finger image and the card. It checks the status lines, the USB icon's
 * tint and the WebSocket replies. Most tests that need a working reader go through openWithFinger.
 * The reader state lives in the UseManager singleton and in Sensor, which persist across tests, so
 * stopApp resets both. Three tests call UseManager or UsbReader directly: one matches inside the
 * module, one rebuilds the work thread, and one has a UsbReader post its link state to a handler.
 */
package com.ellavo.fpservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.widget.ImageView;

import com.ellavo.fpdevice.AsyncUsbReader;
import com.ellavo.fpdevice.UsbReader;
import com.ellavo.fpdevice.UseManager;
import com.ellavo.stubs.Phone;
import com.ellavo.stubs.Sensor;
import com.ellavo.stubs.UsbModuleStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** The USB module: opening it at start, on a tap and on plugging in, and capture, enrol and card serial over the WebSocket. */
@RunWith(RobolectricTestRunner.class)
public class UsbReaderTest {
    private MainActivity activity;

    private void startApp() {
        activity = Fixtures.startApp();
    }

    /**
     * Closing the device and clearing the finger and the card keeps this test's reader state out
     * of the next test.
     */
    @After
    public void stopApp() {
        Phone.stopServices();
        UseManager.getInstance().CloseDevice();
        Sensor.lift();
        Sensor.setCard(null);
    }

    @Test
    public void startOpensTheAttachedModule() {
        UsbModuleStandIn.attach(true);
        startApp();
        assertTrue(lines().contains(activity.getString(R.string.server_start)));
        assertTrue(lines().contains(activity.getString(R.string.txt_opendeviceok)));
        // A null colour filter marks the USB icon as opened; after a failed open, as in the next
        // test, it carries a filter.
        assertNull(((ImageView) activity.findViewById(R.id.imageView1)).getColorFilter());
        assertTrue(ForegroundService.serviceIsLive);
    }

    @Test
    public void tappingTheUsbIconOpensTheModule() {
        startApp();
        assertTrue(lines().contains(activity.getString(R.string.txt_opendevicefail)));
        assertNotNull(((ImageView) activity.findViewById(R.id.imageView1)).getColorFilter());
        UsbModuleStandIn.attach(true);
        activity.findViewById(R.id.imageView1).performClick();
        assertEquals(activity.getString(R.string.txt_opendeviceok), lastLine());
        assertNull(((ImageView) activity.findViewById(R.id.imageView1)).getColorFilter());
    }

    @Test
    public void plugInAsksPermissionAndOpensOnlyWhenGranted() {
        startApp();
        // Each step is an action and the status line it must leave last: 0 unplugs, 1 plugs in, 2
        // denies and 3 grants permission. So the first plug-in asks, a denial fails to open, only
        // the granted second plug-in opens the module, and each unplug logs a close.
        int[][] steps = {{1, R.string.txt_requestpermission}, {2, R.string.txt_opendevicefail}, {0, R.string.txt_closedevice},
                {1, R.string.txt_requestpermission}, {3, R.string.txt_opendeviceok}, {0, R.string.txt_closedevice}};
        for (int[] step : steps) {
            if (step[0] == 0) {
                UsbModuleStandIn.unplug();
            } else if (step[0] == 1) {
                UsbModuleStandIn.plugIn();
            } else {
                UsbModuleStandIn.answerPermission(step[0] == 3);
            }
            // Idling runs the broadcasts and handlers the action queued before the last status
            // line is read.
            Phone.idle();
            assertEquals(activity.getString(step[1]), lastLine());
        }
    }

    @Test
    public void captureSendsTheImageThenTheTemplate() throws Exception {
        WsClient ws = openWithFinger();
        // Connected before the capture so that it would have queued any capture reply sent to
        // every page.
        WsClient other = new WsClient();
        ws.send("capture", "0", "0");
        JSONObject image = ws.reply();
        assertEquals(7, image.getInt("workmsg"));
        ByteBuffer png = ByteBuffer.wrap(Base64.decode(image.getString("image"), Base64.DEFAULT));
        // 0x89504E47 is the PNG signature; bytes 16 and 20 hold the IHDR width and height, 256 by
        // 360, as Fixtures.finger drew the image.
        assertEquals(0x89504E47, png.getInt(0));
        assertEquals(256, png.getInt(16));
        assertEquals(360, png.getInt(20));
        JSONObject template = ws.reply();
        assertEquals(5, template.getInt("workmsg"));
        assertEquals(1, template.getInt("retmsg"));
        assertEquals(512, Base64.decode(template.getString("data1"), Base64.DEFAULT).length);

        // data1 1: red tones; data2 1: light pixels see-through (the grey capture above is opaque)
        BufferedImage grey = ImageIO.read(new ByteArrayInputStream(png.array()));
        ws.send("capture", "1", "1");
        BufferedImage red = ImageIO.read(new ByteArrayInputStream(Base64.decode(ws.reply().getString("image"), Base64.DEFAULT)));
        assertEquals(5, ws.reply().getInt("workmsg"));
        boolean seeThrough = false;
        // Along row 100, the grey capture is opaque with equal red and blue, the red capture has
        // full red in every pixel, and at least one of its pixels has alpha under 0xFF.
        for (int x = 0; x < 256; x++) {
            int g = grey.getRGB(x, 100);
            assertEquals(0xFF, g >>> 24);
            assertEquals(g & 0xFF, (g >> 16) & 0xFF);
            assertEquals(0xFF, (red.getRGB(x, 100) >> 16) & 0xFF);
            seeThrough |= (red.getRGB(x, 100) >>> 24) < 0xFF;
        }
        assertTrue(seeThrough);

        // another page connected meanwhile gets only the answers to its own requests
        other.send("opendevice", "", "");
        // The other client's first queued message must be this 15; a capture reply reaching it
        // would have come first and failed the check.
        assertEquals(15, other.reply().getInt("workmsg"));
    }

    @Test
    public void enrolMergesTwoPresses() throws Exception {
        WsClient ws = openWithFinger();
        ws.send("enrol", "0", "0");
        // The expected order is 3 for the first press, then 7 and 2 once the finger is lifted,
        // then 7 and 6 after a press shifted by 6 pixels is placed.
        assertEquals(3, ws.reply().getInt("workmsg"));
        Sensor.lift();
        assertEquals(7, ws.reply().getInt("workmsg"));
        assertEquals(2, ws.reply().getInt("workmsg"));
        Sensor.place(finger(6));
        assertEquals(7, ws.reply().getInt("workmsg"));
        JSONObject enrolled = ws.reply();
        assertEquals(6, enrolled.getInt("workmsg"));
        assertEquals(1, enrolled.getInt("retmsg"));
        byte[] template = Base64.decode(enrolled.getString("data1"), Base64.DEFAULT);
        assertEquals(512, template.length);
        // Both 256-byte halves of the 512-byte template must be non-zero, so neither record is
        // left empty.
        assertFalse(Arrays.equals(new byte[256], Arrays.copyOf(template, 256)));
        assertFalse(Arrays.equals(new byte[256], Arrays.copyOfRange(template, 256, 512)));

        // a third press of that finger, moved and turned, matches the enrolled template
        Sensor.place(Fixtures.finger(256, 360, 1, -10, 8, -0.05));
        ws.send("capture", "0", "0");
        assertEquals(7, ws.reply().getInt("workmsg"));
        String capture = ws.reply().getString("data1");
        ws.send("match", enrolled.getString("data1"), capture);
        // 40 is the same-finger threshold MatchTest uses; the enrolled template is matched against
        // a fresh capture of finger 1 moved by -10 and 8 and turned by -0.05.
        assertTrue(ws.reply().getInt("retmsg") >= 40);
    }

    @Test
    public void cardSerialComesFromTheModule() throws Exception {
        WsClient ws = openWithFinger();
        // Five card bytes come back as 16 hex digits, the serial padded with zero bytes to eight.
        Sensor.setCard(new byte[]{0x12, 0x34, 0x56, 0x78, (byte) 0x9A});
        ws.send("getcardsn", "0", "0");
        JSONObject card = ws.reply();
        assertEquals(48, card.getInt("workmsg"));
        assertEquals(1, card.getInt("retmsg"));
        assertEquals("123456789A000000", card.getString("data1"));
        Sensor.setCard(null);
        ws.send("getcardsn", "0", "0");
        assertEquals(0, ws.reply().getInt("retmsg"));
    }

    @Test
    public void moduleTakesHighCommandBytesAndShortTemplates() throws Exception {
        WsClient ws = openWithFinger();
        ws.send("capture", "0", "0");
        assertEquals(7, ws.reply().getInt("workmsg"));
        // Only the first 256 bytes of the captured template are kept, and 256 is the length passed
        // for both sides.
        byte[] template = Arrays.copyOf(Base64.decode(ws.reply().getString("data1"), Base64.DEFAULT), 256);
        UsbReader reader = UseManager.getInstance().getAsyncUsbReader().usbReader;
        assertEquals(1, reader.InitSensor());
        // A record matched against itself in the module scores 100, as the service's match of a
        // template with itself does in MatchTest.
        assertEquals(100, reader.MatchTemplateInModule(template, 256, template, 256));
    }

    @Test
    public void workThreadIsBuiltAgainAfterClosing() {
        UsbModuleStandIn.attach(true);
        startApp();
        // Closing both the device and the work thread before OpenDevice checks that a fresh open
        // still delivers an image to the listener.
        UseManager.getInstance().CloseDevice();
        UseManager.getInstance().closeWorkThread();
        UseManager manager = UseManager.getInstance();
        assertEquals(0, manager.OpenDevice(activity));
        Sensor.place(finger(0));
        // A one-element array lets the anonymous listener set the flag that waitFor polls.
        boolean[] got = {false};
        manager.getAsyncUsbReader().setOnGetImageListener(new AsyncUsbReader.OnGetImageListener() {
            @Override
            public void onGetImageFail() {
            }

            @Override
            public void onGetImageSuccess() {
                got[0] = true;
            }
        });
        manager.getAsyncUsbReader().GetImage();
        Fixtures.waitFor(() -> got[0]);
    }

    @Test
    public void readerOwnPermissionRequestPostsTheLinkState() {
        List<Integer> states = new ArrayList<>();
        UsbReader reader = new UsbReader();
        reader.SetContextHandler(Robolectric.buildActivity(Activity.class).setup().get(), new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Packs each message as what times ten plus arg1, so one integer records both.
                states.add(msg.what * 10 + msg.arg1);
            }
        });
        reader.ResumeRegister();
        UsbModuleStandIn.attach(true);
        reader.requestPermission();
        Phone.idle();
        assertEquals(Arrays.asList(10), states); // message 1, link state 0: opened
        reader.CloseDevice();
        // After attach(false), the second 10 is expected only once answerPermission(true) has been
        // given and the looper idled.
        UsbModuleStandIn.attach(false);
        reader.requestPermission();
        UsbModuleStandIn.answerPermission(true);
        Phone.idle();
        assertEquals(Arrays.asList(10, 10), states);
        reader.CloseDevice();
        reader.PauseUnRegister();
    }

    private WsClient openWithFinger() throws Exception {
        // Attaching before startApp lets the start open the module, and finger(0) is placed before
        // connecting so the first capture finds a finger waiting.
        UsbModuleStandIn.attach(true);
        startApp();
        Sensor.place(finger(0));
        return new WsClient();
    }

    private List<String> lines() {
        return Fixtures.statusLines(activity);
    }

    private String lastLine() {
        return Fixtures.lastStatusLine(activity);
    }

    /**
     * Finger 1 drawn at 256 by 360, moved by shift along the first offset only and not turned.
     */
    private static BufferedImage finger(int shift) {
        return Fixtures.finger(256, 360, 1, shift, 0, 0);
    }
}
