// Stand-in for Google Play Billing's ConsumeResponseListener: not the real library, only what PayClass calls.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
