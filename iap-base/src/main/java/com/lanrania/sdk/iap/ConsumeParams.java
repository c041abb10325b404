/*
 * Holds the purchase to consume and is built as AcknowledgeParams is: the Builder owns one
 * instance and every build returns it, so later setter calls change it. An unset purchase stays
 * null.
 */
package com.lanrania.sdk.iap;

/**
 * What to consume: a purchase.
 */
public class ConsumeParams {
    private PurchaseData purchaseData;

    public PurchaseData getPurchaseData() {
        return purchaseData;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final ConsumeParams params = new ConsumeParams();

        private Builder() {
        }

        public Builder setPurchaseData(PurchaseData purchaseData) {
            params.purchaseData = purchaseData;
            return this;
        }

        public ConsumeParams build() {
            return params;
        }
    }
}
