/*
 * Callback given the result and the purchase that was acknowledged.
 */
package com.lanrania.sdk.iap;

/**
 * Receives the answer to an acknowledge.
 */
public interface AcknowledgeListener {
    void onAcknowledgeResponse(IapResult iapResult, PurchaseData purchaseData);
}
