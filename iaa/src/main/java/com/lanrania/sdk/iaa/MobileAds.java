package com.lanrania.sdk.iaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Entry point for ads platform. You can call platform-specific ads by calling this class.
 */
public final class MobileAds {
    private static final String TAG = MobileAds.class.getSimpleName();

    /**
     * Results are posted to the main looper, so the listener is always called on the UI thread,
     * whichever thread delivered the result.
     */
    private final Handler mUiThreadHandler = new Handler(Looper.getMainLooper());
    private ConnectionInfo mConnectionInfo;

    /**
     * The class constructor.
     * To get the constructor of this class, use the following sample code:
     *
     * <pre>
     * {@code
     * MobileAds mobileAds = new MobileAds(context);
     * mobileAds.openOfferWall(...);
     * }
     * </pre>
     *
     * @param context The current context
     */
    public MobileAds(@NonNull Context context) {
        // The asset is read once per instance. If it cannot be read, null is passed on and
        // construction still succeeds.
        mConnectionInfo = new ConnectionInfo(loadJSONFromAsset(context));
    }

    /**
     * Load JSON data from Asset for store information.
     *
     * @param context Application context
     * @return string (JSON)
     */
    private String loadJSONFromAsset(Context context) {
        try {
            InputStream is = context.getAssets().open("global-ads.json");

            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String str;
            // readLine drops line terminators, so the lines are joined with no separator. JSON
            // tolerates this between tokens.
            while ((str = br.readLine()) != null) {
                sb.append(str);
            }
            br.close();
            return sb.toString();
        } catch (IOException ex) {
            Logger.w(TAG, "global-ads.json file could not be loaded.");
            // Returns null rather than throwing, so a missing asset never stops construction.
            return null;
        }
    }

    private ConnectionInfo.StoreServiceInfo getServiceInfo() {
        // Only the first store entry (index 0) is ever used.
        return mConnectionInfo.getServiceInfo(0);
    }

    /**
     * Opens offer wall screen. Current activity will be suspended while the offer wall screen is
     * opened, after {@link IaaResultListener} is finished it will be resumed.
     *
     * @param activity The current activity
     * @param listener The listener used to notify result of the flow.
     */
    @UiThread
    public void openOfferWall(@NonNull final Activity activity,
                              @Nullable final IaaResultListener listener) {
        Logger.v(TAG, "openOfferWall() ============ ");

        String appKey;
        String appHashKey;
        try {
            Bundle bundle = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            // A missing appKey is left null, as getInt would give 0 for it.
            appKey = bundle.containsKey("iaa:appKey")
                    ? String.valueOf(bundle.getInt("iaa:appKey")) : null;
            appHashKey = bundle.getString("iaa:appHashKey");
            Logger.v(TAG, "AndroidManifest.xml meta-data {appKey=" + appKey +
                                                        ", appHashKey=" + appHashKey + "}");
            if (TextUtils.isEmpty(appKey)) {
                // Any meta-data problem is thrown so that it reaches the single catch below.
                throw new PackageManager.NameNotFoundException(
                        "Failed to load meta-data, appKey is empty");
            }

            if (TextUtils.isEmpty(appHashKey)) {
                throw new PackageManager.NameNotFoundException(
                        "Failed to load meta-data, appHashKey is empty");
            }
        } catch (Exception e) {
            // Every failure here, including a missing meta-data bundle, reports code 9 with the
            // exception message and returns before ProxyActivity starts.
            Logger.e(TAG, "openOfferWall", e);
            if (listener != null) {
                listener.onResponse(
                        IaaHelper.toIaaResult(9, e.getMessage()));
            }
            return;
        }

        ConnectionInfo.StoreServiceInfo info = getServiceInfo();
        Intent intent = new Intent(info.action);
        intent.setPackage(info.packageName);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Constants.EXTRAS_APP_KEY, appKey);
        intent.putExtra(Constants.EXTRAS_APP_HASH_KEY, appHashKey);
        intent.putExtra(Constants.EXTRAS_PACKAGE_NAME, activity.getPackageName());
        intent.putExtra(Constants.EXTRAS_ADS_TYPE, AdsType.OFFER_WALL.name);
        intent.putExtra(Constants.LIBRARY_VERSION, BuildConfig.VERSION_NAME);

        // A ResultReceiver can be passed as a Parcelable extra, which lets ProxyActivity report
        // back without a reference to this object.
        ResultReceiver resultReceiver = new ResultReceiver(mUiThreadHandler) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                Logger.v(TAG, "onReceiveResult() - resultCode: " + resultCode);
                // With a null listener the result is dropped.
                if (listener != null) {
                    // ProxyActivity sends its own codes (0, 1006) as resultCode, with no bundle.
                    IaaResult iaaResult = resultData == null && resultCode != Activity.RESULT_OK
                            ? IaaHelper.toIaaResult(resultCode, null)
                            : IaaHelper.getIaaResultFromBundle(resultData);
                    listener.onResponse(iaaResult);
                }
            }
        };

        // The request is not started directly. ProxyActivity launches it so it can offer an
        // install and a retry when the launch fails.
        Intent redirectIntent = new Intent(activity, ProxyActivity.class);
        redirectIntent.putExtra(Constants.EXTRAS_RESULT_RECEIVER, resultReceiver);
        redirectIntent.putExtra(Constants.EXTRAS_REQUEST_INTENT, intent);
        redirectIntent.putExtra(Constants.EXTRAS_CONNECTION_INFO, mConnectionInfo);

        activity.startActivity(redirectIntent);
    }

    //------------------------
    // method for cross platforms
    private void openOfferWall(@NonNull final Activity activity, long futureHandle) {
        // Wraps the handle in AdsNativeCallback so the public overload does all the work.
        openOfferWall(activity, new AdsNativeCallback(futureHandle));
    }
}
