/*
 * Callback given the result and the list of product details found.
 */
package com.lanrania.sdk.iap;

import java.util.List;

/**
 * Receives the product details.
 */
public interface ProductDetailsListener {
    void onProductDetailsResponse(IapResult iapResult, List<ProductDetail> productDetails);
}
