/* Stand-in for Google Mobile Ads' current interstitial (not served here): no fill unless a test served an ad (MobileAds.serveNextAd). */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

public class InterstitialAd {
    private final String adUnitId;
    private FullScreenContentCallback callback;

    private InterstitialAd(String adUnitId) { this.adUnitId = adUnitId; }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback cb) {
        String headline = MobileAds.takeServed();
        MobileAds.post(() -> {
            if (headline == null) cb.onAdFailedToLoad(LoadAdError.noFill());
            else cb.onAdLoaded(new InterstitialAd(adUnitId));
        });
    }

    public String getAdUnitId() { return adUnitId; }
    public void setFullScreenContentCallback(FullScreenContentCallback c) { callback = c; }
    public FullScreenContentCallback getFullScreenContentCallback() { return callback; }

    /** Nothing is drawn here, so the ad is dismissed as soon as it shows. */
    public void show(Activity activity) {
        if (callback == null) return;
        callback.onAdShowedFullScreenContent();
        callback.onAdImpression();
        callback.onAdDismissedFullScreenContent();
    }
}
