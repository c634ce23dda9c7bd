/*
 * Stand-in for Google Play Billing, the Play Store's billing service on the phone, which no
 * registry here serves. Only what Ads calls; see BillingClient for how the store answers.
 */
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    final List<ProductDetailsParams> items;

    private BillingFlowParams(List<ProductDetailsParams> items) { this.items = items; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<ProductDetailsParams> items = List.of();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> items) {
            this.items = items;
            return this;
        }

        public BillingFlowParams build() { return new BillingFlowParams(items); }
    }

    public static final class ProductDetailsParams {
        final ProductDetails details;
        final String offer;

        private ProductDetailsParams(ProductDetails details, String offer) {
            this.details = details;
            this.offer = offer;
        }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails details;
            private String offer;

            public Builder setProductDetails(ProductDetails details) { this.details = details; return this; }

            /**
             * The token is stored, but the stub's BillingClient never reads it.
             */
            public Builder setOfferToken(String offer) { this.offer = offer; return this; }

            public ProductDetailsParams build() { return new ProductDetailsParams(details, offer); }
        }
    }
}
