package com.ellavo.fpservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Foreground service that keeps the WebSocket server running while the app is in the background.
 * It creates ReaderServer on PORT, hands it the USB and Bluetooth readers and starts it; the
 * notification opens NotificationActivity.
 */
public class ForegroundService extends Service {
    private static final String TAG = "ForegroundService";
    /** Port web pages connect to: ws://127.0.0.1:8189 */
    public static final int PORT = 8189;
    private static final String CHANNEL_ID = "fpservice";
    private static final int NOTIFICATION_ID = 1;

    /** True from onCreate to onDestroy; MainActivity reads it to show Start or Stop. */
    public static boolean serviceIsLive = false;

    private ReaderServer readerServer = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Static, so it describes this process only.
        serviceIsLive = true;

        // this device only: pages in its browser, not other hosts on the network
        readerServer = new ReaderServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        // Start after Stop binds the same port again
        readerServer.setReuseAddr(true);
        // Both readers are set up before start(), so the first client already finds them.
        readerServer.UsbReaderInit();
        readerServer.BluetoothReaderInit();
        readerServer.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the service after START_STICKY; the default
        // title is used then.
        String title = (intent != null) ? intent.getStringExtra("Foreground") : null;
        if (title == null) {
            title = getString(R.string.server_title);
        }
        // Called on every start command; the same ID replaces the notification rather than adding
        // one.
        startForeground(NOTIFICATION_ID, buildNotification(title));
        return START_STICKY;
    }

    private Notification buildNotification(String title) {
        // Channels exist only from Android O; creating an existing channel again only updates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Intent intent = new Intent(this, NotificationActivity.class);
        // From Android 12 a PendingIntent must state its mutability.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(getString(R.string.server_text))
                .setSmallIcon(R.drawable.ic_usb_reader)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        if (readerServer != null) {
            try {
                // The reference is dropped even if the wait is interrupted.
                readerServer.stop(1000);
            } catch (InterruptedException e) {
                Log.e(TAG, "stop", e);
            }
            readerServer = null;
        }
        stopForeground(true);
        serviceIsLive = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
