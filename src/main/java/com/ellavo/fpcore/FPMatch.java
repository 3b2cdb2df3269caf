/*
 * Exposes template creation and matching from native code through one lazily created shared
 * instance; loading fpalgo and then fpcore happens at class initialization.
 */
package com.ellavo.fpcore;

public class FPMatch {

    private static FPMatch mMatch = null;
    public static FPMatch getInstance(){
        if (null == mMatch){
            mMatch = new FPMatch();
        }
        return mMatch;
    }

    static{
        System.loadLibrary("fpalgo");
        System.loadLibrary("fpcore");
    }

    public native int InitMatch(int matchParam);
    public native int MatchTemplate(byte[] tmp1, byte[] tmp2);
    public native int CreateTemplate(byte[] image, int w, int h, byte[] template);
}
