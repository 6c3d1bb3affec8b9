/* Stand-in for Google Mobile Ads' native ad (not served here): an ad a test served, with its headline only. */
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;

public class NativeAd {
    private final String headline;
    final AdListener listener;
    private OnPaidEventListener paidListener;

    /** Made by the AdLoader stand-in for a served ad. */
    public NativeAd(String headline, AdListener listener) {
        this.headline = headline;
        this.listener = listener;
    }

    public String getHeadline() { return headline; }
    public String getBody() { return null; }
    public String getCallToAction() { return null; }
    public Image getIcon() { return null; }
    public MediaContent getMediaContent() { return null; }
    public void setOnPaidEventListener(OnPaidEventListener l) { paidListener = l; }
    public OnPaidEventListener getOnPaidEventListener() { return paidListener; }
    public void destroy() {}

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }
}
