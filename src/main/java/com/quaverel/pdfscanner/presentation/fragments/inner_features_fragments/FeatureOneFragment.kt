/*
 * First onboarding page: loops a Lottie animation and, depending on
 * AdConfig.featureOneNativeStyle, either hides the ad container or tints it and fills it through
 * loadNativeAd. loadNativeAd shows a preloaded or cached ad at once. Otherwise it installs its own
 * callback in the shared NativeAdManager.onAdLoaded slot and starts a load if none is running, and
 * onDestroyView removes that callback only while it is still installed. The companion flags are
 * shared with FeatureThreeFragments, whose onResume sets them, and each page reads one before
 * logging its native display event.
 */
package com.quaverel.pdfscanner.presentation.fragments.inner_features_fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.airbnb.lottie.LottieDrawable
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.quaverel.pdfscanner.presentation.fragments.SplashFragment
import unnamed.AdConfig
import unnamed.AdFlagsMain
import unnamed.AdPlacement
import unnamed.BaseFragment
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FeatureOneBinding
import unnamed.NativeAdManager
import unnamed.applyBackgroundTintFromConfig
import unnamed.hide
import unnamed.isOnline

class FeatureOneFragment : BaseFragment() {
    companion object {
        /**
         * Read before logging feature_screen_1_native_display; FeatureThreeFragments.onResume sets
         * it to false.
         */
        var screenOneResumed: Boolean = false
        /**
         * Set true by FeatureThreeFragments.onResume and read there before logging that page's
         * native display event.
         */
        var screenThreeActive : Boolean = false
    }


    /**
     * Inflated once per fragment instance, so a recreated view reuses the same binding and views.
     */
    val binding: FeatureOneBinding by lazy {
        FeatureOneBinding.inflate(layoutInflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {

        return binding.root
    }


    override fun onResume() {
        super.onResume()
        postAnalytic("feature_screen_1_display")
    }

    /** This page's on-loaded callback, released with the view unless another screen replaced it. */
    private var adLoadedCallback: (() -> Unit)? = null

    override fun onDestroyView() {
        super.onDestroyView()
        if (NativeAdManager.onAdLoaded === adLoadedCallback) NativeAdManager.onAdLoaded = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        configureBackPress {

        }
        binding.apply {
            // Style 1 tints and loads with 11, which loadNativeAd maps to NATIVE_7B; style 2 uses
            // 2, which maps to NATIVE_6C. A value other than 0, 1 or 2 matches no branch, so no ad
            // loads and the container stays as inflated.
            when (AdConfig.featureOneNativeStyle) {
                0 -> {
                    // Only the inner container is hidden here; the root stays in place and no load
                    // starts.
                    nativeAdContainer.nativeAdContainer.visibility = View.GONE

                }

                1 -> {
                    nativeAdContainer.root.applyBackgroundTintFromConfig(11)
                    loadNativeAd(11)

                }

                2 -> {
                    nativeAdContainer.root.applyBackgroundTintFromConfig(2)
                    loadNativeAd(2)
                }
            }


            animationView.setAnimation(R.raw.scan)
            animationView.playAnimation()
            animationView.repeatCount = LottieDrawable.INFINITE
        }

    }

    /**
     * Ad source order: SplashFragment.nativeAd1, then the shared cachedAd, then a fresh load. Only
     * cachedAd is cleared after showing, so nativeAd1 can show again if the view is recreated.
     * Style 11 maps to NATIVE_7B; any other value maps to NATIVE_6C.
     */
    fun loadNativeAd(style: Int) {

        // For premium users or when offline, the container's root is hidden and nothing loads.
        if (!AdFlagsMain.isPremium && context?.isOnline() == true) {
            context?.let {

                if (SplashFragment.nativeAd1 != null) {
                    // When this page has no view it returns without hiding the container, and
                    // the preloaded ad stays available.
                    if (view == null) return

                    context?.let { it1 ->
                        NativeAdManager.showAd(
                            SplashFragment.nativeAd1!!,
                            it1,
                            binding.nativeAdContainer.nativeAdContainer,
                            binding.nativeAdContainer.admobNativeContainer,
                            if (style == 11) AdPlacement.NATIVE_7B else AdPlacement.NATIVE_6C
                        )
                        // The display event for nativeAd1 is posted only while screenOneResumed is
                        // true.
                        if (screenOneResumed)
                            postAnalytic("feature_screen_1_native_display")
                    }
                } else {
                    // After showing, cachedAd is cleared so that no other screen reading it shows
                    // the same ad again.
                    if (NativeAdManager.cachedAd != null) {
                        if (view == null) return
                        context?.let { it1 ->
                            NativeAdManager.showAd(
                                NativeAdManager.cachedAd!!,
                                it1,
                                binding.nativeAdContainer.nativeAdContainer,
                                binding.nativeAdContainer.admobNativeContainer,
                                if (style == 11) AdPlacement.NATIVE_7B else AdPlacement.NATIVE_6C
                            )
                            NativeAdManager.cachedAd = null
                        }
                    } else {
                        // Kept for the callback, which runs after this method has returned.
                        val adContext = it
                        // Replacing the slot drops any earlier screen's callback; the new one
                        // reads cachedAd when invoked, shows it only while isVisible is true, and
                        // otherwise leaves it cached.
                        NativeAdManager.onAdLoaded = null
                        NativeAdManager.onAdLoaded = {
                            val ad = NativeAdManager.cachedAd
                            if (ad != null && isVisible) {
                                NativeAdManager.showAd(
                                    ad,
                                    adContext,
                                    binding.nativeAdContainer.nativeAdContainer,
                                    binding.nativeAdContainer.admobNativeContainer,
                                    if (style == 11) AdPlacement.NATIVE_7B else AdPlacement.NATIVE_6C
                                )
                                NativeAdManager.cachedAd = null
                            }
                        }
                        adLoadedCallback = NativeAdManager.onAdLoaded
                        // If a load is already under way none is started, and this page waits on
                        // that one.
                        if (NativeAdManager.isLoading.not())
                            NativeAdManager.loadAd(
                                it,
                                binding.root.context.getString(R.string.native_ob1),
                                ""
                            )

                    }
                }

            }
        } else {

            binding.nativeAdContainer.root.hide()
        }

    }
}
