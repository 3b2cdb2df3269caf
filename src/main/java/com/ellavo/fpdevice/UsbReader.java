/*
 * Drives a USB fingerprint reader on Android over a framed command and response protocol.
 * requestPermission and usb_get_device look for one of four vendor and product id pairs, and
 * mUsbReceiver handles the permission result and attach or detach events. Each FP* command builds
 * a package with FillPackage, frames it in SendPackage through EnCode, and sends it with the
 * devtype-specific LibUSB* transfer; it then unwraps the reply with GetPackage, DeCode and
 * VerifyResponsePackage. CaptureImage, EnrolTemplate and GenerateTemplate run a WorkThread that
 * polls for a finger, fills the public image and template buffers, and reports through PostNclMsg
 * to the Handler. SetContextHandler must come first, then ResumeRegister, before requestPermission
 * or OpenDevice.
 */
package com.ellavo.fpdevice;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;

import com.ellavo.fpcore.FPFormat;
import com.ellavo.fpcore.FPMatch;

import java.util.HashMap;
import java.util.Iterator;

public class UsbReader {

	/**
	 * Receives every progress and status message through PostNclMsg. It is null until
	 * SetContextHandler runs, and PostNclMsg dereferences it without a check, so any message
	 * posted before then throws a NullPointerException.
	 */
	private Handler mHandler = null;
	/**
	 * A value of 1 selects the 256x288 commands and sizes; any other value selects the 256x360
	 * "Ex" ones. FPOpenDevice sets it from the sensor type, and GetRawImage, GetBmpImage,
	 * FPImageToBitmap and the Fx* dispatchers all branch on it.
	 */
	private int m_ImageType = 0;
	/**
	 * Set once the USB connection opens and cleared by FPCloseDevice. Together with g_IsLink, it
	 * must be true or every WorkThread posts message 1 with -2 and ends at once.
	 */
	private boolean g_IsOpen = false;
	private boolean g_IsLink = false;
	/**
	 * StopWork sets this to ask the running WorkThread to stop, and the thread clears it when it
	 * honours the request. That hand-back is how StopWork learns the thread has ended. It is
	 * volatile because the two sides run on different threads.
	 */
	private volatile boolean g_bExit = false;
	/**
	 * Counts the 100 ms pauses spent waiting for a finger, or for its removal. Once it passes 100
	 * (about 10 s plus transfer time), the thread posts message 8 and ends.
	 */
	private int g_iTimeCount = 0;
	/**
	 * True from the moment a WorkThread is constructed until its run method returns. Because the
	 * constructor sets it on the caller's thread, StopWork sees it at once. While it stays true,
	 * CaptureImage and the other starters do not launch a second thread.
	 */
	private volatile boolean g_bIsStart = false;

	/**
	 * Timeout in milliseconds for most control and bulk transfers, and the fallback used by
	 * GetPackage when it is given a timeout of 0.
	 */
	private static final int TIME_OUT = 10000;
	private static final int HEAD_LENGTH = 3;
	/**
	 * 256 x 288 = 73728 bytes for the standard raw image; the next constant gives 256 x 360 =
	 * 92160 bytes for the larger one.
	 */
	private static final int STDRAW_SIZE = 256 * 288;
	private static final int RESRAW_SIZE = 256 * 360;
	private static final int STDIMAGE_Y = 288;
	private static final int STDIMAGE_X = 256;
	private static final int RESIMAGE_Y = 360;
	private static final int RESIMAGE_X = 256;
	/**
	 * Each BMP adds 1078 bytes to the raw pixels: a 54-byte header followed by a 1024-byte
	 * palette, as FPImageToBitmap writes them.
	 */
	private static final int STDBMP_SIZE = STDRAW_SIZE + 1078;
	private static final int RESBMP_SIZE = RESRAW_SIZE + 1078;
	/**
	 * Upper bound shared by FillPackage, EnCode and SendPackage, and the size of every scratch
	 * buffer in the FP* commands.
	 */
	private static final int MAX_PACKAGE_SIZE = 350;
	private static final int PS_GETDEVICETYPE = 80;
	private static final int PS_GETDEVICEVER = 81;

	/**
	 * Two groups share this declaration. CMD, DATA, RESPONSE and ENDDATA are package ids that
	 * FillPackage writes into byte 0 and VerifyResponsePackage checks. The rest are instruction
	 * codes placed in the first content byte. Equal values across the groups, such as CMD and
	 * GET_IMAGE both being 1, therefore do not clash.
	 */
	private static final byte CMD		= 1,
	                          DATA		= 2,
	                          RESPONSE  = 7,
	                          ENDDATA   = 8,
	                          GET_IMAGE = 1,
	                          GET_IMAGEEX= 0x30,
	                          GEN_CHAR  = 2,
	                          GEN_CHAREX= 0x32,
	                          MATCH     = 3,
	                          SEARCH    = 4,
	                          REG_MODULE= 5,
	                          REG_SECURE_LEVEL = 5,
	                          REG_BAUD  = 4,
	                          REG_PACKETSIZE = 6,
	                          STORE_CHAR= 6,
	                          LOAD_CHAR = 7,
	                          UP_CHAR   = 8,
	                          DOWN_CHAR = 9,
	                          UP_IMAGE  = 10,
	                          UP_IMAGEEX= 0x31,
	                          DOWN_IMAGE= 11,
	                          DEL_CHAR  = 12,
	                          EMPTY     = 13,
	                          WRITE_REG = 14,
	                          READ_PAR_TABLE = 15,
	                          ENROLL    = 16,
                              IDENTIFY  = 17,
                              SET_PWD   = 18,
                              VFY_PWD   = 19,
                              GET_RANDOM= 20,
							  SET_CHIPADDR = 21,
							  READ_INFPAGE = 22,
							  PORT_CONTROL = 23,
							  WRITE_NOTEPAD= 24,
							  READ_NOTEPAD = 25,
							  BURN_CODE    = 26,
							  HIGH_SPEED_SEARCH = 27,
							  GEN_BINIMAGE = 28,
							  TEMPLATE_NUM = 29,
							  READ_INDEXTABLE = 31,
							  USERDEFINE = 30,
							  SETUPCONFIG = 0x42,
							  GETUPCONFIG = 0x43,
							  INITIAL_SENSOR = (byte)0xD0,
		                      READCARDSN   = 0x52,
		                      CALIBRATESENSOR = 0x40;



	private static final int EP_IN = 0x81, EP_OUT = 0x02;
	// control request recipients (the low bits of the request type)
	private static final int RECIPIENT_DEVICE    = 0x00,
							 RECIPIENT_INTERFACE = 0x01,
							 RECIPIENT_ENDPOINT  = 0x02,
							 RECIPIENT_OTHER     = 0x03;

	/**
	 * usb_open_device sets these from the bulk endpoints. usb_read_device and usb_write_device
	 * split every transfer into chunks of these sizes, staged in a 512-byte buffer, so a size
	 * above 512 would make the copy throw.
	 */
	private	int 		m_nEPInSize;
	private	int 		m_nEPOutSize;


	/**
	 * Action of the PendingIntent that the system broadcasts with the permission result.
	 * mUsbReceiver matches on it, and ResumeRegister puts it in the receiver's filter.
	 */
	public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	/**
	 * Created only in ResumeRegister. Before that it is null, and null is what both permission
	 * requests pass to the system.
	 */
	private PendingIntent mPermissionIntent;
	private IntentFilter filter;


	/**
	 * Sized for the larger BMP so that either image type fits. FPImageToBitmap fills it inside the
	 * WorkThread, and bmpsize[0] holds the byte count actually used.
	 */
	public byte[] bmpdata = new byte[RESBMP_SIZE];
	public int[] bmpsize = new int[1];
	/**
	 * Filled by FxUpImage in the WorkThread. rawsize[0] is set to 73728 or 92160 by FPUpImage or
	 * FPUpImageEx.
	 */
	public byte[] rawdata = new byte[RESRAW_SIZE];
	public int[] rawsize = new int[1];
	/**
	 * refdata receives the 512-byte merged template from FPUpChar at the end of enrolment; matdata
	 * receives the template from GenerateTemplate, whose matsize is then reported as 256.
	 */
	public byte[] refdata = new byte[512];
	public int[] refsize = new int[1];
	public byte[] matdata = new byte[512];
	public int[] matsize = new int[1];

	private Context pContext = null;
	/**
	 * Selects the branch in every LibUSB* method. Type 0 announces each transfer with a vendor
	 * control request and then uses raw bulk transfers; types 1 and 2 wrap each transfer in a
	 * 31-byte command block followed by a 13-byte status read.
	 */
	private int devtype = 0;//0, 1 or 2, chosen by vendor and product id
	private UsbManager usbManager=null;
	private UsbDevice usbDevice=null;
	private UsbDeviceConnection usbConn=null;
	private UsbEndpoint usbEndpointIn=null;
	private UsbEndpoint usbEndpointOut=null;
	public boolean bAutoPermission = false;
	/**
	 * When false, enrolment and template generation skip uploading and converting the image.
	 * Capture (worktype 1) always uploads.
	 */
	private boolean bUpImage = true;
	/**
	 * Filled by FPGetDeviceModel during FPOpenDevice. It stays all zero if no open has succeeded,
	 * in which case each IsSupport* method returns 0.
	 */
	private byte[] m_uDevModel = new byte[4];//0: card/flash support; 1: bluetooth support; 2: sensor type
	/**
	 * Zero means FPLinkDevice tries the two keys from the native GetLinkInfo; any other value is
	 * sent big-endian as the only key.
	 */
	private int m_password = 0;
	/**
	 * Start at 256x360 and are overwritten by FPOpenDevice once the sensor type is read.
	 */
	public int ImageWidth = 256;
	public int ImageHeight = 360;

	static {
		// Runs when the class loads and provides the native GetLinkInfo that FPLinkDevice calls
		// during every open.
		System.loadLibrary("fpinit");
	}

	/**
	 * Affects only enrolment and template generation; see bUpImage.
	 */
	public void SetUpImage(boolean bUp) {
	    this.bUpImage = bUp;
	}

	/**
	 * Must be set before OpenDevice, because FPLinkDevice reads it only while the device is being
	 * opened.
	 */
	public void SetLinkPassword(int password) {
	    this.m_password = password;
	}

