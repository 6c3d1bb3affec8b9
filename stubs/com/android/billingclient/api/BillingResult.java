/* Stand-in for Google Play Billing (not served here, no Play Store): the result of a billing call. */
package com.android.billingclient.api;

public final class BillingResult {
    private final int code;

    BillingResult(int code) { this.code = code; }

    public int getResponseCode() { return code; }
    public String getDebugMessage() { return code == 0 ? "" : "Billing unavailable"; }
}
