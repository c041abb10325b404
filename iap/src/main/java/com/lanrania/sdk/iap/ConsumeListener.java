package com.lanrania.sdk.iap;

/**
 * Receives the answer to a consume.
 */
public interface ConsumeListener {
    void onConsumeResponse(IapResult iapResult, PurchaseData purchaseData);
}
