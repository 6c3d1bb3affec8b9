/* Stand-in for Google Play Billing (not served here, no Play Store): owned purchases. */
package com.android.billingclient.api;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult result, java.util.List<Purchase> purchases);
}
