/* Stand-in for Google Play Billing (not served here, no Play Store): connection events. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);
    void onBillingServiceDisconnected();
}
