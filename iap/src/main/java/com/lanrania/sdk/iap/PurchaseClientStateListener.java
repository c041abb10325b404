/*
 * Two callbacks: one for the end of a connection attempt, one for a later disconnect.
 */
package com.lanrania.sdk.iap;

/**
 * Told how connecting to the purchase service ended, and when it drops.
 */
public interface PurchaseClientStateListener {
    void onSetupFinished(IapResult iapResult);

    void onServiceDisconnected();
}
