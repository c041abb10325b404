/*
 * Listens for purchase-update broadcasts and forwards them to a PurchasesUpdatedListener. The
 * manager wraps one receiver, built in the constructor. Its context comes either from the
 * three-argument constructor, for registerReceiver() and destroy(), or from each call. For each
 * broadcast, the receiver takes purchases from the intent extras and checks every signature when a
 * public key is set. It then reports the intent's response code together with the purchases, and
 * any IapException is reported with null purchases.
 */
package com.lanrania.sdk.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.lanrania.sdk.base.Utils;

import java.util.List;

public class IapBroadcastManager {
    private final BillingBroadcastReceiver receiver;
    private final String tag = "IapBroadcastManager";
    private Context context;

    /**
     * After this constructor, registerReceiver() and destroy() use the stored context; with the
     * two-argument constructor that context stays null.
     */
    IapBroadcastManager(Context context, String publicKey, PurchasesUpdatedListener listener) {
        this(publicKey, listener);
        this.context = context;
    }

    void registerReceiver() {
        registerReceiver(context);
    }

    void destroy() {
        unregisterReceiver(context);
    }


    IapBroadcastManager(String publicKey, PurchasesUpdatedListener listener) {
        receiver = new BillingBroadcastReceiver(publicKey, listener);
    }

    void registerReceiver(Context context) {
        receiver.register(context);
    }

    PurchasesUpdatedListener getListener() {
        return receiver.listener;
    }


    void unregisterReceiver(Context context) {
        receiver.unregister(context);

    }

    private static class BillingBroadcastReceiver extends BroadcastReceiver {
        private String publicKey;
        /**
         * Makes register and unregister idempotent: a second register adds no duplicate
         * registration, and unregister is never passed to Context for a receiver that is not
         * registered, which Android would reject.
         */
        private boolean registered;
        private final PurchasesUpdatedListener listener;

        private BillingBroadcastReceiver(String publicKey, PurchasesUpdatedListener listener) {
            this.publicKey = publicKey;
            this.listener = listener;
        }

        public void register(Context context) {
            if (!registered) {
                Utils.registerReceiverCompat(context, this, new IntentFilter("com.lanrania.extern.iap.PURCHASES_UPDATED"));
                registered = true;
            }
        }

        public void unregister(Context context) {
            if (registered) {
                context.unregisterReceiver(this);
                registered = false;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // When this is null, signature checks are skipped but the response code is still
            // reported, with null purchases.
            List<PurchaseData> purchases = IapHelper.extractPurchases(intent.getExtras());
            if (purchases != null) {
                try {
                    // Signatures are only checked when a public key was supplied
                    for (PurchaseData purchase : purchases) {
                        if (!TextUtils.isEmpty(publicKey)) {
                            if (!Security.verifyPurchase(publicKey, purchase.getOriginalJson(), purchase.getSignature())) {
                                // One bad signature aborts the whole batch, so the listener gets
                                // the 1002 result and none of the purchases.
                                throw new IapException(1002);
                            }
                        }
                    }
                } catch (IapException e) {
                    listener.onPurchasesUpdated(IapHelper.toIapResult(e.getCode()), null);
                    return;
                }
            }

            try {
                // If the response code cannot be read, the IapException's code is reported
                // instead, with null purchases.
                int iapCode = IapHelper.getResponseCode(intent);
                IapResult result = IapHelper.toIapResult(iapCode);
                listener.onPurchasesUpdated(result, purchases);
            } catch (IapException e) {
                listener.onPurchasesUpdated(IapHelper.toIapResult(e.getCode()), null);
            }
        }
    }
}
