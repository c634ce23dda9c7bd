/*
 * Stand-in for Google Play Billing, the Play Store's billing service on the phone, which no
 * registry here serves. Only what Ads calls; see BillingClient for how the store answers.
 */
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    final String type;

    private QueryPurchasesParams(String type) { this.type = type; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private String type;

        public Builder setProductType(String type) { this.type = type; return this; }

        public QueryPurchasesParams build() { return new QueryPurchasesParams(type); }
    }
}
