/* Stand-in for Google Mobile Ads (not served here): the paid-event (ad revenue) callback. */
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue value);
}
