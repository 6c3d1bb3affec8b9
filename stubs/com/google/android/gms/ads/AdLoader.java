/* Stand-in for Google Mobile Ads' native-ad loader (not served here): no fill unless a test served an ad (MobileAds.serveNextAd). */
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Loads a native ad only if a test served one, taken when loadAd is called, else reports no fill;
 * the Builder ignores its context and ad unit.
 */
public class AdLoader {
    private final Builder b;
    private boolean loading;

    private AdLoader(Builder b) { this.b = b; }

    public boolean isLoading() { return loading; }

    public void loadAd(AdRequest request) {
        String headline = MobileAds.takeServed();
        loading = true;
        MobileAds.post(() -> {
            loading = false;
            if (headline == null) {
                if (b.adListener != null) b.adListener.onAdFailedToLoad(LoadAdError.noFill());
                return;
            }
            NativeAd ad = new NativeAd(headline, b.adListener);
            if (b.nativeListener != null) b.nativeListener.onNativeAdLoaded(ad);
            if (b.adListener != null) b.adListener.onAdLoaded();
        });
    }

    public static class Builder {
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {}

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener l) { nativeListener = l; return this; }
        public Builder withAdListener(AdListener l) { adListener = l; return this; }
        public AdLoader build() { return new AdLoader(this); }
    }
}
