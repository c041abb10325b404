/*
 * Holds the purchase to acknowledge. Its Builder writes into a single instance from the start, and
 * build returns that same instance, so setPurchaseData after build still changes the built params.
 * An unset purchase stays null.
 */
package com.lanrania.sdk.iap;

/**
 * What to acknowledge: a purchase.
 */
public class AcknowledgeParams {
    private PurchaseData purchaseData;

    public PurchaseData getPurchaseData() {
        return purchaseData;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final AcknowledgeParams params = new AcknowledgeParams();

        private Builder() {
        }

        public Builder setPurchaseData(PurchaseData purchaseData) {
            params.purchaseData = purchaseData;
            return this;
        }

        public AcknowledgeParams build() {
            return params;
        }
    }
}
