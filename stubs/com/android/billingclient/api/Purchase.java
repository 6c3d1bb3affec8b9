/* Stand-in for Google Play Billing (not served here, no Play Store): a purchase. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    private final String productId;
    final String type;

    Purchase(String productId, String type) { this.productId = productId; this.type = type; }

    public List<String> getProducts() { return Collections.singletonList(productId); }
    public int getPurchaseState() { return PurchaseState.PURCHASED; }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0, PURCHASED = 1, PENDING = 2;
    }
}
