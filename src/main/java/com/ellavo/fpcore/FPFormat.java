package com.ellavo.fpcore;

import android.util.Base64;

public class FPFormat {

    public static final int STD_TEMPLATE = 0;
    public static final int ISO_19794_2005 = 2;

    private static FPFormat mFormat = null;
    /**
     * Lazily creates one shared converter; the null check is not synchronized.
     */
    public static FPFormat getInstance(){
        if (null == mFormat){
            mFormat = new FPFormat();
        }
        return mFormat;
    }

    static{
        // The converter lives in fpcore, which needs fpalgo loaded first (as in FPMatch).
        System.loadLibrary("fpalgo");
        System.loadLibrary("fpcore");
    }

    public native int GetDataType(byte[] data);
    public native int AnsiIsoToStd(byte[] input, byte[] output, int type);
    public native byte[] To_Iso19794_2005(byte[] input);

    /**
     * Returns null when the native conversion does; otherwise Base64 with DEFAULT flags, which
     * break lines every 76 characters and end with a newline.
     */
    public String To_Iso19794_2005_Base64(byte[] input) {
        byte[] iso = To_Iso19794_2005(input);
        if (iso == null) {
            return null;
        }
        return Base64.encodeToString(iso, Base64.DEFAULT);
    }
}
