// Stand-in for Google Play Billing's Purchase (com.android.billingclient.api), which no registry
// here serves: one purchase of a product, its token and the purchase data as JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Purchase {

    private final String originalJson;
    private final String purchaseToken;
    private final ArrayList<String> skus;

    Purchase(String packageName, String sku, String purchaseToken, long purchaseTime) {
        this.purchaseToken = purchaseToken;
        this.skus = new ArrayList<>(Collections.singletonList(sku));
        JSONObject json = new JSONObject();
        try {
            json.put("packageName", packageName);
            json.put("productId", sku);
            json.put("purchaseTime", purchaseTime);
            json.put("purchaseToken", purchaseToken);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        this.originalJson = json.toString();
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

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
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
