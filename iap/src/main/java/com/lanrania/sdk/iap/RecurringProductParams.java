/*
 * Pairs a purchase with a subscription action string for manageRecurringProductAsync. The builder
 * fills one instance and build() hands back that same instance, so setters called afterwards still
 * change it.
 */
package com.lanrania.sdk.iap;

/**
 * A subscription action ("cancel", "reactivate") on a purchase.
 */
public class RecurringProductParams {
    private PurchaseData purchaseData;
    private String recurringAction;

    public PurchaseData getPurchaseData() {
        return purchaseData;
    }

    public String getRecurringAction() {
        return recurringAction;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final RecurringProductParams params = new RecurringProductParams();

        private Builder() {
        }

        public Builder setPurchaseData(PurchaseData purchaseData) {
            params.purchaseData = purchaseData;
            return this;
        }

        /**
         * Any string is stored; the test passes "cancel" and gets the same string back in
         * onRecurringResponse.
         */
        public Builder setRecurringAction(String recurringAction) {
            params.recurringAction = recurringAction;
            return this;
        }

        public RecurringProductParams build() {
            return params;
        }
    }
}
