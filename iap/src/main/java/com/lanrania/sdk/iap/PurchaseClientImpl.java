/*
 * Connects the app to an external in-app purchase service and turns that service's Bundle replies
 * into IapResult callbacks. The service's action, package and minimum version come from the
 * bundled "global-appstores.json" asset. startConnection binds the service, and
 * PurchaseServiceConnection then checks purchase support on a worker thread and sets mClientState
 * to CONNECTED; every request method needs that state, through isReady, before it does anything
 * else. Each async request runs its remote call on a shared thread pool, posts the answer to the
 * main thread, and arms a main-thread timer that cancels the task and reports a timeout code if it
 * runs too long. Purchase and login hand a PendingIntent to ProxyActivity and get their results
 * back through a ResultReceiver, while endConnection tears all of this down and leaves the client
 * CLOSED.
 */
package com.lanrania.sdk.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanrania.extern.iap.IGlobalInAppService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

/**
 * Implementation of a communication, where we communicate with an remote service.
 */
public class PurchaseClientImpl extends PurchaseClient {
    private static final String TAG = "PurchaseClientImpl";

    /**
     * Default time is 5s
     */
    private static final long SYNCHRONOUS_TIMEOUT_IN_MILLISECONDS = 5_000L;
    /**
     * Default time is 30s
     */
    private static final long ASYNCHRONOUS_TIMEOUT_IN_MILLISECONDS = 30_000L;

    /**
     * Product IDs go to the service in slices of at most this many per remote call;
     * queryProductDetailsInternal loops over the slices and merges the replies.
     */
    private static final int MAX_PRODUCT_DETAILS_ITEMS_PER_REQUEST = 20;

    /**
     * Source-only int constants for mClientState. The state is DISCONNECTED until startConnection,
     * CONNECTING while binding and checking support, CONNECTED once the support check passes, and
     * CLOSED after endConnection. startConnection rejects none of DISCONNECTED or CLOSED, so it
     * can be called again from either.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ClientState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    /**
     * API version passed to most remote calls. The purchase-ID fallback paths for consume and
     * recurring management pass 5 instead, and the login call always passes 5.
     */
    private static final int MAX_IAP_VERSION = 6;
    private static final int MIN_IAP_VERSION = 6;

    /**
     * Written by the thread that calls startConnection and endConnection, and also by the pool and
     * main-thread callbacks of PurchaseServiceConnection; isReady reads it together with mService
     * and mServiceConnection.
     */
    private int mClientState = ClientState.DISCONNECTED;
    private final Context mAppContext;
    /**
     * Remote interface obtained in onServiceConnected. It is set back to null when the support
     * check fails, the service disconnects, setup times out or endConnection runs, so isReady
     * fails from then on.
     */
    private IGlobalInAppService mService;
    /**
     * Connection for the current bind. Each startConnection that gets past its early checks
     * creates a new one, and endConnection releases it.
     */
    private PurchaseServiceConnection mServiceConnection;

    /**
     * Registers the broadcast receiver in startConnection and holds the PurchasesUpdatedListener.
     * Purchase results and launchPurchaseFlow failures are delivered to that listener.
     */
    private final IapBroadcastManager mBroadcastManager;

    /**
     * Results produced on pool threads, and all timeout timers, are posted through this handler,
     * so those callbacks reach listeners on the main thread.
     */
    private final Handler mUiThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Created lazily by getExecutorService and discarded by endConnection; a later request creates
     * a new pool.
     */
    private ExecutorService mExecutorService;

    /**
     * Store list parsed from the asset. getServiceInfo only ever uses the first store, and the
     * whole object is handed to ProxyActivity for the install or update flow.
     */
    private ConnectionInfo mConnectionInfo;
    /**
     * When this is null or empty, verifyPurchase accepts every purchase without checking its
     * signature.
     */
    private String mBase64PublicKey;
    private String mLibraryVersion;

    /**
     * Package-private entry point. It supplies the library version string that is sent to the
     * service in the bind intent and in every extra-params bundle.
     */
    PurchaseClientImpl(@NonNull Context context,
                       @Nullable String base64PublicKey,
                       @NonNull PurchasesUpdatedListener listener) {
        this(context, base64PublicKey, listener, "19.00.02");
    }

    private PurchaseClientImpl(@NonNull Context context,
                               @Nullable String base64PublicKey,
                               @NonNull PurchasesUpdatedListener listener,
                               String libraryVersion) {
        // Only the application context is kept, so no Activity passed in here is retained; binding
        // and unbinding both use this same context.
        mAppContext = context.getApplicationContext();
        // The asset is read synchronously on the constructing thread; if it can't be read,
        // ConnectionInfo receives null.
        mConnectionInfo = new ConnectionInfo(loadJSONFromAsset(mAppContext));
        mBroadcastManager = new IapBroadcastManager(context.getApplicationContext(), base64PublicKey, listener);
        mBase64PublicKey = base64PublicKey;
        mLibraryVersion = libraryVersion;
    }

    /**
     * Reads the asset line by line as UTF-8 and joins the lines without their line breaks, which
     * are insignificant between JSON tokens. It returns null on any IOException, including a
     * missing asset.
     */
    private String loadJSONFromAsset(Context context) {
        try {
            InputStream is = context.getAssets().open("global-appstores.json");
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String str;
            while ((str = br.readLine()) != null) {
                sb.append(str);
            }
            br.close();
            return sb.toString();
        } catch (IOException e) {
            Logger.w(TAG, "global-appstores.json file could not be loaded.", e);
            return null;
        }
    }

    /**
     * Returns true if the client is ready to make requests.
     *
     * @return true if the client is ready.
     */
    private boolean isReady() {
        // Every public request checks this first and reports code 1007 when it is false. The state
        // becomes CONNECTED only after ConnectionCallable's support check passes, not when
        // bindService itself succeeds.
        return mClientState == ClientState.CONNECTED && mService != null && mServiceConnection != null;
    }

    /**
     * Always the first store in the asset's list. startConnection calls this inside its try block,
     * so a failure here is reported there as code 2.
     */
    private ConnectionInfo.StoreServiceInfo getServiceInfo() {
        return mConnectionInfo.getStore(0).serviceInfo;
    }

    /**
     * Every request checks this right after isReady. Because it runs on each call, a service app
     * that is updated or removed after connecting is reported as code 11 instead of a failing
     * remote call.
     */
    private boolean isNeedUpdateService() {
        ConnectionInfo.StoreServiceInfo serviceInfo = getServiceInfo();
        return !AppInstaller.isInstalledPurchaseService(mAppContext, serviceInfo.packageName, serviceInfo.version);
    }

