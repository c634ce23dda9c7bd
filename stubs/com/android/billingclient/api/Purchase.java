/*
 * Stand-in for Google Play Billing, the Play Store's billing service on the phone, which no
 * registry here serves. Only what Ads calls; see BillingClient for how the store answers.
 */
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    final String type;
    private final String product, token;
    private final int state;
    boolean acknowledged;

    Purchase(String type, String product, String token, int state) {
        this.type = type;
        this.product = product;
        this.token = token;
        this.state = state;
    }

    public int getPurchaseState() { return state; }

    /**
     * Always exactly one product here, while a real purchase can hold several.
     */
    public List<String> getProducts() { return List.of(product); }

    public String getPurchaseToken() { return token; }

    public boolean isAcknowledged() { return acknowledged; }

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {}
    }
}
