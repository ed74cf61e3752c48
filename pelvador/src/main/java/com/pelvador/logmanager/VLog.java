package com.pelvador.logmanager;

import com.pelvador.framework.logger.L;

/**
 * The log of the lss_v2 part; it writes through the SDK's log.
 */
public class VLog {

    public static void e(String tag, String msg) {
        L.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        L.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        L.d(tag, msg);
    }
}
