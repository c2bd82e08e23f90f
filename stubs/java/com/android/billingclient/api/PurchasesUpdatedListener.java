// Stand-in for Google Play Billing's PurchasesUpdatedListener (com.android.billingclient.api),
// which no registry here serves: receives the outcome of a purchase flow.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    /** list is null when the flow ended without a purchase. */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list);
}
