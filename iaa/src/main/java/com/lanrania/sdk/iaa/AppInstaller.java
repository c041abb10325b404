/*
 * Starts the store service's install in one of two ways. startDownloadSeedApp sends the package
 * name to the store app's downloader service and throws when no downloader is present. That throw
 * lets a caller fall back to requestMobileWebInstall, which opens the download page in a browser.
 */
package com.lanrania.sdk.iaa;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

/**
 * Installs the store service: through the store app's downloader, else from the mobile web.
 */
final class AppInstaller {
    private static final String TAG = "AppInstaller";
    /** The store app's downloader takes this request; it answers with DownloadBroadcastReceiver's actions. */
    static final String ACTION_DOWNLOAD = "com.lanrania.downloader.action.DOWNLOAD";
    static final String EXTRA_PACKAGE_NAME = "packageName";

    private AppInstaller() {
    }

    /**
     * Asks the store app's downloader to fetch and install the given package.
     *
     * @throws ActivityNotFoundException where no downloader takes the request
     */
    static void startDownloadSeedApp(Activity activity, String packageName) {
        Intent intent = new Intent(ACTION_DOWNLOAD);
        // Resolving first gives both the null check and the component for an explicit intent;
        // Android 5.0 and up refuse to start a service from an implicit intent.
        ResolveInfo downloader = activity.getPackageManager().resolveService(intent, 0);
        if (downloader == null) {
            throw new ActivityNotFoundException("No downloader takes " + ACTION_DOWNLOAD);
        }
        // Naming the resolved service sends the request to that downloader only.
        intent.setClassName(downloader.serviceInfo.packageName, downloader.serviceInfo.name);
        intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
        Logger.v(TAG, "startDownloadSeedApp: " + packageName);
        activity.startService(intent);
    }

    /**
     * Opens the store's download page in the browser.
     */
    static void requestMobileWebInstall(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The browser runs in a task of its own, apart from the calling activity's.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
