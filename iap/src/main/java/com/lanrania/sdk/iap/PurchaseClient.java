/*
 * Abstract front of the purchase API. newBuilder collects the context, the listener for purchase
 * updates and an optional public key, and build always returns a PurchaseClientImpl made from
 * them. startConnection comes first, and its listener reports the setup result; the queries and
 * flows follow. In the tests, calls made before a connection succeeds or after endConnection
 * answer 1007.
 */
package com.lanrania.sdk.iap;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * An app's client of the store's purchase service. Create it with {@link #newBuilder(Context)}.
 */
public abstract class PurchaseClient {

    public static Builder newBuilder(@NonNull Context context) {
        return new Builder(context);
    }

    public abstract void startConnection(@NonNull PurchaseClientStateListener listener);

    public abstract void endConnection();

    public abstract void launchUpdateOrInstallFlow(@NonNull Activity activity, @Nullable IapResultListener listener);

    public abstract void launchLoginFlowAsync(@NonNull Activity activity, @NonNull IapResultListener listener);

    /**
     * Unlike the other calls, this one returns an IapResult at once, with code 0 when the flow
     * starts. The purchases then arrive through the builder's PurchasesUpdatedListener. Bad params
     * give 1003, both here and through that listener.
     */
    public abstract IapResult launchPurchaseFlow(@NonNull Activity activity, @NonNull PurchaseFlowParams purchaseFlowParams);

    public abstract void queryProductDetailsAsync(@NonNull ProductDetailsParams params, @NonNull ProductDetailsListener listener);

    public abstract void queryPurchasesAsync(String productType, @NonNull PurchasesListener listener);

    public abstract void consumeAsync(@NonNull ConsumeParams consumeParams, @NonNull ConsumeListener listener);

    public abstract void acknowledgeAsync(@NonNull AcknowledgeParams acknowledgeParams, @NonNull AcknowledgeListener listener);

    public abstract void manageRecurringProductAsync(@NonNull RecurringProductParams recurringProductParams,
                                                     @NonNull RecurringProductListener listener);

    public abstract void getStoreInfoAsync(@NonNull StoreInfoListener listener);

    public static final class Builder {
        private final Context context;
        /**
         * Stays null unless setListener is called; build passes it on as it is.
         */
        private PurchasesUpdatedListener listener;
        private String base64PublicKey;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(@NonNull PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The app's public key (Base64, X.509); without it, signatures go unchecked.
         */
        public Builder setBase64PublicKey(@Nullable String base64PublicKey) {
            this.base64PublicKey = base64PublicKey;
            return this;
        }

        public PurchaseClient build() {
            return new PurchaseClientImpl(context, base64PublicKey, listener);
        }
    }
}
