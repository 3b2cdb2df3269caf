package com.ellavo.fpservice;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ellavo.stubs.Phone;

import org.robolectric.Robolectric;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests share: the app started as the phone starts it, its status lines, waits, fingers. */
final class Fixtures {
    private Fixtures() {
    }

    /** Permissions granted and Bluetooth on, MainActivity opened and the services it asks for run. */
    static MainActivity startApp() {
        Phone.grantPermissions();
        Phone.enableBluetooth(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.idle();
        return activity;
    }

    /** The main screen's status list. */
    static List<String> statusLines(Activity activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.in)).getAdapter();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            lines.add((String) adapter.getItem(i));
        }
        return lines;
    }

    static String lastStatusLine(Activity activity) {
        List<String> lines = statusLines(activity);
        return lines.get(lines.size() - 1);
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Phone.run(20);
        }
    }

    /** A whorl-like finger: dark elliptic ridges round (cx, cy), step pixels apart, on white. */
    static BufferedImage finger(int width, int height, int cx, int cy, int step) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(step / 2f));
        for (int r = step; r < 500; r += step) {
            g.drawOval(cx - r, cy - r * 5 / 4, 2 * r, r * 5 / 2);
        }
        g.dispose();
        return image;
    }
}
