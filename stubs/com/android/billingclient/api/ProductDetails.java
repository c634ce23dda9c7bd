/*
 * Stand-in for Google Play Billing, the Play Store's billing service on the phone, which no
 * registry here serves. Only what Ads calls; see BillingClient for how the store answers.
 */
package com.android.billingclient.api;

import java.util.List;

public final class ProductDetails {
    private final String id;
    final String type;
    private final OneTimePurchaseOfferDetails once;
    private final List<SubscriptionOfferDetails> offers;

    ProductDetails(String id, String type, OneTimePurchaseOfferDetails once,
                   List<SubscriptionOfferDetails> offers) {
        this.id = id;
        this.type = type;
        this.once = once;
        this.offers = offers;
    }

    public String getProductId() { return id; }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return once; }

    /**
     * Here the list holds at most the single one-time offer, and is null for subscriptions, while
     * the real list may carry several one-time offers.
     */
    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
        return once == null ? null : List.of(once);
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return offers; }

    public static final class OneTimePurchaseOfferDetails {
        private final String price, offer;

        OneTimePurchaseOfferDetails(String price, String offer) { this.price = price; this.offer = offer; }

        public String getFormattedPrice() { return price; }

        public String getOfferToken() { return offer; }
    }

    public static final class SubscriptionOfferDetails {
        private final String offer;
        private final PricingPhases phases;

        SubscriptionOfferDetails(String offer, PricingPhases phases) { this.offer = offer; this.phases = phases; }

        public String getOfferToken() { return offer; }

        public PricingPhases getPricingPhases() { return phases; }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;

        PricingPhases(List<PricingPhase> list) { this.list = list; }

        public List<PricingPhase> getPricingPhaseList() { return list; }
    }

    public static final class PricingPhase {
        private final String price;

        PricingPhase(String price) { this.price = price; }

        public String getFormattedPrice() { return price; }
    }
}