    /**
     * The order matters. markDisconnectedAndCleanUp first detaches the setup listener, so a
     * ConnectionCallable or notifySetupResult still in flight drops its result, and only then is
     * the service unbound and the pool interrupted. Any exception is logged, and the state is
     * still set to CLOSED.
     */
    @Override
    public void endConnection() {
        try {
            mBroadcastManager.destroy();
            if (mServiceConnection != null) {
                mServiceConnection.markDisconnectedAndCleanUp();
            }
            if (mServiceConnection != null) {
                Logger.v(TAG, "Unbinding from service.");
                // Unbinding uses the same application context and connection object that
                // bindService received in startConnection.
                mAppContext.unbindService(mServiceConnection);
                mServiceConnection = null;
            }
            mService = null;
            // shutdownNow interrupts running pool tasks. A task interrupted before it posts its
            // answer then finds the flag set in postToUiThread, and nothing reaches its listener.
            shutdownExecutorService();
        } catch (Exception ex) {
            Logger.w(TAG, "There was an exception while ending connection: " + ex);
        } finally {
            // Set in finally, so the client ends CLOSED even if a step above throws.
            mClientState = ClientState.CLOSED;
        }
    }

    @Override
    public void startConnection(@NonNull PurchaseClientStateListener listener) {
        // Already CONNECTED with a live service: the listener gets code 0 at once, without a new
        // bind.
        if (isReady()) {
            Logger.v(TAG, "Service connection is valid. No need to re-initialize.");
            listener.onSetupFinished(toIapResult(0));
            return;
        }

        // A second call made while binding is under way is answered with code 5. The first call's
        // listener is left in place and still gets the real setup result.
        if (mClientState == ClientState.CONNECTING) {
            Logger.w(TAG, "Client is already in the process of connecting to purchasing service.");
            listener.onSetupFinished(toIapResult(5));
            return;
        }

        // Register receiver for broadcast from Purchasing service.
        mClientState = ClientState.CONNECTING;
        // The receiver is registered before the bind is attempted.
        mBroadcastManager.registerReceiver();

        Logger.v(TAG, "Starting in-app purchase client setup.");
        // This listener is held by the connection object, which reports the setup result later
        // from the main thread. Failures in the rest of this method are reported to it
        // synchronously instead.
        mServiceConnection = new PurchaseServiceConnection(listener);
        try {
            ConnectionInfo.StoreServiceInfo serviceInfo = getServiceInfo();
            // The action and package from the asset form an implicit intent restricted to one
            // package. It is resolved to a concrete service class below and then made explicit, as
            // bindService requires since Android 5.0.
            Intent serviceIntent = new Intent(serviceInfo.action);
            serviceIntent.setPackage(serviceInfo.packageName);
            ResolveInfo resolveInfo = queryIntentService(serviceIntent);
            String packageName = resolveInfo.serviceInfo.packageName;
            String className = resolveInfo.serviceInfo.name;

            // Throws code 11 when the resolved package is missing or its versionCode is below the
            // asset's minimum, which ends setup before any bind.
            checkUpdateState(packageName, serviceInfo.version);
            Intent explicitServiceIntent = new Intent(serviceIntent);
            explicitServiceIntent.setComponent(new ComponentName(packageName, className));
            // The service receives the library version with the bind intent; requests send it
            // again inside their extra-params bundles.
            explicitServiceIntent.putExtra("inAppSdkLibraryVersion", mLibraryVersion);
            // BIND_AUTO_CREATE starts the service if needed. A true result only means the bind was
            // accepted; the outcome arrives later in onServiceConnected.
            boolean connectionResult = mAppContext.bindService(explicitServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            if (connectionResult) {
                Logger.v(TAG, "Service was bonded successfully.");
            } else {
                // bindService returned false: the state goes back to DISCONNECTED so a later
                // startConnection can retry, and the listener gets code 3.
                mClientState = ClientState.DISCONNECTED;
                Logger.w(TAG, "Connection to Purchase service is blocked.");
                listener.onSetupFinished(toIapResult(3));
            }
        } catch (SecurityException e) {
            // Every failure path resets the state to DISCONNECTED, so the CONNECTING guard above
            // does not block the next attempt.
            mClientState = ClientState.DISCONNECTED;
            Logger.v(TAG, "Purchase service security exception");
            listener.onSetupFinished(toIapResult(9));
        } catch (PurchaseInternalException e) {
            // Codes raised by queryIntentService or checkUpdateState (11 in both) are passed to
            // the listener unchanged.
            mClientState = ClientState.DISCONNECTED;
            Logger.v(TAG, "Purchase service unavailable on device. : " + e.errorCode);
            listener.onSetupFinished(toIapResult(e.errorCode));
        } catch (Exception e) {
            // Any other exception, including one from getServiceInfo, is reported as code 2.
            mClientState = ClientState.DISCONNECTED;
            Logger.e(TAG, "Purchase service exception: ", e);
            listener.onSetupFinished(toIapResult(2));
        }
    }

    /**
     * Takes the first matching service. An empty result list makes get(0) throw, and that or any
     * PackageManager failure becomes PurchaseInternalException(11).
     */
    private ResolveInfo queryIntentService(Intent serviceIntent) throws PurchaseInternalException {
        try {
            List<ResolveInfo> intentServices = mAppContext
                    .getPackageManager()
                    .queryIntentServices(serviceIntent, 0);
            ResolveInfo resolveInfo = intentServices.get(0);
            Logger.v(TAG, "queryIntentService() - packageName: " + resolveInfo.serviceInfo.packageName);
            Logger.v(TAG, "queryIntentService() - className: " + resolveInfo.serviceInfo.name);
            return resolveInfo;
        } catch (Exception e) {
            throw new PurchaseInternalException(11);
        }
    }

    /**
     * Compares the asset's minimum with the installed versionCode. Example: a minimum of 300 and
     * an installed versionCode of 250 throws code 11, while 300 or more passes. A null PackageInfo
     * from AppInstaller also throws code 11.
     */
    private void checkUpdateState(String packageName, long minVersion) throws PurchaseInternalException {
        PackageInfo info = AppInstaller.getPackageInfo(mAppContext, packageName, PackageManager.GET_META_DATA);
        if (info == null || minVersion > info.versionCode)
            throw new PurchaseInternalException(11);
    }

    /**
     * Needs neither a connection nor isReady, so it can run before startConnection or after setup
     * reported code 11. ProxyActivity's result code is turned into an IapResult on the main
     * thread, and it is dropped when no listener was given.
     */
    @Override
    public void launchUpdateOrInstallFlow(@NonNull Activity activity,
                                          @Nullable final IapResultListener listener) {

        ResultReceiver downloadResultReceiver = new ResultReceiver(mUiThreadHandler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (listener != null)
                    listener.onResponse(toIapResult(resultCode));
            }
        };

        // The action string marks this as the download launch; the purchase and login launches set
        // no action on their ProxyActivity intents.
        Intent intent = new Intent(activity, ProxyActivity.class);
        intent.setAction("action_download");
        intent.putExtra("result_receiver", downloadResultReceiver);
        // mConnectionInfo travels as an intent extra, so ConnectionInfo must be Parcelable or
        // Serializable.
        intent.putExtra("connection_info", mConnectionInfo);
        activity.startActivity(intent);
    }

