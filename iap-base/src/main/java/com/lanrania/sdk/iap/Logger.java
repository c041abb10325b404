/*
 * Thin wrapper over android.util.Log that puts "IAP/" before every tag, so IapHelper logs under
 * "IAP/IapHelper".
 */
package com.lanrania.sdk.iap;

import android.util.Log;

/**
 * Log output of the purchase library, under one tag prefix.
 */
final class Logger {
    private static final String PREFIX = "IAP/";

    private Logger() {
    }

    static void v(String tag, String msg) {
        Log.v(PREFIX + tag, msg);
    }

    static void w(String tag, String msg) {
        Log.w(PREFIX + tag, msg);
    }

    static void w(String tag, String msg, Throwable tr) {
        Log.w(PREFIX + tag, msg, tr);
    }

    static void e(String tag, String msg, Throwable tr) {
        Log.e(PREFIX + tag, msg, tr);
    }
}
