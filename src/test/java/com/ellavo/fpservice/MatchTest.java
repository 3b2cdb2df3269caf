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

/** ws `match` scores two templates with the matcher, ISO 19794-2 records converted first. */
@RunWith(RobolectricTestRunner.class)
public class MatchTest {

    /** The template that the matcher makes of a press of a finger, as a reader makes it. */
    private static byte[] press(int finger, int dx, int dy, double turn) {
        // The raster bytes go to CreateTemplate as a 256 by 360 image, the same size
        // Fixtures.finger drew. A return of 0 is the success this helper needs.
        byte[] pixels = ((DataBufferByte) Fixtures.finger(256, 360, finger, dx, dy, turn).getRaster().getDataBuffer()).getData();
        // The buffer holds 512 bytes. The two-record test below treats them as two 256-byte
        // records.
        byte[] template = new byte[512];
        assertEquals(0, FPMatch.getInstance().CreateTemplate(pixels, 256, 360, template));
        return template;
    }

    private static int match(WsClient ws, byte[] t1, byte[] t2) throws Exception {
        ws.send("match", Base64.encodeToString(t1, Base64.DEFAULT), Base64.encodeToString(t2, Base64.DEFAULT));
        JSONObject reply = ws.reply();
        // The match reply carries workmsg 9, and its retmsg is the score.
        assertEquals(9, reply.getInt("workmsg"));
        return reply.getInt("retmsg");
    }

    @Test
    public void matchScoresSameFingerHighOtherFingerLow() throws Exception {
        Fixtures.startApp();
        WsClient ws = new WsClient();

        // two presses of one finger: the second moved and turned a little
        byte[] a = press(1, 0, 0, 0);
        byte[] a2 = press(1, 12, -9, 0.08);
        byte[] b = press(2, 0, 0, 0);
        int same = match(ws, a, a2);
        int other = match(ws, a, b);
        assertTrue("same finger " + same, same >= 40);
        assertTrue("other finger " + other, other < 10);
        // Identical templates score 100, while a template cut to 128 bytes scores 0.
        assertEquals(100, match(ws, a, a));
        assertEquals(0, match(ws, Arrays.copyOf(a, 128), a));

        // ISO 19794-2:2005 records are converted back before matching: the same scores
        FPFormat format = FPFormat.getInstance();
        byte[] isoA = format.To_Iso19794_2005(a);
        assertEquals(FPFormat.ISO_19794_2005, format.GetDataType(isoA));
        // A converted pair must score exactly what the raw pair scored.
        assertEquals(same, match(ws, isoA, format.To_Iso19794_2005(a2)));
        assertEquals(other, match(ws, isoA, format.To_Iso19794_2005(b)));

        // the best over a template's two records counts, on either side: here the second matches
        byte[] twoFingers = Arrays.copyOf(b, 512);
        System.arraycopy(a2, 0, twoFingers, 256, 256);
        assertEquals(same, match(ws, twoFingers, a));
        assertEquals(same, match(ws, a, twoFingers));

        ws.close();
        Phone.stopServices();
    }
}