    /**
     * Shared by every launchPurchaseFlow call. ProxyActivity sends the purchase result here, and
     * it is delivered to the PurchasesUpdatedListener held by the broadcast manager rather than to
     * a per-call listener.
     */
    private final ResultReceiver onPurchaseFinishedReceiver = new ResultReceiver(mUiThreadHandler) {
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            PurchasesUpdatedListener purchasesUpdatedListener = mBroadcastManager.getListener();
            if (purchasesUpdatedListener == null) {
                Logger.w(TAG, "PurchasesUpdatedListener is null - no way to return the response.");
                return;
            }

            // A null list skips verification and is passed on together with the result code.
            List<PurchaseData> purchaseData = IapHelper.extractPurchaseList(resultData);
            try {
                if (purchaseData != null) {
                    for (PurchaseData purchase : purchaseData) {
                        // One bad signature rejects the whole batch: the listener gets code 1005
                        // and a null list, even for purchases that did verify.
                        if (!verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
                            // Then purchases won't be propagated to listener.
                            throw new IapException(1005);
                        }
                    }
                }
                IapResult iapResult = toIapResult(resultCode);
                purchasesUpdatedListener.onPurchasesUpdated(iapResult, purchaseData);
            } catch (IapException e) {
                // verifyPurchase declares IapException, so an error code raised during
                // verification reaches the listener the same way, with a null list.
                purchasesUpdatedListener.onPurchasesUpdated(toIapResult(e.getCode()), null);
            }
        }
    };

    /**
     * Unlike the async methods, failures here go both to the PurchasesUpdatedListener and to the
     * return value. Success returns code 0 as soon as ProxyActivity is started, and the purchase
     * outcome itself arrives later through onPurchaseFinishedReceiver.
     */
    @Override
    public IapResult launchPurchaseFlow(@NonNull Activity activity,
                                        @NonNull PurchaseFlowParams purchaseFlowParams) {

        if (!isReady()) {
            return broadcastFailureAndReturnIapResult(toIapResult(1007));
        }
        if (isNeedUpdateService()) {
            return broadcastFailureAndReturnIapResult(toIapResult(11));
        }

        final String productId = purchaseFlowParams.getProductId();
        final String productName = purchaseFlowParams.getProductName();
        final String productType = purchaseFlowParams.getProductType();
        final String developerPayload = purchaseFlowParams.getDeveloperPayload();

        // Inputs are checked in order: product ID, then product type, then payload size. The first
        // failure returns code 1003.
        if (productId == null) {
            Logger.w(TAG, "Please fix the input params. product ID can't be null.");
            return broadcastFailureAndReturnIapResult(toIapResult(1003));
        }

        if (productType == null) {
            Logger.w(TAG, "Please fix the input params. productType can't be null.");
            return broadcastFailureAndReturnIapResult(toIapResult(1003));
        }

        // The limit counts encoded bytes, not characters. getBytes uses the platform default
        // charset, which is UTF-8 on Android, so 100 Cyrillic letters at 2 bytes each make 200
        // bytes and pass, while 101 of them make 202 and fail.
        if (developerPayload != null && developerPayload.getBytes().length > 200) {
            Logger.w(TAG, "Please fix the input params. payload can't be over size.");
            return broadcastFailureAndReturnIapResult(toIapResult(1003));
        }

        Logger.v(TAG, "Constructing buy intent for " + productId + ", item type: " +
                productType);

        final Bundle extraParams = IapHelper.constructExtraParamsForLaunchPurchasingFlow(purchaseFlowParams, mLibraryVersion);
        // The remote call runs on the pool, but this thread then blocks in get for up to 5000 ms,
        // so the caller waits for the buy intent. The pool timer cancels the task at 4750 ms
        // without an onTimeout runnable. If this runs on the main thread, that timer can't fire
        // until get returns, so get's own timeout decides. Either path ends below as code 1009.
        Future<Bundle> buyIntentBundleFuture = executeAsync(new Callable<Bundle>() {
            @Override
            public Bundle call() throws Exception {
                return mService.getPurchaseIntentExtraParams(MAX_IAP_VERSION, mAppContext.getPackageName(),
                        productId, productName, productType, developerPayload, extraParams);
            }
        }, SYNCHRONOUS_TIMEOUT_IN_MILLISECONDS, null);

        try {
            assert buyIntentBundleFuture != null;
            Bundle buyIntentBundle = buyIntentBundleFuture.get(SYNCHRONOUS_TIMEOUT_IN_MILLISECONDS, TimeUnit.MILLISECONDS);
            int responseCode = IapHelper.getResponseCodeFromBundle(buyIntentBundle, TAG);

            if (responseCode != 0) {
                Logger.w(TAG, "Unable to buy item, Error response code: " + responseCode);
                return broadcastFailureAndReturnIapResult(toIapResult(responseCode));
            }

            // The reply carries a plain Intent under this key; it is wrapped into a PendingIntent
            // so that ProxyActivity can launch it.
            Intent buyIntent = buyIntentBundle.getParcelable("purchaseIntent");
            // FLAG_IMMUTABLE exists from API 23. FLAG_UPDATE_CURRENT with request code 0 replaces
            // the extras of an existing matching PendingIntent instead of creating a second one.
            int flag = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flag |= PendingIntent.FLAG_IMMUTABLE;
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, buyIntent, flag);
            Intent intent = new Intent(activity, ProxyActivity.class);
            // The shared receiver is parcelled into the intent, and ProxyActivity sends its result
            // back through it to the main-thread handler.
            intent.putExtra("result_receiver", onPurchaseFinishedReceiver);
            intent.putExtra("purchaseIntent", pendingIntent);
            activity.startActivity(intent);
        } catch (TimeoutException | CancellationException e) {
            Logger.w(TAG, "Time out while launching purchasing flow: " + "; for productId: " + productId
                    + "; try to reconnect");
            return broadcastFailureAndReturnIapResult(toIapResult(1009));
        } catch (Exception e) {
            Logger.w(TAG, "Exception while launching purchasing flow: " + "; for productId: " + productId
                    + "; try to reconnect");
            return broadcastFailureAndReturnIapResult(toIapResult(1007));
        }

        return toIapResult(0);
    }

    /**
     * Reports a failure to the PurchasesUpdatedListener with a null list and returns the same
     * IapResult, so the caller and the listener see the same code.
     */
    private IapResult broadcastFailureAndReturnIapResult(IapResult iapResult) {
        mBroadcastManager.getListener().onPurchasesUpdated(iapResult, null);
        return iapResult;
    }

    /**
     * Validation runs on the caller's thread and answers there synchronously: 1007 when not ready,
     * 11 when the service is outdated, 1003 when both identifiers are missing. Only a valid
     * request goes to the pool, and its result comes back on the main thread.
     */
    @Override
    public void manageRecurringProductAsync(@NonNull final RecurringProductParams recurringProductParams,
                                            @NonNull final RecurringProductListener listener) {
        if (!isReady()) {
            listener.onRecurringResponse(toIapResult(1007), null, null);
            return;
        }
        if (isNeedUpdateService()) {
            listener.onRecurringResponse(toIapResult(11), null, null);
            return;
        }

        PurchaseData purchaseData = recurringProductParams.getPurchaseData();
        String purchase = purchaseData.getPurchaseToken();
        // A purchase without a token falls back to its purchase ID. manageRecurringProductInternal
        // repeats this choice and switches the API version to 5 for it.
        if (TextUtils.isEmpty(purchase)) {
            purchase = purchaseData.getPurchaseId();
            if (TextUtils.isEmpty(purchase)) {
                Logger.w(TAG, "Please fix the input params. purchaseData with purchaseToken can't be null.");
                listener.onRecurringResponse(toIapResult(1003), null, null);
                return;
            }
        }

        // With the 30000 ms budget the timer fires at 28500 ms; it then cancels the task and
        // answers code 1009 on the main thread.
        Future<Void> result = executeAsync(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                manageRecurringProductInternal(recurringProductParams, listener);
                return null;
            }
        }, ASYNCHRONOUS_TIMEOUT_IN_MILLISECONDS, new Runnable() {
            @Override
            public void run() {
                listener.onRecurringResponse(toIapResult(1009), null, null);
            }
        });

        // A null Future means the task could not be submitted. The code then depends on state: 2
        // when DISCONNECTED or CLOSED, otherwise 6.
        if (result == null)
            listener.onRecurringResponse(getIapResultForNullFutureResult(), purchaseData, null);
    }

    /**
     * Runs on a pool thread. Example: a purchase with an empty token and ID abc calls the service
     * with API 5 and abc, while one with a token uses API 6 and the token. Any exception becomes
     * code 1007 with null purchase data and action.
     */
    private void manageRecurringProductInternal(@NonNull final RecurringProductParams recurringProductParams,
                                                @NonNull final RecurringProductListener listener) {
        try {
            PurchaseData purchaseData = recurringProductParams.getPurchaseData();
            int api = MAX_IAP_VERSION;
            String purchase = purchaseData.getPurchaseToken();
            if (TextUtils.isEmpty(purchase)) {
                purchase = purchaseData.getPurchaseId();
                api = 5;
            }
            String recurringAction = recurringProductParams.getRecurringAction();
            Logger.v(TAG, "Recurring api:" + api + ", purchaseToken: " + purchase + ", recurringAction: " + recurringAction);

            Bundle bundle = mService.manageRecurringProduct(api, mAppContext.getPackageName(), recurringAction, purchase);

            int responseCode = IapHelper.getResponseCodeFromBundle(bundle, TAG);
            if (0 == responseCode)
                Logger.v(TAG, "Successfully. recurring purchaseToken: " + purchase + ", action: " + recurringAction);
            else
                Logger.v(TAG, "Error manageRecurring. Response code: " + responseCode);

            // Success and service error codes both return the original purchaseData and action, so
            // the listener receives the item the code refers to.
            sendRecurringResponse(responseCode, purchaseData, recurringAction, listener);
        } catch (Exception e) {
            sendRecurringResponse(1007, null, null, listener);
        }
    }

    /**
     * Goes through postToUiThread, which drops the answer when this pool thread's interrupt flag
     * is set, as timeout cancellation and endConnection set it. In the timeout case the timer has
     * already answered with 1009.
     */
    private void sendRecurringResponse(final int responseCode, @Nullable final PurchaseData purchaseData,
                                       final String action, final RecurringProductListener listener) {
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onRecurringResponse( toIapResult(responseCode), purchaseData, action);
            }
        });
    }

    /**
     * Same validation order and threading as manageRecurringProductAsync. The listener receives
     * purchase data only with the posted result, never with the synchronous failures.
     */
    @Override
    public void consumeAsync(@NonNull final ConsumeParams consumeParams,
                             @NonNull final ConsumeListener listener) {
        if (!isReady()) {
            listener.onConsumeResponse(toIapResult(1007), null);
            return;
        }
        if (isNeedUpdateService()) {
            listener.onConsumeResponse(toIapResult(11), null);
            return;
        }

        PurchaseData purchaseData = consumeParams.getPurchaseData();
        String purchase = purchaseData.getPurchaseToken();
        if (TextUtils.isEmpty(purchase)) {
            purchase = purchaseData.getPurchaseId();
            if (TextUtils.isEmpty(purchase)) {
                Logger.w(TAG, "Please fix the input params. purchaseData with purchaseToken can't be null.");
                listener.onConsumeResponse(toIapResult(1003), null);
                return;
            }
        }

        Future<Void> result = executeAsync(new Callable<Void>() {
            @Override
            public Void call() {
                consumeInternal(consumeParams, listener);
                return null;
            }
        }, ASYNCHRONOUS_TIMEOUT_IN_MILLISECONDS, new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(toIapResult(1009), null);
            }
        });

        if (result == null)
            listener.onConsumeResponse(getIapResultForNullFutureResult(), null);
    }

    /**
     * Runs on a pool thread. Like the recurring call, it falls back to the purchase ID with API
     * version 5 when the token is empty; the extra params are built from the ConsumeParams and the
     * library version.
     */
    private void consumeInternal(@NonNull final ConsumeParams consumeParams,
                                 @NonNull final ConsumeListener listener) {
        PurchaseData purchaseData = consumeParams.getPurchaseData();
        try {
            int api = MAX_IAP_VERSION;
            String purchase = purchaseData.getPurchaseToken();
            if (TextUtils.isEmpty(purchase)) {
                purchase = purchaseData.getPurchaseId();
                api = 5;
            }

            Logger.v(TAG, "Consuming api: " + api + ", purchaseToken: " + purchase);
            final Bundle extraParams = IapHelper.constructExtraParamsForConsume(consumeParams, mLibraryVersion);

            Bundle bundle = mService.consumePurchaseExtraParams(api, mAppContext.getPackageName(), purchase, extraParams);
            int responseCode = IapHelper.getResponseCodeFromBundle(bundle, TAG);
            if (0 == responseCode)
                Logger.v(TAG, "Successfully consumed purchaseToken: " + purchase);
            else
                Logger.v(TAG, "Error consuming purchaseData with purchaseToken. Response code: " + responseCode);

            // Success and service error codes pass the original purchaseData; only an exception
            // gives null with code 1007.
            sendConsumeResponse(responseCode, purchaseData, listener);
        } catch (Exception e) {
            Logger.w(TAG, "Error consuming purchaseData; ex: " + e);
            sendConsumeResponse(1007, null, listener);
        }
    }

    private void sendConsumeResponse(final int responseCode, @Nullable final PurchaseData purchase,
                                     final ConsumeListener listener) {
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(toIapResult(responseCode), purchase);
            }
        });
    }

    /**
     * Stricter than consume: a purchase ID can't stand in for a missing token, so an empty token
     * gives code 1003 and the service is always called with API version 6.
     */
    @Override
    public void acknowledgeAsync(@NonNull final AcknowledgeParams acknowledgeParams,
                                 @NonNull final AcknowledgeListener listener) {
        if (!isReady()) {
            listener.onAcknowledgeResponse(toIapResult(1007), null);
            return;
        }
        if (isNeedUpdateService()) {
            listener.onAcknowledgeResponse(toIapResult(11), null);
            return;
        }
        PurchaseData purchaseData = acknowledgeParams.getPurchaseData();
        String purchaseToken = purchaseData.getPurchaseToken();
        if (TextUtils.isEmpty(purchaseToken)) {
            Logger.w(TAG, "Please fix the input params. purchaseData with purchaseToken can't be null.");
            listener.onAcknowledgeResponse(toIapResult(1003), null);
            return;
        }

        Future<Void> result = executeAsync(new Callable<Void>() {
            @Override
            public Void call() {
                acknowledgePurchaseInternal(acknowledgeParams, listener);
                return null;
            }
        }, ASYNCHRONOUS_TIMEOUT_IN_MILLISECONDS, new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgeResponse(toIapResult(1009), null);
            }
        });

        if (result == null)
            listener.onAcknowledgeResponse(getIapResultForNullFutureResult(), null);
    }

    /**
     * Runs on a pool thread; acknowledgeAsync has already checked that the token is non-empty.
     * Success or a service error returns the original purchaseData, while an exception yields 1007
     * with null.
     */
    private void acknowledgePurchaseInternal(@NonNull final AcknowledgeParams acknowledgeParams,
                                             @NonNull final AcknowledgeListener listener) {
        PurchaseData purchaseData = acknowledgeParams.getPurchaseData();
        try {
            String purchaseToken = purchaseData.getPurchaseToken();
            Logger.v(TAG, "Acknowledging purchaseToken: " + purchaseToken);
            Bundle extraParams = IapHelper.constructExtraParamsForAcknowledge(acknowledgeParams, mLibraryVersion);
            Bundle bundle = mService.acknowledgePurchaseExtraParams(MAX_IAP_VERSION,
                    mAppContext.getPackageName(), purchaseToken, extraParams);
            int responseCode = IapHelper.getResponseCodeFromBundle(bundle, TAG);
            if (0 == responseCode)
                Logger.v(TAG, "Successfully acknowledged purchaseToken: " + purchaseToken);
            else
                Logger.v(TAG, "Error acknowledging purchaseData with purchaseToken. Response code: " + responseCode);

            sendAcknowledgeResponse(responseCode, purchaseData, listener);

        } catch (Exception e) {
            Logger.w(TAG, "Error acknowledging purchaseData; ex: " + e);
            sendAcknowledgeResponse(1007, null, listener);
        }
    }

    private void sendAcknowledgeResponse(final int responseCode, @Nullable final PurchaseData purchase,
                                         final AcknowledgeListener listener) {
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgeResponse(toIapResult(responseCode), purchase);
            }
        });
    }

    /**
     * The pool task runs the whole paged query and posts one combined answer, so a failure on any
     * page discards the pages already read.
     */
    @Override
    public void queryPurchasesAsync(final String productType,
                                    @NonNull final PurchasesListener listener) {
        if (!isReady()) {
            listener.onPurchasesResponse(toIapResult(1007), null);
            return;
        }
        if (isNeedUpdateService()) {
            listener.onPurchasesResponse(toIapResult(11), null);
            return;
        }

        // A null or empty product type is rejected with code 1003 before any remote call.
        if (TextUtils.isEmpty(productType)) {
            Logger.w(TAG, "Please provide a valid Product type.");
            listener.onPurchasesResponse(toIapResult(1003), null);
            return;
        }

        Future<Void> result = executeAsync(new Callable<Void>() {
            @Override
            public Void call() {
                final PurchaseData.PurchasesResult result = queryPurchasesInternal(productType);
                postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPurchasesResponse(result.getIapResult(), result.getPurchaseDataList());
                    }
                });
                return null;
            }
        }, ASYNCHRONOUS_TIMEOUT_IN_MILLISECONDS, new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesResponse(toIapResult(1009), null);
            }
        });

        if (result == null)
            listener.onPurchasesResponse(getIapResultForNullFutureResult(), null);
    }

    /**
     * Pages through owned purchases. Each call passes the previous reply's continuation key,
     * starting from null, until a reply has a missing or empty key. Example: replies carrying keys
     * k1, k2 and then none make three calls and return one list with the items of all three pages.
     */
    private PurchaseData.PurchasesResult queryPurchasesInternal(String productType) {
        Logger.v(TAG, "Querying owned items, item type: " + productType);
        String continuationKey = null;
        List<PurchaseData> resultList = new ArrayList<>();
        Bundle extraParams = IapHelper.constructExtraParamsForQueryPurchases(mLibraryVersion);
        do {
            try {
                Bundle ownedItems = mService.getPurchasesExtraParams(MAX_IAP_VERSION,
                        mAppContext.getPackageName(), productType, continuationKey, extraParams);
                int responseCode = IapHelper.checkPurchasesBundleValidity(ownedItems, TAG, "getPurchases()");
                if (0 != responseCode) {
                    return new PurchaseData.PurchasesResult(toIapResult(responseCode), null);
                }

                // The three lists are parallel, indexed by i and sized by purchaseDetailList. A
                // missing list causes a NullPointerException, caught below as code 1001; a shorter
                // productIdList or signatureList throws an index exception, caught as 1007.
                ArrayList<String> productIdList = ownedItems.getStringArrayList("productIdList");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("purchaseDetailList");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("purchaseSignatureList");

                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String productId = productIdList.get(i);
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    Logger.v(TAG, "Product is owned: " + productId);

                    PurchaseData purchase = null;
                    try {
                        purchase = new PurchaseData(purchaseData, signature, "");
                    } catch (JSONException e) {
                        Logger.w(TAG, "Got an exception trying to decode the purchase: " + e);
                        return new PurchaseData.PurchasesResult(toIapResult(1001), null);
                    }

                    // Verification uses the raw JSON string and signature from the reply, not the
                    // parsed object. One failing item ends the whole query with code 1002.
                    if (!verifyPurchase(purchaseData, signature)) {
                        return new PurchaseData.PurchasesResult(toIapResult(1002), null);
                    }
                    resultList.add(purchase);
                }

                // A missing key reads as null, which ends the do-while loop. The same extra-params
                // Bundle is reused for every page.
                continuationKey = ownedItems.getString("continuationKey");
                Logger.v(TAG, "Continuation key: " + continuationKey);
            } catch (NullPointerException e) {
                Logger.w(TAG, "Got an exception trying to decode the purchase: " + e);
                return new PurchaseData.PurchasesResult(toIapResult(1001), null);
            } catch (IapException e) {
                Logger.w(TAG, "Got an IapException trying to decode the purchase: " + e);
                return new PurchaseData.PurchasesResult(toIapResult(e.getCode()), null);
            } catch (Exception e) {
                Logger.w(TAG, "Got exception trying to get purchases: " + e + "; try to reconnect");
                return new PurchaseData.PurchasesResult(toIapResult(1007), null);
            }
        } while (!TextUtils.isEmpty(continuationKey));

        return new PurchaseData.PurchasesResult(toIapResult(0), resultList);
    }

    /**
     * With no public key configured, every signature is accepted. Otherwise
     * Security.verifyPurchase decides, and it may throw IapException instead of returning false.
     */
    private boolean verifyPurchase(String signedData, String signature) throws IapException {
        if (TextUtils.isEmpty(mBase64PublicKey)) {
            Logger.v(TAG, "verifyPurchase() - base64PublicKey is empty!");
            return true;
        }
        return Security.verifyPurchase(mBase64PublicKey, signedData, signature);
    }

    /**
     * An empty but non-null ID list passes validation; the internal loop then makes no remote call
     * and answers code 0 with an empty list.
     */
    @Override
    public void queryProductDetailsAsync(@NonNull final ProductDetailsParams params,
                                         @NonNull final ProductDetailsListener listener) {
        if (!isReady()) {
            listener.onProductDetailsResponse(toIapResult(1007), null);
            return;
        }
        if (isNeedUpdateService()) {
            listener.onProductDetailsResponse(toIapResult(11), null);
            return;
        }

        final String productType = params.getProductType();
        final List<String> productIdList = params.getProductIdList();

        if (TextUtils.isEmpty(productType)) {
            Logger.w(TAG, "Please fix the input params. Product type can't be empty.");
            listener.onProductDetailsResponse(toIapResult(1003), null);
            return;
        }

        if (productIdList == null) {
            Logger.w(TAG, "Please fix the input params. The list of Product IDs can't be empty.");
            listener.onProductDetailsResponse(toIapResult(1003), null);
            return;
        }

        Future<Void> result = executeAsync(new Callable<Void>() {
            @Override
            public Void call() {
                final ProductDetail.ProductDetailsResult result = queryProductDetailsInternal(productType, productIdList);
                postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProductDetailsResponse(result.getIapResult(), result.getProductDetailList());
                    }
                });
                return null;
            }
        }, ASYNCHRONOUS_TIMEOUT_IN_MILLISECONDS, new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(toIapResult(1009), null);
            }
        });

        if (result == null)
            listener.onProductDetailsResponse(getIapResultForNullFutureResult(), null);
    }

    /**
     * Runs on a pool thread and merges every slice's details into one list. Any failure returns
     * only its code and discards slices already fetched.
     */
    private ProductDetail.ProductDetailsResult queryProductDetailsInternal(String productType,
                                                                           @NonNull List<String> productIdList) {
        final List<ProductDetail> resultList = new ArrayList<>();
        Bundle extraParams = IapHelper.constructExtraParamsForQueryProductDetails(mLibraryVersion);
        int listSize = productIdList.size();
        // Half-open slices of up to 20 IDs. Example: 45 IDs give [0,20), [20,40) and [40,45), with
        // the last end clamped from 60 to 45.
        for (int from = 0; from < listSize; from += MAX_PRODUCT_DETAILS_ITEMS_PER_REQUEST) {
            int to = from + MAX_PRODUCT_DETAILS_ITEMS_PER_REQUEST;
            if (to > listSize)
                to = listSize;

            // subList is a view of the caller's list, so it is copied into an ArrayList, the type
            // putStringArrayList requires.
            ArrayList<String> curProductIdList = new ArrayList<>(productIdList.subList(from, to));
            Bundle productsBundle = new Bundle();
            productsBundle.putStringArrayList("productDetailList", curProductIdList);
            try {
                Bundle bundle = mService.getProductDetailsExtraParams(
                        MAX_IAP_VERSION,
                        mAppContext.getPackageName(),
                        productType,
                        productsBundle,
                        extraParams);

                // A null reply and a reply without a detail list both give code 4.
                if (bundle == null) {
                    return new ProductDetail.ProductDetailsResult(toIapResult(4), null);
                }

                int responseCode = IapHelper.getResponseCodeFromBundle(bundle, TAG);
                if (0 != responseCode) {
                    return new ProductDetail.ProductDetailsResult(toIapResult(responseCode), null);
                }

                List<String> productDetailsJson = bundle.getStringArrayList("productDetailList");
                if (productDetailsJson == null) {
                    Logger.w(TAG, "Bundle returned from queryProductDetailsAsync() contains null product detail List.");
                    return new ProductDetail.ProductDetailsResult(toIapResult(4), null);
                }

                // Every slice adds to the same list. A JSON parse error in any entry drops
                // everything collected so far and returns code 1001.
                for (String p : productDetailsJson) {
                    ProductDetail currentProductDetail;
                    try {
                        currentProductDetail = new ProductDetail(p);
                        Logger.v(TAG, "Got product details: " + currentProductDetail);
                    } catch (JSONException e) {
                        Logger.w(TAG, "Got a JSON exception trying to decode ProductDetail.");
                        return new ProductDetail.ProductDetailsResult(toIapResult(1001), null);
                    }
                    resultList.add(currentProductDetail);
                }
            } catch (Exception e) {
                // Any exception in a slice, such as a RemoteException, returns code 1007 and
                // discards the earlier slices.
                Logger.w(TAG, "Got exception trying to get product details: " + e + "; try to reconnect");
                return new ProductDetail.ProductDetailsResult(toIapResult(1007), null);
            }
        }

        return new ProductDetail.ProductDetailsResult(toIapResult(0), resultList);
    }

    /**
     * Same readiness checks and threading as the other async calls. The remote call, response code
     * and store code are all handled inside the pool task.
     */
    @Override
    public void getStoreInfoAsync(@NonNull final StoreInfoListener listener) {
        if (!isReady()) {
            listener.onStoreInfoResponse(toIapResult(1007), null);
            return;
        }
        if (isNeedUpdateService()) {
            listener.onStoreInfoResponse(toIapResult(11), null);
            return;
        }

        final Bundle extraParams = IapHelper.constructExtraParamsForStoreInfo(mLibraryVersion);
        Future<Void> result = executeAsync(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Bundle bundle = mService.getStoreInfoExtraParams(MAX_IAP_VERSION, mAppContext.getPackageName(), extraParams);
                final int responseCode = IapHelper.getResponseCodeFromBundle(bundle, TAG);
                // The store code is extracted whatever the response code is, and it is passed to
                // the listener together with that code.
                final String storeCode = IapHelper.extractStoreInfo(bundle);
                if (0 == responseCode) {
                    Logger.v(TAG, "Successfully get store information: " + storeCode);
                } else {
                    Logger.v(TAG, "Error get store information. Response code: " + responseCode);
                }
                postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStoreInfoResponse(toIapResult(responseCode), storeCode);
                    }
                });
                return null;
            }
        }, ASYNCHRONOUS_TIMEOUT_IN_MILLISECONDS, new Runnable() {
            @Override
            public void run() {
                listener.onStoreInfoResponse(toIapResult(1009), null);
            }
        });

        if (result == null)
            listener.onStoreInfoResponse(getIapResultForNullFutureResult(), null);
    }

    /**
     * Fetches the login intent with a blocking get bounded by 5000 ms, as launchPurchaseFlow does
     * for the buy intent. Results go only to the given listener, and the remote call always uses
     * API version 5.
     */
    @Override
    public void launchLoginFlowAsync(@NonNull Activity activity, @NonNull IapResultListener listener) {
        if (!isReady()) {
            listener.onResponse(toIapResult(1007));
            return;
        }
        if (isNeedUpdateService()) {
            listener.onResponse(toIapResult(11));
            return;
        }

        Future<Bundle> loginBundleFuture = executeAsync(new Callable<Bundle>() {
            @Override
            public Bundle call() throws Exception {
                return mService.getLoginIntent(5, mAppContext.getPackageName());
            }
        }, SYNCHRONOUS_TIMEOUT_IN_MILLISECONDS, new Runnable() {
            @Override
            public void run() {
                listener.onResponse(toIapResult(1009));
            }
        });

        try {
            Bundle result = loginBundleFuture.get(SYNCHRONOUS_TIMEOUT_IN_MILLISECONDS, TimeUnit.MILLISECONDS);
            int responseCode = IapHelper.getResponseCodeFromBundle(result, TAG);
            if (responseCode != 0) {
                Logger.w(TAG, "Unable to login, Error response code: " + responseCode);
                listener.onResponse(toIapResult(responseCode));
                return;
            }

            startProxyActivityForLogin(activity, result, listener);
        } catch (TimeoutException | CancellationException e) {
            Logger.w(TAG, "Time out while launching purchasing flow: " + "; try to reconnect");
            // Cancelled, so the delayed timeout runnable does not answer the listener again.
            loginBundleFuture.cancel(true);
            listener.onResponse(toIapResult(1007));
        } catch (Exception e) {
            Logger.w(TAG, "Exception while launching login flow; try to reconnect");
            listener.onResponse(toIapResult(1007));
        }
    }

    /**
     * Same hand-off as the purchase flow: the login Intent from the reply is wrapped in a
     * PendingIntent and given to ProxyActivity. Its result code reaches this call's listener on
     * the main thread through a fresh ResultReceiver.
     */
    private void startProxyActivityForLogin(Activity activity, Bundle result, @NonNull final IapResultListener listener) {
        ResultReceiver onLoginReceiver = new ResultReceiver(mUiThreadHandler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                listener.onResponse(toIapResult(resultCode));
            }
        };

        Intent loginIntent = result.getParcelable("loginIntent");
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, loginIntent, flag);
        Intent intent = new Intent(activity, ProxyActivity.class);
        intent.putExtra("result_receiver", onLoginReceiver);
        intent.putExtra("loginIntent", pendingIntent);
        activity.startActivity(intent);
    }

    /**
     * One instance exists per startConnection. lock guards listener and disconnected, which
     * endConnection clears through markDisconnectedAndCleanUp while setup work may still be
     * running on the pool or queued on the main thread.
     */
    private final class PurchaseServiceConnection implements ServiceConnection {
        private final Object lock = new Object();
        private PurchaseClientStateListener listener;
        private boolean disconnected = false;

        private PurchaseServiceConnection(@NonNull PurchaseClientStateListener listener) {
            this.listener = listener;
        }

        /**
         * Called on the main thread. The support check is moved to the pool, keeping the binder
         * call off the main thread. If it runs past 28500 ms (95 % of 30000), the timeout runnable
         * resets the state, clears mService and reports 1009.
         */
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.v(TAG, "Purchasing service connected.");
            mService = IGlobalInAppService.Stub.asInterface(service);

            Future<Void> result = executeAsync(new ConnectionCallable(), ASYNCHRONOUS_TIMEOUT_IN_MILLISECONDS, new Runnable() {
                @Override
                public void run() {
                    mClientState = ClientState.DISCONNECTED;
                    mService = null;
                    notifySetupResult(toIapResult(1009));
                }
            });

            if (result == null)
                notifySetupResult(getIapResultForNullFutureResult());
        }

        /**
         * Returns at once if endConnection has already marked the connection. Otherwise it asks
         * the service, at API version 6, whether the in-app product type is supported, and always
         * reports the resulting code to the listener.
         */
        private class ConnectionCallable implements Callable<Void> {
            @Override
            public Void call() throws Exception {
                int setupResponse;
                synchronized (lock) {
                    if (disconnected)
                        return null;

                    // This value is reported when isBillingSupportedExtraParams throws, since the
                    // assignment below then never happens.
                    setupResponse = 3;
                }
                try {
                    String packageName = mAppContext.getPackageName();
                    setupResponse = mService.isBillingSupportedExtraParams(MAX_IAP_VERSION, packageName,
                            "inapp", null);
                    // Code 10 is treated like 0: the client becomes CONNECTED, and the listener
                    // still receives 10. Any other code sets DISCONNECTED and clears mService.
                    if (0 != setupResponse && 10 != setupResponse) {
                        mClientState = ClientState.DISCONNECTED;
                        mService = null;
                    } else {
                        mClientState = ClientState.CONNECTED;
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "Exception while checking if purchasing is supported; try to reconnect", e);
                    mClientState = ClientState.DISCONNECTED;
                    mService = null;
                }
                notifySetupResult(toIapResult(setupResponse));
                return null;
            }
        }

        /**
         * The client drops to DISCONNECTED, so requests fail isReady until startConnection is
         * called again. The listener is told unless endConnection has already detached it.
         */
        public void onServiceDisconnected(ComponentName name) {
            Logger.w(TAG, "Purchasing service disconnected");
            mService = null;
            mClientState = ClientState.DISCONNECTED;
            synchronized (lock) {
                if (listener != null) {
                    listener.onServiceDisconnected();
                }
            }
        }

        /**
         * After this, ConnectionCallable returns early, and neither setup results nor disconnect
         * notices reach the listener.
         */
        void markDisconnectedAndCleanUp() {
            synchronized (lock) {
                listener = null;
                disconnected = true;
            }
        }

        /**
         * The null check runs on the main thread at delivery time, so a result posted just before
         * endConnection is still dropped.
         */
        private void notifySetupResult(final IapResult result) {
            postToUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        if (listener != null) {
                            listener.onSetupFinished(result);
                        }
                    }
                }
            });
        }
    }

    /**
     * Carries a setup error code from the resolve and version checks to startConnection, which
     * reports it unchanged.
     */
    private static class PurchaseInternalException extends Exception {
        int errorCode;

        PurchaseInternalException(int code) {
            errorCode = code;
        }
    }

    private IapResult toIapResult(int code) {
        return IapHelper.toIapResult(code);
    }

    /**
     * Used when executeAsync returned null because submission threw: code 2 when the client is
     * DISCONNECTED or CLOSED, otherwise 6.
     */
    private IapResult getIapResultForNullFutureResult() {
        return mClientState == ClientState.DISCONNECTED || mClientState == ClientState.CLOSED ?
                toIapResult(2) :
                toIapResult(6);
    }

    /**
     * Posts the specified runnable to the UI thread.
     * No-op if the thread is interrupted.
     */
    private void postToUiThread(Runnable runnable) {
        // Thread.interrupted also clears the flag, so a second post from the same thread would go
        // through.
        if (Thread.interrupted()) {
            return;
        }

        mUiThreadHandler.post(runnable);
    }

    /**
     * Posts the specified runnable to the UI thread with a delay.
     * No-op if the calling thread is interrupted.
     */
    private void postDelayedToUiThread(Runnable runnable, long delayedTime) {
        // The flag is checked on the submitting thread when the timer is armed, not when the delay
        // ends. If that thread was interrupted, no timeout timer is armed for the task it just
        // submitted.
        if (Thread.interrupted()) {
            return;
        }

        mUiThreadHandler.postDelayed(runnable, delayedTime);
    }

    /**
     * The pool size is the processor count at first use. A fixed pool keeps its threads until
     * shutdownNow in endConnection.
     */
    private ExecutorService getExecutorService() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        }
        return mExecutorService;
    }

    private void shutdownExecutorService() {
        if (mExecutorService != null) {
            mExecutorService.shutdownNow();
            mExecutorService = null;
        }
    }

    /**
     * Submits a task to the executor service. Any exception thrown by {@link ExecutorService#submit}
     * is caught and reported to the caller by returning {@code null}, so the task is not
     * <i>silently</i> lost and the caller can clean up and/or notify its listener.
     *
     * @param task the task to submit to the executor service
     * @param <T>  the type of {@link Future#get} result
     * @return a {@link Future} representing pending completion of the task, or {@code null} if the
     * task cannot be submitted.
     */
    @Nullable
    private <T> Future<T> executeAsync(@NonNull Callable<T> task, final long maxTimeoutInMillisecond,
                                       @Nullable final Runnable onTimeout) {
        // submit throws RejectedExecutionException when the pool refuses the task; that or any
        // other exception here leads to the null return.
        try {
            Future<T> result = getExecutorService().submit(task);
            // The timer is armed only after submit succeeds, and a task that finishes first leaves
            // the timer nothing to do.
            executeAsyncTimeOut(result, maxTimeoutInMillisecond, onTimeout);
            return result;
        } catch (Exception e) {
            Logger.w(TAG, "Async task throws exception " + e);
        }
        return null;
    }

    /**
     * Execute a task that cancels when possible the input task at predetermined timeout
     *
     * @param task                   Task for which we want to cancel if the timeout is too big
     * @param maxTimeoutInMillisecond Timeout time in milliseconds
     * @param onTimeout              Task to notify the user it timed out if his task failed
     */
    private <T> void executeAsyncTimeOut(final Future<T> task, final long maxTimeoutInMillisecond,
                                         final Runnable onTimeout) {
        // we give a certain margin to the user
        long actualTimeout = (long) (0.95 * maxTimeoutInMillisecond);
        // Runs on the main thread after 95 % of the budget: 30000 ms gives a 28500 ms delay, and
        // 5000 ms gives 4750 ms. Cancelling with interruption before onTimeout runs means the
        // listener gets the timeout code, while the task's own later postToUiThread sees the
        // interrupt and posts nothing.
        postDelayedToUiThread(() -> {
            // A task that has completed, failed, or been cancelled elsewhere, as
            // launchLoginFlowAsync does on timeout, is left alone, and onTimeout does not run.
            if (!task.isDone() && !task.isCancelled()) {
                task.cancel(true);
                Logger.w(TAG, "Async task is taking too long, cancel it!");
                if (onTimeout != null) {
                    onTimeout.run();
                }
            }
        }, actualTimeout);
    }
}
