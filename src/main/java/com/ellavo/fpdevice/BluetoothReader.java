package com.ellavo.fpdevice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ellavo.fpcore.FPMatch;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Link to the Bluetooth fingerprint reader over an RFCOMM serial-port socket, with a connect
 * thread and a reader thread. Everything is reported to the handler given to the constructor:
 * 113 state change (arg1 = state), 116 device name (bundle "Bluetooth Reader"), 117 link lost
 * (bundle "MsgVal": 1 could not connect, 2 connection lost), and each reply from the reader as
 * what = its code, arg1 = its status, arg2 = its payload length (17: the device type), obj = its
 * payload.
 *
 * Framing (numbers big-endian):
 *   command: 0xA5, code, length (2 bytes), payload, checksum
 *   reply:   0xA5, code, length (2 bytes), status, payload, checksum
 * length counts the payload only; status is 1 on success, 0 on failure; checksum is the low byte
 * of the sum of every byte between 0xA5 and the checksum. A reply with a bad checksum counts as
 * failed. Commands carry no payload. A reply has the code of its command, except that
 * GetImageAndData (50) is answered by the image (50) and then its template (51).
 * Reply payloads:
 *   7 EnrolToHost, 8 CaptureToHost, 51: template (512 bytes)
 *   16 GetDeviceSn: serial (ASCII)
 *   17 device type: type (4 bytes)
 *   18 device info (asked on connecting): type (4 bytes), sensor type (1), version (1), serial
 *   33 GetBatVal: battery voltage in tenths of a volt (1 byte)
 *   35 CloseDevice: none (status 1: the reader shuts down)
 *   48, 50 GetImageAndData: image, four bits a pixel (high nibble first), top row first, w*h/2 bytes
 *   64 CardGetSN: card serial (8 bytes)
 */
