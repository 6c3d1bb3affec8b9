/* Stand-in for Google Play Billing (not served here, no Play Store): it answers unpaid; only a test's own call (setTestProduct, setTestPurchase) offers a product or makes a purchase. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A fake store kept in static fields shared by every client: only test hooks add products or allow
 * purchases, and callbacks are posted to the main looper, with no Play service behind them.
 */
public class BillingClient {
    private static final Map<String, ProductDetails> products = new LinkedHashMap<>();
    private static final List<Purchase> bought = new ArrayList<>();
    private static final List<String> buyable = new ArrayList<>();
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    public static final class BillingResponseCode {
        public static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp", SUBS = "subs";
    }

    /** Test hook: the store offers this product (an offer of it, when offerId is given) at this price. */
    public static void setTestProduct(String productId, String type, String offerId, String price) {
        ProductDetails p = products.get(productId);
        if (p == null) products.put(productId, p = new ProductDetails(productId, type));
        p.addOffer(offerId, price);
    }

    /** Test hook: buying this product succeeds. */
    public static void setTestPurchase(String productId) { buyable.add(productId); }

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public boolean isReady() { return ready; }

    public void startConnection(BillingClientStateListener l) {
        // Setup always reports OK, unlike Play Billing, which can fail or disconnect.
        post(() -> { ready = true; l.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)); });
    }

    public void endConnection() { ready = false; }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) {
            ProductDetails d = products.get(p.id);
            if (d != null && d.getProductType().equals(p.type)) found.add(d);
        }
        post(() -> l.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase p : bought) if (p.type.equals(params.type)) found.add(p);
        post(() -> l.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    /** No Play Store here: unpaid, unless a test set this product as buyable. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails d = params.details.get(0).details;
        if (!buyable.remove(d.getProductId())) {
            BillingResult r = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
            post(() -> listener.onPurchasesUpdated(r, null));
            return r;
        }
        Purchase p = new Purchase(d.getProductId(), d.getProductType());
        bought.add(p);
        List<Purchase> list = new ArrayList<>();
        list.add(p);
        post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), list));
        return new BillingResult(BillingResponseCode.OK);
    }

    private static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }
        public Builder enablePendingPurchases() { return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }
}
