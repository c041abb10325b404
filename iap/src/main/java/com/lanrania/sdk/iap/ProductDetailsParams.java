/*
 * Holds the product ids and the type for a details query. Its builder writes into one shared
 * instance, so build() returns the same object every time.
 */
package com.lanrania.sdk.iap;

import java.util.List;

/**
 * Which products to describe: their ids and type.
 */
public class ProductDetailsParams {
    private List<String> productIdList;
    private String productType;

    public List<String> getProductIdList() {
        return productIdList;
    }

    public String getProductType() {
        return productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Because build() returns this object, reusing one builder also changes params already
         * handed out. The test does this when it adds a type after a first query.
         */
        private final ProductDetailsParams params = new ProductDetailsParams();

        private Builder() {
        }

        public Builder setProductIdList(List<String> productIdList) {
            params.productIdList = productIdList;
            return this;
        }

        public Builder setProductType(String productType) {
            params.productType = productType;
            return this;
        }

        public ProductDetailsParams build() {
            return params;
        }
    }
}