public class BluetoothReader {
	/**
	 * The well-known Serial Port Profile UUID; the reader must offer this service for the socket
	 * to connect.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	public static final int MESSAGE_STATE_CHANGE = 113;
	public static final int MESSAGE_DEVICE_NAME = 116;
	public static final int MESSAGE_LOST = 117;

	private static final byte FRAME_START    = (byte)0xA5,
	                          CMD_ENROLHOST  = 7,
	                          CMD_CAPTUREHOST= 8,
	                          CMD_GETSN      = 16,
	                          CMD_GETTYPE    = 17,
	                          CMD_GETINFO    = 18,
	                          CMD_GETBAT     = 33,
	                          CMD_SHUTDOWN   = 35,
	                          CMD_GETIMAGE   = 50,
	                          CMD_CARDSN     = 64;

	public static class DeviceInfo {
		public String DeviceName;
		public byte[] DeviceSN = new byte[0];
		public int DeviceType;
		public int SensorType;
		public int Version;
	}
	public DeviceInfo mDeviceInfo = new DeviceInfo();

	private final Handler mHandler;
	private int mState = STATE_NONE;
	private ConnectThread mConnectThread = null;
	private ConnectedThread mConnectedThread = null;

	public BluetoothReader(Context context, Handler handler) {
		mHandler = handler;
	}

	public boolean InitMatch() {
		FPMatch.getInstance().InitMatch(0);
		return false;
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	// ready for a connect
	public synchronized void start() {
		// Closes any open socket first; a thread blocked on it then fails, and its lost() call
		// finds it is no longer current and posts nothing.
		cancelThreads();
		setState(STATE_LISTEN);
	}

	public synchronized void stop() {
		cancelThreads();
		setState(STATE_NONE);
	}

	public synchronized void connect(BluetoothDevice device) {
		cancelThreads();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		// connect() holds the lock, so the new thread's connected() waits until this returns, and
		// CONNECTING is always posted before CONNECTED.
		setState(STATE_CONNECTING);
	}

	/**
	 * Called only with the lock held, since every caller is synchronized.
	 */
	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	private synchronized void connected(ConnectThread from, BluetoothSocket socket, BluetoothDevice device) throws IOException {
		// A connect thread cancelled while connecting can still reach here. Throwing sends it to
		// its catch, which closes the socket, and lost() then ignores it.
		if (mConnectThread != from) {
			throw new IOException("cancelled");
		}
		// If this throws, mConnectThread is still set, so the catch in ConnectThread reports 1
		// (could not connect).
		mConnectedThread = new ConnectedThread(socket);
		mConnectThread = null;
		mDeviceInfo.DeviceName = device.getName();
		Message msg = mHandler.obtainMessage(MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString("Bluetooth Reader", device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(STATE_CONNECTED);
		// Started after CONNECTED is posted, so every reply message is queued behind it.
		mConnectedThread.start();
	}

	// reason 1: could not connect (from a connect thread), 2: connection lost; then ready again
	private synchronized void lost(Thread from, int reason) {
		// Threads replaced or cancelled since are ignored, so one link reports at most one loss.
		if (from != mConnectThread && from != mConnectedThread) {
			return;
		}
		Message msg = mHandler.obtainMessage(MESSAGE_LOST);
		Bundle bundle = new Bundle();
		bundle.putInt("MsgVal", reason);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		// Reentrant on the same lock; closes this thread's socket and posts LISTEN.
		start();
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private BluetoothSocket mmSocket = null;

		public ConnectThread(BluetoothDevice device) {
			mmDevice = device;
		}

		public void run() {
			try {
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				mmSocket.connect();
				connected(this, mmSocket, mmDevice);
			} catch (IOException e) {
				cancel();
				lost(this, 1);
			}
		}

		public void cancel() {
			try {
				if (mmSocket != null) {
					mmSocket.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final DataInputStream mmInStream;
		private final OutputStream mmOutStream;

		public ConnectedThread(BluetoothSocket socket) throws IOException {
			mmSocket = socket;
			mmInStream = new DataInputStream(socket.getInputStream());
			mmOutStream = socket.getOutputStream();
		}

		public void run() {
			// nothing else asks for the device info, so ask for it once linked
			write(CMD_GETINFO);
			try {
				while (true) {
					// Skips bytes until a frame start, so the reader resyncs after stray bytes.
					while (mmInStream.readByte() != FRAME_START) {
					}
					int cmd = mmInStream.readUnsignedByte();
					int len = mmInStream.readUnsignedShort();
					int status = mmInStream.readUnsignedByte();
					byte[] data = new byte[len];
					mmInStream.readFully(data);
					// Only the low byte is compared, so adding the signed payload bytes gives the
					// same result. Example: code 33, length 1, status 1, payload 41 gives 76, so
					// the checksum is 0x4C.
					int sum = cmd + (len >> 8) + (len & 0xFF) + status;
					for (int i = 0; i < len; i++) {
						sum += data[i];
					}
					if ((byte)sum != mmInStream.readByte()) {
						// A bad checksum still posts the payload, with status 0.
						status = 0;
					}
					OnReply(cmd, status, data);
				}
			} catch (IOException e) {
				// Reached on end of stream or a closed socket, including after cancel().
				lost(this, 2);
			}
		}

		/**
		 * Synchronized so that two commands never interleave their bytes. With no payload the
		 * checksum equals the code, e.g. 33 is sent as A5 21 00 00 21.
		 */
		public synchronized void write(byte cmd) {
			try {
				// Write errors are dropped; a broken link shows up when the read loop fails.
				mmOutStream.write(new byte[] {FRAME_START, cmd, 0, 0, cmd});
			} catch (IOException e) {
			}
		}

		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
			}
		}
	}

	// fills mDeviceInfo before the reply is posted, since handlers of 16 and 18 read it
	private void OnReply(int cmd, int status, byte[] data) {
		int arg2 = data.length;
		if (status == 1) {
			switch (cmd) {
			case CMD_GETSN:
				// Keeps the same array that is also posted as obj.
				mDeviceInfo.DeviceSN = data;
				break;
			case CMD_GETTYPE:
				mDeviceInfo.DeviceType = GetInt(data, 0);
				// For this reply only, arg2 is the type rather than the payload length.
				arg2 = mDeviceInfo.DeviceType;
				break;
			case CMD_GETINFO:
				// Payload: type at 0..3, sensor at 4, version at 5, serial from 6 to the end.
				mDeviceInfo.DeviceType = GetInt(data, 0);
				mDeviceInfo.SensorType = data[4] & 0xFF;
				mDeviceInfo.Version = data[5] & 0xFF;
				mDeviceInfo.DeviceSN = Arrays.copyOfRange(data, 6, data.length);
				break;
			}
		}
		// Every reply is posted, failed ones too, under its own code.
		mHandler.obtainMessage(cmd, status, arg2, data).sendToTarget();
	}

	private int GetInt(byte[] data, int offset) {
		// Big-endian: bytes 00 00 01 02 give 258.
		return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
	}

	private void SendCommand(byte cmd) {
		ConnectedThread r;
		synchronized (this) {
			// Commands given while not connected are dropped without notice.
			if (mState != STATE_CONNECTED) {
				return;
			}
			r = mConnectedThread;
		}
		// Written outside the lock so a slow write does not block state changes; if the thread was
		// cancelled in between, the write fails silently.
		r.write(cmd);
	}

	/**
	 * Unpacks an image sent four bits a pixel (w*h/2 bytes) to an 8-bit BMP laid out as
	 * UsbReader.FPImageToBitmap does: 54-byte header, 1024-byte grey palette, pixels at 1078,
	 * rows top-down (negative height). flag is not used.
	 */
	public byte[] getFingerprintImage(byte[] data, int width, int height, int flag) {
		// data must hold at least (size+1)/2 bytes. Example: 256x288 is 73728 pixels from 36864
		// bytes, a BMP of 74806 bytes.
		int size = width * height;
		// Rows are packed with no padding, which matches BMP's 4-byte row alignment only when
		// width is a multiple of 4.
		byte[] bmpdata = new byte[1078 + size];
		bmpdata[0] = 'B';
		bmpdata[1] = 'M';
		PutInt(bmpdata, 2, 1078 + size);
		PutInt(bmpdata, 10, 1078);
		PutInt(bmpdata, 14, 40);
		PutInt(bmpdata, 18, width);
		PutInt(bmpdata, 22, -height);
		// Planes 1 at 26, 8 bits a pixel at 28; the bytes left zero mean no compression.
		bmpdata[26] = 0x01;
		bmpdata[28] = 0x08;
		for (int i = 0; i < 256; i++) {
			// Entries are blue, green, red, with the fourth byte 0.
			bmpdata[54 + i * 4] = (byte)i;
			bmpdata[55 + i * 4] = (byte)i;
			bmpdata[56 + i * 4] = (byte)i;
		}
		// high nibble first; 0..15 spread over 0..255
		for (int i = 0; i < size; i++) {
			int v = (i % 2 == 0) ? (data[i / 2] >> 4) & 0x0F : data[i / 2] & 0x0F;
			// Times 17 maps 15 to 255 and 8 to 136.
			bmpdata[1078 + i] = (byte)(v * 17);
		}
		return bmpdata;
	}

	// little-endian, as BMP headers are
	private void PutInt(byte[] buffer, int offset, int value) {
		for (int i = 0; i < 4; i++) {
			// Example: 1078 is written as 36 04 00 00.
			buffer[offset + i] = (byte)(value >> (8 * i));
		}
	}

	public void memcpy(byte[] dest, int n1, byte[] src, int n2, int len) {
		for (int i = 0; i < len; i++) {
			dest[n1 + i] = src[n2 + i];
		}
	}

	public void EnrolToHost() {
		SendCommand(CMD_ENROLHOST);
	}

	public void CaptureToHost() {
		SendCommand(CMD_CAPTUREHOST);
	}

	public void GetImageAndData() {
		SendCommand(CMD_GETIMAGE);
	}

	public void GetBatVal() {
		SendCommand(CMD_GETBAT);
	}

	public void GetDeviceSn() {
		SendCommand(CMD_GETSN);
	}

	public void CardGetSN() {
		SendCommand(CMD_CARDSN);
	}

	public void CloseDevice() {
		SendCommand(CMD_SHUTDOWN);
	}
}
