package com.ellavo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.ellavo.fpcore.FPMatch;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Stand-in for the USB fingerprint module (vendor 0x0483, product 0x5720) that
 * com.ellavo.fpdevice.UsbReader drives as its devtype 2, and for the phone's part in it (plugging
 * it in and out, the user's answer to the permission request through UsbPermissionDialog). A
 * Robolectric shadow of UsbDeviceConnection, registered in robolectric.properties: every bulk
 * transfer goes to the one module. Each exchange is a 31-byte command block ("USBC", tag,
 * length at 8..11 little-endian, direction at 12), the data, and a 13-byte status block ("USBS",
 * tag, residue, status). The data the host writes holds a command package (EF 01, address, pid 1,
 * length, command and parameters, sum); the module answers with a package of pid 7 whose first content byte is the
 * confirmation code, or with raw data (image, template) for the upload commands; after
 * DOWN_CHAR the host's next data is the template itself. It senses through Sensor, makes features
 * with FPMatch.CreateTemplate and matches them with FPMatch.MatchTemplate.
 */
@Implements(UsbDeviceConnection.class)
public class UsbModuleStandIn extends ShadowUsbDeviceConnection {
    private static final int EP_IN = 0x81, EP_OUT = 0x02, PACKET = 512;
    /** Model bytes: card reader, no Bluetooth, sensor type 0x13 (256x360). */
    private static final byte[] MODEL = {0x01, 0x00, 0x13, 0x00};
    private static final byte[] PASSWORD = {0, 0, 0, 0};
    private static final int GET_IMAGE = 0x01, GEN_CHAR = 0x02, MATCH = 0x03, REG_MODULE = 0x05, UP_CHAR = 0x08,
            DOWN_CHAR = 0x09, UP_IMAGE = 0x0A, VFY_PWD = 0x13, GET_IMAGEEX = 0x30, UP_IMAGEEX = 0x31, GEN_CHAREX = 0x32,
            GET_DEVICETYPE = 0x50, READ_CARDSN = 0x52, INIT_SENSOR = 0xD0;
    private static final int OK = 0x00, BAD_PACKAGE = 0x01, NO_FINGER = 0x02, FEW_FEATURES = 0x07,
            MERGE_FAILED = 0x0A, BAD_BUFFER = 0x0B, WRONG_PASSWORD = 0x13, BAD_IMAGE = 0x15, NO_CARD = 0x20;

    private static final Object lock = new Object();
    private static UsbDevice device = null;
    /** The command block being served, null while waiting for one; data bytes still to move. */
    private static byte[] block = null;
    private static int remaining = 0;
    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /** What the module has for the host's next reads. */
    private static byte[] outgoing = new byte[0];
    private static int sent = 0;
    /** Image buffer and the two feature buffers (512 bytes each). */
    private static byte[] image = null;
    private static final byte[][] features = new byte[3][];
    /** The feature buffer the host's next data fills after DOWN_CHAR, 0 for none. */
    private static int downloading = 0;

