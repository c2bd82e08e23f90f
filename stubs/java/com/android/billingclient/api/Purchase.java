// Stand-in for Google Play Billing's Purchase (com.android.billingclient.api), which no registry
// here serves: one purchase of a product, its token and the purchase data as JSON.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class Purchase {

    private final ArrayList<String> skus;
    private final String purchaseToken;
    private final String originalJson;

    /** The stand-in store sells nothing, so it makes no Purchase. */
    private Purchase(ArrayList<String> skus, String purchaseToken, String originalJson) {
        this.skus = skus;
        this.purchaseToken = purchaseToken;
        this.originalJson = originalJson;
    }

    public ArrayList<String> getSkus() {
        return skus;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /** The purchase data as the store reports it, a JSON object. */
    public String getOriginalJson() {
        return originalJson;
    }

    /** The purchases a query found. */
    public static final class PurchasesResult {

        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
