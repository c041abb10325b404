/*
 * Registers a receiver in a way that works across Android versions. From API 33 the call passes
 * RECEIVER_EXPORTED, which later Android versions demand for broadcasts from other apps; below
 * that, the flag doesn't exist and the two-argument call is used. Either way it returns the
 * matched sticky intent, if any.
 */
package com.lanrania.sdk.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Calls that differ between Android versions.
 */
public final class Utils {
    private Utils() {
    }

    /**
     * Registers a receiver for broadcasts that come from another app: exported on API 33 and up.
     */
    public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        }
        return context.registerReceiver(receiver, filter);
    }
}
