package com.ellavo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.ellavo.fpcore.FPMatch;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Bluetooth fingerprint reader: the remote end of the RFCOMM serial-port link
 * that com.ellavo.fpdevice.BluetoothReader opens under Robolectric. Robolectric hands out one
 * socket for every device and UUID, so this reader takes the same one, reads the app's frames
 * from its output sink and writes its replies into its input feeder, in BluetoothReader's
 * framing (see that class). It senses what Sensor holds: images go four bits a pixel, and
 * templates come from the matcher over the image as sent. Needs BLUETOOTH_CONNECT granted.
 */
public final class BtReaderStandIn extends Thread {
    public static final String NAME = "BT Fingerprint Reader";
    public static final String ADDRESS = "00:11:22:AA:BB:CC";
    public static final String SERIAL = "BT0001234";
    public static final int TYPE = 0x00020113;
    public static final int SENSOR = 1;
    public static final int VERSION = 12;
    public static final int WIDTH = 256;
    public static final int HEIGHT = 288;
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int START = 0xA5;
    private static final long FINGER_WAIT_MS = 10000;

    /** Battery voltage in tenths of a volt; below 0 the reader cannot read it. */
    public volatile int battery = 41;

    private final DataInputStream in;
    private final OutputStream out;

    /** Adds the reader to the phone's paired devices; returns its address. */
    public static String pair() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return ADDRESS;
    }

    public BtReaderStandIn() throws IOException {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(SPP_UUID);
        in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        out = shadowOf(socket).getInputStreamFeeder();
        setDaemon(true);
    }

    /** Drops the link: closes the reader's end, so the app reads the end of the stream. */
    public void drop() {
        try {
            out.close();
        } catch (IOException e) {
            // already closed
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                while (in.readUnsignedByte() != START) {
                }
                int code = in.readUnsignedByte();
                int len = in.readUnsignedShort();
                byte[] payload = new byte[len];
                in.readFully(payload);
                int sum = code + (len >> 8) + (len & 0xFF);
                for (byte b : payload) {
                    sum += b;
                }
                if ((byte) sum == in.readByte()) {
                    answer(code);
                }
            }
        } catch (IOException e) {
            // the link is gone
        }
    }

    private void answer(int code) throws IOException {
        switch (code) {
            case 18:
                ByteArrayOutputStream info = new ByteArrayOutputStream();
                info.write(new byte[] {(byte) (TYPE >> 24), (byte) (TYPE >> 16), (byte) (TYPE >> 8), (byte) TYPE,
                        SENSOR, VERSION});
                info.write(SERIAL.getBytes(StandardCharsets.US_ASCII));
                reply(18, 1, info.toByteArray());
                break;
            case 16:
                reply(16, 1, SERIAL.getBytes(StandardCharsets.US_ASCII));
                break;
            case 33:
                reply(33, battery < 0 ? 0 : 1, battery < 0 ? new byte[0] : new byte[] {(byte) battery});
                break;
            case 35:
                reply(35, 1, new byte[0]);
                drop(); // switched off
                break;
            case 64:
                byte[] card = Sensor.card();
                reply(64, card == null ? 0 : 1, card == null ? new byte[0] : Arrays.copyOf(card, 8));
                break;
            case 50: // image, then its template
                byte[] packed = press();
                reply(50, packed == null ? 0 : 1, packed == null ? new byte[0] : packed);
                if (packed != null) {
                    byte[] template = template(packed);
                    reply(51, template == null ? 0 : 1, template == null ? new byte[0] : template);
                }
                break;
            case 7: // enrol: one press gives both records
            case 8:
                byte[] image = press();
                byte[] template = image == null ? null : template(image);
                if (template != null && code == 7) {
                    System.arraycopy(template, 0, template, 256, 256);
                }
                reply(code, template == null ? 0 : 1, template == null ? new byte[0] : template);
                break;
            default:
                reply(code, 0, new byte[0]);
                break;
        }
    }

    /** Waits (bounded) for a finger; its image four bits a pixel, high nibble first, or null. */
    private static byte[] press() {
        long end = System.currentTimeMillis() + FINGER_WAIT_MS;
        while (!Sensor.hasFinger() && System.currentTimeMillis() < end) {
            Phone.sleep(50);
        }
        byte[] grey = Sensor.image(WIDTH, HEIGHT);
        if (grey == null) {
            return null;
        }
        byte[] packed = new byte[WIDTH * HEIGHT / 2];
        for (int i = 0; i < packed.length; i++) {
            packed[i] = (byte) ((grey[2 * i] & 0xF0) | ((grey[2 * i + 1] & 0xF0) >> 4));
        }
        return packed;
    }

    /** The matcher's template of the image as sent (each four-bit pixel spread over 0..255). */
    private static byte[] template(byte[] packed) {
        byte[] image = new byte[WIDTH * HEIGHT];
        for (int i = 0; i < image.length; i++) {
            int v = (i % 2 == 0) ? (packed[i / 2] >> 4) & 0x0F : packed[i / 2] & 0x0F;
            image[i] = (byte) (v * 17);
        }
        byte[] template = new byte[512];
        return FPMatch.getInstance().CreateTemplate(image, WIDTH, HEIGHT, template) == 0 ? template : null;
    }

    private void reply(int code, int status, byte[] data) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(new byte[] {(byte) START, (byte) code, (byte) (data.length >> 8), (byte) data.length, (byte) status});
        frame.write(data);
        int sum = code + (data.length >> 8) + (data.length & 0xFF) + status;
        for (byte b : data) {
            sum += b;
        }
        frame.write(sum);
        out.write(frame.toByteArray());
        out.flush();
    }
}
