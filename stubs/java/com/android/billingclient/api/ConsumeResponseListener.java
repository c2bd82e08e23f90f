// Stand-in for Google Play Billing's ConsumeResponseListener (com.android.billingclient.api),
// which no registry here serves: receives the outcome of consuming a purchase and its token.
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
