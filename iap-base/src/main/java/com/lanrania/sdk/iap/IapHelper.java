/*
 * Turns the store app's answers into results and purchases, and builds the extra bundle sent with
 * each request. Codes are read through getResponseCodeFromBundle, which throws IapException(6)
 * when no code is present; toIapResult turns any code into a result. Purchase answers are checked
 * by checkPurchasesBundleValidity, then read with extractPurchases, which pairs each purchase's
 * JSON with its signature.
 */
package com.lanrania.sdk.iap;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the store app's answers and builds the requests' extra params.
 */
final class IapHelper {
    private static final String TAG = "IapHelper";

    private IapHelper() {
    }

    /**
     * Pairs a code with its fixed English text; for example, code 3 gives the can't-be-bound
     * message.
     */
    static IapResult toIapResult(int code) {
        return IapResult.newBuilder().setCode(code).setMessage(message(code)).build();
    }

    private static String message(int code) {
        switch (code) {
            case 0: return "Success.";
            case 1: return "The user cancelled.";
            case 2: return "The purchase service is unavailable.";
            case 3: return "Purchasing is unavailable: the service can't be bound.";
            case 4: return "The product is unavailable.";
            case 5: return "The client is already connecting.";
            case 8: return "The purchase is not owned.";
            case 9: return "Security error.";
            case 11: return "The purchase service needs to be installed or updated.";
            case 1001: return "The purchase data can't be read.";
            case 1002: case 1005: return "The signature doesn't match the purchase.";
            case 1003: return "Invalid parameters.";
            case 1006: return "The install failed.";
            case 1007: return "Not connected to the purchase service.";
            case 1009: return "Timed out.";
            // Codes without text of their own, such as 6, get the generic message.
            default: return "Error.";
        }
    }

    static int getResponseCode(Intent intent) throws IapException {
        return getResponseCodeFromBundle(intent.getExtras(), TAG);
    }

    static int getResponseCodeFromBundle(Bundle bundle, String tag) throws IapException {
        // A bundle that exists but lacks the key counts as missing too, so getInt's default of 0
        // can never pass for success.
        if (bundle == null || !bundle.containsKey("responseCode")) {
            Logger.w(tag, "The answer has no response code.");
            throw new IapException(6);
        }
        return bundle.getInt("responseCode");
    }

    static int checkPurchasesBundleValidity(Bundle bundle, String tag, String method) throws IapException {
        int responseCode = getResponseCodeFromBundle(bundle, tag);
        // Only a success needs the three lists; an error code passes through even when they are
        // absent.
        if (responseCode == 0 && (bundle.getStringArrayList("productIdList") == null
                || bundle.getStringArrayList("purchaseDetailList") == null
                || bundle.getStringArrayList("purchaseSignatureList") == null)) {
            Logger.w(tag, method + ": the answer lacks a purchase list.");
            // A success that lacks any of the three lists is reported as 1001, the unreadable-data
            // code.
            return 1001;
        }
        return responseCode;
    }

    /**
     * The purchases in a bundle's "purchaseDetailList" with their "purchaseSignatureList"; null
     * where there are none or one can't be read.
     */
    static List<PurchaseData> extractPurchases(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        List<String> details = bundle.getStringArrayList("purchaseDetailList");
        List<String> signatures = bundle.getStringArrayList("purchaseSignatureList");
        // Either list missing gives null rather than an empty list, while two empty lists give an
        // empty list.
        if (details == null || signatures == null) {
            return null;
        }
        List<PurchaseData> purchases = new ArrayList<>();
        try {
            for (int i = 0; i < details.size(); i++) {
                // Detail i is paired with signature i, and extra is always empty here.
                purchases.add(new PurchaseData(details.get(i), signatures.get(i), ""));
            }
        } catch (JSONException e) {
            Logger.w(TAG, "A purchase can't be read.", e);
            // One unreadable purchase discards the whole list instead of returning part of it.
            return null;
        }
        return purchases;
    }

    static List<PurchaseData> extractPurchaseList(Bundle bundle) {
        return extractPurchases(bundle);
    }

    static String extractStoreInfo(Bundle bundle) {
        // A null bundle, or one without "storeCode", gives null.
        return bundle == null ? null : bundle.getString("storeCode");
    }

    private static Bundle extraParams(String libraryVersion) {
        // A new bundle on each call, holding only the library version; every construct method
        // below returns it, whatever params it receives.
        Bundle bundle = new Bundle();
        bundle.putString("libraryVersion", libraryVersion);
        return bundle;
    }

    static Bundle constructExtraParamsForLaunchPurchasingFlow(PurchaseFlowParams params, String libraryVersion) {
        return extraParams(libraryVersion);
    }

    static Bundle constructExtraParamsForConsume(ConsumeParams params, String libraryVersion) {
        return extraParams(libraryVersion);
    }

    static Bundle constructExtraParamsForAcknowledge(AcknowledgeParams params, String libraryVersion) {
        return extraParams(libraryVersion);
    }

    static Bundle constructExtraParamsForQueryProductDetails(String libraryVersion) {
        return extraParams(libraryVersion);
    }

    static Bundle constructExtraParamsForQueryPurchases(String libraryVersion) {
        return extraParams(libraryVersion);
    }

    static Bundle constructExtraParamsForStoreInfo(String libraryVersion) {
        return extraParams(libraryVersion);
    }
}
