/* Stand-in for Google Play Billing (not served here, no Play Store): purchase updates. */
package com.android.billingclient.api;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, java.util.List<Purchase> purchases);
}
