// Stand-in for Google Play Billing's BillingFlowParams (com.android.billingclient.api), which no
// registry here serves: the product a purchase flow is started for.
package com.android.billingclient.api;

public final class BillingFlowParams {

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
        }

        /** The stand-in store sells nothing, so the product is not kept. */
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
