package com.ellavo.fpservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.ellavo.fpcore.FPFormat;
import com.ellavo.fpcore.FPMatch;
import com.ellavo.stubs.Phone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.Arrays;

/** Job L: ws `match` scores two templates with the matcher, ISO 19794-2 records converted first. */
@RunWith(RobolectricTestRunner.class)
public class MatchTest {

    /** A whorl-like finger: dark elliptic ridges round (cx, cy), step pixels apart, as a 256x360 template. */
    private static byte[] finger(int cx, int cy, int step) {
        BufferedImage image = new BufferedImage(256, 360, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 256, 360);
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(step / 2f));
        for (int r = step; r < 500; r += step) {
            g.drawOval(cx - r, cy - r * 5 / 4, 2 * r, r * 5 / 2);
        }
        g.dispose();
        byte[] template = new byte[512];
        byte[] pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        assertEquals(0, FPMatch.getInstance().CreateTemplate(pixels, 256, 360, template));
        return template;
    }

    private static int match(WsClient ws, byte[] t1, byte[] t2) throws Exception {
        ws.send("match", Base64.encodeToString(t1, Base64.DEFAULT), Base64.encodeToString(t2, Base64.DEFAULT));
        JSONObject reply = ws.reply();
        assertEquals(9, reply.getInt("workmsg"));
        return reply.getInt("retmsg");
    }

    @Test
    public void matchScoresSameFingerHighOtherFingerLow() throws Exception {
        Phone.grantPermissions();
        Phone.enableBluetooth(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        Phone.idle();
        WsClient ws = new WsClient();

        byte[] a = finger(128, 180, 10);
        byte[] b = finger(100, 200, 12);
        int same = match(ws, a, finger(128, 180, 10));
        int other = match(ws, a, b);
        assertTrue("same finger " + same, same >= 80);
        assertTrue("other finger " + other, other < 30);
        assertEquals(0, match(ws, Arrays.copyOf(a, 128), a));

        // ISO 19794-2:2005 records are converted back before matching: the same scores
        FPFormat format = FPFormat.getInstance();
        byte[] isoA = format.To_Iso19794_2005(a);
        assertEquals(FPFormat.ISO_19794_2005, format.GetDataType(isoA));
        assertEquals(same, match(ws, isoA, isoA));
        assertEquals(other, match(ws, isoA, format.To_Iso19794_2005(b)));

        // an enrolled template holds both presses: a capture of either one matches it
        byte[] press2 = finger(136, 172, 10);
        byte[] enrolled = Arrays.copyOf(a, 512);
        System.arraycopy(press2, 0, enrolled, 256, 256);
        assertTrue(match(ws, enrolled, a) >= 80);
        assertTrue(match(ws, press2, enrolled) >= 80);
        assertTrue(match(ws, a, press2) < 30);

        ws.close();
        Phone.stopServices();
    }
}
