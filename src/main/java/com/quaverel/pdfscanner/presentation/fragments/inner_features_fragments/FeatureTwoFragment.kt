/*
 * Runs one page of the feature onboarding: a looping Lottie animation plus, depending on
 * AdConfig.featureTwoVariant, a native ad. onViewCreated picks the ad layout and calls
 * showNativeAd. showNativeAd takes an ad from SplashFragment.nativeAd2 first, then from
 * NativeAdManager.loadedAd, and otherwise installs a load listener and starts a request. onResume
 * sets the shared flags in FeatureOneFragment, and showNativeAd reads one of them before logging
 * its analytic event.
 */
package com.quaverel.pdfscanner.presentation.fragments.inner_features_fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.airbnb.lottie.LottieDrawable
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FeatureTwoBinding
import com.quaverel.pdfscanner.presentation.fragments.SplashFragment
import unnamed.AdConfig
import unnamed.AdFlagsMain
import unnamed.AdPlacement
import unnamed.BaseFragment
import unnamed.FeatureTwoCallback
import unnamed.InterstitialAdHelper
import unnamed.NativeAdLoadCallback
import unnamed.NativeAdManager

class FeatureTwoFragment : BaseFragment() {
    /**
     * Built on first access by the FeatureTwoCallback initializer; the lazy value lives as long as
     * the fragment object, so a recreated view gets the same root back.
     */
    val binding by lazy(FeatureTwoCallback<FeatureTwoBinding>(this, 0))

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        postAnalytic("feature_screen_2_display")
        // NativeAdFragment clears both of these companion flags in its own onResume, so their
        // values depend on which page resumed last.
        FeatureOneFragment.screenOneResumed = true
        FeatureOneFragment.screenThreeActive = false
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configureBackPress(FeatureTwoCallback(this, 1))

        // Variant 0 hides the ad, while 1 and 2 pass the same number to both applyLayout and
        // showNativeAd; any other value leaves the container as inflated and requests no ad.
        when (AdConfig.featureTwoVariant) {
            0 -> binding.nativeAdBinding.nativeAdContainer.visibility = View.GONE

            1 -> {
                InterstitialAdHelper.applyLayout(
                    binding.nativeAdBinding.root,
                    11
                )
                showNativeAd(11)
            }

            2 -> {
                InterstitialAdHelper.applyLayout(
                    binding.nativeAdBinding.root,
                    2
                )
                showNativeAd(2)
            }
        }

        binding.animationView.setAnimation(R.raw.merge_split)
        binding.animationView.playAnimation()
        binding.animationView.setRepeatCount(LottieDrawable.INFINITE)
    }


    fun showNativeAd(layout: Int) {
        val context = context
        // If ads are removed, there is no attached context or the device is offline, the whole
        // native ad root is hidden and nothing is loaded.
        if (AdFlagsMain.adsRemoved || context == null || !InterstitialAdHelper.isOnline(context)) {
            InterstitialAdHelper.hideView(binding.nativeAdBinding.root)
            return
        }
        // Layout type 11 uses the 7B placement, every other type the 6C one
        if (SplashFragment.nativeAd2 != null) {
            // Without a view nothing is shown; nativeAd2 is never cleared here, so the same ad is
            // reused each time this runs.
            if (view != null) {
                NativeAdManager.populateView(
                    SplashFragment.nativeAd2,
                    context,
                    binding.nativeAdBinding.nativeAdContainer,
                    binding.nativeAdBinding.admobNativeContainer,
                    if (layout == 11) AdPlacement.NATIVE_7B else AdPlacement.NATIVE_6C
                )
                // onViewCreated runs before this fragment's onResume, so on first display this
                // flag still holds whatever the last resumed page left.
                if (FeatureOneFragment.screenOneResumed) postAnalytic("feature_screen_2_native_display")
            }
        } else {
            if (NativeAdManager.loadedAd != null) {
                if (view != null) {
                    NativeAdManager.populateView(
                        NativeAdManager.loadedAd,
                        context,
                        binding.nativeAdBinding.nativeAdContainer,
                        binding.nativeAdBinding.admobNativeContainer,
                        if (layout == 11) AdPlacement.NATIVE_7B else AdPlacement.NATIVE_6C
                    )
                    // Cleared only after being shown, so the next screen that asks falls through
                    // to a fresh load.
                    NativeAdManager.loadedAd = null
                }
            } else {
                // The listener is replaced even while a load is running, so the last caller's
                // listener is the one installed.
                NativeAdManager.adListener = null
                NativeAdManager.adListener = NativeAdLoadCallback(
                    this@FeatureTwoFragment,
                    context,
                    layout,
                    7
                )
                // No second request is made while one is in flight; the ad unit id comes from
                // R.string.native_ob2.
                if (!NativeAdManager.isLoading) {
                    val nativeAdId = binding.root.context.getString(R.string.native_ob2)
                    NativeAdManager.loadAd(context, nativeAdId, "")
                }
            }
        }
    }
}
