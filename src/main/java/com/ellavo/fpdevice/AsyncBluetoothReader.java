/*
 * Wraps a BluetoothReader and turns the messages it posts to this Handler into typed listener
 * callbacks on the handler's thread. The constructor hands itself to the reader as its message
 * target and initialises matching. start and connect then open the link, and each request method
 * sends a command only while the reader reports STATE_CONNECTED. Replies arrive in handleMessage
 * keyed by msg.what, with arg1 == 1 meaning success, and go to whichever listener is registered
 * for that code. Image replies also overwrite the public ImageWidth and ImageHeight fields with
 * the size just decoded.
 */
package com.ellavo.fpdevice;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;

public class AsyncBluetoothReader extends  Handler {

	public BluetoothReader bluetoothReader = null;
	
	
	/**
	 * Handler() with no looper binds to the calling thread's Looper, so this must be constructed
	 * on a thread that has one, and every callback then runs on that thread.
	 */
	public AsyncBluetoothReader() {
		super();
		// Passing this as the second argument makes the reader's status and data messages arrive
		// in handleMessage below.
		bluetoothReader = new BluetoothReader(null ,this);
		bluetoothReader.InitMatch();
	}
	
	/**
	 * Dimensions of the last decoded image: they start at 256 x 360 and are overwritten by codes
	 * 48 and 50, so read them after an image callback, not before.
	 */
	public int ImageWidth = 256;
	public int ImageHeight = 360;
	
	/**
	 * Change and lost receive the int carried in the message; device receives the name taken from
	 * the message bundle.
	 */
	public interface OnBluetoothStateListener
	{
		public void onBluetoothStateChange(int state);
		public void onBluetoothStateDevice(String device);
		public void onBluetoothStateLost(int state);
	}
	public void setOnBluetoothStateListener(OnBluetoothStateListener l)
	{
		onBluetoothStateListener = l;
	}
	private OnBluetoothStateListener onBluetoothStateListener = null;
	
	

	/**
	 * onDeviceInfoDeviceError receives the message code (msg.what) of the request that failed, not
	 * an error value from the device.
	 */
	public interface OnDeviceInfoListener {
		public void onDeviceInfoDeviceError(int code);
		public void onDeviceInfoDeviceBat(byte[] battery, int flag);
		public void onDeviceInfoDeviceShutdown(int isshutdown);
		public void onDeviceInfoDeviceSN(String deviceSN);
		public void onDeviceInfoDeviceVer(int version);
		public void onDeviceInfoDeviceType(String deviceType);
		public void onDeviceInfoDeviceSensor(int DeviceSensor);
	}
	public void setOnDeviceInfoListener(OnDeviceInfoListener l)
	{
		onDeviceInfoListener = l;
	}
	private OnDeviceInfoListener onDeviceInfoListener = null;
	
	
	public interface OnGetStdImageListener {
		public void onGetStdImageFail();
		public void onGetStdImageSuccess(byte[] image);
	}
	public void setOnGetStdImageListener(OnGetStdImageListener l)
	{
		onGetStdImageListener = l;
	}
	private OnGetStdImageListener onGetStdImageListener = null;
	
	public interface OnGetResImageListener {
		public void onGetResImageFail();
		public void onGetResImageSuccess(byte[] image);
	}
	public void setOnGetResImageListener(OnGetResImageListener l)
	{
		onGetResImageListener = l;
	}
	private OnGetResImageListener onGetResImageListener = null;
	
	public interface OnUpTemplateListener {
		public void onUpTemplateFail();
		public void onUpTemplateSuccess(byte[] template);
	}
	public void setOnUpTemplateListener(OnUpTemplateListener l)
	{
		onUpTemplateListener = l;
	}
	private OnUpTemplateListener onUpTemplateListener = null;

	public interface OnEnrolTemplateListener {
		public void onEnrolTemplateFail();
		public void onEnrolTemplateSuccess(byte[] template);
	}
	public void setOnEnrolTemplateListener(OnEnrolTemplateListener l)
	{
		onEnrolTemplateListener = l;
	}
	private OnEnrolTemplateListener onEnrolTemplateListener = null;
	
	public interface OnCaptureTemplateListener {
		public void onCaptureTemplateFail();
		public void onCaptureTemplateSuccess(byte[] template);
	}
	public void setOnCaptureTemplateListener(OnCaptureTemplateListener l)
	{
		onCaptureTemplateListener = l;
	}
	private OnCaptureTemplateListener onCaptureTemplateListener = null;
	
	public interface OnGetCardSNListener {
		public void onGetCardSNFail();
		public void onGetCardSNSuccess(byte[] CardSN);
	}
	public void setOnGetCardSNListener(OnGetCardSNListener l)
	{
		onGetCardSNListener = l;
	}
	private OnGetCardSNListener onGetCardSNListener = null;

