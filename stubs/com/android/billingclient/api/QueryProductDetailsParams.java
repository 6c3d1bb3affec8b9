/* Stand-in for Google Play Billing (not served here, no Play Store): a product-details query. */
package com.android.billingclient.api;

import java.util.List;

/**
 * Carries the query's product ids and types, which the client matches on both.
 */
public final class QueryProductDetailsParams {
    final List<Product> products;

    private QueryProductDetailsParams(List<Product> products) { this.products = products; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<Product> products;

        public Builder setProductList(List<Product> list) { products = list; return this; }
        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(products); }
    }

    public static final class Product {
        final String id, type;

        private Product(String id, String type) { this.id = id; this.type = type; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private String id, type;

            public Builder setProductId(String v) { id = v; return this; }
            public Builder setProductType(String v) { type = v; return this; }
            public Product build() { return new Product(id, type); }
        }
    }
}
