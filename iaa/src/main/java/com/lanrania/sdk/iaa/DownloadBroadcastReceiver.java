/*
 * Turns download and install broadcasts into calls on a single registered DownloadCallback. Two
 * sets of action strings, one per downloader and installer namespace, feed the same four callback
 * methods. A caller registers the receiver with getIntentFilter and then calls setCallback. A
 * success or failure outcome clears the callback, so each setCallback gets at most one final
 * event, while progress and download-complete events keep it. ADDED and STOPPED from either set
 * are in the filter but trigger no callback.
 */
package com.lanrania.sdk.iaa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class DownloadBroadcastReceiver extends BroadcastReceiver {
    private final String TAG = DownloadBroadcastReceiver.class.getSimpleName();

    // 원스토어 downloader constants
    private final static String ACTION_ADDED = "com.onestore.downloader.action.ADDED";
    private final static String ACTION_PROGRESS = "com.onestore.downloader.action.PROGRESS";
    private final static String ACTION_STOPPED = "com.onestore.downloader.action.STOPPED";
    private final static String ACTION_COMPLETE = "com.onestore.downloader.action.COMPLETE";
    private final static String ACTION_ERROR = "com.onestore.downloader.action.ERROR";
    private final static String ACTION_INSTALLED = "com.onestore.downloader.action.INSTALLED";
    private final static String ACTION_INSTALL_SUCCESS = "com.onestore.installer.action.INSTALL_SUCCESS";
    private final static String ACTION_INSTALL_FAIL = "com.onestore.installer.action.INSTALL_FAILED";

    // (for global) constants
    private final static String ACTION_ADDED_GLOBAL                 = "com.lanrania.downloader.action.ADDED";
    private final static String ACTION_PROGRESS_GLOBAL              = "com.lanrania.downloader.action.PROGRESS";
    private final static String ACTION_STOPPED_GLOBAL               = "com.lanrania.downloader.action.STOPPED";
    private final static String ACTION_COMPLETE_GLOBAL              = "com.lanrania.downloader.action.COMPLETE";
    private final static String ACTION_ERROR_GLOBAL                 = "com.lanrania.downloader.action.ERROR";
    private final static String ACTION_INSTALL_SUCCESS_GLOBAL       = "com.lanrania.installer.action.INSTALL_SUCCESS";
    private final static String ACTION_INSTALL_FAILED_GLOBAL        = "com.lanrania.installer.action.INSTALL_FAILED";
    private final static String ACTION_SEEDAPP_ERROR_GLOBAL         = "com.lanrania.downloader.action.SEEDAPP_ERROR";

    private String mPid = "";
    private DownloadCallback mDownloadCallback;

    public interface DownloadCallback {
        void onProgressDownload(int percent);
        void onStartInstall();
        void onSuccess();
        void onFailure();
    }


    /**
     * Each call builds a new filter with all sixteen actions. The second set has SEEDAPP_ERROR but
     * no INSTALLED action.
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        // 원스토어 downloader constants
        intentFilter.addAction(ACTION_ADDED);
        intentFilter.addAction(ACTION_PROGRESS);
        intentFilter.addAction(ACTION_STOPPED);
        intentFilter.addAction(ACTION_COMPLETE);
        intentFilter.addAction(ACTION_ERROR);
        intentFilter.addAction(ACTION_INSTALLED);
        intentFilter.addAction(ACTION_INSTALL_SUCCESS);
        intentFilter.addAction(ACTION_INSTALL_FAIL);

        // (for global) constants
        intentFilter.addAction(ACTION_ADDED_GLOBAL);
        intentFilter.addAction(ACTION_PROGRESS_GLOBAL);
        intentFilter.addAction(ACTION_STOPPED_GLOBAL);
        intentFilter.addAction(ACTION_COMPLETE_GLOBAL);
        intentFilter.addAction(ACTION_ERROR_GLOBAL);
        intentFilter.addAction(ACTION_INSTALL_SUCCESS_GLOBAL);
        intentFilter.addAction(ACTION_INSTALL_FAILED_GLOBAL);
        intentFilter.addAction(ACTION_SEEDAPP_ERROR_GLOBAL);

        return intentFilter;
    }

    /**
     * Replaces any earlier callback without notifying it, so only the latest registration hears
     * later events.
     */
    public void setCallback(final String pid, final DownloadCallback downloadCallback) {
        mPid = pid;
        mDownloadCallback = downloadCallback;
    }

    /**
     * Once cleared, every branch in onReceive skips its callback until setCallback is called
     * again.
     */
    private void clearCallback() {
        mPid = "";
        mDownloadCallback = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Logger.v(TAG, "onReceive: action=" + action);
        // INSTALLED and INSTALL_SUCCESS from the first set and INSTALL_SUCCESS from the second set
        // all count as final success.
        if (ACTION_INSTALL_SUCCESS.equals(action) || ACTION_INSTALLED.equals(action) || ACTION_INSTALL_SUCCESS_GLOBAL.equals(action)) {
            if (mDownloadCallback != null) {
                mDownloadCallback.onSuccess();
                clearCallback();
            }
        } else if (ACTION_COMPLETE.equals(action) || ACTION_COMPLETE_GLOBAL.equals(action)) {
            if (mDownloadCallback != null) {
                // A finished download only signals that installing has begun. The callback is kept
                // so the install result can still reach it.
                mDownloadCallback.onStartInstall();
            }
        } else if (ACTION_PROGRESS.equals(action) || ACTION_PROGRESS_GLOBAL.equals(action)) {
            // Percent falls back to 0 when the extra is missing and is passed on without any range
            // check.
            int percent = intent.getIntExtra("percent", 0);
            if (mDownloadCallback != null) {
                mDownloadCallback.onProgressDownload(percent);
            }
        } else if (ACTION_ERROR.equals(action) || ACTION_INSTALL_FAIL.equals(action) || ACTION_ERROR_GLOBAL.equals(action) || ACTION_INSTALL_FAILED_GLOBAL.equals(action)) {
            // Download errors and install failures from both sets end the same way, with onFailure
            // followed by clearing.
            if (mDownloadCallback != null) {
                mDownloadCallback.onFailure();
                clearCallback();
            }
        } else if (ACTION_SEEDAPP_ERROR_GLOBAL.equals(action)) {
            // A missing errorCode defaults to 4, which is not 2, so that broadcast is reported as
            // a failure.
            int errorCode = intent.getIntExtra("errorCode", 4);
            Logger.v(TAG, "SEEDAPP_ERROR: " + errorCode);
            if (mDownloadCallback != null) {
                // error code 2 is treated as success
                if (errorCode == 2) {
                    mDownloadCallback.onSuccess();
                } else {
                    mDownloadCallback.onFailure();
                }
                // The callback is cleared after either outcome, which makes this a final event
                // like the success and failure branches.
                clearCallback();
            }
        }
    }
}
