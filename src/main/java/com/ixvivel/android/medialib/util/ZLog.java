/*
 * Static logging front end that writes to the Android log only after debug output has been
 * switched on; every call is silent by default.
 */
package com.ixvivel.android.medialib.util;

import android.util.Log;

public class ZLog {
    
    private final static String TAG = "LiveSDK";
    
    private static boolean isDebug = false;
    
    public static void setDebugEnable(boolean enableDebug) {
        isDebug = enableDebug;
    }
    
    public static void d(String msg) {
        if (isDebug) {
            Log.d(TAG, msg);
        }
    }
    
    public static void d(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, msg);
        }
    }
    
    public static void i(String msg) {
        if (isDebug) {
            Log.i(TAG, msg);
        }
    }
    
    public static void e(String string) {
        if (isDebug) {
            Log.e(TAG, string);
        }
    }
    
    /**
     * Only the throwable's message is appended, not its stack trace; a null throwable logs the
     * plain message.
     */
    public static void e(String msg, Throwable e) {
        if (isDebug) {
            if (e != null) {
                Log.e(TAG, msg + ":" + e.getMessage());
            } else {
                Log.e(TAG, msg);
            }
        }
    }
}
