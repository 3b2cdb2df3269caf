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
import org.robolectric.RobolectricTestRunner;

import java.awt.image.DataBufferByte;
import java.util.Arrays;

/** Job L: ws `match` scores two templates with the matcher, ISO 19794-2 records converted first. */
@RunWith(RobolectricTestRunner.class)
public class MatchTest {

    /** The template of a finger image made by the matcher, as a reader makes it. */
    private static byte[] finger(int cx, int cy, int step) {
        byte[] pixels = ((DataBufferByte) Fixtures.finger(256, 360, cx, cy, step).getRaster().getDataBuffer()).getData();
        byte[] template = new byte[512];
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
        Fixtures.startApp();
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
