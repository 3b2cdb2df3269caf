package com.ellavo.fpdevice;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

// SKELETON: to be written (issue 4)
public class BluetoothReader {
	public static class DeviceInfo {
		public String DeviceName;
		public byte[] DeviceSN = new byte[0];
		public int DeviceType;
		public int SensorType;
		public int Version;
	}
	public DeviceInfo mDeviceInfo = new DeviceInfo();
	public BluetoothReader(Context context, Handler handler) { }
	public boolean InitMatch() { return false; }
	public synchronized int getState() { return 0; }
	public synchronized void start() { }
	public synchronized void stop() { }
	public synchronized void connect(BluetoothDevice device) { }
	public byte[] getFingerprintImage(byte[] data, int width, int height, int flag) { return null; }
	public void memcpy(byte[] dest, int n1, byte[] src, int n2, int len) { }
	public void EnrolToHost() { }
	public void CaptureToHost() { }
	public void GetImageAndDate() { }
	public void GetBatVal() { }
	public void GetDeviceSn() { }
	public void CardGetSN() { }
	public void CloseDevvice() { }
}
