/*
 * Both lists are filled as strings of the form "name\naddress", and one click listener serves
 * both. Paired devices are read once in onCreate, while devices found by the scan arrive later as
 * ACTION_FOUND broadcasts to mReceiver, which adds them to the second list. The receiver is
 * registered and discovery is started in onCreate. Both are undone in onDestroy, and discovery is
 * also cancelled on a tap.
 */
package com.ellavo.fpservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lists the paired Bluetooth devices and those a discovery scan finds while it is open. A tap
 * ends it with RESULT_OK and the device's address in EXTRA_DEVICE_ADDRESS; Back cancels.
 */
@SuppressLint("MissingPermission")
public class BluetoothDeviceListActivity extends AppCompatActivity {
    /**
     * Key the caller reads from the result intent; its value is the 17-character address taken
     * from the tapped entry.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter mBtAdapter;
    /**
     * Kept as a field, unlike the paired adapter, because mReceiver adds to it after onCreate
     * returns.
     */
    private ArrayAdapter<String> mNewDevicesArrayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        // Set first, so any exit before a tap reports cancelled; onItemClick replaces it with
        // RESULT_OK.
        setResult(Activity.RESULT_CANCELED);

        ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<>(this, R.layout.message);
        mNewDevicesArrayAdapter = new ArrayAdapter<>(this, R.layout.message);

        ListView pairedListView = findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);

        ListView newDevicesListView = findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        // Registered before startDiscovery below, so no device found by the scan can arrive before
        // the receiver is listening.
        registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
            pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
        }
        // The scan runs in the background; what it finds comes back only through mReceiver.
        mBtAdapter.startDiscovery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBtAdapter != null) {
            // Discovery is an adapter-wide scan that keeps running after the activity is gone
            // unless cancelled.
            mBtAdapter.cancelDiscovery();
        }
        unregisterReceiver(mReceiver);
    }

    private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, android.view.View v, int position, long id) {
            // Stopped before returning, because a running scan slows the connection the caller is
            // about to open.
            mBtAdapter.cancelDiscovery();
            // Each entry is "name\naddress": the address is its last 17 characters
            String info = (String) av.getItemAtPosition(position);
            // For example "Reader\n00:11:22:33:44:55" yields "00:11:22:33:44:55"; names that
            // contain newlines do not matter, since the cut counts from the end.
            String address = info.substring(info.length() - 17);

            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices are skipped because onCreate already listed them, and a broadcast
                // without a device is ignored.
                if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            }
        }
    };
}
