/*
 * Starts the request intent carried in its own start intent with startActivityForResult and passes
 * the outcome to the ResultReceiver that MobileAds supplied. If starting it throws, a message on
 * mRetryHandler leads to retryAdsFlow. On the first attempt that shows an install dialog:
 * AppInstaller downloads the package, DownloadBroadcastReceiver reports progress to
 * downloadCallback, and a success relaunches the request once with isRetryAction cleared. For
 * example, launch throws, the user taps OK, the download succeeds, the request is relaunched, and
 * if that throws too, retryAdsFlow sends 1006 and finishes. The receiver, the connection info and
 * isRetryAction are saved across recreation.
 */
package com.lanrania.sdk.iaa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;

/**
 * Intermediate activity to start development-specified ads.
 * For example, if you call `openOfferWall` method of {@link MobileAds} class,
 * this activity is launched with the request intent for the offer wall.
 */
public final class ProxyActivity extends Activity {
    private static final String TAG = "ProxyActivity";
    private static final int REQUEST_CODE_ADS_ACTIVITY = 100;

    /**
     * True until the one relaunch after a download, the mobile web fallback or finish() clears it;
     * retryAdsFlow uses it to choose between the install dialog and giving up.
     */
    private boolean isRetryAction = true;
    /**
     * Set when starting the request intent throws, which posts the retry message. The next non-OK
     * onActivityResult, which a device may still send for that launch, consumes it without
     * finishing. It is not saved across recreation.
     */
    private boolean isExceptionOccurred = false;
    private ProgressDialog mProgressDialog;

    private DownloadBroadcastReceiver mDownloadReceiver;
    private ResultReceiver mResultReceiver;
    private ConnectionInfo mConnectionInfo;

