/*
 * Stand-in for Google Play Billing, the Play Store's billing service on the phone, which no
 * registry here serves. Only what Ads calls; see BillingClient for how the store answers.
 */
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    private PendingPurchasesParams() {}

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        /**
         * Records nothing; the stub's store takes no account of pending settings.
         */
        public Builder enableOneTimeProducts() { return this; }

        public PendingPurchasesParams build() { return new PendingPurchasesParams(); }
    }
}
