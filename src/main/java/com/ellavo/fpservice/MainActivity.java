/*
 * Runs the app's main screen. It gets runtime permissions, starts a foreground service and opens a
 * USB reader. If that fails, it connects a Bluetooth reader whose address is kept in shared
 * preferences under "device". onCreate reads the saved address, attaches listeners to the shared
 * UseManager Bluetooth reader, builds the views and checks permissions. Only after permissions are
 * granted does initData register the USB receiver, ask for USB access, start Bluetooth and start
 * the service. USB events arrive through one broadcast receiver and Bluetooth events through
 * listener callbacks; both report to the on-screen status list and recolor the USB and Bluetooth
 * icons.
 */
package com.ellavo.fpservice;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.ellavo.fpdevice.AsyncBluetoothReader;
import com.ellavo.fpdevice.BluetoothReader;
import com.ellavo.fpdevice.UseManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult, so only replies to
     * this screen's own request can start initData.
     */
    private static final int MY_PERMISSION_REQUEST_CODE = 10000; // 权限申请自定义码

    /**
     * Stays false until initData runs, so onResume does not start Bluetooth before permissions are
     * granted; it is already true at the first onResume when checkPermission found every
     * permission granted in onCreate.
     */
    private boolean isPermissions = false;

    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Set by onBluetoothStateDevice, then shown and copied into the reader's device info when the
     * state becomes connected.
     */
    private String mConnectedBtName = null; // 连接的设备名称

    private TextView tvStatus = null;
    /**
     * Backs the status list; it is null until initView, so AddStatusList drops messages sent
     * before that.
     */
    private ArrayAdapter<String> mConversationArrayAdapter;

    private ListView mConversationView;

    private Button mBtnStart;
    private Button mBtnStop;
    private ImageView mUsbImage;
    private ImageView mBthImage;

    /**
     * Loaded from preferences in onCreate and replaced after a device is picked; connect attempts
     * need at least 12 characters, so the empty default never connects.
     */
    private String btAddress = ""; // 蓝牙地址
    /**
     * Lets bluetoothStart arm the delayed auto connect only on its first successful start; it is
     * cleared there, so later resumes do not arm it again.
     */
    private boolean bAutoLink = true; // 蓝牙自动链接

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Loads the default image into the static logoimage, which stays null if the asset cannot
        // be read.
        logoimage = readFromAssets("default.jpg");

        setTitle(R.string.title_main);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter the activity finishes before views or permissions are set
        // up; the status message here is dropped because the list adapter is still null.
        if (mBluetoothAdapter == null) {
            AddStatusList(getString(R.string.bt_not_available));
            Toast.makeText(this, getString(R.string.bt_not_available), Toast.LENGTH_LONG).show();
            finish();

            return;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Address saved by onActivityResult after the user picks a device; empty when none was
        // ever chosen.
        btAddress = sharedPreferences.getString("device", "");

        // Listeners are attached before checkPermission can start the reader, so the first state
        // changes are already reported.
        BluetoothReaderInit();

        initView();

        // Runs initData at once when every permission is already granted; otherwise initData waits
        // for onRequestPermissionsResult.
        checkPermission();
    }

    /**
     * ResumeRegister must come before requestPermission, because it creates the mPermissionIntent
     * used by the USB permission dialog and registers the receiver that gets the reply.
     */
    private void initData() {
        // 注册 USB设备插入/拔出 广播
        ResumeRegister();

        // 进行 USB权限判断
        requestPermission();

        // 蓝牙开启
        bluetoothStart();
        // Set after the first bluetoothStart, so every later onResume calls bluetoothStart again.
        isPermissions = true;

        // 开启 前台服务
        startService();

        // 连接 USB设备
        if (!linkUsbDevice()) {
            // 连接 蓝牙设备
            linkBluetoothDevice();
        }
    }

    /*
     * 蓝牙 自动连接
     */
    private Timer linkTimer; //链接定时
    private TimerTask linkTask;
    private Handler linkHandler;

    /**
     * Arms a delayed connect to the saved address. The TimerTask runs on the timer thread and only
     * posts a message; the Handler does the work on its own thread. The first message cancels both
     * timer and task, so although the schedule repeats every 1000 ms, only one attempt runs, about
     * a second after start.
     */
    private void LinkStart() {// 设置定时器检测
        linkTimer = new Timer();
        // Created with no Looper argument, so it binds to the Looper of the thread calling
        // LinkStart, which is the UI thread when reached from initData or onResume.
        linkHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (linkTimer != null) {
                    linkTimer.cancel();
                    linkTimer = null;
                    linkTask.cancel();
                    linkTask = null;
                }

                // Addresses shorter than 12 characters, such as the empty default, skip the
                // connect.
                if (btAddress.length() >= 12) {
                    // Connecting only while the reader listens avoids restarting a connection that
                    // is already connecting or connected.
                    if (UseManager.getInstance().getAsyncBluetoothReader().bluetoothReader.getState() == BluetoothReader.STATE_LISTEN) {
                        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(btAddress);
                        UseManager.getInstance().getAsyncBluetoothReader().connect(device);
                    }
                }

                super.handleMessage(msg);
            }
        };
        linkTask = new TimerTask() {
            @Override
            public void run() {
                // The handler never checks what; the message's arrival alone triggers the attempt.
                Message message = new Message();
                message.what = 1;
                linkHandler.sendMessage(message);
            }
        };
        // First run after 1000 ms, then every 1000 ms until the handler cancels.
        linkTimer.schedule(linkTask, 1000, 1000);
    }

    /**
     * Either asks the user to turn Bluetooth on, with the answer arriving in onActivityResult
     * under request code 2, or starts reader listening and, on the first success, arms the auto
     * connect.
     */
    private void bluetoothStart() {
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {// 蓝牙未开启
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // From Android 12 on, without BLUETOOTH_CONNECT the enable request is skipped silently.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                startActivityForResult(enableIntent, 2);
            }
            else {// 蓝牙已开启
                // Only a true return from start() logs the status and may arm LinkStart; a false
                // return does nothing further here.
                if (UseManager.getInstance().getAsyncBluetoothReader().start()) {
                    AddStatusList(getString(R.string.bt_not_start));

                    if (bAutoLink) {
                        bAutoLink = false;

                        // 设置蓝牙 自动连接
                        LinkStart();
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /// 横竖屏切换监听 ///
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE://横屏
                break;
            case Configuration.ORIENTATION_PORTRAIT://竖屏
                break;
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();

        if(isPermissions)
            bluetoothStart();
    }

    // 初始化页面资源
    private void initView() {
        // Each status string becomes one row built from the message layout.
        mConversationArrayAdapter = new ArrayAdapter<>(this, R.layout.message);

        mConversationView = findViewById(R.id.in);
        mConversationView.setAdapter(mConversationArrayAdapter);

        AddStatusList(getString(R.string.txt_explain));

        mBtnStart = findViewById(R.id.btn_start);
        mBtnStop = findViewById(R.id.btn_stop);
        mUsbImage = findViewById(R.id.imageView1);
        mBthImage = findViewById(R.id.imageView2);

        mBtnStart.setOnClickListener(this);
        mBtnStop.setOnClickListener(this);
        mUsbImage.setOnClickListener(this);
        mBthImage.setOnClickListener(this);

        tvStatus = findViewById(R.id.textView1);

        // Both icons start gray until a USB open or Bluetooth connect recolors them.
        SetImageViewColor(0, 0);
        SetImageViewColor(1, 0);

        // Button visibility follows the static flag ForegroundService.serviceIsLive, so a service
        // still running from an earlier launch shows Stop rather than Start.
        if (ForegroundService.serviceIsLive) {
            mBtnStart.setVisibility(View.GONE);
            mBtnStop.setVisibility(View.VISIBLE);
        }
        else {
            mBtnStart.setVisibility(View.VISIBLE);
            mBtnStop.setVisibility(View.GONE);
        }
    }

    // 页面 ImageView色彩设置（imgType: 1 蓝牙, 其他 USB; state: 0 未连接并置灰）
    private void SetImageViewColor(int imgType, int state) {

        if ( imgType == 1) {
            mBthImage.clearColorFilter();

            if (state == 0) {
                ColorMatrix cm = new ColorMatrix();
                // state is always 0 here, so saturation 0 gives grayscale.
                cm.setSaturation(state);
                ColorMatrixColorFilter grayColorFilter = new ColorMatrixColorFilter(cm);
                mBthImage.setColorFilter(grayColorFilter);
            }
        }
        else {
            mUsbImage.clearColorFilter();

            if (state == 0) {
                ColorMatrix cm = new ColorMatrix();
                cm.setSaturation(state);
                ColorMatrixColorFilter grayColorFilter = new ColorMatrixColorFilter(cm);
                mUsbImage.setColorFilter(grayColorFilter);
            }
        }
    }

    // 页面 清楚文字框
    private void ClearStatusList() {
        mConversationArrayAdapter.clear();
    }

    // 页面 添加文字信息
    private void AddStatusList(String strStatus) {
        // Messages sent before initView, or after onCreate finished early, are dropped instead of
        // throwing.
        if (mConversationArrayAdapter != null) {
            mConversationArrayAdapter.add(strStatus);
        }
    }

    /// 启动前台服务 ///
    private void startService() {
        // 如果前台服务 没有启动
        if (!ForegroundService.serviceIsLive) {
            // Only reached while the flag says the service is not running; otherwise the else
            // branch just shows a centered toast.
            AddStatusList(getString(R.string.server_start));
            // 启动 前台服务
            Intent intent = new Intent(this, ForegroundService.class);
            intent.putExtra("Foreground", getString(R.string.server_title));
            // On Android O and later startForegroundService is used, which obliges the service to
            // call startForeground shortly after it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            }
            else {
                startService(intent);
            }
            // Buttons swap right away, before the service itself has set serviceIsLive.
            mBtnStart.setVisibility(View.GONE);
            mBtnStop.setVisibility(View.VISIBLE);
        }
        else {
            Toasts(getString(R.string.server_runing), Toast.LENGTH_SHORT, Gravity.CENTER);
        }
    }

    /// 关闭前台服务 ///
    private void stopService() {
        if (ForegroundService.serviceIsLive) {
            // Buttons swap back here without waiting for the service to finish stopping.
            stopService(new Intent(this, ForegroundService.class));
            AddStatusList(getString(R.string.server_close));
            mBtnStop.setVisibility(View.GONE);
            mBtnStart.setVisibility(View.VISIBLE);
        }
    }

    // 连接 USB 设备
    private boolean linkUsbDevice() {
        // Returns true only when this call opened the device; if the device was already open or
        // opening failed, it returns false, and initData then also tries Bluetooth.
        if (!UseManager.getInstance().IsOpen()) {
            // A return of 0 is treated as success and any other value as failure.
            if (UseManager.getInstance().OpenDevice(this) == 0) {
                AddStatusList(getString(R.string.txt_opendeviceok));
                // 50 is simply a non-zero state, which clears the gray filter.
                SetImageViewColor(0, 50);
                return true;
            }
            else {
                AddStatusList(getString(R.string.txt_opendevicefail));
                SetImageViewColor(0, 0);
            }
        }
        return false;
    }

    // 连接 蓝牙设备
    private void linkBluetoothDevice() {
        // Same rule as the auto connect: it needs an address of 12 or more characters and a reader
        // in STATE_LISTEN, otherwise the tap does nothing.
        if (btAddress.length() >= 12) {
            if (UseManager.getInstance().getAsyncBluetoothReader().bluetoothReader.getState() == BluetoothReader.STATE_LISTEN) {
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(btAddress);
                UseManager.getInstance().getAsyncBluetoothReader().connect(device);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Start and stop control the service; tapping the USB icon (imageView1) or the Bluetooth
        // icon (imageView2) retries that connection.
        int id = view.getId();

        if( id == R.id.btn_start ) {
            startService();
        }
        else if( id == R.id.btn_stop ) {
            stopService();
        }
        else if ( id == R.id.imageView1) {
            linkUsbDevice();
        }
        else if ( id == R.id.imageView2) {
            linkBluetoothDevice();
        }
    }

    private void Toasts(CharSequence text, int duration, int gravity) {
        Toast toast = Toast.makeText(this, text, duration);
        // Zero x and y offsets place the toast exactly at the given gravity.
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    @Override
    protected void onDestroy() {
        // Pairs with ResumeRegister and the reader start in initData. Because Back only moves the
        // task to the background, this runs only when the activity is really destroyed.
        super.onDestroy();

        // 注销 USB设备插入/拔出 广播
        PauseUnRegister();

        UseManager.getInstance().getAsyncBluetoothReader().stop();
    }

    /*
     * USB设备插入/拔出 监测
     */
    private PendingIntent mPermissionIntent;
    /**
     * The same action string builds the PendingIntent and the receiver's filter; the two must
     * match for the permission reply to reach mUsbReceiver.
     */
    public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private IntentFilter filter;
    /**
     * Guards unregisterReceiver, which throws if the receiver was never registered, as when
     * permissions were never granted and initData never ran.
     */
    private boolean bReceiverRegistered = false; // 广播是否已注册

    // 检测 USB权限
    public void requestPermission() {
        //获取USB管理类
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // Without a USB service the status shows the open failure and no device is searched.
        if (usbManager == null) {
            tvStatus.setText(getString(R.string.txt_opendevicefail));
            AddStatusList(getString(R.string.txt_opendevicefail));
            return;
        }

        //查找USB设备
        UsbDevice usbdevice = null;
        // Walks every attached USB device, looking for the first one with an accepted vendor and
        // product ID pair.
        Iterator<UsbDevice> iterator = usbManager.getDeviceList().values().iterator();

        while (iterator.hasNext()) {
            //找到指定PID及VID的USB设备
            usbdevice = iterator.next();

            // Four accepted vendor/product pairs; a match breaks out of the loop with usbdevice
            // still set.
            if ((usbdevice.getVendorId() == 1107 && usbdevice.getProductId() == 36869) ||
                (usbdevice.getVendorId() == 8201 && usbdevice.getProductId() == 30264) ||
                    (usbdevice.getVendorId() == 8457 && usbdevice.getProductId() == 30264) ||
                    (usbdevice.getVendorId() == 1155 && usbdevice.getProductId() == 22304))
                break;

            // Cleared on a mismatch, so after the loop usbdevice is either the matched device or
            // null when none matched.
            usbdevice = null;
        }
        // With no matching device nothing is logged and the method simply returns.
        if (usbdevice != null) {
            //是否有权限
            if (!usbManager.hasPermission(usbdevice)) {
                //弹出请求USB权限对话框
                usbManager.requestPermission(usbdevice, mPermissionIntent);
                // Opening waits for the permission reply, which mUsbReceiver handles under
                // ACTION_USB_PERMISSION.
                AddStatusList(getString(R.string.txt_requestpermission));
            }
            else {
                tvStatus.setText(getString(R.string.txt_deviceready));
                AddStatusList(getString(R.string.txt_deviceready));

                // With permission already held, the device is opened at once; the icon is
                // recolored only on success.
                if (UseManager.getInstance().OpenDevice(this) == 0) {
                    AddStatusList(getString(R.string.txt_opendeviceok));
                    SetImageViewColor(0, 50);
                }
                else
                    AddStatusList(getString(R.string.txt_opendevicefail));
            }
        }
    }

    // 注册 USB设备插入、拔出 动作
    public void ResumeRegister() {
        // The permission reply comes back as a broadcast of ACTION_USB_PERMISSION through this
        // PendingIntent, so mUsbReceiver must listen for that action. It is mutable so that the
        // system can add the device and grant extras.
        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE);
        // One filter covers the permission reply and the device attach and detach events.
        filter=new IntentFilter(ACTION_USB_PERMISSION);
        //监听是否有USB设备接入
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        //监听是否有USB设备拔出
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Registered on each initData call; PauseUnRegister in onDestroy undoes it.
        registerReceiver(mUsbReceiver, filter);//广播接收者
        bReceiverRegistered = true;
    }

    // 注销 USB设备插入、拔出 动作
    public void PauseUnRegister() {
        if(bReceiverRegistered) {
            unregisterReceiver(mUsbReceiver);
            bReceiverRegistered = false;
        }
    }

    // 接收 USB设备插入、拔出动作
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        // Runs on the main thread for each broadcast that matches the filter, and branches on the
        // action.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // USB权限
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks on the receiver object itself, so permission replies to this receiver are
                // handled one at a time.
                synchronized (this) {
                    // The device in the reply is only checked for null; OpenDevice is then called
                    // without it.
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {//user choose YES for your previously popup window asking for grant perssion for this usb device
                        if (usbDevice != null) {
                            tvStatus.setText(getString(R.string.txt_deviceready));
                            AddStatusList(getString(R.string.txt_deviceready));

                            if (UseManager.getInstance().OpenDevice(MainActivity.this) == 0) {
                                AddStatusList(getString(R.string.txt_opendeviceok));
                                SetImageViewColor(0, 50);
                            }
                            else {
                                AddStatusList(getString(R.string.txt_opendevicefail));
                                SetImageViewColor(0, 0);
                            }
                        }
                        else {
                            tvStatus.setText(getString(R.string.txt_nofounddevice));
                            AddStatusList(getString(R.string.txt_nofounddevice));
                        }
                    }
                    else { //usr choose No for your previously popup window asking for grant perssion for this usb device
                        // A refusal reports failure and grays the USB icon.
                        tvStatus.setText(getString(R.string.txt_opendevicefail));
                        AddStatusList(getString(R.string.txt_opendevicefail));
                        SetImageViewColor(0, 0);
                    }
                }

            }

            // USB插入
            else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // On attach the permission check runs again. It opens a matching device at once if
                // permission is already held, or asks the user otherwise.
                tvStatus.setText(getString(R.string.txt_usbattached));
                AddStatusList(getString(R.string.txt_usbattached));

                // 判断是否有权限
                requestPermission();
            }

            // USB拔出
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Every USB detach closes the reader device, since the detached device is never
                // checked.
                tvStatus.setText(getString(R.string.txt_usbdetached));
                AddStatusList(getString(R.string.txt_usbdetached));

                AddStatusList(getString(R.string.txt_closedevice));
                SetImageViewColor(0, 0);
                // 关闭设备
                UseManager.getInstance().CloseDevice();
            }
        }
    };

    /*
     * 任务回退事件
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the task to the background instead of finishing, so the activity, its
        // receiver and the Bluetooth reader stay alive.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }

    /*
     * 读取assets 文件。
     */
    public byte[] readFromAssets(String filename) {
        // Returns null when the asset cannot be opened or read, so users of logoimage must allow
        // for null.
        byte[] content ;

        try (InputStream is = getResources().getAssets().open(filename)) {

            // Sizes the buffer by available() and does a single read. This assumes the whole asset
            // is available at once.
            content = new byte [is.available()];
            is.read(content);

        }catch (IOException e){
            e.printStackTrace();
            return null;
        }

        return content;
    }

    /*
     * 功能选择 单选框.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The only handled item opens the device picker; any other item goes to the superclass.
        if (id == R.id.action_linkbtdev) {
            LinkBluetoothReader();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // 连接蓝牙设备
    public void LinkBluetoothReader() {
        // 如果蓝牙可用
        if (mBluetoothAdapter != null) {
            // 跳转页面
            Intent intent = new Intent(this, BluetoothDeviceListActivity.class);
            // Request code 1 routes the picked address back to onActivityResult.
            startActivityForResult(intent, 1);
        }
    }

    /*
     * Activity 跳转返回.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        //切换页面回掉操作.
        switch (requestCode) {
            // Device picked: any current connection is stopped, the chosen address is connected,
            // and it is saved under "device" so onCreate restores it on the next launch.
            case 1:// 蓝牙设备链接

                if (resultCode == Activity.RESULT_OK) {

                    // Stopping first ends whatever connection or listening is in progress before
                    // connecting to the newly chosen device.
                    UseManager.getInstance().getAsyncBluetoothReader().stop();

                    String address = data.getExtras().getString(BluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS);

                    // 获取设备
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                    //连接蓝牙设备
                    UseManager.getInstance().getAsyncBluetoothReader().connect(device);

                    btAddress = address;

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    editor.putString("device", btAddress);
                    // commit writes synchronously, so the address is stored before the method
                    // returns.
                    editor.commit();
                }

                break;
            // Reply to the enable request from bluetoothStart. On success the reader starts, and
            // while bAutoLink is still set the saved address is connected directly rather than
            // through LinkStart. A refusal finishes the activity.
            case 2:// 蓝牙开启。
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled
                    UseManager.getInstance().getAsyncBluetoothReader().start();

                    AddStatusList(getString(R.string.bt_not_start));

                    // 是否设置自动连接 蓝牙
                    if (bAutoLink) {
                        // 是否有 连接地址
                        if (btAddress.length() >= 12) {
                            // 获取设备
                            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(btAddress);
                            //连接蓝牙设备
                            UseManager.getInstance().getAsyncBluetoothReader().connect(device);
                        }
                    }
                } else {// User did not enable Bluetooth or an error occurred
                    // 蓝牙开启错误
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    // Finishing here closes the screen when Bluetooth stays off.
                    finish();
                }

                break;
        }
    }

    // 蓝牙指纹回调事件实现日志.
    public void BluetoothReaderInit() {
        // 链接蓝牙事件实现
        UseManager.getInstance().getAsyncBluetoothReader().setOnBluetoothStateListener(new AsyncBluetoothReader.OnBluetoothStateListener() {

            // 蓝牙链接状态.
            @Override
            public void onBluetoothStateChange(int state) {
                // Maps reader states to the status text and Bluetooth icon; both STATE_LISTEN and
                // STATE_NONE count as not connected.
                switch (state) {
                    case BluetoothReader.STATE_CONNECTED:// 蓝牙链接成功

                        tvStatus.setText(R.string.title_connected_to);
                        tvStatus.append(mConnectedBtName);

                        AddStatusList(getString(R.string.title_connected_to) + mConnectedBtName);
                        SetImageViewColor(1, 50);

                        // Copies the name into the reader's device info so the reader carries the
                        // connected device's name.
                        UseManager.getInstance().getAsyncBluetoothReader().bluetoothReader.mDeviceInfo.DeviceName = mConnectedBtName;
                        break;
                    case BluetoothReader.STATE_CONNECTING: // 蓝牙链接中

                        tvStatus.setText(R.string.title_connecting);
                        break;
                    case BluetoothReader.STATE_LISTEN:
                    case BluetoothReader.STATE_NONE: // 蓝牙未连接

                        tvStatus.setText(R.string.title_not_connected);
                        SetImageViewColor(1, 0);
                        break;
                }
            }

            // 远程设备
            @Override
            public void onBluetoothStateDevice(String deviceName) {
                // Stored for use when the next STATE_CONNECTED arrives.
                mConnectedBtName = deviceName;
            }

            // 链接中断
            @Override
            public void onBluetoothStateLost(int nReason) {
                // Reason 2 reports a lost connection and 1 a failed connect; any other value shows
                // nothing.
                switch (nReason) {
                    case 2:// 中断连接

                        Toast.makeText(getApplicationContext(), getString(R.string.title_lost_connected), Toast.LENGTH_SHORT).show();
                        break;
                    case 1:// 不能连接

                        Toast.makeText(getApplicationContext(), getString(R.string.title_unable_connected), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });

        // 蓝牙设备信息事件实现
        UseManager.getInstance().getAsyncBluetoothReader().setOnDeviceInfoListener(new AsyncBluetoothReader.OnDeviceInfoListener() {
            // 设备类型
            @Override
            public void onDeviceInfoDeviceType(String deviceType) {
                // Each device info callback appends one labelled line to the status list.
                AddStatusList(getString(R.string.txt_btdevicetype) + deviceType);
            }

            // 设备序列号
            @Override
            public void onDeviceInfoDeviceSN(String deviceSN) {
                AddStatusList(getString(R.string.txt_btdevicesn) + deviceSN);
            }

            // 传感器类型
            @Override
            public void onDeviceInfoDeviceSensor(int iSensorType) {
                AddStatusList(getString(R.string.txt_btdevicesensor) + String.valueOf(iSensorType));
            }

            // 设备固件版本
            @Override
            public void onDeviceInfoDeviceVer(int iVerNumber) {
                AddStatusList(getString(R.string.txt_btdevicever) + String.valueOf(iVerNumber));
            }

            // 设备电池电压
            @Override
            public void onDeviceInfoDeviceBat(byte[] data, int nLength) {
                // The first byte holds tenths of a volt: 37 gives 37 / 10 = 3 and 37 % 10 = 7,
                // shown as "3.7V"; nLength and later bytes are not read.
                AddStatusList(getString(R.string.txt_btbatval)
                        + Integer.toString(data[0] / 10) + "." + Integer.toString(data[0] % 10) + "V");
            }

            // 关闭设备
            @Override
            public void onDeviceInfoDeviceShutdown(int result) {
                // Only 0x01 counts as a successful shutdown; any other result is reported as
                // failure.
                if (result == 0x01) {
                    AddStatusList(getString(R.string.txt_btcloseok));
                }
                else {
                    AddStatusList(getString(R.string.txt_btclosefail));
                }
            }

            // 设备错误
            @Override
            public void onDeviceInfoDeviceError(int nError) {
                // Only a fixed message is shown; the error code itself is not displayed.
                AddStatusList(getString(R.string.txt_bterror));
            }
        });
    }

    /*
     * 检查权限
     */
    public void checkPermission() {
        // Android 12 and later also need the Bluetooth scan, advertise and connect runtime
        // permissions; earlier versions ask for the two location permissions only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean bReturn = checkPermissionAllGranted(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_CONNECT,
            });
            // If everything is already granted it goes straight to initData; otherwise the reply
            // reaches onRequestPermissionsResult.
            if (bReturn) {
                initData();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_ADVERTISE,
                        Manifest.permission.BLUETOOTH_CONNECT
                }, MY_PERMISSION_REQUEST_CODE);
            }

        } else {
            boolean bReturn = checkPermissionAllGranted(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
            });
            if (bReturn) {
                initData();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                }, MY_PERMISSION_REQUEST_CODE);
            }

        }
    }

    /*
     * 检查权限
     */
    private boolean checkPermissionAllGranted(String[] permissions) {
        // Stops at the first permission not granted; an empty array counts as all granted.
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /*
     * 权限回复事件
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Replies with other request codes are ignored.
        if (requestCode == MY_PERMISSION_REQUEST_CODE) {
            // An empty grantResults, as with a cancelled request, counts as refused.
            boolean bOK = grantResults.length > 0;

            int index = 0;
            // The loop stops at the first refusal; one refused permission is enough to skip
            // initData.
            for (; index < grantResults.length; index++) {
                if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    bOK = false;
                    break;
                }
            }

            if (bOK) {
                // initData runs before the toast, so the service and devices start as soon as
                // every permission is granted.
                initData();
                toast(getString(R.string.permission_ok));
                AddStatusList(getString(R.string.permission_ok));
            }
            else {
                toast(getString(R.string.permission_fail));
                AddStatusList(getString(R.string.permission_fail));
            }
        }
    }

    /**
     * Short toast with default placement, unlike Toasts, which also sets gravity.
     */
    public void toast(String content) {
        Toast.makeText(getApplicationContext(), content, Toast.LENGTH_SHORT).show();
    }

    /**
     * Logo 图标
     */
    public static byte[] logoimage;
}
