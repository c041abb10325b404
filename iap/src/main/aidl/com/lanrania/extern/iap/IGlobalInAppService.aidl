package com.lanrania.extern.iap;

import android.os.Bundle;

/**
 * The store app's purchase service, as PurchaseClientImpl binds and calls it.
 */
interface IGlobalInAppService {
    int isBillingSupportedExtraParams(int apiVersion, String packageName, String productType, in Bundle extraParams);

    Bundle getProductDetailsExtraParams(int apiVersion, String packageName, String productType, in Bundle productsBundle, in Bundle extraParams);

    Bundle getPurchaseIntentExtraParams(int apiVersion, String packageName, String productId, String productName, String productType, String developerPayload, in Bundle extraParams);

    Bundle getPurchasesExtraParams(int apiVersion, String packageName, String productType, String continuationKey, in Bundle extraParams);

    Bundle consumePurchaseExtraParams(int apiVersion, String packageName, String purchaseToken, in Bundle extraParams);

    Bundle acknowledgePurchaseExtraParams(int apiVersion, String packageName, String purchaseToken, in Bundle extraParams);

    Bundle manageRecurringProduct(int apiVersion, String packageName, String action, String purchaseToken);

    Bundle getStoreInfoExtraParams(int apiVersion, String packageName, in Bundle extraParams);

    Bundle getLoginIntent(int apiVersion, String packageName);
}
