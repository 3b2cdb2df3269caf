/*
 * Keeps one shared manager that owns a worker HandlerThread, a USB reader bound to that thread's
 * looper, and a Bluetooth reader. It also records whether the last USB open succeeded. getInstance
 * builds everything on first use, and closeWorkThread stops the thread and drops the shared
 * instance.
 */
package com.ellavo.fpdevice;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;

public class UseManager {
	private static UseManager mUseManager = null;

	private boolean isopening = false;

	private HandlerThread ht = null;
	private Looper looper;
	private AsyncUsbReader asyncUsbReader = null;

	private AsyncBluetoothReader asyncBluetoothReader = null;

	public static UseManager getInstance()
	{
		if (mUseManager == null) {
			mUseManager = new UseManager();
			mUseManager.createWorkThread();
		}
		return mUseManager;
	}

	private void createWorkThread() {
		ht = new HandlerThread("workerThread");
		ht.start();
		// getLooper waits until the started thread has prepared its looper, so the USB reader is
		// given a usable looper.
		looper = ht.getLooper();    //非常关键的一句话
		asyncUsbReader = new AsyncUsbReader(looper);
		asyncBluetoothReader = new AsyncBluetoothReader();
	}

	public void closeWorkThread() {
		if (ht != null) {
			// After quit, the USB reader keeps a looper that no longer runs, so the next
			// getInstance builds a new manager with a new worker thread.
			ht.quit();
		}
		ht = null;
		mUseManager = null;
	}

	public int OpenDevice(Context ctx)
	{
		int ret= asyncUsbReader.OpenDevice(ctx);
		// Only a return of 0 counts as open; any other code clears the flag.
		if(ret==0)
		{
			isopening= true;
		}
		else
		{
			isopening= false;
		}
		return ret;
	}

	public int CloseDevice()
	{
		// The flag is cleared before closing, whatever CloseDevice returns.
		isopening= false;
		return asyncUsbReader.CloseDevice();
	}

	public AsyncUsbReader getAsyncUsbReader() {
		return this.asyncUsbReader;
	}

	public boolean IsOpen()
	{
		return isopening;
	}

	public AsyncBluetoothReader getAsyncBluetoothReader() {
		return asyncBluetoothReader;
	}

	public boolean IsBluetoothConnected() {
		// Any state other than STATE_CONNECTED reports false.
		return asyncBluetoothReader.bluetoothReader.getState() == BluetoothReader.STATE_CONNECTED;
	}
}
