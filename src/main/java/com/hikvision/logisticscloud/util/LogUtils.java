/*
 * Wrappers over android.util.Log that log only when DEBUG is true; because DEBUG is a false
 * compile-time constant, every call here does nothing.
 */
package com.hikvision.logisticscloud.util;

import android.util.Log;

public class LogUtils {

    /**
     * Setting this to true enables all levels at once.
     */
    public static final boolean DEBUG = false;

    public static void v(String tag, String message) {
        if (DEBUG) {
            Log.v(tag, message);
        }
    }

    public static void d(String tag, String message) {
        if (DEBUG) {
            // A null message is logged as the placeholder =NULL= instead.
            if (message==null) {
                message="=NULL=";
            }
            Log.d(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (DEBUG) {
            Log.i(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (DEBUG) {
            Log.w(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (DEBUG) {
            Log.e(tag, message);
        }
    }

    public static void e(String tag, String message, Exception tr) {
        if (DEBUG) {
            Log.e(tag, message, tr);
        }
    }
}