	/**
	 * Takes the first attached device that matches one of the four id pairs. If permission is
	 * missing, it asks the system, and the answer arrives later in mUsbReceiver. If permission is
	 * already held, it opens the device at once and posts message 1 with 0 or -2. When no device
	 * matches, nothing is posted. pContext must be an Activity because of the cast.
	 */
	public void requestPermission()
	{
		UsbManager usbManager = (UsbManager)((Activity)pContext).getSystemService(Context.USB_SERVICE);
		if (usbManager == null) {
			PostNclMsg(1, -2);//Fail
			return ;
		}

		UsbDevice usbDevice = null;
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            // Same four pairs as in usb_get_device; a device added here must also be added there,
            // with its devtype.
            if (((device.getVendorId() == 0x0453) && (device.getProductId() == 0x8005)) ||
            	((device.getVendorId() == 0x2021) && (device.getProductId() == 0x7678)) ||
            	((device.getVendorId() == 0x2101) && (device.getProductId() == 0x7678)) ||
            	((device.getVendorId() == 0x0483) && (device.getProductId() == 0x5720))) {
            	usbDevice = device;
            	break;
            }
        }
        if (usbDevice != null) {
        	if (!usbManager.hasPermission(usbDevice)){
				// onReceive synchronizes on this, which is this same receiver object, so a
				// permission request and the handling of a result share one monitor.
				synchronized (mUsbReceiver) {
					usbManager.requestPermission(usbDevice, mPermissionIntent);
				}
        	} else {
	            PostNclMsg(1, OpenDevice() == 0 ? 0 : -2);//Success or Fail
        	}
        }
	}
	
	/**
	 * Posts message 1 with arg1 meaning the following: 0 opened, -2 failed or refused, -1 granted
	 * but the intent carried no device, 1 attached, 2 detached. An attach goes on to
	 * requestPermission, which may open the device straight away. A detach calls CloseDevice,
	 * which can block the calling thread for up to 1.5 s in StopWork.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (usbDevice != null) {
				            // OpenDevice returns 0, -1, -2 or -3. Every nonzero value is reported
				            // as -2, so the caller never sees which step failed.
				            int uret = OpenDevice();
				            if (uret != -1) {
				            	if (uret == 0) {
				            		PostNclMsg(1, 0);//Success
				            	} else {
				            		PostNclMsg(1, -2);//Fail
				            	}
				            } else {
				            	PostNclMsg(1, -2);//Fail
				            }
						} else {
				            PostNclMsg(1, -1);//Loss Device
						}
					} else {
						 PostNclMsg(1, -2);//Fail
					}
				}
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				PostNclMsg(1, 1);//Attached
				requestPermission();
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				PostNclMsg(1, 2);//Detached
				CloseDevice();
			}
		}
	};
	
	// Native Method
	public native void GetLinkInfo(int type, byte[] DataOut);
	
	/**
	 * Does the same scan as requestPermission but stores usbManager, usbDevice and devtype for
	 * later transfers. When permission is missing, it requests it and returns false; FPOpenDevice
	 * then returns -3, and the actual open happens later from mUsbReceiver.
	 */
	private boolean usb_get_device() {
		if (pContext == null) {
			return false;
		}
		usbManager = (UsbManager)((Activity)pContext).getSystemService(Context.USB_SERVICE);
		if (usbManager == null) {
			return false;
		}
		for (UsbDevice usbDev : usbManager.getDeviceList().values()) {
			if ((usbDev.getVendorId() == 0x0453) && (usbDev.getProductId() == 0x8005)) {
				devtype = 0;
				usbDevice = usbDev;
				break;
			} else if ((usbDev.getVendorId() == 0x2021) && (usbDev.getProductId() == 0x7678)) {
				devtype = 1;
				usbDevice = usbDev;
				break;
			} else if ((usbDev.getVendorId() == 0x2101) && (usbDev.getProductId() == 0x7678)) {
				devtype = 1;
				usbDevice = usbDev;
				break;
			} else if ((usbDev.getVendorId() == 0x0483) && (usbDev.getProductId() == 0x5720)) {
				devtype = 2;
				usbDevice = usbDev;
				break;
			}
		}
		if (usbDevice == null) {
			return false;
		}
		if (!usbManager.hasPermission(usbDevice)){
			synchronized (mUsbReceiver) {
				usbManager.requestPermission(usbDevice, mPermissionIntent);
				return false;
			}
        }
		return true;		
	}
	
	/**
	 * Force-claims interface 0 and keeps the last bulk IN and the last bulk OUT endpoint it finds.
	 * It caches their maximum packet sizes, which the chunked read and write depend on.
	 */
	private boolean usb_open_device() {
		usbConn = usbManager.openDevice(usbDevice);
		if (usbConn == null) {
			return false;
		}
		UsbInterface usbInter = usbDevice.getInterface(0);
		usbConn.claimInterface(usbInter, true);
		for (int i = 0; i < usbInter.getEndpointCount(); i++) {
			if (usbInter.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (usbInter.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
					usbEndpointIn = usbInter.getEndpoint(i);
				} else if (usbInter.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
					usbEndpointOut = usbInter.getEndpoint(i);
				}
			}
		}
		m_nEPInSize = usbEndpointIn.getMaxPacketSize();
		m_nEPOutSize = usbEndpointOut.getMaxPacketSize();
		return true;
	}
	
	/**
	 * Closes the connection when there is one and reports true in every case.
	 */
	private boolean usb_close_device() {
		if (usbConn != null) {
			usbConn.close();
		}
		return true;
	}
	
	/**
	 * Returns the byte count or negative status from controlTransfer, or -1 when no connection is
	 * open.
	 */
	private int usb_controlmsg(int requestType, int request, int value,
			int index, byte[] buffer, int length, int timeout) {
		if (usbConn != null) {
			return usbConn.controlTransfer(requestType, request, value, index,
					buffer, length, timeout);
		} else {
			return -1;
		}
	}
	
	/**
	 * A single bulk transfer with no chunking. It returns the number of bytes read, which may be
	 * fewer than length, or a negative value.
	 */
	private int usb_bulkread(byte[] buffer, int length, int timeout) {
		if (usbConn != null) {
			return usbConn.bulkTransfer(usbEndpointIn, buffer, length, timeout);
		} else {
			return -1;
		}
	}

	// reads in chunks of the endpoint's max packet size
	private int usb_read_device(byte[] buffer, int length, int timeout) {
		if (usbConn != null) {
			// Example with a 64-byte endpoint: a 13-byte status read gives sNum 0 and lNum 13, so
			// there is one 13-byte transfer. A 46080-byte half image gives 720 full chunks and no
			// remainder.
			int sNum = length / m_nEPInSize;
			int lNum = length % m_nEPInSize;
			byte[] tmpbuf = new byte[512];
			int i = 0;
			for(i=0;i<sNum;i++){
				// Only a negative result counts as failure. A short read still copies a full
				// m_nEPInSize bytes from the scratch buffer.
				if (usbConn.bulkTransfer(usbEndpointIn, tmpbuf, m_nEPInSize, timeout) < 0) {
					return -1;
				}
				System.arraycopy(tmpbuf, 0, buffer, i*m_nEPInSize, m_nEPInSize);
			}
			if(lNum>0){
				if (usbConn.bulkTransfer(usbEndpointIn, tmpbuf, lNum, timeout) < 0) {
					return -1;
				}
				System.arraycopy(tmpbuf, 0, buffer, i*m_nEPInSize, lNum);
			}
			return 0;
		} else {
			return -1;
		}
	}
		
	/**
	 * Mirror of usb_read_device for the out endpoint. It returns -2, not -1, when there is no
	 * connection, -1 when a transfer fails, and otherwise 0.
	 */
	private int usb_write_device(byte[] buffer, int length, int timeout) {
		if (usbConn != null) {
			// Example with a 64-byte endpoint: the 31-byte command block goes out as a single
			// 31-byte transfer, and a 12-byte framed command as a single 12-byte transfer.
			int sNum = length / m_nEPOutSize;
			int lNum = length % m_nEPOutSize;
			byte[] tmpbuf = new byte[512];
			int i = 0;

			for(i=0;i<sNum;i++) {
				System.arraycopy(buffer, i*m_nEPOutSize, tmpbuf, 0, m_nEPOutSize);
				if (usbConn.bulkTransfer(usbEndpointOut, tmpbuf, m_nEPOutSize, timeout) < 0) {
					return -1;
				}
			}
			if(lNum > 0) {
				System.arraycopy(buffer, i*m_nEPOutSize, tmpbuf, 0, lNum);
				if (usbConn.bulkTransfer(usbEndpointOut, tmpbuf, lNum, timeout) < 0) {
					return -1;
				}
			}
			return 0;
		} else {
			return -2;
		}
	}

	/**
	 * Short-circuits, so the device is opened only when a matching device was found and permission
	 * is already held.
	 */
	private boolean LibUSBOpen() {
		return usb_get_device() && usb_open_device();
	}
	
	private boolean LibUSBClose() {
		return usb_close_device();
	}
	
	/**
	 * Sends a framed command or a data block. Every call first sleeps 50 ms, so each SendPackage
	 * costs at least that. Type 0 returns the usb_write_device result (0, -1 or -2). Types 1 and 2
	 * return 0 only when the wrapper, the data and the status exchange all succeed, and -1
	 * otherwise.
	 */
	private int LibUSBDownData(byte[] buffer, int length) {
		SystemClock.sleep(50);
		switch(devtype){
		case 0:{
			byte[] tmpbuf = new byte[10];
			int sendnum=0; 
			// Announces the length in wValue with vendor request 0. The control result is
			// overwritten at once, so only the bulk write decides success.
			sendnum = usb_controlmsg(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR | RECIPIENT_DEVICE, 0, length, 0, tmpbuf, tmpbuf.length, TIME_OUT);
			sendnum = usb_write_device(buffer, length, TIME_OUT);
			return sendnum;
		}
		case 1:{
			byte[] buff = new byte[33];
			byte[] tmpbuf = new byte[16];
			int i;

			for (i = 0; i < 33; i++) {
				buff[i] = 0;
			}
			//建立CBW封包
			i = 0;
			// Bytes 0-15 follow a fixed template. Sending and receiving differ only at byte 12 (0
			// here, 0x80 in LibUSBGetData) and byte 15 (0x86 here, 0x85 there).
			buff[i++] = 0x55;
			buff[i++] = 0x53;
			buff[i++] = 0x42;
			buff[i++] = 0x43;
			buff[i++] = (byte)0xB0;
			buff[i++] = (byte)0xFA;
			buff[i++] = 0x69;
			buff[i++] = (byte)0x86;
			buff[i++] = 0;
			buff[i++] = 0;
			buff[i++] = 0;
			buff[i++] = 0;
			buff[i++] = 0;
			buff[i++] = 0;
			buff[i++] = 0x0A;
			buff[i++] = (byte)0x86;
			
			for (i = 0; i < 16; i++) {
				tmpbuf[i] = 0;
			}
			
			// Writes the data length little-endian into bytes 8-11. A 12-byte framed command gives
			// 0C 00 00 00.
			buff[8] = (byte)(length & 0xFF);
			buff[9] = (byte)((length >> 8) & 0xFF);
			buff[10] = (byte)((length >> 16) & 0xFF);
			buff[11] = (byte)((length >> 24) & 0xFF);
			
			int sendnum = -1;
		    // Only the first 31 (0x1F) bytes of the 33-byte buffer are sent.
		    sendnum = usb_write_device(buff, 0x1F, TIME_OUT);//写CWB封包
		    if(sendnum != 0) {
		    	return -1;
		    }
		    
		    sendnum = usb_write_device(buffer, length, TIME_OUT);//发送指令数据
		    if(sendnum != 0) {
		    	return -1;
		    }
		    // The read result is not checked. tmpbuf starts zeroed, so a failed read leaves byte 3
		    // at 0 and the test below returns -1.
		    sendnum = usb_read_device(tmpbuf, 0x0D, TIME_OUT);//读取CSW封包
		   
		    // Byte 3 must be 0x53 and byte 12 must be zero. Byte 3 is then set to 0x43, the value
		    // the sent wrapper holds there, so the loop below can require bytes 0-11 of the status
		    // to match the wrapper exactly, tag and length included.
		    if(tmpbuf[3] != 0x53 || tmpbuf[12] != 0) {
		    	return -1;
		    } else {
		    	tmpbuf[3] = 0x43;
		    }
		    
		    for(i=0;i<12;i++) {
		    	if(tmpbuf[i] != buff[i]) {
		    		return -1;
		    	}
		    }
		    return 0;
		}
		// Same exchange as type 1, but the status is accepted after checking only bytes 3 and 12,
		// without comparing it with the sent wrapper.
		case 2:{
			byte[] buff = new byte[33];
			byte[] tmpbuf = new byte[16];
			int i;

			for (i = 0; i < 33; i++) {
				buff[i] = 0;
			}
			//建立CBW封包
			i = 0;
			buff[i++] = 0x55;
			buff[i++] = 0x53;
			buff[i++] = 0x42;
			buff[i++] = 0x43;
			buff[i++] = (byte)0xB0;
			buff[i++] = (byte)0xFA;
			buff[i++] = 0x69;
			buff[i++] = (byte)0x86;
			buff[i++] = 0;
			buff[i++] = 0;
			buff[i++] = 0;
			buff[i++] = 0;
			buff[i++] = 0;
			buff[i++] = 0;
			buff[i++] = 0x0A;
			buff[i++] = (byte)0x86;
			
			for (i = 0; i < 16; i++) {
				tmpbuf[i] = 0;
			}
			
			buff[8] = (byte)(length & 0xFF);
			buff[9] = (byte)((length >> 8) & 0xFF);
			buff[10] = (byte)((length >> 16) & 0xFF);
			buff[11] = (byte)((length >> 24) & 0xFF);
			int sendnum = -1;
		    sendnum = usb_write_device(buff, 0x1F, TIME_OUT);//写CWB封包
		    if( sendnum != 0){
		    	return -1;
		    }
		    
		    sendnum = usb_write_device(buffer, length, TIME_OUT);//发送指令数据
		    if(sendnum != 0) {
		    	return -1;
		    	}
		    sendnum = usb_read_device(tmpbuf, 0x0D, TIME_OUT);//读取CSW封包
		    if(tmpbuf[3] != 0x53 || tmpbuf[12] != 0)
		    {
		    	return -1;
		    }
		    else{
		    	tmpbuf[3] = 0x43;
		    }
		    return 0;
		}
		}
		return -1;
	}
	
	/**
	 * Used by FPDownChar for template data. For type 0 it uses vendor request 0x01 and skips the
	 * 50 ms sleep. Types 1 and 2 go through LibUSBDownData, sleep included.
	 */
	private int LibUSBDownData1(byte[] buffer, int length) {
		switch(devtype){
		case 0:{
			byte[] tmpbuf = new byte[10];
			int sendnum=0; 
			sendnum = usb_controlmsg(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR | RECIPIENT_DEVICE, 0x01, length, 0, tmpbuf, tmpbuf.length, TIME_OUT);
			sendnum = usb_write_device(buffer, length, TIME_OUT);
			return sendnum;
		}
		case 1:{
			return LibUSBDownData(buffer, length);
		}
		case 2:{
			return LibUSBDownData(buffer, length);
		}
		}
		return -1;
	}
	
	/**
	 * Reads length bytes of reply or payload. Only type 2 honours the timeout argument; types 0
	 * and 1 always use TIME_OUT, so the 1000 ms passed for FPVfyDev and FPSetUpConfig has no
	 * effect there.
	 */
	private int LibUSBGetData(byte[] buffer, int length, int timeout) {
		switch(devtype){
		case 0:{
			byte[] tmpbuf = new byte[10];
			int sendnum = -1;
			int receivenum = 0;
			// Announces the expected length with vendor request 0x01. Any non-negative bulk count,
			// even a short one, is then treated as success.
			sendnum = usb_controlmsg(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR | RECIPIENT_DEVICE, 0x01, length, 0, tmpbuf, tmpbuf.length, TIME_OUT);
			receivenum = usb_bulkread(buffer, length, TIME_OUT);
			if (receivenum >= 0) {
				return 0;
			} else {
				return -1;
			}
		}
		case 1:{
			byte[] buff = new byte[33];
			byte[] tmpbuf = new byte[16];
			int i;

			for (i = 0; i < 33; i++) {
				buff[i] = 0;
			}
			//建立CBW封包
			i = 0;
			buff[i++] = 0x55;
			buff[i++] = 0x53;
			buff[i++] = 0x42;
			buff[i++] = 0x43;
			buff[i++] = (byte)0xB0;
			buff[i++] = (byte)0xFA;
			buff[i++] = 0x69;
			buff[i++] = (byte)0x86;
			buff[i++] = 0;
			buff[i++] = 0;
			buff[i++] = 0;
			buff[i++] = 0;
			buff[i++] = (byte)0x80;
			buff[i++] = 0;
			buff[i++] = 0x0A;
			buff[i++] = (byte)0x85;
			
			for (i = 0; i < 16; i++) {
				tmpbuf[i] = 0;
			}
			
			buff[8] = (byte)(length & 0xFF);
			buff[9] = (byte)((length >> 8) & 0xFF);
			buff[10] = (byte)((length >> 16) & 0xFF);
			buff[11] = (byte)((length >> 24) & 0xFF);
			
			int sendnum = -1;
		    sendnum = usb_write_device(buff, 0x1F, TIME_OUT);//写CWB封包
		    if(sendnum < 0) {
		    	return -1;
		    }
		    
		    // The payload is read between the outgoing wrapper and the 13-byte status, in chunks
		    // sized by the IN endpoint.
		    sendnum = usb_read_device(buffer, length, TIME_OUT);
		    if(sendnum < 0) {
                return -1;
            }
		    
		    sendnum = usb_read_device(tmpbuf, 0x0D, TIME_OUT);//读取CSW封包
		    if(tmpbuf[3] != 0x53 || tmpbuf[12] != 0)
		    {
		    	return -1;
		    }
		    else{
		    	tmpbuf[3] = 0x43;
		    }
		    
		    // Requires bytes 4-7 of the status to equal the same bytes of the sent wrapper. Byte 3
		    // was already checked above, so setting it has no bearing on this loop.
		    for(i=4;i<8;i++)
		    {
		    	if(tmpbuf[i] != buff[i])
		    	{
		    		return -1;
		    	}
		    }
		    return 0;
		}
		case 2:{
			byte[] buff = new byte[33];
			byte[] tmpbuf = new byte[16];
			int i;

			for (i = 0; i < 33; i++) {
				buff[i] = 0;
			}
			//建立CBW封包
			i = 0;
			buff[i++] = 0x55;
			buff[i++] = 0x53;
			buff[i++] = 0x42;
			buff[i++] = 0x43;
			buff[i++] = (byte)0xB0;
			buff[i++] = (byte)0xFA;
			buff[i++] = 0x69;
			buff[i++] = (byte)0x86;
			buff[i++] = 0;
			buff[i++] = 0;
			buff[i++] = 0;
			buff[i++] = 0;
			buff[i++] = (byte)0x80;
			buff[i++] = 0;
			buff[i++] = 0x0A;
			buff[i++] = (byte)0x85;
			
			for (i = 0; i < 16; i++) {
				tmpbuf[i] = 0;
			}
			
			buff[8] = (byte)(length & 0xFF);
			buff[9] = (byte)((length >> 8) & 0xFF);
			buff[10] = (byte)((length >> 16) & 0xFF);
			buff[11] = (byte)((length >> 24) & 0xFF);
			
			int sendnum = -1;
		    sendnum = usb_write_device(buff, 0x1F, timeout);//写CWB封包
		    if(sendnum < 0) {
		    	return -1;
		    }
		    
		    sendnum = usb_read_device(buffer, length, timeout);
		    if(sendnum < 0) {
                return -1;
            }
		    
		    sendnum = usb_read_device(tmpbuf, 0x0D, timeout);//读取CSW封包
		    if(tmpbuf[3] != 0x53 || tmpbuf[12] != 0)
		    {
		    	return -1;
		    }
		    return 0;
		}
		}
		return -1;
	}
	
	/**
	 * Fetches an image in pieces. devtype 0 and 1 use 8 reads of length/8 (73728 gives 9216 each);
	 * devtype 2 uses 2 halves with a 50 s timeout per half (92160 gives 46080 each). length must
	 * divide exactly. A piece that fails to read makes the whole fetch fail.
	 */
	private int LibUSBGetImage(byte[] buffer, int length) {
		switch(devtype){
		case 0:{
			byte[] tmpbuf = new byte[10];
			int sendnum = -1;
			int receivenum = 0;
			int i = 0;
			
			int len = length / 8;
			byte[] tmpdata = new byte[len];
			
			// Announces the whole image length once, then reads it as eight bulk transfers of
			// length/8. Each piece counts as read unless the count is negative.
			sendnum = usb_controlmsg(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR | RECIPIENT_DEVICE, 0x01, length, 0, tmpbuf, tmpbuf.length, TIME_OUT);
			
			for (i = 0; i < 8; i++) {
				receivenum = usb_bulkread(tmpdata, len, TIME_OUT);
				if (receivenum < 0) {
					return -1;
				}
				for (int j = 0; j < len; j++) {
					buffer[i * len + j] = tmpdata[j];
				}
			}
			
			if (receivenum >= 0) {
				return 0;
			} else {
				return -1;
			}
		}
		case 1:{
			int len = length / 8;
			byte[] tmpdata = new byte[len];
			int i = 0;
			int sendnum = 0;

			for(i=0;i<8;i++)
			{
				// For type 1, each eighth is a separate wrapper, data and status exchange, so a
				// single image takes eight full round trips.
				sendnum = LibUSBGetData(tmpdata,len,TIME_OUT);
				if (sendnum < 0) {
					return -1;
				}
				for(int j=0; j<len; j++)
				{
					buffer[i*len+j] = tmpdata[j];
				}
			}
			if(sendnum >= 0)
			{
				return 0;
			}
			return -1;
		}
		case 2:{
			int len = length / 2;
			byte[] tmpdata = new byte[len];
			int i = 0;
			int sendnum = 0;

			for(i=0;i<2;i++)
			{
				// Each half is its own exchange and may take up to 50 s, so a full image can block
				// the WorkThread far longer than StopWork waits.
				sendnum = LibUSBGetData(tmpdata,len,50000);
				if (sendnum < 0) {
					return -1;
				}
				for(int j=0; j<len; j++)
				{
					buffer[i*len+j] = tmpdata[j];
				}
			}
			if(sendnum >= 0)
			{
				return 0;
			}
			return -1;
		}
		}
		return -1;
	}
	
	private int LibUSBDownImage(byte[] buffer, int length) {
		switch(devtype){
		case 0:{
			byte[] tmpbuf = new byte[10];
			int sendnum = -1;
			int timeout1 = TIME_OUT;
			int receivenum = 0;
			byte[] tmpdata;
			int len = length / 4;
			tmpdata = new byte[len];
			
			sendnum = usb_controlmsg(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR | RECIPIENT_DEVICE, 0x01, length, 0, tmpbuf, tmpbuf.length, TIME_OUT);
			System.arraycopy(buffer, 0, tmpdata, 0, len);
			receivenum = usb_write_device(tmpdata, len, TIME_OUT);
			if (receivenum != 0) {
				return receivenum;
			}
			System.arraycopy(buffer, len, tmpdata, 0, len);
			receivenum = usb_write_device(tmpdata, len, timeout1);
			if (receivenum != 0) {
				return receivenum;
			}
			System.arraycopy(buffer, 2 * len, tmpdata, 0, len);
			receivenum = usb_write_device(tmpdata, len, timeout1);
			if (receivenum != 0) {
				return receivenum;
			}
			System.arraycopy(buffer, 3 * len, tmpdata, 0, len);
			receivenum = usb_write_device(tmpdata, len, timeout1);
			return receivenum;
		}
		case 1:{
			return LibUSBDownData(buffer, length);
		}
		case 2:{
			return LibUSBDownData(buffer, length);
		}
		}
		return -1;
	}
	
	/**
	 * Builds an 8-bit grayscale BMP in the given array: it clears the header and palette, writes
	 * the header fields and the 256-entry palette, then copies the raw pixels starting at byte
	 * 1078. The size comes from m_ImageType, not from the arrays, so bmpdata must hold at least
	 * 1078 plus the raw size.
	 */
	public int FPImageToBitmap(byte[] rawdata, byte[] bmpdata) {
		memset(bmpdata, 54 + 1024);
		bmpdata[0] = 'B';
		bmpdata[1] = 'M';
		
		// Little-endian pixel data offset: 0x36 + 0x04 * 256 = 54 + 1024 = 1078.
		bmpdata[10] = 0x36;
		bmpdata[11] = 0x04;
		
		// The info header size of 40 (0x28), with planes = 1 at byte 26 and 8 bits per pixel at
		// byte 28.
		bmpdata[14] = 0x28;
		
		bmpdata[26] = 0x01;
		bmpdata[28] = 0x08;
		if (m_ImageType == 1) {
			// Width is 0x00000100 = 256. Height is 0xFFFFFEE0 = -288; in BMP a negative height
			// stores rows top to bottom, so the raw bytes can be copied in sensor order.
			bmpdata[18] = (byte)0x00;
			bmpdata[19] = (byte)0x01;
			bmpdata[20] = (byte)0x00;
			bmpdata[21] = (byte)0x00;

			bmpdata[22] = (byte)0xe0;
			bmpdata[23] = (byte)0xfe;
			bmpdata[24] = (byte)0xff;
			bmpdata[25] = (byte)0xff;
		} else {
			bmpdata[18] = (byte)0x00;
			bmpdata[19] = (byte)0x01;
			bmpdata[20] = (byte)0x00;
			bmpdata[21] = (byte)0x00;

			// 0xFFFFFE98 is -360: the same top-down layout for the larger image.
			bmpdata[22] = (byte)0x98;
			bmpdata[23] = (byte)0xfe;
			bmpdata[24] = (byte)0xff;
			bmpdata[25] = (byte)0xff;
		}
		// grayscale palette
		int i;
		int j = 0;
		// 256 entries of 4 bytes from offset 54 to 1077. Entry j has blue, green and red all set
		// to j, plus a zero reserved byte.
		for (i = 54; i < 1024 + 54; i += 4) {
			bmpdata[i] = (byte)j;
			bmpdata[i + 1] = (byte)j;
			bmpdata[i + 2] = (byte)j;
			bmpdata[i + 3] = (byte)0;
			j++;
		}
		if (m_ImageType == 1) {
			bmpsize[0] = STDBMP_SIZE;
			memcpy(bmpdata, 1078, rawdata, 0, STDRAW_SIZE);
		} else {
			bmpsize[0] = RESBMP_SIZE;
			memcpy(bmpdata, 1078, rawdata, 0, RESRAW_SIZE);
		}
		return 0;
	}
	
	/**
	 * Frames a package as 0xEF 0x01, the 4-byte big-endian address, len-2 package bytes, and a
	 * 2-byte big-endian checksum. The checksum is the low 16 bits of the sum of those package
	 * bytes. Example: GET_IMAGE at address -1 has len 6; it copies 01 00 03 01 after FF FF FF FF,
	 * sums them to 5, and appends 00 05, for sendlen 12. A len above 346 is refused.
	 */
	private boolean EnCode(int address, byte[] data, int len, byte[] sendbuffer, int[] sendlen) {
		sendlen[0] = 0;
		if (len > MAX_PACKAGE_SIZE - 4) {
			return false;
		}
		
		sendbuffer[0] = (byte)0xEF;
		sendbuffer[1] = (byte)0x01;
		sendbuffer[2] = (byte)((address >> 24) & 0xFF);
		sendbuffer[3] = (byte)((address >> 16) & 0xFF);
		sendbuffer[4] = (byte)((address >> 8) & 0xFF);
		sendbuffer[5] = (byte)(address & 0xFF);
		// copy the package and sum its bytes for the checksum
		int sumvalue = 0;
		int i = 6;
		int j = 0;
		// The last two bytes of a package from FillPackage are checksum slots, so they are skipped
		// here and replaced by the computed sum.
		while (j < (len - 2)) {
			sumvalue = sumvalue + (data[j] & 0xFF);
			sendbuffer[i] = data[j];
			i++;
			j++;
		}
		sendbuffer[i] = (byte)((sumvalue >> 8) & 0xFF);
		i++;
		sendbuffer[i] = (byte)(sumvalue & 0xFF);
		sendlen[0] = len + 6;
		return true;
	}
	
	/**
	 * Unwraps a reply read by GetPackage. Bytes 7 and 8 hold the length field, and the copy starts
	 * at byte 6, so the output begins with the package id. For a length field of 3, pagelen is 4
	 * and packagedata gets the id, both length bytes and byte 3 of the content. That byte 3 is
	 * what VerifyResponsePackage returns. datalen is not checked against pagelen.
	 */
	private boolean DeCode(byte[] dataOut, int datalen, byte[] packagedata, int[] packagelen) {
		packagelen[0] = 0;
		int i = 0;
		int pagelen = 0;

		// header 0xEF 0x01
		if (((dataOut[0] & 0xFF) != 0xEF) || ((dataOut[1] & 0xFF) != 0x01)) {
			return false;
		}
		// The big-endian length field counts the content plus the two checksum bytes. Adding 1
		// covers the package id that the copy starts with.
		pagelen = (256 * (dataOut[7] & 0xFF)) + (dataOut[8] & 0xFF);
		pagelen = pagelen + 1;
		for (i = 0; i < pagelen; i++) {
			packagedata[i] = dataOut[6 + i];
		}
		packagelen[0] = pagelen;
		return true;
	}
	
	/**
	 * Reads exactly receivelen bytes (64 in every shown caller) into a 1024-byte scratch, then
	 * unwraps them into receivebuf. A timeout of 0 means TIME_OUT. The unwrapped length is
	 * discarded.
	 */
	private boolean GetPackage(byte[] receivebuf, int receivelen, int timeout) {
		int[] datalen = new int[1];
		byte[] dataout = new byte[1024];

		if (timeout != 0) {
			if (LibUSBGetData(dataout, receivelen, timeout) != 0) {
				return false;
			}
		} else {
			if (LibUSBGetData(dataout, receivelen, TIME_OUT) != 0) {
				return false;
			}
		}
		
		if (DeCode(dataout, receivelen, receivebuf, datalen) == false) {
			return false;
		}
		return true;
	}
	
	/**
	 * Length field plus 3 (the id and the two length bytes). For GET_IMAGE the field is 3, so the
	 * package is 6 bytes.
	 */
	private int GetPackageLength(byte[] package_data) {
		return 256 * package_data[1] + package_data[2] + 1 + 2;
	}
	
	private int GetPackageContentLength(byte[] package_data) {
		return 256 * package_data[1] + package_data[2];
	}
	
	/**
	 * The two checks together cap a package at 344 bytes. EnCode refuses anything above 346, and
	 * because framing adds 6, 345 or 346 becomes 351 or 352 and fails the second check.
	 */
	private boolean SendPackage(int address, byte[] package_data) {
		int [] len = new int[1];
		byte[] sendbuffer = new byte[MAX_PACKAGE_SIZE + 20];

		int datalen = GetPackageLength(package_data);
		
		if (datalen > MAX_PACKAGE_SIZE) {
			return false;
		}

		if (EnCode(address, package_data, datalen, sendbuffer, len) == false) {
			return false;
		}

		if (len[0] > MAX_PACKAGE_SIZE) {
			return false;
		}
		if (LibUSBDownData(sendbuffer, len[0]) == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Writes pid, then the big-endian length contentlen+2, then copies contentlen+2 bytes from
	 * data. The last two copied bytes are the checksum slots, so data must hold at least
	 * contentlen+2 bytes; the callers' zeroed Buffer supplies zeros there. Example: contentlen 2
	 * gives length 4, content[3..6] from data[0..3], and a return of 7. A bad pid or contentlen
	 * returns 0 and writes nothing.
	 */
	private int FillPackage(byte[] content, int pid, int contentlen, byte[] data) {
		int i = 0;
		int j = 0;
		int len = 0;

		if ((contentlen < 0) || (contentlen > MAX_PACKAGE_SIZE)) {
			return 0;
		}
		if ((pid != CMD) && (pid != DATA) && (pid != ENDDATA)) {
			return 0;
		}
		len = contentlen + 2;

		content[0] = (byte)pid;
		content[1] = (byte)((len >> 8) & 0xFF);
		content[2] = (byte)(len & 0xFF);

		if (len > 0) {
			i = 0;
			j = 3;
			while (i < len) {
				content[j] = data[i];
				i++;
				j++;
			}
		}
		len = len + 3;
		return len;
	}

	/**
	 * Returns -3 when the package id is not the expected one. For RESPONSE it returns content byte
	 * 0 (index 3 after the id and length), which the device uses as a confirmation code where 0
	 * means success; for any other expected id it returns 0.
	 */
	private int VerifyResponsePackage(byte responsecode, byte[] responsepackage) {
		int confirmcode = 0;

		if (responsepackage[0] != responsecode) {
			return -3;
		}
		
		if (responsecode == RESPONSE) {
			confirmcode = responsepackage[3];
		} else {
			confirmcode = 0;
		}
		return confirmcode;
	}
	
	/**
	 * Zeroes only the first len bytes and throws if len exceeds the array.
	 */
	private void memset(byte[] buffer, int len) {
		for(int i = 0; i < len; i++) {
			buffer[i] = 0;
		}
	}
	
	/**
	 * Copies byte by byte from src[n2] to dest[n1]; both ranges must fit their arrays.
	 */
	private void memcpy(byte[] dest, int n1, byte[] src, int n2, int len) {
		for(int i = 0; i < len; i++) {
			dest[n1 + i] = src[n2 + i];
		}
	}

	private int memcmp(byte[] arr1, byte[] arr2, int len) {
		for(int i = 0; i < len; i++) {
			if(arr1[i] != arr2[i])
				return -1;
		}
		return 0;
	}
	
	/**
	 * Verifies the link with VFY_PWD at address -1. Any nonzero result from FPVfyDev, whether a
	 * transport error or a device code, counts as failure. With no password set, the second native
	 * key is tried only after the first fails.
	 */
	private int FPLinkDevice() {
		byte[] cPass = new byte[4];
	
		//check the password
		int linkpwd = 0;

		if (m_password == 0) {
			GetLinkInfo(1, cPass);
			linkpwd =FPVfyDev(-1, cPass);
			if (linkpwd == 0) {
				return 0;
			} else {
				GetLinkInfo(2, cPass);
				linkpwd =FPVfyDev(-1, cPass);
				if (linkpwd == 0) {
					return 0;
				} else {
					return -1;
				}
			}
		} else {
			// Big-endian, so a password of 0x12345678 is sent as 12 34 56 78.
			cPass[0] = (byte) ((m_password >> 24) & 0xFF);
			cPass[1] = (byte) ((m_password >> 16) & 0xFF);
			cPass[2] = (byte) ((m_password >> 8) & 0xFF);
			cPass[3] = (byte) (m_password & 0xFF);
			linkpwd =FPVfyDev(-1, cPass);
			if (linkpwd == 0) {
				return 0;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Returns -3 when the USB open fails, -1 when the password check fails and -2 when reading the
	 * model fails (the device is closed in those two cases).
	 */
	public int FPOpenDevice() {
		int nRet = 0;
		if (LibUSBOpen() == false) {
			return -3;
		} else {
			// Set before the link check, so a failed check still leaves the connection open until
			// FPCloseDevice clears it.
			g_IsOpen = true;
			nRet = FPLinkDevice();
			if (nRet == 0) {
				g_IsLink = true;
				g_bExit = false;
				SystemClock.sleep(200);
				// The model reply fills m_uDevModel, which also drives IsSupportCard,
				// IsSupportFlash and IsSupportBluetooth.
				nRet = FPGetDeviceModel(0xFFFFFFFF, m_uDevModel);
				if (nRet == 0) {
					// the sensor type decides the image size
					switch (m_uDevModel[2]) {
					case 0x13:
					case 0x15:
                    case 0x16:
                    case 0x17: {
                        ImageWidth = 256;
                        ImageHeight = 360;
						SetImageType(0);
						break;
					}
                    case 0x01:
                    case 0x02:
                    case 0x11:
                    case 0x12:
                    case 0x14: {
                        ImageWidth = 256;
                        ImageHeight = 288;
						SetImageType(1);
						break;
					}
					// Any sensor type not listed falls back to the 256x288 standard image.
					default: {
                        ImageWidth = 256;
                        ImageHeight = 288;
                        SetImageType(1);
						break;
					}
					}
					nRet = 0;
				} else {
					FPCloseDevice();
					nRet = -2;
				}
			} else {
				FPCloseDevice();
				nRet = -1;
			}
		}
		return nRet;
	}
	
	/**
	 * Clears both flags so no new WorkThread will run against the closed connection.
	 */
	public int FPCloseDevice() {
		int nRet = 0;
		if (LibUSBClose() == false) {
			nRet = -1;
		} else {
			g_IsOpen = false;
			g_IsLink = false;
			nRet =  0;
		}
		return nRet;
	}
	
	/**
	 * Asks the device to capture an image. Like every command of this shape, it returns -1 when
	 * sending fails, -2 when the reply cannot be read or has no 0xEF 0x01 header, -3 when the
	 * reply id is not RESPONSE, and otherwise the device's confirmation code. The WorkThread
	 * treats any nonzero result as "no finger yet" and polls again.
	 */
	public int FPGetImage(int addr) {
		byte[] package_data = new byte[MAX_PACKAGE_SIZE];
		byte[] Buffer = new byte[MAX_PACKAGE_SIZE];
		byte[] receivebuffer = new byte[MAX_PACKAGE_SIZE];
		int nRet = 0;

		memset(package_data, MAX_PACKAGE_SIZE);
		memset(receivebuffer, MAX_PACKAGE_SIZE);
		memset(Buffer, MAX_PACKAGE_SIZE);
			
		Buffer[0] = GET_IMAGE;
		FillPackage(package_data, CMD, 1, Buffer);
		if (SendPackage(addr, package_data) == false) {
			nRet = -1;
		} else {
			if (GetPackage(receivebuffer, 64, TIME_OUT) == false) {
				nRet = -2;
			} else {
				nRet = VerifyResponsePackage(RESPONSE, receivebuffer);
			}
		}
		return nRet;
	}

	/**
	 * Identical to FPGetImage except for the instruction code. FxGetImage picks between the two by
	 * m_ImageType.
	 */
	public int FPGetImageEx(int addr) {
		byte[] package_data = new byte[MAX_PACKAGE_SIZE];
		byte[] Buffer = new byte[MAX_PACKAGE_SIZE];
		byte[] receivebuffer = new byte[MAX_PACKAGE_SIZE];
		int nRet = 0;

		memset(package_data, MAX_PACKAGE_SIZE);
		memset(receivebuffer, MAX_PACKAGE_SIZE);
		memset(Buffer, MAX_PACKAGE_SIZE);
			
		Buffer[0] = GET_IMAGEEX;
		FillPackage(package_data, CMD, 1, Buffer);
		if (SendPackage(addr, package_data) == false) {
			nRet = -1;
		} else {
			if (GetPackage(receivebuffer, 64, TIME_OUT) == false) {
				nRet = -2;
			} else {
				nRet = VerifyResponsePackage(RESPONSE, receivebuffer);
			}
		}
		return nRet;
	}
	
	/**
	 * Turns the last captured image into features held in device buffer bufferid. Unlike FPUpChar
	 * and FPDownChar, bufferid is not range-checked here.
	 */
	public int FPGenChar(int addr, int bufferid) {
		byte[] package_data = new byte[MAX_PACKAGE_SIZE];
		byte[] Buffer = new byte[MAX_PACKAGE_SIZE];
		byte[] receivebuffer = new byte[MAX_PACKAGE_SIZE];
		int nRet = 0;
	
		memset(package_data, MAX_PACKAGE_SIZE);
		memset(receivebuffer, MAX_PACKAGE_SIZE);
		memset(Buffer, MAX_PACKAGE_SIZE);
			
		Buffer[0] = GEN_CHAR;
		Buffer[1] = (byte)bufferid;
		FillPackage(package_data, CMD, 2, Buffer);
		if (SendPackage(addr, package_data) == false) {
			nRet = -1;
		} else {
			if (GetPackage(receivebuffer, 64, TIME_OUT) == false) {
				nRet = -2;
			} else {
				nRet = VerifyResponsePackage(RESPONSE, receivebuffer);
			}
		}
		return nRet;
	}

	public int FPGenCharEx(int addr, int bufferid) {
		byte[] package_data = new byte[MAX_PACKAGE_SIZE];
		byte[] Buffer = new byte[MAX_PACKAGE_SIZE];
		byte[] receivebuffer = new byte[MAX_PACKAGE_SIZE];
		int nRet = 0;
	
		memset(package_data, MAX_PACKAGE_SIZE);
		memset(receivebuffer, MAX_PACKAGE_SIZE);
		memset(Buffer, MAX_PACKAGE_SIZE);
			
		Buffer[0] = GEN_CHAREX;
		Buffer[1] = (byte)bufferid;
		FillPackage(package_data, CMD, 2, Buffer);
		if (SendPackage(addr, package_data) == false) {
			nRet = -1;
		} else {
			if (GetPackage(receivebuffer, 64, TIME_OUT) == false) {
				nRet = -2;
			} else {
				nRet = VerifyResponsePackage(RESPONSE, receivebuffer);
			}
		}
		return nRet;
	}

	/**
	 * Sends UP_CHAR, then reads a fixed 512 bytes of raw template with no response package around
	 * them. The result is LibUSBGetData's 0 or -1, never a device confirmation code. A bufferid
	 * outside 1-3 returns -4 before anything is sent.
	 */
	public int FPUpChar(int addr, int bufferid, byte[] templatedata, int[] templatelen) {
		byte[] package_data = new byte[MAX_PACKAGE_SIZE];
		byte[] Buffer = new byte[MAX_PACKAGE_SIZE];
	
		memset(package_data, MAX_PACKAGE_SIZE);
		memset(Buffer, MAX_PACKAGE_SIZE);
			
		if ((bufferid < 1) || (bufferid > 3)) {
			return -4;
		}
		Buffer[0] = UP_CHAR;
		Buffer[1] = (byte)bufferid;
		FillPackage(package_data, CMD, 2, Buffer);
		if (SendPackage(addr, package_data) == false) {
			return -1;
		}
		templatelen[0] = 512;
		return LibUSBGetData(templatedata, templatelen[0], TIME_OUT);
	}
	
	/**
	 * Sends DOWN_CHAR, then pushes templatelen raw bytes through LibUSBDownData1. No reply is
	 * read, so 0 means only that the transfers went out.
	 */
	public int FPDownChar(int addr, int bufferid, byte[] templatedata, int templatelen) {
		byte[] package_data = new byte[MAX_PACKAGE_SIZE];
		byte[] Buffer = new byte[MAX_PACKAGE_SIZE];
	
		memset(package_data, MAX_PACKAGE_SIZE);
		memset(Buffer, MAX_PACKAGE_SIZE);
			
		if ((bufferid < 1) || (bufferid > 3)) {
			return -4;
		}
		Buffer[0] = DOWN_CHAR;
		Buffer[1] = (byte)bufferid;
		FillPackage(package_data, CMD, 2, Buffer);
		if (SendPackage(addr, package_data) == false) {
			return -1;
		}
		return LibUSBDownData1(templatedata, templatelen);
	}

	/**
	 * The score is content bytes 1-2, big-endian, so 0x01 0x2C gives 300. It is written whenever a
	 * reply arrives, even when the confirmation code is nonzero.
	 */
	public int FPMatch(int addr, int[] score) {
		byte[] package_data = new byte[MAX_PACKAGE_SIZE];
		byte[] Buffer = new byte[MAX_PACKAGE_SIZE];
		byte[] receivebuffer = new byte[MAX_PACKAGE_SIZE];
		int nRet = 0;
	
		memset(package_data, MAX_PACKAGE_SIZE);
		memset(receivebuffer, MAX_PACKAGE_SIZE);
		memset(Buffer, MAX_PACKAGE_SIZE);
			
		Buffer[0] = MATCH;
		FillPackage(package_data, CMD, 1, Buffer);
		if (SendPackage(addr, package_data) == false) {
			nRet = -1;
		} else {
			if (GetPackage(receivebuffer, 64, TIME_OUT) == false) {
				nRet = -2;
			} else {
				nRet = VerifyResponsePackage(RESPONSE, receivebuffer);
				score[0] = ((receivebuffer[4]&0xFF) << 8) + (receivebuffer[5]&0xFF);
			}
		}
		return nRet;
	}
	
	/**
	 * Returns the same codes as FPGetImage. Enrolment calls it after features were generated into
	 * buffers 1 and 2.
	 */
	public int FPRegModule(int addr) {
		byte[] package_data = new byte[MAX_PACKAGE_SIZE];
		byte[] Buffer = new byte[MAX_PACKAGE_SIZE];
		byte[] receivebuffer = new byte[MAX_PACKAGE_SIZE];
		int nRet = 0;
	
		memset(package_data, MAX_PACKAGE_SIZE);
		memset(receivebuffer, MAX_PACKAGE_SIZE);
		memset(Buffer, MAX_PACKAGE_SIZE);
			
		Buffer[0] = REG_MODULE;
		FillPackage(package_data, CMD, 1, Buffer);
		if (SendPackage(addr, package_data) == false) {
			nRet = -1;
		} else {
			if (GetPackage(receivebuffer, 64, TIME_OUT) == false) {
				nRet = -2;
			} else {
				nRet = VerifyResponsePackage(RESPONSE, receivebuffer);
			}
		}
		return nRet;
	}
	
	/**
	 * Reads a 73728-byte image with no response package: eight 9216-byte pieces for devtypes 0 and
	 * 1, or two 36864-byte halves for devtype 2.
	 */
	public int FPUpImage(int addr, byte[] data, int[] len) {
		byte[] package_data = new byte[MAX_PACKAGE_SIZE];
		byte[] Buffer = new byte[MAX_PACKAGE_SIZE];
	
		memset(package_data, MAX_PACKAGE_SIZE);
		memset(Buffer, MAX_PACKAGE_SIZE);
			
		Buffer[0] = UP_IMAGE;
		FillPackage(package_data, CMD, 1, Buffer);
		if (SendPackage(addr, package_data) == false) {
			return -1;
		}
		len[0] = STDRAW_SIZE;
		return LibUSBGetImage(data, len[0]);
	}

	/**
	 * Same as FPUpImage for the 92160-byte image: eighths of 11520 or halves of 46080.
	 */
	public int FPUpImageEx(int addr, byte[] data, int[] len) {
		byte[] package_data = new byte[MAX_PACKAGE_SIZE];
		byte[] Buffer = new byte[MAX_PACKAGE_SIZE];
	
		memset(package_data, MAX_PACKAGE_SIZE);
		memset(Buffer, MAX_PACKAGE_SIZE);
			
		Buffer[0] = UP_IMAGEEX;
		FillPackage(package_data, CMD, 1, Buffer);
		if (SendPackage(addr, package_data) == false) {
			return -1;
		}
		len[0] = RESRAW_SIZE;
		return LibUSBGetImage(data, len[0]);
	}
	
	/**
	 * Sends the four key bytes and waits 1000 ms for the reply; only devtype 2 applies that
	 * shorter wait.
	 */
	public int FPVfyDev(int addr, byte[] cKey) {
		byte[] package_data = new byte[MAX_PACKAGE_SIZE];
		byte[] Buffer = new byte[MAX_PACKAGE_SIZE];
		byte[] receivebuffer = new byte[MAX_PACKAGE_SIZE];
		int nRet = 0;
		
		memset(package_data, MAX_PACKAGE_SIZE);
		memset(receivebuffer, MAX_PACKAGE_SIZE);
		memset(Buffer, MAX_PACKAGE_SIZE);
			
		Buffer[0] = VFY_PWD;
		Buffer[1] = cKey[0];
		Buffer[2] = cKey[1];
		Buffer[3] = cKey[2];
		Buffer[4] = cKey[3];
		FillPackage(package_data, CMD, 5, Buffer);
		if (SendPackage(addr, package_data) == false) {
			nRet = -1;
		} else {
			if (GetPackage(receivebuffer, 64, 1000) == false) {
				nRet = -2;
			} else {
				nRet = VerifyResponsePackage(RESPONSE, receivebuffer);
			}
		}
		return nRet;
	}
	
	/**
	 * On success copies 32 bytes of page data from content byte 1 onward, so value must hold 32
	 * bytes. A reply of 32 data bytes has length field 35, and DeCode copies bytes 0-35, which
	 * covers them.
	 */
	public int FPReadInfo(int addr, int page, byte[] value) {
		byte[] package_data = new byte[MAX_PACKAGE_SIZE];
		byte[] Buffer = new byte[MAX_PACKAGE_SIZE];
		byte[] receivebuffer = new byte[MAX_PACKAGE_SIZE];
		int nRet = 0;
	
		memset(package_data, MAX_PACKAGE_SIZE);
		memset(receivebuffer, MAX_PACKAGE_SIZE);
		memset(Buffer, MAX_PACKAGE_SIZE);
			
		Buffer[0] = READ_NOTEPAD;
		Buffer[1] = (byte)page;
	
		FillPackage(package_data, CMD, 2, Buffer);
	
		if (SendPackage(addr, package_data) == false) {
			nRet = -1;
		} else {
			if (GetPackage(receivebuffer, 64, TIME_OUT) == false) {
				nRet = -2;
			} else {
				nRet = VerifyResponsePackage(RESPONSE, receivebuffer);
				if (nRet != 0) {
					return nRet;
				} else {
					memcpy(value, 0, receivebuffer, 4, 32);
				}
			}
		}
		return nRet;
	}
	
	/**
	 * On success copies 5 bytes from content byte 1 onward; cardsn must hold at least 5.
	 */
	public int FPReadCardSn(int addr, byte[] cardsn) {
		byte[] package_data = new byte[MAX_PACKAGE_SIZE];
		byte[] Buffer = new byte[MAX_PACKAGE_SIZE];
		byte[] receivebuffer = new byte[MAX_PACKAGE_SIZE];
		int nRet = 0;
	
		memset(package_data, MAX_PACKAGE_SIZE);
		memset(receivebuffer, MAX_PACKAGE_SIZE);
		memset(Buffer, MAX_PACKAGE_SIZE);
			
		Buffer[0] = READCARDSN;
	
		FillPackage(package_data, CMD, 1, Buffer);
	
		if (SendPackage(addr, package_data) == false) {
			nRet = -1;
		} else {
			if (GetPackage(receivebuffer, 64, TIME_OUT) == false) {
				nRet = -2;
			} else {
				nRet = VerifyResponsePackage(RESPONSE, receivebuffer); 
				if (nRet != 0) {
					return nRet;
				} else {
					memcpy(cardsn, 0, receivebuffer, 4, 5);
				}
			}
		}
		return nRet;
	}
	
	public int FPInitSensor(int addr) {
		byte[] package_data = new byte[MAX_PACKAGE_SIZE];
		byte[] Buffer = new byte[MAX_PACKAGE_SIZE];
		byte[] receivebuffer = new byte[MAX_PACKAGE_SIZE];
		int nRet = 0;
	
		memset(package_data, MAX_PACKAGE_SIZE);
		memset(receivebuffer, MAX_PACKAGE_SIZE);
		memset(Buffer, MAX_PACKAGE_SIZE);
			
		Buffer[0] = INITIAL_SENSOR;
		FillPackage(package_data, CMD, 1, Buffer);
		if (SendPackage(addr, package_data) == false) {
			nRet = -1;
		} else {
			if (GetPackage(receivebuffer, 64, TIME_OUT) == false) {
				nRet = -2;
			} else {
				nRet = VerifyResponsePackage(RESPONSE, receivebuffer);
			}
		}
		return nRet;
	}

	/**
	 * On success copies 4 bytes into model. On any failure model is left as it was.
	 */
	public int FPGetDeviceModel(int addr, byte[] model) {
		byte[] package_data = new byte[MAX_PACKAGE_SIZE];
		byte[] Buffer = new byte[MAX_PACKAGE_SIZE];
		byte[] receivebuffer = new byte[MAX_PACKAGE_SIZE];
		int nRet = 0;
	
		memset(package_data, MAX_PACKAGE_SIZE);
		memset(receivebuffer, MAX_PACKAGE_SIZE);
		memset(Buffer, MAX_PACKAGE_SIZE);
			
		Buffer[0] = PS_GETDEVICETYPE;
	
		FillPackage(package_data, CMD, 1, Buffer);
	
		if (SendPackage(addr, package_data) == false) {
			nRet = -1;
		} else {
			if (GetPackage(receivebuffer, 64, TIME_OUT) == false) {
				nRet = -2;
			} else {
				nRet = VerifyResponsePackage(RESPONSE, receivebuffer); 
				if (nRet != 0) {
					return nRet;
				} else {
					memcpy(model, 0, receivebuffer, 4, 4);
				}
			}
		}
		return nRet;
	}

	/**
	 * On success copies a single byte into ver.
	 */
	public int FPGetDeviceVer(int addr, byte[] ver) {
		byte[] package_data = new byte[MAX_PACKAGE_SIZE];
		byte[] Buffer = new byte[MAX_PACKAGE_SIZE];
		byte[] receivebuffer = new byte[MAX_PACKAGE_SIZE];
		int nRet = 0;
	
		memset(package_data, MAX_PACKAGE_SIZE);
		memset(receivebuffer, MAX_PACKAGE_SIZE);
		memset(Buffer, MAX_PACKAGE_SIZE);
			
		Buffer[0] = PS_GETDEVICEVER;
	
		FillPackage(package_data, CMD, 1, Buffer);
	
		if (SendPackage(addr, package_data) == false) {
			nRet = -1;
		} else {
			if (GetPackage(receivebuffer, 64, TIME_OUT) == false) {
				nRet = -2;
			} else {
				nRet = VerifyResponsePackage(RESPONSE, receivebuffer);
				if (nRet != 0) {
					return nRet;
				} else {
					memcpy(ver, 0, receivebuffer, 4, 1);
				}
			}
		}
		return nRet;
	}

	/**
	 * On success copies 2 bytes into config.
	 */
	public int FPGetUpConfig(int addr, byte[] config) {
		byte[] package_data = new byte[MAX_PACKAGE_SIZE];
		byte[] Buffer = new byte[MAX_PACKAGE_SIZE];
		byte[] receivebuffer = new byte[MAX_PACKAGE_SIZE];
		int nRet = 0;
	
		memset(package_data, MAX_PACKAGE_SIZE);
		memset(receivebuffer, MAX_PACKAGE_SIZE);
		memset(Buffer, MAX_PACKAGE_SIZE);
		Buffer[0] = GETUPCONFIG;
		FillPackage(package_data, CMD, 1, Buffer);
		if (SendPackage(addr, package_data) == false) {
		nRet = -1;
		} else {
			if (GetPackage(receivebuffer, 64, TIME_OUT) == false) {
				nRet = -2;
			} else {
				nRet = VerifyResponsePackage(RESPONSE, receivebuffer);
				if (nRet != 0) {
					return nRet;
				} else {
					memcpy(config, 0, receivebuffer, 4, 2);
				}
			}
		}
		return nRet;
	}

	/**
	 * Sends para and value as two content bytes and waits 1000 ms for the reply.
	 */
	public int FPSetUpConfig(int addr, byte para, byte value) {
		byte[] package_data = new byte[MAX_PACKAGE_SIZE];
		byte[] Buffer = new byte[MAX_PACKAGE_SIZE];
		byte[] receivebuffer = new byte[MAX_PACKAGE_SIZE];
		int nRet = 0;
	
		memset(package_data, MAX_PACKAGE_SIZE);
		memset(receivebuffer, MAX_PACKAGE_SIZE);
		memset(Buffer, MAX_PACKAGE_SIZE);
			
		Buffer[0] = SETUPCONFIG;
		Buffer[1] = para;
		Buffer[2] = value;
		FillPackage(package_data, CMD, 3, Buffer);
		if (SendPackage(addr, package_data) == false) {
			nRet = -1;
		} else {
			if (GetPackage(receivebuffer, 64, 1000) == false) {
				nRet = -2;
			} else {
				nRet = VerifyResponsePackage(RESPONSE, receivebuffer);
			}
		}
		return nRet;
	}
	
	/**
	 * Entry point used by mUsbReceiver and requestPermission; the return codes are those of
	 * FPOpenDevice.
	 */
	public int OpenDevice() {
		return FPOpenDevice();
	}

	/**
	 * Stops the WorkThread before closing, so that no capture loop keeps issuing transfers on the
	 * connection being closed.
	 */
	public int CloseDevice() {
		StopWork();
		return FPCloseDevice();
	}

	/**
	 * Acts only while a thread is running. It raises g_bExit and checks every 50 ms, up to 30
	 * times (1.5 s), for the thread to clear it, then returns either way. The thread looks at the
	 * flag only between transfers that can each take up to TIME_OUT, so the wait can run out with
	 * the thread still going and g_bIsStart still true.
	 */
	public void StopWork() {
		int i = 0;
		if (g_bIsStart) {
			g_bExit = true;
			for(i = 0; i < 30; i++) {
				SystemClock.sleep(50);
				if (g_bExit == false) {
					return;
				}
			}
		}
		return;
	}
	
	/**
	 * Returns 0 whether or not a thread was started. If StopWork's wait ran out, no new thread
	 * starts. Results arrive only as messages.
	 */
	public int CaptureImage() {
		StopWork();
		if (g_bIsStart == false) {
			new Thread (new WorkThread(1)).start();
		}
		return 0;
	}
	
	/**
	 * Runs worktype 3, which stores its template in matdata; the return value is always 0.
	 */
	public int GenerateTemplate() {
		StopWork();
		if (g_bIsStart == false) {
			new Thread (new WorkThread(3)).start();
		}
		return 0;
	}
	
	/**
	 * Runs worktype 2, which takes two presses and stores the merged template in refdata; the
	 * return value is always 0.
	 */
	public int EnrolTemplate() {
		StopWork();
		if (g_bIsStart == false) {
			new Thread (new WorkThread(2)).start();
		}
		return 0;
	}
	
	/**
	 * The length copied follows the current m_ImageType, so IMAGEData must hold 73728 or 92160
	 * bytes.
	 */
	public int GetRawImage(byte[] IMAGEData, int[] IMAGELen) {
		if (m_ImageType == 1) {
			IMAGELen[0] = STDRAW_SIZE;
			memcpy(IMAGEData, 0, rawdata, 0, STDRAW_SIZE);
		} else {
			IMAGELen[0] = RESRAW_SIZE;
			memcpy(IMAGEData, 0, rawdata, 0, RESRAW_SIZE);
		}
		return 0;
	}
	
	/**
	 * Copies 73806 or 93238 bytes depending on m_ImageType; BMPData must be at least that large.
	 */
	public int GetBmpImage(byte[] BMPData, int[] BMPLen) {
		if (m_ImageType == 1) {
			BMPLen[0] = STDBMP_SIZE;
			memcpy(BMPData, 0, bmpdata, 0, STDBMP_SIZE);
		} else {
			BMPLen[0] = RESBMP_SIZE;
			memcpy(BMPData, 0, bmpdata, 0, RESBMP_SIZE);
		}
		return 0;
	}
	
	/**
	 * Hands out the first 256 bytes of matdata, though worktype 3 read 512 into it.
	 */
	public int GetTemplateByGen(byte[] ISOTemplate, int[] Size) {
        Size[0] = 256;
        memcpy(ISOTemplate, 0, matdata, 0, 256);
		return 0;
	}
	
	public int GetTemplateByEnl(byte[] ISOTemplate, int[] Size) {
		Size[0] = 512;
		memcpy(ISOTemplate, 0, refdata, 0, 512);
		return 0;
	}
	
	/**
	 * Downloads the two templates into device buffers 1 and 2 and asks the device to compare them.
	 * It returns the score, or 0 when any step fails, so a failure cannot be told apart from a
	 * zero score.
	 */
	public int MatchTemplateInModule(byte[] temp1, int len1, byte[] temp2, int len2) {
		int[] score = new int[] {-1};
		
		int ret = FPDownChar(-1, 1, temp1, len1);
		if (ret == 0) {
			ret = FPDownChar(-1, 2, temp2, len2);
			if (ret == 0) {
				ret = FPMatch(-1, score);
				if (ret == 0) {
					return score[0];
				}
			}
		}
		return 0;
	}

	/**
	 * Returns 1 on success and 0 otherwise, the reverse of the FP* convention where 0 means
	 * success.
	 */
	public int InitSensor() {
		if (FPInitSensor(-1) == 0) {
			return 1;
		}
		return 0;
	}
	
	public int ReadCardSn(byte[] sn) {
		if (FPReadCardSn(-1, sn) == 0) {
			return 1;
		}
		return 0;
	}
	
    public int FxGetImage(int addr) {
        if (m_ImageType == 1) {
        	return FPGetImage(addr);
        } else {
        	return FPGetImageEx(addr);
        }
    }
    
    /**
     * addr is not passed on; -1 is always used as the device address.
     */
    public int FxGenChar(int addr, int bufferid) {
        if (m_ImageType == 1) {
        	return FPGenChar(-1, bufferid);
        } else {
        	return FPGenCharEx(-1, bufferid);
        }
    }
    
    public int FxUpImage(int addr, byte[] data, int[] len) {
        if (m_ImageType == 1) {
        	return FPUpImage(addr, data, len);
        } else {
        	return FPUpImageEx(addr, data, len);
        }
    }
    
    /**
     * Sends msgType as what, nRet as arg1 and -1 as arg2, and the handler's thread receives it.
     * The codes in use are: 1 open or permission status; 2 waiting for a finger (arg1 1 for the
     * first press, 2 for the second); 3 image taken; 4 capture result; 5 generate result; 6 enrol
     * result; 7 bitmap ready; 8 timeout.
     */
    private void PostNclMsg(int msgType, int nRet) {
    	Message msg = mHandler.obtainMessage(msgType, nRet, -1);
    	msg.sendToTarget();
    }
   
    /**
     * Worktype 1 captures an image, 2 enrols from two presses, and 3 generates one template. Any
     * other value falls through to clearing g_bIsStart and posts nothing.
     */
    public class WorkThread implements Runnable {
    	private int worktype;

    	/**
    	 * Sets the running and exit flags on the caller's thread before start, so StopWork and the
    	 * starters see the thread as running at once.
    	 */
    	public WorkThread(int worktype) {
    		g_bIsStart = true;
    		g_bExit = false;
    		this.worktype = worktype;
    	}

    	public void run() {
    		int cBufferID = 1;
    		g_iTimeCount = 0;
    		if (worktype == 1) {
    			if ((g_IsOpen == false) || (g_IsLink == false)) {
    				PostNclMsg(1, -2);
    				g_bIsStart = false;
    				return;
    			}
    			PostNclMsg(2, 1);
    			while (true) {
					// Each pass polls once and, on failure, sleeps 100 ms. After more than 100
					// failures (about 10 s plus transfer time) it posts 8/0. The exit flag is
					// checked after each poll.
					int ret = FxGetImage(0xFFFFFFFF);
					if (ret == 0) {
						ret = FxUpImage(0xFFFFFFFF, rawdata, rawsize);
						if (ret == 0) {
							// The bitmap is built before 7/0 and 4/1 are posted, so a handler can
							// call GetBmpImage or GetRawImage on receiving either message.
							FPImageToBitmap(rawdata, bmpdata);
							PostNclMsg(7, 0);
							PostNclMsg(4, 1);
						} else {
	    					PostNclMsg(4, 0);
						}
						break;
					} else {
						SystemClock.sleep(100);
						g_iTimeCount++;
						if (g_iTimeCount > 100) {
							g_iTimeCount = 0;
	    					PostNclMsg(8, 0);
							g_bIsStart = false;
							return;
						}
					}
					if (g_bExit) {
						g_bExit = false;
						g_bIsStart = false;
						return;
					}
    			}
    		} else if (worktype == 2) {
    			if ((g_IsOpen == false) || (g_IsLink == false)) {
    				PostNclMsg(1, -2);
    				g_bIsStart = false;
    				return;
    			}
    			PostNclMsg(2, 1);
    			while (true) {
    				int ret = FxGetImage(0xFFFFFFFF);
    				if (ret == 0) {
						PostNclMsg(3, 1);
						if (bUpImage) {
						    ret = FxUpImage(0xFFFFFFFF, rawdata, rawsize);
	                        if (ret != 0) {
	                            refsize[0] = 0;
	                            PostNclMsg(6, 0);
	                            g_bIsStart = false;
	                            return;
	                        } else {
	                            FPImageToBitmap(rawdata, bmpdata);
	                            PostNclMsg(7, 0);
	                        }
						}
						// The first press becomes features in device buffer 1 and the second in
						// buffer 2, which FPRegModule then combines.
						if (FxGenChar(0xFFFFFFFF, 1) != 0) {
							refsize[0] = 0;
							PostNclMsg(6, 0);
							g_bIsStart = false;
							return;
						}
						g_iTimeCount = 0;
						// wait until the finger is lifted
    					do {
    						// Loops while FxGetImage still returns 0, that is, while an image can
    						// still be captured, and ends on the first nonzero result. It runs
    						// under the same 10 s timeout and exit check as the wait for a finger.
    						SystemClock.sleep(100);
    	    				g_iTimeCount ++;
    	    				if (g_iTimeCount > 100) {
							    g_iTimeCount = 0;
    	    					PostNclMsg(8, 0);
    	    					g_bIsStart = false;
                                return;
    	    				}
    	    				if (g_bExit) {
    	    					g_bExit = false;
    	    					g_bIsStart = false;
    	    					return;
    	    				}
    					} while ((ret = FxGetImage(0xFFFFFFFF)) == 0);
    					// Posts 2/2 to ask for the second press and restarts the timeout count for
    					// it.
    					PostNclMsg(2, 2);
						g_iTimeCount = 0;
    					while (true) {
    						ret = FxGetImage(0xFFFFFFFF);
    						if (ret == 0) {
    							PostNclMsg(3, 1);
    							if (bUpImage) {
                                    ret = FxUpImage(0xFFFFFFFF, rawdata, rawsize);
                                    if (ret != 0) {
                                        refsize[0] = 0;
                                        PostNclMsg(6, 0);
                                        g_bIsStart = false;
                                        return;
                                    } else {
                                        FPImageToBitmap(rawdata, bmpdata);
                                        PostNclMsg(7, 0);
                                    }
    							}
    							if (FxGenChar(0xFFFFFFFF, 2) != 0) {
    								refsize[0] = 0;
    								PostNclMsg(6, 0);
    								g_bIsStart = false;
    								return;
    							}
    							// merge both features into one template
    							if (FPRegModule(0xFFFFFFFF) == 0) {
    								// Uploads the merged result from buffer 1 as 512 bytes into
    								// refdata; only a successful upload posts 6/1.
    								ret = FPUpChar(0xFFFFFFFF, 1, refdata, refsize);
    								if (ret == 0) {
    									PostNclMsg(6, 1);
    								} else {
    									PostNclMsg(6, 0);
    								}
    							} else {
    								refsize[0] = 0;
    								PostNclMsg(6, 0);
    							}
    							break;
    						} else {
        						SystemClock.sleep(100);
        	    				g_iTimeCount ++;
        	    				if (g_iTimeCount > 100) {
        	    					g_iTimeCount = 0;
        	    					PostNclMsg(8, 0);
        	    					g_bIsStart = false;
        	    					return;
        	    				}
        	    				if (g_bExit) {
        	    					g_bExit = false;
        	    					g_bIsStart = false;
        	    					return;
        	    				}
    						}
    					}
						break;
    				} else {
						SystemClock.sleep(100);
						g_iTimeCount ++;
						if (g_iTimeCount > 100) {
							g_iTimeCount = 0;
							PostNclMsg(8, 0);
							g_bIsStart = false;
							return;
						}
					}
				if (g_bExit) {
					g_bExit = false;
					g_bIsStart = false;
					return;
				}
    			}
    		} else if (worktype == 3) {
    			if ((g_IsOpen == false) || (g_IsLink == false)) {
    				PostNclMsg(1, -2);
    				g_bIsStart = false;
    				return;
    			}
    			PostNclMsg(2, 1);
    			while (true) {
					int ret = FxGetImage(0xFFFFFFFF);
					if (ret == 0) {
						PostNclMsg(3, 1);
						if (bUpImage) {
							ret = FxUpImage(0xFFFFFFFF, rawdata, rawsize);
							if (ret != 0) {
								PostNclMsg(5, 0);
								g_bIsStart = false;
								return;
							} else {
							    FPImageToBitmap(rawdata, bmpdata);
							    PostNclMsg(7, 0);
							}
						}
						// cBufferID is always 1, so the features are generated into buffer 1 and
						// uploaded from there.
						ret = FxGenChar(0xFFFFFFFF, cBufferID);
						if (ret != 0) {
    						matsize[0] = 0;
							PostNclMsg(5, 0);
							g_bIsStart = false;
							return;
						}
						ret = FPUpChar(0xFFFFFFFF, 1, matdata, matsize);
						if (ret == 0) {
							// 512 bytes were read into matdata, but the size is reported as 256,
							// which GetTemplateByGen also copies.
							matsize[0] = 256;
							PostNclMsg(5, 1);
						} else {
							PostNclMsg(5, 0);
						}
						break;
					} else {
						SystemClock.sleep(100);
						g_iTimeCount ++;
						if (g_iTimeCount > 100) {
							g_iTimeCount = 0;
							PostNclMsg(8, 0);
							g_bIsStart = false;
							return;
						}
					}
    				if (g_bExit) {
    					g_bExit = false;
    					g_bIsStart = false;
    					return;
    				}
    			}
    		}
    		g_bIsStart = false;
    	}
    }

	public void ResumeRegister() {
		// Mutable, so that the system can add the device and grant extras. Call this before
		// requestPermission, because mPermissionIntent is only created here.
		mPermissionIntent = PendingIntent.getBroadcast(pContext, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE);
		// The single receiver handles the permission result and device attach and detach, so it
		// must stay registered for the whole time the reader is in use.
		filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		pContext.registerReceiver(mUsbReceiver, filter);
	}
	
	/**
	 * mUsbReceiver is final and never null, so the receiver is always unregistered. Call this only
	 * after ResumeRegister, because Android throws IllegalArgumentException for a receiver that is
	 * not registered.
	 */
	public void PauseUnRegister() {
	    if (mUsbReceiver != null) {
	        pContext.unregisterReceiver(mUsbReceiver);
	    }
	}

    /**
     * Must run before any other call. pContext is cast to Activity in both device scans, and
     * mHandler is used by every message.
     */
    public void SetContextHandler(Context context, Handler handler) {
    	pContext = context;
    	mHandler = handler;
    }
    
    /**
     * FPOpenDevice overwrites this value after reading the sensor type, so call it afterwards to
     * force a type.
     */
    public void SetImageType(int iImageType) {
	    this.m_ImageType = iImageType;
	}

    /**
     * Sends to address -1 and returns FPSetUpConfig's code.
     */
    public int SetDeviceConfig(byte para, byte value) {
        return FPSetUpConfig(-1, para, value);
    }
	
    /**
     * Passes the whole 512-byte matdata buffer to the converter; the ByEnl variants below do the
     * same with refdata.
     */
    public byte[] GetIsoTemplateByGen() {
        return FPFormat.getInstance().To_Iso19794_2005(matdata);
    }

    public byte[] GetIsoTemplateByEnl() {
        return FPFormat.getInstance().To_Iso19794_2005(refdata);
    }

	public String GetIsoBase64ByGen() {
	    return FPFormat.getInstance().To_Iso19794_2005_Base64(matdata);
	}

	public String GetIsoBase64ByEnl() {
	    return FPFormat.getInstance().To_Iso19794_2005_Base64(refdata);
	}
	
	/**
	 * Base64.DEFAULT inserts line breaks in the output, so strip them if a single-line string is
	 * needed.
	 */
	public String toBase64(byte[] data) {
        return Base64.encodeToString(data, 0, data.length, Base64.DEFAULT);
    }

    /**
     * Base64.DEFAULT accepts the line breaks that toBase64 inserts.
     */
    public byte[] toBytes(String Base64Data) {
        return Base64.decode(Base64Data, Base64.DEFAULT);
    }
    
	/**
	 * Initialises the matcher with argument 0 and returns false in every case.
	 */
	public boolean InitMatch() {
        FPMatch.getInstance().InitMatch(0);
        return false;
    }
    
	/**
	 * Two standard templates are matched directly. Otherwise both inputs are converted with
	 * AnsiIsoToStd as ISO_19794_2005 into 256-byte buffers, which are then matched.
	 */
	public int MatchTemplate(byte[] data1, byte[] data2) {
        int format1 = FPFormat.getInstance().GetDataType(data1);
        int format2 = FPFormat.getInstance().GetDataType(data2);
        if ((format1 == FPFormat.STD_TEMPLATE) && (format2 == FPFormat.STD_TEMPLATE)) {
       	 return FPMatch.getInstance().MatchTemplate(data1, data2);
        } else {
       	 byte[] tem1 = new byte[256];
       	 byte[] tem2 = new byte[256];
       	 FPFormat.getInstance().AnsiIsoToStd(data1, tem1, FPFormat.ISO_19794_2005);
       	 FPFormat.getInstance().AnsiIsoToStd(data2, tem2, FPFormat.ISO_19794_2005);
       	 return FPMatch.getInstance().MatchTemplate(tem1, tem2);
        }
	}
    
    /**
     * Card support is byte 0 equal to 1, flash support is byte 0 equal to 5, and Bluetooth support
     * is byte 1 equal to 2; all three read 0 until a model has been read.
     */
    public int IsSupportCard() {
        return (m_uDevModel[0] == 0x01) ? 1 : 0;
    }
    
    public int IsSupportFlash() {
        return (m_uDevModel[0] == 0x05) ? 1 : 0;
    }

    public int IsSupportBluetooth() {
        return (m_uDevModel[1] == 0x02) ? 1 : 0;
    }
    
    /**
     * Packs the four model bytes little-endian, so {0x01, 0x02, 0x15, 0x00} gives 0x00150201.
     */
    public int GetDeviceModel() {
        return (m_uDevModel[0] & 0xFF) | (m_uDevModel[1] & 0xFF) << 8 |(m_uDevModel[2] & 0xFF) << 16 | (m_uDevModel[3] & 0xFF) << 24;
    }

    /**
     * Negative codes are this class's transport and argument results (-1 send, -2 receive, -4
     * buffer range), and positive codes are the device confirmation codes passed back by
     * VerifyResponsePackage. Anything unlisted maps to "unknown error".
     */
    public String FPErr2Str(int errcode) {
        String StrRet = "";
        switch (errcode) {
        case -1: {
                StrRet = "Sending packet failed";
                break;
            }
        case -2: {
                StrRet = "Failed to receive packet";
                break;
            }
        case -3: {
                StrRet = "Check sum error";
                break;
            }
        case -4: {
                StrRet = "The buffer number is out of range or the flash template number is invalid";
                break;
            }
        case -5: {
                StrRet = "Invalid security level";
                break;
            }
        case -6: {
                StrRet = "Failed to generate the specified file";
                break;
            }
        case -7: {
                StrRet = "The specified file does not exist";
                break;
            }
        case -8: {
                StrRet = "Illegal file size";
                break;
            }
        case -9: {
                StrRet = "memory allocation failed";
                break;
            }
        case 0: {
                StrRet = "Successful execution";
                break;
            }
        case 1: {
                StrRet = "Packet receive error";
                break;
            }
        case 2: {
                StrRet = "There are no fingers on the sensor";
                break;
            }
        case 3: {
                StrRet = "Failed to input fingerprint image";
                break;
            }
        case 4: {
                StrRet = "The fingerprints are too light";
                break;
            }
        case 5: {
                StrRet = "The fingerprints are too thick";
                break;
            }
        case 6: {
                StrRet = "The fingerprints are too messy";
                break;
            }
        case 7: {
                StrRet = "Too few fingerprint features";
                break;
            }
        case 8: {
                StrRet = "Fingerprint mismatch";
                break;
            }
        case 9: {
                StrRet = "No fingerprints found";
                break;
            }
        case 10: {
                StrRet = "Feature merge failed";
                break;
            }
        case 11: {
                StrRet = "The address number is out of the range of fingerprint database";
                break;
            }
        case 12: {
                StrRet = "Error reading template from fingerprint Library";
                break;
            }
        case 13: {
                StrRet = "Failed to upload feature";
                break;
            }
        case 14: {
                StrRet = "Module cannot receive subsequent packets";
                break;
            }
        case 15: {
                StrRet = "Failed to upload image";
                break;
            }
        case 16: {
                StrRet = "Failed to delete template";
                break;
            }
        case 17: {
                StrRet = "Failed to empty fingerprint database";
                break;
            }
        case 18: {
                StrRet = "Can't go to sleep";
                break;
            }
        case 19: {
                StrRet = "password is incorrect";
                break;
            }
        case 20: {
                StrRet = "System reset failed";
                break;
            }
        case 21: {
                StrRet = "Invalid fingerprint image";
                break;
            }
        case 22: {
                StrRet = "Online upgrade failed";
                break;
            }
        case 23: {
                StrRet = "Remains or does not move";
                break;
            }
        case 24: {
                StrRet = "Indicates that there is an error in reading and writing flash";
                break;
            }
        case 25: {
                StrRet = "Undefined error";
                break;
            }
        case 26: {
                StrRet = "Invalid register number";
                break;
            }
        case 27: {
                StrRet = "Register setting content error number";
                break;
            }
        case 28: {
                StrRet = "Wrong page number of Notepad";
                break;
            }
        case 29: {
                StrRet = "Port operation failed";
                break;
            }
        case 30: {
                StrRet = "Failed to enroll";
                break;
            }
        case 31: {
                StrRet = "Fingerprint database full";
                break;
            }
        case 32: {
                StrRet = "Empty operation";
                break;
            }
        case 0xF1: {
                StrRet = "There are instructions for subsequent data packets, which are answered with 0xf1";
                break;
            }
        case 0xF0: {
                StrRet = "After receiving the instruction of subsequent packets correctly, reply with 0xf0";
                break;
            }
        default: {
                StrRet = "unknown error";
                break;
            }
        }
        return StrRet;
    }
}
