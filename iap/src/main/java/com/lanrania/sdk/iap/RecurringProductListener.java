/*
 * Callback given the result, the purchase and the action that was requested.
 */
package com.lanrania.sdk.iap;

/**
 * Receives the answer to a subscription action.
 */
public interface RecurringProductListener {
    void onRecurringResponse(IapResult iapResult, PurchaseData purchaseData, String action);
}
