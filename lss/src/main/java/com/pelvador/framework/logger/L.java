/*
 * Forwards each call to the android.util.Log method of the same level, passing the message through
 * String.valueOf so a null message is logged as the text null.
 */
package com.pelvador.framework.logger;

import android.util.Log;

/**
 * The SDK's log, over android.util.Log.
 */
public class L {

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
