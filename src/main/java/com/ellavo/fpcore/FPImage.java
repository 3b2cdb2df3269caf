/*
 * Exposes image routines from the native library fpimage through one shared instance returned by
 * getInstance. The library is loaded when the class is initialized, so it is present before any
 * native method runs. The static fields give a standard width, height and dpi and the int codes
 * for the mirror argument; they are not final, so any caller can change them for all users.
 */
package com.ellavo.fpcore;

public class FPImage {

    static {
        // Runs once per class load; if the library cannot be found, the class fails to initialize
        // and every later use of it throws.
        System.loadLibrary("fpimage");
    }

    public static int STDIMAGE_WIDTH = 256;
    public static int STDIMAGE_HEIGHT = 288;
    public static int STDIMAGE_DPI = 500;

    /**
     * Passed as the int mirror argument of ChangeRawImage and ResizeImage; 0 asks for no change.
     */
    public static int IMAGE_NOTCHANGE = 0;
    public static int IMAGE_MIRRORV = 1;
    public static int IMAGE_MIRRORH = 2;
    public static int IMAGE_ROTAING = 3;

    private static FPImage mfpi = null;
    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static FPImage getInstance(){
        if (null == mfpi){
            mfpi = new FPImage();
        }
        return mfpi;
    }

    public native int WsqToRaw(byte[] wsq, int wsqlen, byte[] pixels, int[] info);
    public native int RawToWsq(byte[] pixels, int w,int h,int dpi, byte[] wsq, int[] wsqlen, float ratio);
    public native void FillImage(byte[] inimg, int in_w, int in_h, byte[] outimg, int out_w, int out_h);
    public native int ChangeRawImage( byte[] img, int width, int height, int mirror);
    public native int ResizeImage( byte[] inimg, int in_w, int in_h, byte[] outimg, int out_w, int out_h, int mirror);
    public native int FillToStdImage(byte[] inimg, int in_w, int in_h, byte[] outimg);
    public native int ResizeToStdImage(byte[] inimg, int in_w, int in_h, int in_dpi, byte[] outimg);
}
