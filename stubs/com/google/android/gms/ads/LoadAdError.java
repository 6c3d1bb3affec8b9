/* Stand-in for Google Mobile Ads (not served here): why an ad did not load. */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /** There is no ad server here: every load ends with this error unless a test serves an ad. */
    public static LoadAdError noFill() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads");
    }

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
