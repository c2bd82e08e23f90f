// Stand-in for Google Play Billing's Purchase (com.android.billingclient.api), which no registry
// here serves: one purchase of a product, its token and the purchase data as JSON.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** The stand-in store sells nothing, so it makes no Purchase. */
public abstract class Purchase {

    public abstract ArrayList<String> getSkus();

    public abstract String getPurchaseToken();

    /** The purchase data as the store reports it, a JSON object. */
    public abstract String getOriginalJson();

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
