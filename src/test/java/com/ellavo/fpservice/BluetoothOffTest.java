/*
 * Each test begins in the same state. The setup pairs BtReaderStandIn, saves its address under
 * "device", leaves Bluetooth off and opens MainActivity. It then requires that the app's first
 * request for a result is ACTION_REQUEST_ENABLE with code 2. The tests then answer that request:
 * accepting connects the saved reader and keeps the app open, while refusing shows a toast and
 * finishes. One test also checks that below Android 12 the request is made again after a pause and
 * resume, even with BLUETOOTH_CONNECT denied.
 */
package com.ellavo.fpservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.preference.PreferenceManager;

import com.ellavo.fpdevice.UseManager;
import com.ellavo.stubs.BtReaderStandIn;
import com.ellavo.stubs.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Bluetooth off at start: the app asks to turn it on. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothOffTest {
    /**
     * Kept so a test can drive the lifecycle, as the pause and resume below.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Captured in setup and reused as the key when a test hands back its answer.
     */
    private ShadowActivity.IntentForResult request;

    @Before
    public void startWithBluetoothOff() {
        Phone.grantPermissions();
        Phone.enableBluetooth(false);
        String address = BtReaderStandIn.pair();
        // commit writes synchronously, so the address is stored before the activity is built on
        // the next line.
        PreferenceManager.getDefaultSharedPreferences(Phone.app()).edit().putString("device", address).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Phone.idle();
        request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(2, request.requestCode);
    }

    @After
    public void stopApp() {
        Phone.stopServices();
    }

    @Test
    public void turnedOnStartsTheReaderAndConnectsTheSavedOne() throws Exception {
        // The reader is started before Bluetooth is turned on and the answer is given, so the
        // connect to the saved address has something to reach.
        new BtReaderStandIn().start();
        Phone.enableBluetooth(true);
        // Accepting needs no data intent, hence null.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        Fixtures.waitFor(() -> UseManager.getInstance().IsBluetoothConnected());
        // Accepting must not close the app, unlike refusedLeavesWithToast.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void belowAndroid12TheRequestNeedsNoConnectPermission() {
        // API level R (30) is below S (31), where BLUETOOTH_CONNECT was introduced, so the denial
        // that follows must not stop the request.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        shadowOf(Phone.app()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Drains every recorded request, so the assertion after the resume sees only a new one.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // the requests made at the start
        }
        controller.pause().resume();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void refusedLeavesWithToast() {
        // RESULT_CANCELED is what the app gets when the user refuses to turn Bluetooth on.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
