/*
 * Fills the full_screen_native layout from NativeAdStore.nativeAd and places it in adContainer as
 * a pager page. onViewCreated binds each asset to its view and hides the body, call to action and
 * icon when the ad lacks them. It then attaches the ad and adds the view. It returns early, adding
 * nothing, when the fragment has no context or the store is empty. onResume clears both
 * FeatureOneFragment flags, which FeatureTwoFragment checks before logging its native display
 * event.
 */
package com.quaverel.pdfscanner.presentation.fragments.inner_features_fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FragmentNativeAdBinding
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView
import unnamed.BaseFragment
import unnamed.NativeAdPageCallback
import unnamed.NativeAdStore
import unnamed.VideoLifecycleLogger

/**
 * Shows the ad in NativeAdStore.nativeAd in a full-screen layout, as a page of the feature pager.
 */
class NativeAdFragment : BaseFragment() {

    private val binding by lazy(NativeAdPageCallback<FragmentNativeAdBinding>(this, 1))

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        FeatureOneFragment.screenOneResumed = false
        FeatureOneFragment.screenThreeActive = false
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configureBackPress(NativeAdPageCallback(this, 0))
        val context = context ?: return
        val nativeAd = NativeAdStore.nativeAd ?: return

        // The lazy binding keeps the same container across view recreation, so without this a
        // second onViewCreated would stack two ad views.
        binding.adContainer.removeAllViews()

        /** Inflate custom native ad layout (no parent yet) */
        val adView = LayoutInflater.from(context)
            .inflate(R.layout.full_screen_native, null) as NativeAdView

        // Headline
        val headlineTextView = adView.findViewById<TextView>(R.id.ad_headline)
        // The headline is set without a null check, unlike body, call to action and icon below.
        headlineTextView.text = nativeAd.headline
        adView.setHeadlineView(headlineTextView)

        // MediaView for video/image
        val mediaView = adView.findViewById<MediaView>(R.id.ad_media)
        // The media view is registered even when the ad has no media content; it is only made
        // visible when content exists.
        adView.setMediaView(mediaView)
        nativeAd.mediaContent?.let {
            Log.i("adnraraha", "inflateNativeAd: ")
            mediaView.visibility = View.VISIBLE
            mediaView.setMediaContent(it)
        }

        // Body
        val bodyTextView = adView.findViewById<TextView>(R.id.ad_body)
        if (nativeAd.body != null) {
            bodyTextView.text = nativeAd.body
            bodyTextView.visibility = View.VISIBLE
        } else {
            bodyTextView.visibility = View.GONE
        }
        // Each asset view is registered even when hidden, for body, call to action and icon alike.
        adView.setBodyView(bodyTextView)

        // Call to Action
        val ctaView = adView.findViewById<TextView>(R.id.ad_call_to_action)
        if (nativeAd.callToAction != null) {
            ctaView.text = nativeAd.callToAction
            ctaView.visibility = View.VISIBLE
        } else {
            ctaView.visibility = View.GONE
        }
        adView.setCallToActionView(ctaView)

        // App Icon
        val iconView = adView.findViewById<ImageView>(R.id.ad_app_icon)
        if (nativeAd.icon != null) {
            iconView.setImageDrawable(nativeAd.icon?.drawable)
            iconView.visibility = View.VISIBLE
        } else {
            iconView.visibility = View.GONE
        }
        adView.setIconView(iconView)

        // Media background and attribute
        adView.findViewById<ImageView>(R.id.ad_media_bg).visibility = View.VISIBLE
        // The background image and this attribution label are shown unconditionally, whatever
        // assets the ad carries.
        adView.findViewById<TextView>(R.id.ad_attribute).visibility = View.VISIBLE

        // Attach native ad
        adView.setNativeAd(nativeAd)

        // Video callbacks
        nativeAd.mediaContent?.videoController?.apply {
            // Callbacks are attached only when the media content actually holds video; image-only
            // ads skip this.
            if (hasVideoContent()) {
                setVideoLifecycleCallbacks(VideoLifecycleLogger())
            }
        }

        // Add the populated ad view to the container
        binding.adContainer.addView(adView)
    }

}
