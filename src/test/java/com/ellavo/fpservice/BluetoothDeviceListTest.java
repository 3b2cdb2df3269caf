/*
 * The test runs the whole pick in one pass. It pairs BtReaderStandIn and starts the app, then
 * opens the picker from the menu. Because the picker is not launched for real, the test builds it
 * from the recorded intent. It then checks both lists, taps the paired entry and passes the result
 * back to MainActivity by hand. Finally it waits for UseManager to report a link and checks that
 * the address was saved under "device".
 */
package com.ellavo.fpservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.ellavo.fpdevice.UseManager;
import com.ellavo.stubs.BtReaderStandIn;
import com.ellavo.stubs.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Menu "link Bluetooth reader": pick a reader, connect it and save it for the next start. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceListTest {
    @After
    public void stopApp() {
        // Runs even when the test fails, so the next test starts without this one's services.
        Phone.stopServices();
    }

    @Test
    public void pickedReaderIsConnectedAndSaved() throws Exception {
        Phone.grantPermissions();
        Phone.enableBluetooth(true);
        String address = BtReaderStandIn.pair();
        // Started before the pick, so the connect that follows the result has a reader to answer
        // it.
        new BtReaderStandIn().start();
        MainActivity main = Fixtures.startApp();

        shadowOf(main).clickMenuItem(R.id.action_linkbtdev);
        // Robolectric records activities started for a result instead of launching them, hence the
        // explicit build on the next lines from request.intent.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothDeviceListActivity.class.getName(), request.intent.getComponent().getClassName());
        BluetoothDeviceListActivity list = Robolectric.buildActivity(BluetoothDeviceListActivity.class, request.intent).setup().get();
        // The picker's onCreate must have started a scan.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        ListView paired = list.findViewById(R.id.paired_devices);
        assertEquals(BtReaderStandIn.NAME + "\n" + address, paired.getAdapter().getItem(0));
        // This device is not bonded, so the receiver adds it to new_devices rather than skipping
        // it.
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(found).setName("Other reader");
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        Phone.idle();
        ListView others = list.findViewById(R.id.new_devices);
        assertEquals("Other reader\n00:11:22:33:44:55", others.getAdapter().getItem(0));

        // The paired entry is tapped, not the found one, so the returned address is the reader's
        // own.
        shadowOf(paired).performItemClick(0);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The original request intent is passed so MainActivity can match the result to its
        // request.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());

        // The link is opened on a connect thread, so this polls the main looper for up to 10 s.
        Fixtures.waitFor(() -> UseManager.getInstance().IsBluetoothConnected());
        // This saved address is what BluetoothOffTest and BluetoothReaderTest preset to get a
        // connect at start.
        assertEquals(address, PreferenceManager.getDefaultSharedPreferences(main).getString("device", ""));
    }
}
