/*
 * Holds the product a purchase flow asks for, filled through a builder whose setters write
 * straight into one PurchaseFlowParams instance and whose build() hands that same instance back.
 */
package com.lanrania.sdk.iap;

/**
 * What to buy: product id, name and type, and an optional developer payload of at most 200 bytes.
 */
public class PurchaseFlowParams {
    private String productId;
    private String productName;
    private String productType;
    private String developerPayload;

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductType() {
        return productType;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * This is the builder's only state. build() returns this very object, so a setter called
         * later or a second build() shows up in every params already built. No setter checks its
         * value.
         */
        private final PurchaseFlowParams params = new PurchaseFlowParams();

        private Builder() {
        }

        public Builder setProductId(String productId) {
            params.productId = productId;
            return this;
        }

        public Builder setProductName(String productName) {
            params.productName = productName;
            return this;
        }

        public Builder setProductType(String productType) {
            params.productType = productType;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            params.developerPayload = developerPayload;
            return this;
        }

        public PurchaseFlowParams build() {
            return params;
        }
    }
}
