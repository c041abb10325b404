/*
 * Parses a signed purchase once, at construction, and keeps the JSON exactly as given, next to its
 * signature. The constructor throws JSONException for text that isn't a JSON object. Fields absent
 * from the JSON read as empty strings. PurchasesResult pairs a query's IapResult with its purchase
 * list.
 */
package com.lanrania.sdk.iap;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A purchase as the store app signs it: its JSON and the signature over that JSON.
 */
public class PurchaseData {
    private final String originalJson;
    private final String signature;
    private final String extra;
    private final String purchaseId;
    private final String productId;
    private final String purchaseToken;

    public PurchaseData(String jsonPurchaseInfo, String signature, String extra) throws JSONException {
        // Parsing comes first, so an unreadable purchase fails before any field is set.
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        // The string is kept as received rather than re-serialized from json, because the
        // signature covers those exact characters.
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.extra = extra;
        // optString gives "" for a missing key, so these three getters never return null.
        purchaseId = json.optString("purchaseId");
        productId = json.optString("productId");
        purchaseToken = json.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * The answer to a query of owned purchases.
     */
    public static class PurchasesResult {
        private final IapResult iapResult;
        private final List<PurchaseData> purchaseDataList;

        /**
         * Both references are kept as given, without copying.
         */
        public PurchasesResult(IapResult iapResult, List<PurchaseData> purchaseDataList) {
            this.iapResult = iapResult;
            this.purchaseDataList = purchaseDataList;
        }

        public IapResult getIapResult() {
            return iapResult;
        }

        public List<PurchaseData> getPurchaseDataList() {
            return purchaseDataList;
        }
    }
}