    /** The module is plugged in (the user has allowed the app to use it, or not yet); it powers up empty. */
    public static UsbDevice attach(boolean permissionGranted) {
        UsbEndpoint in = new UsbEndpoint(EP_IN, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0);
        UsbEndpoint out = new UsbEndpoint(EP_OUT, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0);
        UsbInterface intf = new UsbInterface(0, 0, "fingerprint", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        intf.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration cfg = new UsbConfiguration(1, "module", 0x80, 50);
        cfg.setInterfaces(new Parcelable[]{intf});
        UsbDevice dev = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5720, 0, 0, 0,
                "stand-in", "fingerprint module", "1.00", new UsbConfiguration[]{cfg}, null,
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        synchronized (lock) {
            device = dev;
            block = null;
            downloading = 0;
            image = null;
            Arrays.fill(features, null);
        }
        shadowOf(usbManager()).addOrUpdateUsbDevice(dev, permissionGranted);
        return dev;
    }

    /** Plugging in, as a phone tells it: the device, not yet allowed, and the attach broadcast. */
    public static void plugIn() {
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), attach(false));
    }

    /** Pulling out, as a phone tells it: the device gone and the detach broadcast. */
    public static void unplug() {
        UsbDevice dev;
        synchronized (lock) {
            dev = device;
            device = null;
        }
        shadowOf(usbManager()).removeUsbDevice(dev);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED), dev);
    }

    /**
     * The user's answer to the app's last request for the module: the phone records it and sends
     * it back through the app's PendingIntent.
     */
    public static void answerPermission(boolean granted) {
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, granted);
        Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        try {
            UsbPermissionDialog.pending.send(Phone.app(), 0, answer);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void broadcast(Intent intent, UsbDevice dev) {
        Phone.app().sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, dev));
    }

    private static UsbManager usbManager() {
        return (UsbManager) Phone.app().getSystemService(Context.USB_SERVICE);
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        // The force flag is ignored; only interface 0 can be claimed, and only while the module is
        // plugged in.
        return device != null && intf.getId() == 0;
    }

    @Implementation
    protected void close() {
        // Only the command block in progress is dropped. Android's close releases the connection,
        // but here later transfers still reach the module.
        synchronized (lock) {
            block = null;
        }
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        // The timeout is ignored and every transfer answers at once. Android waits until data
        // moves or the timeout runs out.
        synchronized (lock) {
            if (device == null) {
                return -1;
            }
            return endpoint.getAddress() == EP_OUT ? hostWrites(buffer, offset, length) : hostReads(buffer, offset, length);
        }
    }

    private static boolean dataIn() {
        return (block[12] & 0x80) != 0;
    }

    private static int hostWrites(byte[] b, int off, int len) {
        if (block == null) {
            if (len != 31 || b[off] != 'U' || b[off + 1] != 'S' || b[off + 2] != 'B' || b[off + 3] != 'C') {
                return -1;
            }
            block = Arrays.copyOfRange(b, off, off + 31);
            remaining = (block[8] & 0xFF) | (block[9] & 0xFF) << 8 | (block[10] & 0xFF) << 16 | (block[11] & 0xFF) << 24;
            received.reset();
            return len;
        }
        if (dataIn() || remaining == 0) {
            return -1;
        }
        int n = Math.min(len, remaining);
        received.write(b, off, n);
        remaining -= n;
        if (remaining == 0) {
            if (downloading != 0) {
                features[downloading] = Arrays.copyOf(received.toByteArray(), 512);
                downloading = 0;
            } else {
                command(received.toByteArray());
            }
        }
        return n;
    }

    private static int hostReads(byte[] b, int off, int len) {
        if (block == null || (remaining > 0 && !dataIn())) {
            return -1;
        }
        if (remaining > 0) {
            int n = Math.min(len, remaining);
            for (int i = 0; i < n; i++) {
                b[off + i] = sent < outgoing.length ? outgoing[sent++] : 0;
            }
            remaining -= n;
            return n;
        }
        if (len < 13) {
            return -1;
        }
        byte[] status = {'U', 'S', 'B', 'S', block[4], block[5], block[6], block[7], 0, 0, 0, 0, 0};
        System.arraycopy(status, 0, b, off, 13);
        block = null;
        return 13;
    }

    /** Runs one command package; its answer waits in outgoing for the host's next reads. */
    private static void command(byte[] p) {
        outgoing = new byte[0];
        sent = 0;
        int length = p.length >= 9 ? (p[7] & 0xFF) << 8 | (p[8] & 0xFF) : 0;
        if (length < 3 || p.length < 9 + length || (p[0] & 0xFF) != 0xEF || p[1] != 0x01 || p[6] != 0x01
                || sum(p, length) != ((p[7 + length] & 0xFF) << 8 | (p[8 + length] & 0xFF))) {
            reply(BAD_PACKAGE);
            return;
        }
        int buffer = length > 3 ? p[10] : 0;
        switch (p[9] & 0xFF) {
            case VFY_PWD:
                reply(Arrays.equals(Arrays.copyOfRange(p, 10, 14), PASSWORD) ? OK : WRONG_PASSWORD);
                break;
            case GET_DEVICETYPE:
                reply(OK, MODEL);
                break;
            case GET_IMAGE:
            case GET_IMAGEEX:
                byte[] pixels = Sensor.image(256, p[9] == GET_IMAGE ? 288 : 360);
                if (pixels != null) {
                    image = pixels;
                }
                reply(pixels != null ? OK : NO_FINGER);
                break;
            case UP_IMAGE:
            case UP_IMAGEEX:
                outgoing = image != null ? image : new byte[0];
                break;
            case GEN_CHAR:
            case GEN_CHAREX:
                byte[] template = new byte[512];
                if (buffer != 1 && buffer != 2) {
                    reply(BAD_BUFFER);
                } else if (image == null) {
                    reply(BAD_IMAGE);
                } else if (FPMatch.getInstance().CreateTemplate(image, 256, image.length / 256, template) != 0) {
                    reply(FEW_FEATURES);
                } else {
                    features[buffer] = template;
                    reply(OK);
                }
                break;
            case DOWN_CHAR:
                downloading = buffer == 1 || buffer == 2 ? buffer : 0;
                break;
            case MATCH:
                if (features[1] == null || features[2] == null) {
                    reply(BAD_BUFFER);
                } else {
                    int score = FPMatch.getInstance().MatchTemplate(features[1], features[2]);
                    reply(OK, (byte) (score >> 8), (byte) score);
                }
                break;
            case INIT_SENSOR:
                reply(OK);
                break;
            case REG_MODULE:
                if (features[1] == null || features[2] == null) {
                    reply(MERGE_FAILED);
                    break;
                }
                byte[] merged = Arrays.copyOf(features[1], 512);
                System.arraycopy(features[2], 0, merged, 256, 256);
                features[1] = merged;
                features[2] = merged;
                reply(OK);
                break;
            case UP_CHAR:
                outgoing = buffer == 1 || buffer == 2 ? features[buffer] : null;
                if (outgoing == null) {
                    outgoing = new byte[0];
                }
                break;
            case READ_CARDSN:
                byte[] card = Sensor.card();
                if (card == null) {
                    reply(NO_CARD);
                } else {
                    reply(OK, Arrays.copyOf(card, 5));
                }
                break;
            default:
                reply(BAD_PACKAGE);
        }
    }

    /** The package sum: pid, length and content bytes added as unsigned values. */
    private static int sum(byte[] p, int length) {
        int sum = 0;
        for (int i = 6; i < 7 + length; i++) {
            sum += p[i] & 0xFF;
        }
        return sum & 0xFFFF;
    }

    private static void reply(int code, byte... params) {
        int length = params.length + 3;
        byte[] p = new byte[9 + length];
        p[0] = (byte) 0xEF;
        p[1] = 0x01;
        Arrays.fill(p, 2, 6, (byte) 0xFF);
        p[6] = 0x07;
        p[7] = (byte) (length >> 8);
        p[8] = (byte) length;
        p[9] = (byte) code;
        System.arraycopy(params, 0, p, 10, params.length);
        int sum = sum(p, length);
        p[7 + length] = (byte) (sum >> 8);
        p[8 + length] = (byte) sum;
        outgoing = p;
    }
}
