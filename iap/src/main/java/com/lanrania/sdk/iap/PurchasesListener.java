/*
 * Callback given the result and the purchases the query found.
 */
package com.lanrania.sdk.iap;

import java.util.List;

/**
 * Receives the owned purchases.
 */
public interface PurchasesListener {
    void onPurchasesResponse(IapResult iapResult, List<PurchaseData> purchases);
}
