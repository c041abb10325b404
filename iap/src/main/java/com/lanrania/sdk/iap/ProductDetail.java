/*
 * Wraps one product's JSON from the store, pulling out only productId up front and keeping the
 * full text for toString. ProductDetailsResult pairs a result with a list of these.
 */
package com.lanrania.sdk.iap;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A product as the store describes it.
 */
public class ProductDetail {
    private final String originalJson;
    private final String productId;

    public ProductDetail(String json) throws JSONException {
        originalJson = json;
        // Text that is not a JSON object makes the constructor throw JSONException. A missing
        // productId does not throw; optString supplies an empty id.
        productId = new JSONObject(json).optString("productId");
    }

    public String getProductId() {
        return productId;
    }

    @NonNull
    @Override
    public String toString() {
        return "ProductDetail: " + originalJson;
    }

    /**
     * The answer to a product details query.
     */
    public static class ProductDetailsResult {
        private final IapResult iapResult;
        private final List<ProductDetail> productDetailList;

        public ProductDetailsResult(IapResult iapResult, List<ProductDetail> productDetailList) {
            this.iapResult = iapResult;
            this.productDetailList = productDetailList;
        }

        public IapResult getIapResult() {
            return iapResult;
        }

        public List<ProductDetail> getProductDetailList() {
            return productDetailList;
        }
    }
}
