/* Stand-in for Google Play Billing (not served here, no Play Store): what a purchase buys. */
package com.android.billingclient.api;

import java.util.List;

/**
 * Carries the products a purchase buys; unlike Play Billing, setOfferToken here ignores its token.
 */
public final class BillingFlowParams {
    final List<ProductDetailsParams> details;

    private BillingFlowParams(List<ProductDetailsParams> details) { this.details = details; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private List<ProductDetailsParams> list;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> l) { list = l; return this; }
        public BillingFlowParams build() { return new BillingFlowParams(list); }
    }

    public static final class ProductDetailsParams {
        final ProductDetails details;

        private ProductDetailsParams(ProductDetails d) { details = d; }

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private ProductDetails d;

            public Builder setProductDetails(ProductDetails v) { d = v; return this; }
            public Builder setOfferToken(String token) { return this; }
            public ProductDetailsParams build() { return new ProductDetailsParams(d); }
        }
    }
}
