/*
 * Package-manager helpers for the store's purchase service. getPackageInfo turns a missing package
 * into null, and isInstalledPurchaseService builds on it to compare the installed version code
 * with a minimum. startDownload resolves the downloader service by its action and starts it with
 * the name of the package to install.
 */
package com.lanrania.sdk.iap;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/**
 * Looks up the store's purchase service, and installs it through the store app's downloader.
 */
final class AppInstaller {
    private static final String TAG = "AppInstaller";
    /** The store app's downloader takes this request; it answers with the broadcasts ProxyActivity listens to. */
    static final String ACTION_DOWNLOAD = "com.lanrania.downloader.action.DOWNLOAD";

    private AppInstaller() {
    }

    static PackageInfo getPackageInfo(Context context, String packageName, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.v(TAG, "Not installed: " + packageName);
            return null;
        }
    }

    static boolean isInstalledPurchaseService(Context context, String packageName, int minVersion) {
        PackageInfo info = getPackageInfo(context, packageName, 0);
        // A missing package fails the check, and the bound is inclusive: a minimum of 60000
        // accepts 60000 and rejects 59999.
        return info != null && info.versionCode >= minVersion;
    }

    /**
     * Asks the store app's downloader to fetch and install the given package.
     *
     * @throws ActivityNotFoundException where no downloader takes the request
     */
    static void startDownload(Activity activity, String packageName) {
        Intent intent = new Intent(ACTION_DOWNLOAD);
        ResolveInfo downloader = activity.getPackageManager().resolveService(intent, 0);
        if (downloader == null) {
            throw new ActivityNotFoundException("No downloader takes " + ACTION_DOWNLOAD);
        }
        // Naming the resolved class makes the intent explicit, so startService reaches the one
        // downloader that resolveService picked instead of resolving the action again.
        intent.setClassName(downloader.serviceInfo.packageName, downloader.serviceInfo.name);
        intent.putExtra("packageName", packageName);
        Logger.v(TAG, "startDownload: " + packageName);
        activity.startService(intent);
    }
}
