/* Stand-in for Google Play Billing (not served here, no Play Store): a purchases query. */
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    final String type;

    private QueryPurchasesParams(String type) { this.type = type; }

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private String type;

        public Builder setProductType(String v) { type = v; return this; }
        public QueryPurchasesParams build() { return new QueryPurchasesParams(type); }
    }
}
