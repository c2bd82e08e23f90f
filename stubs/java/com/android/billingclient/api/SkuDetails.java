// Stand-in for Google Play Billing's SkuDetails (com.android.billingclient.api), which no registry
// here serves: a product as the store describes it, with its formatted price.
package com.android.billingclient.api;

public final class SkuDetails {

    private final String price;

    SkuDetails(String price) {
        this.price = price;
    }

    /** The price formatted for display, with its currency. */
    public String getPrice() {
        return price;
    }
}
