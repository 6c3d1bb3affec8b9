/* Stand-in for Google Mobile Ads' banner view (not served here): no fill unless a test served an ad (MobileAds.serveNextAd). */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener listener;

    public AdView(Context context) { super(context); }

    public void setAdUnitId(String id) { adUnitId = id; }
    public String getAdUnitId() { return adUnitId; }
    public void setAdSize(AdSize size) { adSize = size; }
    public AdSize getAdSize() { return adSize; }
    public void setAdListener(AdListener l) { listener = l; }
    public AdListener getAdListener() { return listener; }

    /**
     * The request is ignored and no server is asked: only a headline queued by
     * MobileAds.serveNextAd fills, shown as a bare TextView.
     */
    public void loadAd(AdRequest request) {
        String headline = MobileAds.takeServed();
        MobileAds.post(() -> {
            if (headline == null) {
                if (listener != null) listener.onAdFailedToLoad(LoadAdError.noFill());
                return;
            }
            removeAllViews();
            TextView text = new TextView(getContext());
            text.setText(headline);
            addView(text);
            if (listener != null) { listener.onAdLoaded(); listener.onAdImpression(); }
        });
    }

    public void destroy() { removeAllViews(); }
}
