package com.ellavo.fpservice;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ellavo.stubs.Phone;

import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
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
        // Throws when the list is empty.
        return lines.get(lines.size() - 1);
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    static void waitFor(BooleanSupplier condition) {
        // Wall-clock time, so a slow machine gets the same 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Phone.run(20);
        }
    }

    /**
     * A press of a made-up finger (the same seed, the same finger): the ridges of a loop pattern,
     * about 9 pixels apart, with a ridge ending or a fork at each of 30 points that the seed
     * places, laid on the sensor moved by (dx, dy) pixels and turned by turn radians.
     */
    static BufferedImage finger(int width, int height, int seed, int dx, int dy, double turn) {
        Random random = new Random(seed);
        // Puts the loop centre within 30 pixels of the middle.
        double loopX = (random.nextDouble() - 0.5) * 60, loopY = (random.nextDouble() - 0.5) * 60;
        double[][] points = new double[30][3];
        for (double[] point : points) {
            // Points fall in the central 70% of each side, away from the edges.
            point[0] = (random.nextDouble() - 0.5) * width * 0.7;
            point[1] = (random.nextDouble() - 0.5) * height * 0.7;
            point[2] = random.nextBoolean() ? 1 : -1;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster raster = image.getRaster();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Centred on the sensor, then shifted by (dx, dy).
                double sx = x - width / 2.0 - dx, sy = y - height / 2.0 - dy;
                // Rotated by turn, so the same finger gives the same ridges in a new pose.
                double u = sx * Math.cos(turn) + sy * Math.sin(turn), v = sy * Math.cos(turn) - sx * Math.sin(turn);
                // The vertical scale 0.8 makes the rings ellipses; 2*pi/9 gives one ridge every 9
                // pixels.
                double phase = Math.hypot(u - loopX, (v - loopY) * 0.8) * 2 * Math.PI / 9;
                for (double[] point : points) {
                    // Each point turns the phase by 2*pi around it, adding (+1) or removing (-1) a
                    // ridge there: the ending or fork.
                    phase += point[2] * Math.atan2(v - point[1], u - point[0]);
                }
                // Grey from 28 (ridge centre, cos 1) to 228 (valley).
                raster.setSample(x, y, 0, (int) Math.round(128 - 100 * Math.cos(phase)));
            }
        }
        return image;
    }
}
