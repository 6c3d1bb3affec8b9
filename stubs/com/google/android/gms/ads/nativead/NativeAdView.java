/* Stand-in for Google Mobile Ads' native ad view (not served here): holds the asset views; attaching an ad counts an impression. */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private View headline, body, cta, icon;
    private MediaView media;
    private NativeAd ad;

    public NativeAdView(Context context) { super(context); }
    public NativeAdView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setHeadlineView(View v) { headline = v; }
    public View getHeadlineView() { return headline; }
    public void setBodyView(View v) { body = v; }
    public View getBodyView() { return body; }
    public void setCallToActionView(View v) { cta = v; }
    public View getCallToActionView() { return cta; }
    public void setIconView(View v) { icon = v; }
    public View getIconView() { return icon; }
    public void setMediaView(MediaView v) { media = v; }
    public MediaView getMediaView() { return media; }

    /**
     * The asset views are only stored and no clicks are tracked; the ad's listener gets its
     * impression at once, unlike the SDK, which counts it when the view is shown.
     */
    public void setNativeAd(NativeAd nativeAd) {
        ad = nativeAd;
        if (nativeAd.listener != null) nativeAd.listener.onAdImpression();
    }

    public void destroy() { ad = null; }
}
