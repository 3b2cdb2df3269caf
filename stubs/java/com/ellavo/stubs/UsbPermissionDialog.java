package com.ellavo.stubs;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for the phone's USB permission dialog: a Robolectric shadow of UsbManager, registered
 * in robolectric.properties, whose requestPermission keeps the PendingIntent the app hands it.
 * UsbModuleStandIn.answerPermission sends the user's answer back through it, as the phone does,
 * with the device and grant extras filled in (an immutable PendingIntent takes none).
 */
@Implements(UsbManager.class)
public class UsbPermissionDialog extends ShadowUsbManager {
    static PendingIntent pending = null;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        // The intent is only kept and nothing is sent, even for a device already allowed, unlike
        // Android, which answers at once then.
        pending = pi;
    }
}
