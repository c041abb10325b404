/*
 * Connects a caller's ResultReceiver to either a store screen or a service download. On first
 * creation it either registers a receiver for downloader and installer broadcasts and asks the
 * downloader for the service package, or starts the purchase or login PendingIntent for a result.
 * Results pass through sendResult, which reports at most once and then finishes. Both finish and
 * onDestroy unregister the download receiver. After recreation only the receiver is restored, and
 * nothing is launched again.
 */
package com.lanrania.sdk.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.lanrania.sdk.base.Utils;

/**
 * Intermediate activity of the purchase client: starts the store's payment screen
 * ("purchaseIntent") or sign-in screen ("loginIntent"), or has the store app's downloader install
 * the purchase service ("action_download"), and answers a code through "result_receiver".
 */
public final class ProxyActivity extends Activity {
    private static final String TAG = "ProxyActivity";
    private static final int REQUEST_CODE_STORE_ACTIVITY = 100;

    private ResultReceiver mResultReceiver;
    /**
     * Guards unregistering, since finish and onDestroy can both run and unregistering a receiver
     * that is not registered throws IllegalArgumentException.
     */
    private boolean mDownloadReceiverRegistered;

    private final BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.v(TAG, "Download broadcast: " + action + " " + intent.getIntExtra("percent", 0));
            // PROGRESS and COMPLETE broadcasts are only logged. Only install success (0) or a
            // download or install error (1006) ends the activity.
            if ("com.lanrania.installer.action.INSTALL_SUCCESS".equals(action)) {
                sendResult(0, null);
            } else if ("com.lanrania.downloader.action.ERROR".equals(action)
                    || "com.lanrania.installer.action.INSTALL_FAILED".equals(action)) {
                sendResult(1006, null);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mResultReceiver = savedInstanceState.getParcelable("result_receiver");
            return;
        }
        mResultReceiver = getIntent().getParcelableExtra("result_receiver");
        if ("action_download".equals(getIntent().getAction())) {
            startDownload();
            return;
        }
        // A purchase intent takes precedence, and loginIntent is read only when it is absent. If
        // both are missing, getIntentSender throws and the catch reports 6.
        PendingIntent pendingIntent = getIntent().getParcelableExtra("purchaseIntent");
        if (pendingIntent == null) {
            pendingIntent = getIntent().getParcelableExtra("loginIntent");
        }
        try {
            startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE_STORE_ACTIVITY,
                    new Intent(), 0, 0, 0);
        } catch (Exception e) {
            Logger.w(TAG, "Could not start the store's screen.", e);
            sendResult(6, null);
        }
    }

    private void startDownload() {
        ConnectionInfo connectionInfo = getIntent().getParcelableExtra("connection_info");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lanrania.downloader.action.PROGRESS");
        filter.addAction("com.lanrania.downloader.action.COMPLETE");
        filter.addAction("com.lanrania.downloader.action.ERROR");
        filter.addAction("com.lanrania.installer.action.INSTALL_SUCCESS");
        filter.addAction("com.lanrania.installer.action.INSTALL_FAILED");
        // Registered before the download is requested so that no early broadcast is missed.
        Utils.registerReceiverCompat(this, mDownloadReceiver, filter);
        mDownloadReceiverRegistered = true;
        try {
            // Only the first store entry's service package is requested. A failure reports 2, and
            // the finish that follows also unregisters the receiver.
            AppInstaller.startDownload(this, connectionInfo.getStore(0).serviceInfo.packageName);
        } catch (Exception e) {
            Logger.w(TAG, "No downloader takes the request.", e);
            sendResult(2, null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("result_receiver", mResultReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.v(TAG, "onActivityResult() with resultCode " + resultCode);
        // Stays 1 for any non-OK result, or for OK without data. For example, RESULT_CANCELED
        // sends 1 with no extras.
        int code = 1;
        Bundle extras = null;
        if (resultCode == RESULT_OK && data != null) {
            extras = data.getExtras();
            // An IapException supplies its own code instead, and the extras are still forwarded.
            try {
                code = IapHelper.getResponseCode(data);
            } catch (IapException e) {
                code = e.getCode();
            }
        }
        sendResult(code, extras);
    }

    private void sendResult(int code, Bundle extras) {
        // Nulling the receiver means a later broadcast or result sends nothing more, while finish
        // still runs each time.
        if (mResultReceiver != null) {
            mResultReceiver.send(code, extras);
            mResultReceiver = null;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // A system destroy skips finish(), so the download receiver is released here too.
        if (mDownloadReceiverRegistered) {
            unregisterReceiver(mDownloadReceiver);
            mDownloadReceiverRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        if (mDownloadReceiverRegistered) {
            unregisterReceiver(mDownloadReceiver);
            mDownloadReceiverRegistered = false;
        }
        overridePendingTransition(0, 0);
        super.finish();
    }
}