	// msg.what is the reader's message code; msg.arg1 == 1 means success
    @Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		switch(msg.what)
		{
		case BluetoothReader.MESSAGE_STATE_CHANGE:
			// Every case exits early when its listener is unset, so such replies are dropped, not
			// queued; return and break have the same effect here.
			if(onBluetoothStateListener == null) return;
			onBluetoothStateListener.onBluetoothStateChange(msg.arg1);
			break;
		case BluetoothReader.MESSAGE_DEVICE_NAME:
			if(onBluetoothStateListener == null) return;			
			// The name is read from the message Bundle under the key "Bluetooth Reader", so the
			// sender must store it under exactly that key.
			String deviceName = msg.getData().getString("Bluetooth Reader");
			onBluetoothStateListener.onBluetoothStateDevice(deviceName);
            break;
		case BluetoothReader.MESSAGE_LOST:
			if(onBluetoothStateListener == null) return;			
			onBluetoothStateListener.onBluetoothStateLost(msg.getData().getInt("MsgVal"));
			break;
		case 33:
			if(onDeviceInfoListener == null) return;
			if(msg.arg1 == 1){
				// On success obj carries the battery bytes and arg2 a flag, both passed through
				// unchanged.
				onDeviceInfoListener.onDeviceInfoDeviceBat((byte[]) msg.obj, msg.arg2);
			}else{
				onDeviceInfoListener.onDeviceInfoDeviceError(msg.what);
			}
			break;
		case 48:
			if(onGetStdImageListener == null) return;
			if(msg.arg1 == 1){
			// This code always decodes at 256 x 288 whatever the payload size, unlike code 50,
			// which picks the dimensions from arg2.
			byte[] bimage = bluetoothReader.getFingerprintImage((byte[]) msg.obj, 256, 288 , 0);
			ImageWidth = 256;
			ImageHeight = 288;
			onGetStdImageListener.onGetStdImageSuccess(bimage);
			}else{
				onGetStdImageListener.onGetStdImageFail();	
			}
			break;
		case 50:
			if(onGetResImageListener == null) return;
			if(msg.arg1 == 1){
				byte[] pimage = null ;
				// arg2 is the raw image size, which identifies the sensor's image dimensions
				switch(msg.arg2)
				{
					// For example, 256 x 288 / 2 = 36864 and 256 x 360 / 2 = 46080, so each case's
					// byte count matches the dimensions passed to getFingerprintImage.
					case 36864:
						pimage = bluetoothReader.getFingerprintImage((byte[]) msg.obj, 256, 288 ,0);
						ImageWidth = 256;
						ImageHeight = 288;
						break;
					case 46080:
						 pimage = bluetoothReader.getFingerprintImage((byte[]) msg.obj, 256, 360 ,0);
						 ImageWidth = 256;
						 ImageHeight = 360;
						break;
				    // Images come four bits a pixel (w*h/2 bytes): 152 x 200 is 15200 bytes.
				    case 15200:
						 pimage = bluetoothReader.getFingerprintImage((byte[]) msg.obj, 152, 200 ,0);
						 ImageWidth = 152;
						 ImageHeight = 200;
						break;
				}
				// If arg2 matches none of the three sizes, pimage stays null and ImageWidth and
				// ImageHeight keep their previous values, yet the success callback still fires,
				// with null.
				onGetResImageListener.onGetResImageSuccess(pimage);
			}else{
				onGetResImageListener.onGetResImageFail();	
			}
			break;

		case 49:
		case 51:
			if(onUpTemplateListener == null) return;
			if(msg.arg1 == 1){
				// Codes 49 and 51 share the upload listener. msg.arg2 bytes of obj are copied into
				// a new 512-byte array, so arg2 must not exceed 512, and any bytes past arg2 stay
				// zero from Java array initialisation.
				byte[] template = new byte[512];
				bluetoothReader.memcpy(template, 0, (byte[]) msg.obj, 0, msg.arg2);
				onUpTemplateListener.onUpTemplateSuccess(template);
			}else{
				onUpTemplateListener.onUpTemplateFail();	
			}
			break;
			
			
		case 7:
			if(onEnrolTemplateListener == null) return;
			if(msg.arg1 == 1){
				// Same copy rule as the upload case, msg.arg2 bytes into a zeroed 512-byte buffer,
				// reported to the enrol listener.
				byte[] template = new byte[512];
				bluetoothReader.memcpy(template, 0, (byte[]) msg.obj, 0, msg.arg2);
				onEnrolTemplateListener.onEnrolTemplateSuccess(template);
			}else{
				onEnrolTemplateListener.onEnrolTemplateFail();	
			}
			break;
			
	    case 8:
			if(onCaptureTemplateListener == null) return;
			if(msg.arg1 == 1){
				byte[] template = new byte[512];
				bluetoothReader.memcpy(template, 0, (byte[]) msg.obj, 0, msg.arg2);
				onCaptureTemplateListener.onCaptureTemplateSuccess(template);
			}else{
				onCaptureTemplateListener.onCaptureTemplateFail();	
			}
			break;
			
	    case 64:
			if(onGetCardSNListener == null) return;
			if(msg.arg1 == 1){
				// The card serial is always the first 8 bytes of obj; arg2 is ignored.
				byte[] cardsn = new byte[8];
				bluetoothReader.memcpy(cardsn, 0, (byte[]) msg.obj, 0, 8);
				onGetCardSNListener.onGetCardSNSuccess(cardsn);
			}else{
				onGetCardSNListener.onGetCardSNFail();	
			}
			break;
			
	    case 35:
			if(onDeviceInfoListener == null) return;
			// There is no success check: arg1 is forwarded as the shutdown flag whatever its
			// value.
			onDeviceInfoListener.onDeviceInfoDeviceShutdown(msg.arg1);
		    break;
		case 16:
			if(onDeviceInfoListener == null) return;
			 if(msg.arg1 == 1){
				// The serial comes from the reader's cached mDeviceInfo, not from the message, and
				// new String(byte[]) decodes it with the platform default charset.
				String deviceSn = new String(bluetoothReader.mDeviceInfo.DeviceSN);
				onDeviceInfoListener.onDeviceInfoDeviceSN(deviceSn);				}else{
				onDeviceInfoListener.onDeviceInfoDeviceError(msg.what);		
			}
	         break;
		case 17:
			if(onDeviceInfoListener == null) return;
			if(msg.arg1 == 1){
				// arg2 is printed as eight upper-case hex digits, zero padded: 0x1A2B becomes
				// "00001A2B" and -1 becomes "FFFFFFFF".
				String deviceType = String.format("%08X", msg.arg2);
				onDeviceInfoListener.onDeviceInfoDeviceType(deviceType);	
			}else{
				onDeviceInfoListener.onDeviceInfoDeviceError(msg.what);		
			}
	         break;
		case 18:
			if(onDeviceInfoListener == null) return;
			if(msg.arg1 == 1){
				// A full info reply fires four callbacks in a fixed order (type, serial, sensor,
				// version), all read from mDeviceInfo.
				String deviceType = String.format("%08X", bluetoothReader.mDeviceInfo.DeviceType);
				onDeviceInfoListener.onDeviceInfoDeviceType(deviceType);	

			    String deviceSn = new String(bluetoothReader.mDeviceInfo.DeviceSN);
				onDeviceInfoListener.onDeviceInfoDeviceSN(deviceSn);	

				onDeviceInfoListener.onDeviceInfoDeviceSensor(bluetoothReader.mDeviceInfo.SensorType);	

				onDeviceInfoListener.onDeviceInfoDeviceVer(bluetoothReader.mDeviceInfo.Version);
			}else{
				onDeviceInfoListener.onDeviceInfoDeviceError(msg.what);		
			}
	         break;
		}
	}

	/**
	 * Returns true only when a reader exists and is idle (STATE_NONE); a call in any other state
	 * returns false without restarting anything.
	 */
	public boolean start()
	{
		if(bluetoothReader != null)
			if(bluetoothReader.getState() == BluetoothReader.STATE_NONE){
				bluetoothReader.start();
				return true;
			}else{
				return false;
			}
		else
		{
			return false;
		}
	}
	
	public void stop()
	{
		if(bluetoothReader != null){
			bluetoothReader.stop();
		}
	}
	
	public void connect(BluetoothDevice device)
	{
		if(bluetoothReader != null){
			bluetoothReader.connect(device);
		}
	}

	
	
	//得到无图模板
	public void EnrolTemplateNoImage(){
		// Like every request method below, this sends only while connected. Otherwise the call is
		// silently ignored and no listener callback follows, so callers must check the link state
		// themselves.
		if(bluetoothReader.getState() == BluetoothReader.STATE_CONNECTED)
	    {
	    	bluetoothReader.EnrolToHost();
	    }
	}
	
	//得到无图模板
	public void CaptureTemplateNoImage(){
		if(bluetoothReader.getState() == BluetoothReader.STATE_CONNECTED)
	    {
	    	bluetoothReader.CaptureToHost();
	    }
	}
	
	//得到图像和模板
	public void GetImageAndTemplate()
	{
		if(bluetoothReader.getState() == BluetoothReader.STATE_CONNECTED)
	    {
			bluetoothReader.GetImageAndData();
	    }
	}
	
    //获取电池容量
	public void GetDeviceBat(){
		 	if(bluetoothReader.getState() == BluetoothReader.STATE_CONNECTED)
	        {
	        	bluetoothReader.GetBatVal();
	        }
	}
    //获取设备SN号
	public void GetDeviceSN(){
		 if(bluetoothReader.getState() == BluetoothReader.STATE_CONNECTED)
	        {
	         bluetoothReader.GetDeviceSn();		        	
	        }
	}
	//获取ID卡SN号
	public void GetCardSN(){
		if(bluetoothReader.getState() == BluetoothReader.STATE_CONNECTED)
        {
        	bluetoothReader.CardGetSN();
        }
	}
	
	//关机
	public void ShutDownDevice(){
		if(bluetoothReader.getState() == BluetoothReader.STATE_CONNECTED)
        {
        	bluetoothReader.CloseDevice();
        }
	}
	
	
}
