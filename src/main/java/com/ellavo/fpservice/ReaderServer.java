/*
 * Runs a WebSocket server that lets clients drive a fingerprint reader over USB or Bluetooth with
 * JSON requests holding cmd, data1 and data2. onMessage either answers at once or starts a job.
 * The reader's asynchronous callbacks, registered by UsbReaderInit and BluetoothReaderInit, then
 * carry capture and enrolment forward step by step, and each step reports progress through
 * ReplyNetMessage. The job mode, capture counter, colour and background choices and the replying
 * client live in fields that onMessage writes and the callbacks read, so only one job is tracked
 * at a time. Replies are JSON with workmsg, retmsg, data1, data2 and image; binary parts are
 * Base64 encoded and absent parts are the string "null".
 */
package com.ellavo.fpservice;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.ellavo.fpdevice.AsyncBluetoothReader;
import com.ellavo.fpdevice.AsyncUsbReader;
import com.ellavo.fpdevice.UseManager;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderServer extends WebSocketServer {
    private static final String TAG = "ReaderServer";
    /**
     * 0 for a single capture that ends with a template, 1 for two-touch enrolment. Set by the
     * enrol and capture commands and read by the callbacks to pick the next step and the reply
     * code.
     */
    private int m_worktype = 0;
    /**
     * Colour code taken from data1 of enrol or capture. 1, 2 and 3 force the red, green or blue
     * channel to full; 0 and any other value give plain grey.
     */
    private int m_fpclr = 0;
    /**
     * Background code from data2. 1 makes light pixels transparent by setting alpha to 255 minus
     * the grey level; any other value keeps every pixel opaque.
     */
    private int m_fpbk = 0;
    /**
     * Enrolment stage on USB: 0 while the first touch is processed, 1 while waiting for the finger
     * to leave, 2 once the second touch has been requested. Each enrol or capture command resets
     * it to 0.
     */
    private int m_capcount = 0;

    /**
     * Values sent as workmsg in replies. Some values repeat across names (9 and 18), so a client
     * tells those replies apart by the request it sent.
     */
    private static final int FPM_DEVICE   = 1;	//打开设备
    private static final int FPM_PLACE    = 2;	//按手指
    private static final int FPM_LIFT     = 3;	//起手指
    private static final int FPM_CAPTURE  = 4;   //获取图像
    private static final int FPM_GENCHAR  = 5;	//生成特征
    private static final int FPM_ENRFPT    = 6;	//登记指纹
    private static final int FPM_NEWIMAGE = 7;	//获得指纹图像
    private static final int FPM_TIMEOUT  = 8;	//超时
    private static final int FPM_MATCH = 9;	//指纹比对
    private static final int FPM_VERIFY = 17;	//指纹消重
    private static final int FPM_IDENTIFY = 18;	//指纹检索
    private static final int FPM_ENROLID = 16;	//使用ID号录入

    private static final int FPM_IMGVAL = 9;  //图像校验
    private static final int FPM_WSQIMAGE = 10;	//Wsq格式
    private static final int FPM_REOPEN  = 15;    //重新打开设备

    private static final int FPM_ABOUTIMAGE = 18;	//About
    private static final int FPM_GETSN = 19;	//SN
    private static final int FPM_GETNAME = 20;	//Name
    private static final int FPM_GETCARDSN = 48;	//Get Card SN
    /**
     * Next id to attach to a new connection. onOpen increments it under the server lock, so each
     * connection gets a distinct id.
     */
    Integer index = 0;
    /**
     * Open connections. Replies go only to a client still in this list, and the copy-on-write list
     * lets onClose remove an entry while iterating.
     */
    private CopyOnWriteArrayList<WebSocket> connList = new CopyOnWriteArrayList<>();
    // the client whose request the replies answer
    private volatile WebSocket m_conn = null;

    /**
     * Listens on every local interface at the given port.
     */
    public ReaderServer(int port) throws UnknownHostException {
        super(new InetSocketAddress(port));
    }

    /**
     * Handshakes are accepted only for the single given protocol draft.
     */
    public ReaderServer(int port, Draft_6455 draft) {
        super(new InetSocketAddress(port), Collections.singletonList(draft));
    }

    public ReaderServer(InetSocketAddress address) {
        super(address);
    }

    @Override
    public void onStart() {
    }

    /**
     * Tags the connection with the current counter value so that onClose can find it again by id.
     */
    @Override
    public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(index);
        index++;
        connList.add(conn);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        // Finds the entry by its attached id rather than by reference, and stops at the first
        // match.
        final int index = ((Integer) conn.getAttachment()).intValue();
        for (WebSocket socket: connList) {
            if (((Integer) socket.getAttachment()).intValue() == index) {
                connList.remove(socket);
                break;
            }
        }
    }


    /**
     * Parses one JSON request and dispatches on cmd. enrol, capture and Bluetooth getcardsn only
     * start asynchronous work whose replies come from the callbacks; every other command replies
     * before returning.
     */
    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            String cmd, data1, data2;
            JSONObject jsonObject = new JSONObject(message);
            // getString throws JSONException when cmd, data1 or data2 is missing, so every request
            // must carry all three even when a command ignores them. The catch below then handles
            // it.
            cmd = jsonObject.getString("cmd");
            data1 = jsonObject.getString("data1");
            data2 = jsonObject.getString("data2");
            Log.d(TAG, message);
            Log.d(TAG, cmd);
            Log.d(TAG, data1);
            Log.d(TAG, data2);
            // Recorded before dispatch so that callback replies for the job started here go to
            // this client. A later message from any client redirects them.
            m_conn = conn;

    //登记标记
            if (cmd.equals("enrol")) {
                // Enrolment mode with counter 0. data1 and data2 must be decimal integers here:
                // the colour and background codes used when the captured image is drawn.
                m_worktype = 1;
                m_capcount =0;
                m_fpclr = Integer.parseInt(data1);
                m_fpbk = Integer.parseInt(data2);
                // USB is tried first and Bluetooth second. With neither available, the client gets
                // FPM_DEVICE with retmsg 0 at once.
                if (UseManager.getInstance().IsOpen()) {
                    UseManager.getInstance().getAsyncUsbReader().GetImage();
                }
                else if (UseManager.getInstance().IsBluetoothConnected()) {
                    // On Bluetooth one call yields both image and template through the listeners
                    // set in BluetoothReaderInit, so m_capcount plays no part on this path.
                    UseManager.getInstance().getAsyncBluetoothReader().GetImageAndTemplate();
                }
                else {
                    ReplyNetMessage(FPM_DEVICE, 0, null, 0, null, 0, null, 0);
                }
            }
            else if (cmd.equals("capture")) {
                // Same setup as enrol except m_worktype 0, so the USB callbacks stop after one
                // template.
                m_worktype = 0;
                m_capcount =0;
                m_fpclr = Integer.parseInt(data1);
                m_fpbk = Integer.parseInt(data2);
                if (UseManager.getInstance().IsOpen()) {
                    UseManager.getInstance().getAsyncUsbReader().GetImage();
                }
                else if (UseManager.getInstance().IsBluetoothConnected()) {
                    UseManager.getInstance().getAsyncBluetoothReader().GetImageAndTemplate();
                }
                else {
                    ReplyNetMessage(FPM_DEVICE, 0, null, 0, null, 0, null, 0);
                }
            }
            else if (cmd.equals("match")) {
                // Both templates arrive Base64 encoded. If either decodes to 128 bytes or fewer,
                // matching is skipped and the reply carries score 0.
                byte[] probe = Base64.decode(data1, Base64.DEFAULT);
                byte[] gallery = Base64.decode(data2, Base64.DEFAULT);

                if ((probe.length > 128) && (gallery.length > 128)) {
                    // The score from the USB reader's MatchTemplate is returned as retmsg of
                    // FPM_MATCH.
                    int score = UseManager.getInstance().getAsyncUsbReader().MatchTemplate(probe, gallery);
                    ReplyNetMessage(FPM_MATCH, score, null, 0, null, 0, null, 0);
                }
                else {
                    ReplyNetMessage(FPM_MATCH, 0, null, 0, null, 0, null, 0);
                }
            }
            else if (cmd.equals("opendevice")) {
                // Replies with success without touching any device.
                ReplyNetMessage(FPM_REOPEN, 1, null, 0, null, 0, null, 0);
            }
            else if (cmd.equals("aboutimage")) {
                // Sends the whole of MainActivity.logoimage, Base64 encoded, in the image field.
                ReplyNetMessage(FPM_ABOUTIMAGE, 0, null, 0, null, 0, MainActivity.logoimage, MainActivity.logoimage.length);
            }
            else if (cmd.equals("getsn")) {
                if (UseManager.getInstance().IsOpen()) {
                    // These eight bytes go Base64 encoded in the image field. The Bluetooth branch
                    // instead sends the device name as plain text.
                    byte[] sn_bytes = new byte[8];
                    for (int i = 0; i < 8; i++) {//序列号为 01234567
                        sn_bytes[i] = (byte) ('0' + i);
                    }
                    ReplyNetMessage(FPM_GETSN, 0, null, 0, null, 0, sn_bytes, 8);
                }
                else if (UseManager.getInstance().IsBluetoothConnected()) {
                    ReplyNetMessage(FPM_GETSN, 0, "null", "null", UseManager.getInstance().getAsyncBluetoothReader().bluetoothReader.mDeviceInfo.DeviceName);
                }
                else {
                    // With no device the reply carries no data. The length 8 goes unused because
                    // the array is null.
                    ReplyNetMessage(FPM_GETSN, 0, null, 0, null, 0, null, 8);
                    Log.d(TAG, "SN:NULL");
                }
            }
            else if (cmd.equals("getname")) {
                if (UseManager.getInstance().IsOpen()) {
                    // The name is a fixed literal for each transport, sent as plain text in the
                    // image field rather than Base64.
                    ReplyNetMessage(FPM_GETNAME, 0, "null", "null", "LRU1011");
                }
                else if (UseManager.getInstance().IsBluetoothConnected()) {
                    ReplyNetMessage(FPM_GETNAME, 0, "null", "null", "LRB1011");
                }
                else {
                    ReplyNetMessage(FPM_GETNAME, 0, null, 0, null, 0, null, 8);
                    Log.d(TAG, "NAME:NULL");
                }
            }
            else if (cmd.equals("getcardsn")) {
                if (UseManager.getInstance().IsOpen()) {
                    byte[] pcCardsn = new byte[8];
                    // Synchronous on USB: ReadCardSn fills the 8-byte buffer, and only a return of
                    // 1 counts as success. The bytes then go out as uppercase hex in data1.
                    int ret = UseManager.getInstance().getAsyncUsbReader().usbReader.ReadCardSn(pcCardsn);
                    if (ret == 1)
                    {
                        ReplyNetMessage(FPM_GETCARDSN, 1, bytesToHex(pcCardsn), "null", "null");
                    }
                    else
                    {
                        ReplyNetMessage(FPM_GETCARDSN, 0, null, 0, null, 0, null, 8);
                    }
                }
                else if (UseManager.getInstance().IsBluetoothConnected()) {
                    // On Bluetooth the answer comes later through the card SN listener set in
                    // BluetoothReaderInit.
                    UseManager.getInstance().getAsyncBluetoothReader().GetCardSN();
                }
                else {
                    ReplyNetMessage(FPM_GETCARDSN, 0, null, 0, null, 0, null, 8);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed JSON or a missing key sends the original text back unchanged instead of a
            // reply object.
            conn.send(message);
        }
    }

    /**
     * Binary frames are ignored.
     */
    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    /**
     * Builds the reply for binary payloads. Each non-null array is Base64 encoded over its first
     * len bytes, and each null one becomes the string "null". Every len argument must not exceed
     * the length of its array.
     */
    private void ReplyNetMessage(int work_msg, int ret_msg, byte[] retdata1, int len1, byte[] retdata2, int len2, byte[] image, int len3) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("workmsg", work_msg);
            jsonObject.put("retmsg", ret_msg);
            if (retdata1!=null) {
                jsonObject.put("data1", Base64.encodeToString(retdata1, 0, len1, Base64.DEFAULT));
            }
            else {
                jsonObject.put("data1", "null");
            }
            if (retdata2!=null) {
                jsonObject.put("data2", Base64.encodeToString(retdata2, 0, len2, Base64.DEFAULT));
            }
            else {
                jsonObject.put("data2", "null");
            }
            if (image != null) {
                jsonObject.put("image", Base64.encodeToString(image, 0, len3, Base64.DEFAULT));
            }
            else {
                jsonObject.put("image", "null");
            }

            // A reply is dropped if m_conn has closed, or if no message has arrived yet and m_conn
            // is null.
            if (connList.contains(m_conn)) {
                m_conn.send(jsonObject.toString());
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Text variant: data1, data2 and the last argument go into data1, data2 and image exactly as
     * given, with no Base64. Hex card serials and device names are sent this way.
     */
    private void ReplyNetMessage(int work_msg, int ret_msg, String data1, String data2, String sn) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("workmsg", work_msg);
            jsonObject.put("retmsg", ret_msg);
            jsonObject.put("data1", data1);
            jsonObject.put("data2", data2);
            jsonObject.put("image", sn);

            if (connList.contains(m_conn)) {
                m_conn.send(jsonObject.toString());
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wires the USB reader's callbacks into a chain. It must run before enrol or capture reaches
     * USB, because each step is started only from the previous step's callback. Capture runs
     * GetImage, UpImage, GenTemplate(1), UpTemplate. Enrolment runs the first touch into
     * GenTemplate(1), waits for the finger to lift and be placed again, takes GenTemplate(2),
     * merges the two with RegModel and uploads the result.
     */
    public void UsbReaderInit() {
        UseManager.getInstance().getAsyncUsbReader().setOnGetImageListener(new AsyncUsbReader.OnGetImageListener() {
            // With counter 0 the first image is uploaded and the client is told to lift. With 1
            // the finger is still down, so the reader polls again. With 2 the second touch is
            // uploaded.
            @Override
            public void onGetImageSuccess() {
                if (m_worktype == 0) {
                    UseManager.getInstance().getAsyncUsbReader().UpImage();
                }
                else {
                    if (m_capcount == 0) {
                            UseManager.getInstance().getAsyncUsbReader().UpImage();
                            ReplyNetMessage(FPM_LIFT, 0, null, 0, null, 0, null, 0);
                    }
                    else if (m_capcount == 2) {
                            UseManager.getInstance().getAsyncUsbReader().UpImage();
                    }
                    else {
                            UseManager.getInstance().getAsyncUsbReader().GetImage();
                    }
                }
            }

            // Every failed read starts another, so the reader keeps polling until a finger is
            // seen. In enrolment a failure at counter 1 means the finger has left: the client gets
            // FPM_PLACE once and the counter moves to 2, so the next successful read is the second
            // touch.
            @Override
            public void onGetImageFail() {
                UseManager.getInstance().getAsyncUsbReader().GetImage();
                if (m_worktype == 1) {
                    if (m_capcount == 1) {
                        ReplyNetMessage(FPM_PLACE, 0, null, 0, null, 0, null, 0);
                        m_capcount = 2;
                    }
                }
            }
        });

        UseManager.getInstance().getAsyncUsbReader().setOnUpImageListener(new AsyncUsbReader.OnUpImageListener() {
            @Override
            public void onUpImageSuccess(byte[] bytes) {
                // bytes must hold at least 1078 plus width times height bytes: one grey byte per
                // pixel, starting at offset 1078.
                int width = UseManager.getInstance().getAsyncUsbReader().usbReader.ImageWidth;
                int height = UseManager.getInstance().getAsyncUsbReader().usbReader.ImageHeight;
                // 生成的图片 setcolor
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.setHasAlpha(true);
                int[] pixels = new int[width * height];
                int pixel = 0;
                switch (m_fpclr) {
                    case 1:
                        for (int i = 0; i < (width * height); i++) {
                            // Java bytes are signed, so grey levels above 127 read as negative,
                            // and the masks below keep only the low eight bits. Example: grey 200
                            // reads as -56; 255 - (-56) = 311, whose low byte is 55, so alpha is
                            // 255 minus 200; and (-56 << 8) & 0xFF00 puts 200 in green.
                            pixel = bytes[i+1078];
                            if (m_fpbk == 1)
                            {
                                // A white pixel (grey 255, read as -1) gets 256 << 24, which wraps
                                // to alpha 0. A black pixel gets alpha 255.
                                pixels[i] = (((255-pixel)<<24)&0xFF000000);
                            }
                            else
                            {
                                pixels[i] = 0xFF000000;
                            }
                            // Red is forced to full while green and blue carry the grey level, so
                            // dark ridges show red on white. The channels sit in separate bytes,
                            // so += never carries into the next one.
                            pixels[i] += 0x00FF0000;
                            pixels[i] += ((pixel<<8 )&0x0000FF00);
                            pixels[i] += (pixel&0x000000FF);
                        }
                        break;
                    case 2:
                        for (int i = 0; i < (width * height); i++) {
                            pixel = bytes[i+1078];
                            if (m_fpbk == 1)
                            {
                                pixels[i] = (((255-pixel)<<24)&0xFF000000);
                            }
                            else
                            {
                                pixels[i] = 0xFF000000;
                            }
                            pixels[i] += ((pixel<<16)&0x00FF0000);
                            // Green is forced to full, so dark ridges show green.
                            pixels[i] += 0x0000FF00;
                            pixels[i] += (pixel&0x000000FF);
                        }
                        break;
                    case 3:
                        for (int i = 0; i < (width * height); i++) {
                            pixel = bytes[i+1078];
                            if (m_fpbk == 1)
                            {
                                pixels[i] = (((255-pixel)<<24)&0xFF000000);
                            }
                            else
                            {
                                pixels[i] = 0xFF000000;
                            }
                            pixels[i] += ((pixel<<16)&0x00FF0000);
                            pixels[i] += ((pixel<<8 )&0x0000FF00);
                            // Blue is forced to full, so dark ridges show blue.
                            pixels[i] += 0x000000FF;
                        }
                        break;
                    // Code 0 and any unknown code give grey, with R, G and B all equal to the grey
                    // level.
                    case 0:
                    default:
                        for (int i = 0; i < (width * height); i++) {
                            pixel = bytes[i+1078];
                            if (m_fpbk == 1)
                            {
                                pixels[i] = (((255-pixel)<<24)&0xFF000000);
                            }
                            else
                            {
                                pixels[i] = 0xFF000000;
                            }
                            pixels[i] += ((pixel<<16)&0x00FF0000);
                            pixels[i] += ((pixel<<8 )&0x0000FF00);
                            pixels[i] += (pixel&0x000000FF);
                        }
                        break;
                }
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] byteimage = baos.toByteArray();

                // The image reaches the client as FPM_NEWIMAGE before the template is built.
                ReplyNetMessage(FPM_NEWIMAGE, 0, null, 0, null, 0, byteimage, byteimage.length);

                // Template slot 1 holds a single capture or the first enrolment touch, and slot 2
                // holds the second touch, so both are in place for RegModel.
                if (m_worktype == 0)
                {
                    UseManager.getInstance().getAsyncUsbReader().GenTemplate(1);
                }
                else {
                    if (m_capcount == 0) {
                        UseManager.getInstance().getAsyncUsbReader().GenTemplate(1);
                    } else {
                        UseManager.getInstance().getAsyncUsbReader().GenTemplate(2);
                    }
                }
            }

            @Override
            public void onUpImageFail() {
            }
        });

        UseManager.getInstance().getAsyncUsbReader().setOnGenTemplateListener(new AsyncUsbReader.OnGenTemplateListener() {
            // In enrolment the first template sets the counter to 1 and starts a read to detect
            // the lift; after the second template RegModel merges the two. A capture uploads its
            // template directly.
            @Override
            public void onGenTemplateSuccess(int i) {
                if (m_worktype == 0) {
                    UseManager.getInstance().getAsyncUsbReader().UpTemplate();
                }
                else if (m_worktype == 1) {
                    if (m_capcount == 0) {
                        m_capcount = 1;
                        UseManager.getInstance().getAsyncUsbReader().GetImage();
                    }
                    else if(m_capcount == 2) {
                        UseManager.getInstance().getAsyncUsbReader().RegModel();
                    }
                }
            }

            @Override
            public void onGenTemplateFail() {
            }
        });

        UseManager.getInstance().getAsyncUsbReader().setOnRegModelListener(new AsyncUsbReader.OnRegModelListener() {
            // The merged enrolment template is fetched with UpTemplate, which ends in FPM_ENRFPT.
            @Override
            public void onRegModelSuccess() {
                UseManager.getInstance().getAsyncUsbReader().UpTemplate();
            }

            @Override
            public void onRegModelFail() {

            }
        });

        UseManager.getInstance().getAsyncUsbReader().setOnUpTemplateListener(new AsyncUsbReader.OnUpTemplateListener() {
            // Shared by both flows. retmsg is 1 and the template goes Base64 encoded in data1,
            // under FPM_ENRFPT for enrolment or FPM_GENCHAR for capture.
            @Override
            public void onUpTemplateSuccess(byte[] bytes) {
                if (m_worktype == 1) {
                    ReplyNetMessage(FPM_ENRFPT, 1, bytes, bytes.length, null, 0, null, 0);
                }
                else {
                    ReplyNetMessage(FPM_GENCHAR, 1, bytes, bytes.length, null, 0, null, 0);
                }
            }

            // Failure sends the same reply code with retmsg 0 and no data.
            @Override
            public void onUpTemplateFail() {
                if (m_worktype == 1) {
                    ReplyNetMessage(FPM_ENRFPT, 0, null, 0, null, 0, null, 0);
                }
                else {
                    ReplyNetMessage(FPM_GENCHAR, 0, null, 0, null, 0, null, 0);
                }
            }
        });
    }

    /**
     * Registers the Bluetooth reader's callbacks. A single GetImageAndTemplate call delivers both
     * image and template, so these handlers only report results and start no further steps. This
     * must run before Bluetooth requests if their replies are to reach clients.
     */
    public void BluetoothReaderInit() {

        UseManager.getInstance().getAsyncBluetoothReader().setOnGetStdImageListener(new AsyncBluetoothReader.OnGetStdImageListener() {
            // The standard image is only logged; the client receives the image delivered to the
            // res-image listener instead.
            @Override
            public void onGetStdImageSuccess(byte[] bytes) {
                Log.d(TAG, "Get Std Image");
            }

            // A failure on either image ends the job with retmsg 0 under the reply code for the
            // current mode.
            @Override
            public void onGetStdImageFail() {
                if (m_worktype == 1) {
                    ReplyNetMessage(FPM_ENRFPT, 0, null, 0, null, 0, null, 0);
                }
                else {
                    ReplyNetMessage(FPM_GENCHAR, 0, null, 0, null, 0, null, 0);
                }
            }
        });

        UseManager.getInstance().getAsyncBluetoothReader().setOnGetResImageListener(new AsyncBluetoothReader.OnGetResImageListener() {
            @Override
            public void onGetResImageSuccess(byte[] imagedata) {
                Log.d(TAG, "Get Res Image");
                // Drawn as on the USB path but with the Bluetooth reader's dimensions. imagedata
                // needs at least 1078 plus width times height bytes.
                int width = UseManager.getInstance().getAsyncBluetoothReader().ImageWidth;
                int height = UseManager.getInstance().getAsyncBluetoothReader().ImageHeight;
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.setHasAlpha(true);
                int[] pixels = new int[width * height];
                int pixel = 0;
                switch (m_fpclr) {
                    case 1:
                        for (int i = 0; i < (width * height); i++) {
                            pixel = imagedata[i+1078];
                            if (m_fpbk == 1)
                            {
                                pixels[i] = (((255-pixel)<<24)&0xFF000000);
                            }
                            else
                            {
                                pixels[i] = 0xFF000000;
                            }
                            pixels[i] += 0x00FF0000;
                            pixels[i] += ((pixel<<8 )&0x0000FF00);
                            pixels[i] += (pixel&0x000000FF);
                        }
                        break;
                    case 2:
                        for (int i = 0; i < (width * height); i++) {
                            pixel = imagedata[i+1078];
                            if (m_fpbk == 1)
                            {
                                pixels[i] = (((255-pixel)<<24)&0xFF000000);
                            }
                            else
                            {
                                pixels[i] = 0xFF000000;
                            }
                            pixels[i] += ((pixel<<16)&0x00FF0000);
                            pixels[i] += 0x0000FF00;
                            pixels[i] += (pixel&0x000000FF);
                        }
                        break;
                    case 3:
                        for (int i = 0; i < (width * height); i++) {
                            pixel = imagedata[i+1078];
                            if (m_fpbk == 1)
                            {
                                pixels[i] = (((255-pixel)<<24)&0xFF000000);
                            }
                            else
                            {
                                pixels[i] = 0xFF000000;
                            }
                            pixels[i] += ((pixel<<16)&0x00FF0000);
                            pixels[i] += ((pixel<<8 )&0x0000FF00);
                            pixels[i] += 0x000000FF;
                        }
                        break;
                    case 0:
                    default:
                        for (int i = 0; i < (width * height); i++) {
                            pixel = imagedata[i+1078];
                            if (m_fpbk == 1)
                            {
                                pixels[i] = (((255-pixel)<<24)&0xFF000000);
                            }
                            else
                            {
                                pixels[i] = 0xFF000000;
                            }
                            pixels[i] += ((pixel<<16)&0x00FF0000);
                            pixels[i] += ((pixel<<8 )&0x0000FF00);
                            pixels[i] += (pixel&0x000000FF);
                        }
                        break;
                }
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] byteimage = baos.toByteArray();
                // Only the image is sent here; the template arrives through the up-template
                // listener below.
                ReplyNetMessage(FPM_NEWIMAGE, 0, null, 0, null, 0, byteimage, byteimage.length);
            }

            @Override
            public void onGetResImageFail() {
                if (m_worktype == 1) {
                    ReplyNetMessage(FPM_ENRFPT, 0, null, 0, null, 0, null, 0);
                }
                else {
                    ReplyNetMessage(FPM_GENCHAR, 0, null, 0, null, 0, null, 0);
                }
            }

        });

        UseManager.getInstance().getAsyncBluetoothReader().setOnUpTemplateListener(new AsyncBluetoothReader.OnUpTemplateListener() {
            // Reports the template the reader produced along with its image, coded by mode as on
            // USB.
            @Override
            public void onUpTemplateSuccess(byte[] bytes) {
                if (m_worktype == 1) {
                    ReplyNetMessage(FPM_ENRFPT, 1, bytes, bytes.length, null, 0, null, 0);
                }
                else {
                    ReplyNetMessage(FPM_GENCHAR, 1, bytes, bytes.length, null, 0, null, 0);
                }
            }

            @Override
            public void onUpTemplateFail() {
                if (m_worktype == 1) {
                    ReplyNetMessage(FPM_ENRFPT, 0, null, 0, null, 0, null, 0);
                }
                else {
                    ReplyNetMessage(FPM_GENCHAR, 0, null, 0, null, 0, null, 0);
                }
            }
        });

        // Answers getcardsn on Bluetooth. Success sends the bytes as uppercase hex text in data1
        // with retmsg 1; failure sends retmsg 0 with no data.
        UseManager.getInstance().getAsyncBluetoothReader().setOnGetCardSNListener(new AsyncBluetoothReader.OnGetCardSNListener() {
            @Override
            public void onGetCardSNSuccess(byte[] bytes) {
                String cardsn = bytesToHex(bytes);
                ReplyNetMessage(FPM_GETCARDSN, 1, cardsn, "null", "null");
            }

            @Override
            public void onGetCardSNFail() {
                ReplyNetMessage(FPM_GETCARDSN, 0, null, 0, null, 0, null, 8);
            }
        });
    }

    //    byte转16进制字符串
    public String bytesToHex(byte[] bytes) {
        // Writes two uppercase hex digits per byte, in order; an empty array gives an empty
        // string. Example: {0x0A, -1} gives "0AFF".
        StringBuilder hex = new StringBuilder();
        //把数组每一字节换成两位16进制连成字符串
        int digital;
        for (int i = 0; i < bytes.length; i++) {
            digital = bytes[i];

            if (digital < 0) {
                // Maps signed bytes onto 0 to 255, so -1 becomes 255 and prints as FF.
                digital += 256;
            }
            // toHexString gives a single digit below 16, so a zero is added first to keep every
            // byte two digits wide.
            if (digital < 16) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(digital).toUpperCase());
        }
        return hex.toString();
    }
}
