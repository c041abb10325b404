/*
 * Callback the client calls with a result and the purchases that result refers to.
 */
package com.lanrania.sdk.iap;

import java.util.List;

/**
 * Receives the purchases of a purchase flow and those the store app broadcasts.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(IapResult iapResult, List<PurchaseData> purchases);
}
