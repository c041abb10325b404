/*
 * Callback given the result and, alongside it, the store's code string.
 */
package com.lanrania.sdk.iap;

/**
 * Receives the store code.
 */
public interface StoreInfoListener {
    void onStoreInfoResponse(IapResult iapResult, String storeCode);
}
