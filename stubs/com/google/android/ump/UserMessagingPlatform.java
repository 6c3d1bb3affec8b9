/* Stand-in for Google UMP consent (not served here): consent is not required here. */
package com.google.android.ump;

import android.content.Context;

public final class UserMessagingPlatform {
    private static int status = ConsentInformation.ConsentStatus.UNKNOWN;

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation() {
            public int getConsentStatus() { return status; }
            public boolean canRequestAds() { return status == ConsentInformation.ConsentStatus.NOT_REQUIRED; }
            // The activity and parameters are ignored, the failure listener is never called, and
            // success comes before returning.
            public void requestConsentInfoUpdate(android.app.Activity a, ConsentRequestParameters p,
                    OnConsentInfoUpdateSuccessListener ok, OnConsentInfoUpdateFailureListener fail) {
                status = ConsentInformation.ConsentStatus.NOT_REQUIRED;
                ok.onConsentInfoUpdateSuccess();
            }
        };
    }
}
