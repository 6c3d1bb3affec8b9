/*
 * Stand-in for Google Mobile Ads' older interstitial (not served here). There is no ad server: a load
 * reports no fill to the listener, unless a test's own call serves an ad with serveNextLoad().
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private static boolean serveNext;
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {}

    /** Test hook: the next load fills. */
    public static void serveNextLoad() { serveNext = true; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }
    public String getAdUnitId() { return adUnitId; }
    public void setAdListener(AdListener listener) { this.listener = listener; }
    public AdListener getAdListener() { return listener; }
    public boolean isLoaded() { return loaded; }

    public void loadAd(AdRequest request) {
        final boolean fill = serveNext;
        serveNext = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = fill;
            if (listener == null) return;
            if (fill) listener.onAdLoaded(); else listener.onAdFailedToLoad(LoadAdError.noFill());
        });
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        if (listener != null) {
            // nothing is drawn here, so the ad closes as soon as it opens
            listener.onAdOpened();
            listener.onAdImpression();
            listener.onAdClosed();
        }
    }
}
