package com.ellavo.fpcore;

// SKELETON: to be written (issue 6)
public class FPFormat {
    public static final int STD_TEMPLATE = 0;
    public static final int ISO_19794_2005 = 2;
    private static FPFormat mFormat = null;
    public static FPFormat getInstance(){
        if (null == mFormat){
            mFormat = new FPFormat();
        }
        return mFormat;
    }
    public int GetDataType(byte[] data) { return STD_TEMPLATE; }
    public int AnsiIsoToStd(byte[] input, byte[] output, int type) { return 0; }
    public byte[] To_Iso19794_2005(byte[] input) { return null; }
    public String To_Iso19794_2005_Base64(byte[] input) { return null; }
}
