/*
 * Stand-in for Google Play Billing, the Play Store's billing service on the phone, which no
 * registry here serves. Only what Ads calls; see BillingClient for how the store answers.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