    /*
     * Just for handling retry message
     */
    private final Handler mRetryHandler = new Handler(Looper.getMainLooper()) {
        // The retry goes through the main looper's queue, so it runs only after the current
        // callback, such as onCreate, has returned.
        @Override
        public void handleMessage(@NonNull Message msg) {
            Logger.v(TAG, "Retry handleMessage() method was called!");
            retryAdsFlow();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a fresh start launches the request; a recreated activity waits for the pending
        // result in onActivityResult instead of starting a second ads activity.
        if (savedInstanceState == null) {
            Intent receiveIntent = getIntent();
            mResultReceiver = receiveIntent.getParcelableExtra(Constants.EXTRAS_RESULT_RECEIVER);
            mConnectionInfo = receiveIntent.getParcelableExtra(Constants.EXTRAS_CONNECTION_INFO);

            launchAdsFlow();
        } else {
            // Activity is recreated by the system.
            mResultReceiver = savedInstanceState.getParcelable(Constants.EXTRAS_RESULT_RECEIVER);
            mConnectionInfo = savedInstanceState.getParcelable(Constants.EXTRAS_CONNECTION_INFO);
            isRetryAction = savedInstanceState.getBoolean(Constants.EXTRAS_RETRY_ACTION);
        }
    }

    private void launchAdsFlow() {
        try {
            // The request intent is read from getIntent() on each call, so the relaunch after a
            // download reuses the same intent.
            Intent intent = getIntent().getParcelableExtra(Constants.EXTRAS_REQUEST_INTENT);
            startActivityForResult(intent, REQUEST_CODE_ADS_ACTIVITY);
        } catch (Exception e) {
            Logger.w(TAG, "launchAdsFlow(): Got exception while trying to start an ads flow: " + e);
            isExceptionOccurred = true;
            mRetryHandler.sendEmptyMessage(0);
        }
    }

    private void retryAdsFlow() {
        // A true flag means no relaunch has happened yet, so the user is offered the install;
        // otherwise the failure is reported.
        if (isRetryAction) {
            showDialogForUpdateOrInstall();
        } else {
            if (mResultReceiver != null) {
                // MobileAds turns a non-OK code with a null bundle into a result through
                // IaaHelper.toIaaResult.
                mResultReceiver.send(1006, null);
            }
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored by the else branch of onCreate after the system recreates the activity.
        outState.putParcelable(Constants.EXTRAS_RESULT_RECEIVER, mResultReceiver);
        outState.putParcelable(Constants.EXTRAS_CONNECTION_INFO, mConnectionInfo);
        outState.putBoolean(Constants.EXTRAS_RETRY_ACTION, isRetryAction);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.v(TAG, "onActivityResult() with resultCode " + resultCode);

        if (requestCode == REQUEST_CODE_ADS_ACTIVITY) {
            // The extras are forwarded unchanged even when the ads code is nonzero; MobileAds
            // parses them with IaaHelper.getIaaResultFromBundle.
            if (resultCode == RESULT_OK) {
                IaaResult iaaResult = IaaHelper.getIaaResultFromIntent(data);
                if (0 != iaaResult.getCode()) {
                    Logger.w(TAG, "Activity finished with resultCode " + resultCode
                            + " and ads responseCode: " + iaaResult.getCode());
                }
                if (mResultReceiver != null) {
                    mResultReceiver.send(resultCode, data == null ? null : data.getExtras());
                }
            } else if (isExceptionOccurred) {
                isExceptionOccurred = false;
                // The retry message handles the failed launch. Returning skips finish() so the
                // retry dialog can stay on screen.
                return;
            }
        } else {
            // A non-OK result with no pending exception, or a foreign request code, reaches
            // finish() without any send to mResultReceiver.
            Logger.w(TAG, "Got onActivityResult with wrong requestCode: " + requestCode
                    + "; skipping...");
        }

        finish();
    }

    /**
     * Entry 0 supplies the package name that is downloaded and the URL used by the mobile web
     * fallback.
     */
    public ConnectionInfo.StoreServiceInfo getServiceInfo() {
        return mConnectionInfo.getServiceInfo(0);
    }

    private final DownloadBroadcastReceiver.DownloadCallback downloadCallback =
            new DownloadBroadcastReceiver.DownloadCallback() {
        @Override
        public void onProgressDownload(int progress) {
            // The progress dialog has a maximum of 100, so progress is applied as is.
            Logger.v(TAG, "DownloadCallback - onProgressDownload(): " + progress);
            if (mProgressDialog != null) {
                mProgressDialog.setProgress(progress);
            }
        }

        @Override
        public void onStartInstall() {
            Logger.v(TAG, "DownloadCallback - onStartInstall()");
            if (mProgressDialog != null) {
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setMessage(IaaHelper.get(IaaHelper.MSG_SERVICE_MODULE_INSTALLING));
            }
        }

        @Override
        public void onSuccess() {
            Logger.v(TAG, "DownloadCallback - onSuccess()");
            dismissProgressDialog();
            // A first success relaunches the request; once the flag has been cleared, success
            // reports code 0 and finishes instead.
            if (isRetryAction) {
                isRetryAction = false;
                launchAdsFlow();
            } else {
                if (mResultReceiver != null) {
                    mResultReceiver.send(0, null);
                }
                finish();
            }
        }

        @Override
        public void onFailure() {
            Logger.v(TAG, "DownloadCallback - onFailure()");
            dismissProgressDialog();
            // A failed download reports 1006 with no bundle and ends the flow.
            if (mResultReceiver != null) {
                mResultReceiver.send(1006, null);
            }
            finish();
        }
    };

    private void registerDownloadReceiver() {
        // Dropping any earlier receiver first keeps repeated OK taps from leaving two registered
        // receivers.
        unregisterDownloadReceiver();

        mDownloadReceiver = new DownloadBroadcastReceiver();
        mDownloadReceiver.setCallback("", downloadCallback);
        registerReceiver(mDownloadReceiver, DownloadBroadcastReceiver.getIntentFilter());
    }

    private void unregisterDownloadReceiver() {
        if (mDownloadReceiver != null) {
            unregisterReceiver(mDownloadReceiver);
            mDownloadReceiver = null;
        }
    }

    /**
     * Show alert dialog to guide a user to go to install InApp Ads platform.
     */
    private void showDialogForUpdateOrInstall() {
        // OK starts the download, while Cancel or the back key finishes without sending anything
        // to mResultReceiver.
        AlertDialog.Builder builder = new AlertDialog.Builder(ProxyActivity.this,
                android.R.style.Theme_DeviceDefault_Dialog);
        builder.setMessage(IaaHelper.get(IaaHelper.ALERT_INSTALL_SERVICE_MODULE));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ConnectionInfo.StoreServiceInfo info = getServiceInfo();
                // The receiver is registered before the download starts, so completion broadcasts
                // sent early are not missed.
                try {
                    // Register BroadcastReceiver for checking download completion.
                    registerDownloadReceiver();

                    // Request download seed app
                    AppInstaller.startDownloadSeedApp(ProxyActivity.this, info.packageName);

                    // Show download progress
                    showDownloadProgress();
                } catch (Exception e) {
                    // If the download cannot be started, the flag is cleared, the receiver and the
                    // progress dialog are dropped, the store's downloadUrl is opened on the mobile
                    // web, and a retry alert ends the activity.
                    Logger.w(TAG, "Tried to download the store service but failed. "
                            + "It will be launched on the mobile web.", e);

                    isRetryAction = false;

                    unregisterDownloadReceiver();
                    dismissProgressDialog();

                    AppInstaller.requestMobileWebInstall(ProxyActivity.this, info.downloadUrl);
                    showRetryAlert();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        builder.show();
    }

    private void showDownloadProgress() {
        // An existing dialog is reused; dismissProgressDialog nulls the field, so the next
        // download builds a fresh one.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(ProxyActivity.this,
                    android.R.style.Theme_DeviceDefault_Dialog);
            mProgressDialog.setProgress(0);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setIndeterminate(false);
            // The dialog can't be cancelled, so only the download callbacks or the exception path
            // close it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMessage(IaaHelper.get(IaaHelper.MSG_SERVICE_MODULE_DOWNLOADING));
        }
        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so a later progress callback doesn't touch
        // a dismissed dialog.
        mProgressDialog = null;
    }

    private void showRetryAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ProxyActivity.this);
        builder.setMessage(IaaHelper.get(IaaHelper.MSG_NEED_RETRY_CHECK));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        // Only the OK button closes this alert, and it finishes the activity.
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    protected void onDestroy() {
        // A system destroy skips finish(), so the receiver and the dialog are released here too.
        unregisterDownloadReceiver();
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Clearing the flag makes a late onSuccess report code 0 instead of relaunching, and makes
        // retryAdsFlow send 1006 rather than show the dialog.
        isRetryAction = false;
        unregisterDownloadReceiver();
        // Passing zero for both animations closes the proxy with no transition.
        overridePendingTransition(0, 0);
        super.finish();
    }
}
