package com.ellavo.stubs;

import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ellavo.fpservice.ForegroundService;
import com.ellavo.fpservice.MainActivity;
import com.ellavo.fpservice.R;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The start: stands in for the phone that runs the app. Under Robolectric it grants the runtime
 * permissions, turns Bluetooth on, pairs the Bluetooth reader stand-in, attaches the USB module
 * stand-in (argument "nousb" leaves it out and saves the Bluetooth stand-in as the picked
 * reader), opens MainActivity, creates the services the app starts, runs the main looper, prints
 * each new status line of the main screen and reads console lines: finger FILE, lift, card HEX,
 * card, quit. Run by: mvn -q test-compile exec:exec@start [-Dhost.args=nousb]
 */
public class ReaderHost {
    public static void main(String[] args) {
        // Run is loaded again in Robolectric's sandbox: the setting goes to it as a system property
        for (String arg : args) {
            if (arg.equals("nousb")) {
                System.setProperty("readerhost.nousb", "true");
            }
        }
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @org.junit.Test
        public void runApp() throws Exception {
            Phone.grantPermissions();
            Phone.enableBluetooth(true);
            String btAddress = BtReaderStandIn.pair();
            new BtReaderStandIn().start();
            if (!Boolean.getBoolean("readerhost.nousb")) {
                UsbModuleStandIn.attach(true);
            } else {
                PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putString("device", btAddress).commit();
            }

            LinkedBlockingQueue<String> console = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        console.add(line.trim());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                console.add("quit");
            }, "console");
            reader.setDaemon(true);
            reader.start();

            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            ListView status = controller.get().findViewById(R.id.in);
            System.out.println("WebSocket: ws://127.0.0.1:" + ForegroundService.PORT + "  (console: finger FILE | lift | card HEX | card | quit)");
            int printed = 0;
            while (true) {
                Phone.idle();
                ListAdapter lines = status.getAdapter();
                for (; printed < lines.getCount(); printed++) {
                    System.out.println(lines.getItem(printed));
                }
                String line = console.poll();
                if (line == null) {
                    Phone.sleep(20);
                } else if (line.equals("quit")) {
                    break;
                } else if (line.startsWith("finger ")) {
                    try {
                        Sensor.place(new File(line.substring(7).trim()));
                        System.out.println("> finger on the sensor");
                    } catch (Exception e) {
                        System.out.println("> " + e.getMessage());
                    }
                } else if (line.equals("lift")) {
                    Sensor.lift();
                    System.out.println("> finger lifted");
                } else if (line.startsWith("card ")) {
                    try {
                        Sensor.setCard(hex(line.substring(5).trim()));
                        System.out.println("> card held to the reader");
                    } catch (NumberFormatException e) {
                        System.out.println("> card HEX: a serial in hex digits");
                    }
                } else if (line.equals("card")) {
                    Sensor.setCard(null);
                    System.out.println("> card taken away");
                } else if (!line.isEmpty()) {
                    System.out.println("> finger FILE | lift | card HEX | card | quit");
                }
            }
            Phone.stopServices();
            controller.pause().stop().destroy();
        }
    }

    static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
