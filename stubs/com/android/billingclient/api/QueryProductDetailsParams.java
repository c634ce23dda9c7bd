/*
 * Stand-in for Google Play Billing, the Play Store's billing service on the phone, which no
 * registry here serves. Only what Ads calls; see BillingClient for how the store answers.
 */
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
    final List<Product> products;

    private QueryProductDetailsParams(List<Product> products) { this.products = products; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<Product> products = List.of();

        public Builder setProductList(List<Product> products) { this.products = products; return this; }

        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(products); }
    }

    public static final class Product {
        final String id, type;

        private Product(String id, String type) { this.id = id; this.type = type; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private String id, type;

            public Builder setProductId(String id) { this.id = id; return this; }

            public Builder setProductType(String type) { this.type = type; return this; }

            public Product build() { return new Product(id, type); }
        }
    }
}
