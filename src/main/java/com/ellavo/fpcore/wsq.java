/*
 * Declares native WSQ conversion methods backed by the wsq library, which loads when the class
 * initializes, and hands out one instance created on first request.
 */
package com.ellavo.fpcore;

public class wsq {

    static {
        System.loadLibrary("wsq");
    }

    public native int WsqToRaw(byte[] wsq, int wsqlen, byte[] pixels, int[] info);
    public native int RawToWsq(byte[] pixels, int w,int h,int dpi, byte[] wsq, int[] wsqlen, float ratio);

    public native int TestImageOut( byte[] img, int in_w, int in_h, byte[] outimg, int out_w, int out_h);

    private static wsq mCom = null;
    /**
     * Later calls return the first instance created, never a new one.
     */
    public static wsq getInstance(){
        if (null == mCom){
            mCom = new wsq();
        }
        return mCom;
    }

}
