// Stand-in for Google Play Billing's SkuDetailsResponseListener (com.android.billingclient.api),
// which no registry here serves: receives the products a query described.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
