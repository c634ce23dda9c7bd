/*
 * Stand-in for Google Play Billing, the Play Store's billing service on the phone, which no
 * registry here serves. Only what Ads calls; see BillingClient for how the store answers.
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int code;

    BillingResult(int code) { this.code = code; }

    public int getResponseCode() { return code; }
}
