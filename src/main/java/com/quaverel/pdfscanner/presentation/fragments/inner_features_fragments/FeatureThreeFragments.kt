/*
 * Final onboarding page: loops the convert animation and fills its ad container through the same
 * three-step flow as FeatureOneFragment, keyed by AdConfig.featureThreeNativeStyle,
 * SplashFragment.nativeAd3 and the native_ob3 string. onResume marks this page as active through
 * FeatureOneFragment's companion flags, which loadNativeAd checks before logging the nativeAd3
 * display event. onDestroyView removes this page's callback from NativeAdManager.onAdLoaded only
 * while it is still installed.
 */
package com.quaverel.pdfscanner.presentation.fragments.inner_features_fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.airbnb.lottie.LottieDrawable
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.quaverel.pdfscanner.presentation.fragments.SplashFragment
import com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments.HomeFragment
import unnamed.AdConfig
import unnamed.AdFlagsMain
import unnamed.AdPlacement
import unnamed.BaseFragment
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FeatureThreeBinding
import unnamed.NativeAdManager
import unnamed.applyBackgroundTintFromConfig
import unnamed.hide
import unnamed.isOnline

class FeatureThreeFragments : BaseFragment() {

    val binding: FeatureThreeBinding by lazy {
        FeatureThreeBinding.inflate(layoutInflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // ViewPager2 resumes only the current page, so this runs when the page becomes current;
        // screenOneResumed goes false and screenThreeActive goes true.
        HomeFragment.isResumed = false
        FeatureOneFragment.screenOneResumed=false
        FeatureOneFragment.screenThreeActive=true
    }

    /** This page's on-loaded callback, released with the view unless another screen replaced it. */
    private var adLoadedCallback: (() -> Unit)? = null

    override fun onDestroyView() {
        super.onDestroyView()
        if (NativeAdManager.onAdLoaded === adLoadedCallback) NativeAdManager.onAdLoaded = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Posted on each view creation, not on each resume; with the pager's offscreen limit of 3,
        // the view is created while an earlier page is showing.
        postAnalytic("feature_screen_3_display")
        configureBackPress {

        }
        binding.apply {
            // Style 1 tints and loads with 11, giving NATIVE_7B; style 2 uses 2, giving NATIVE_6C;
            // any other value loads nothing.
            when (AdConfig.featureThreeNativeStyle) {
                0 -> {
                    // Hides only the inner container and starts no load.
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


            animationView.setAnimation(R.raw.convert)
            animationView.playAnimation()
            animationView.repeatCount = LottieDrawable.INFINITE

        }

    }

    fun loadNativeAd(style: Int) {

        // Premium users or offline devices get the root hidden and no load.
        if (!AdFlagsMain.isPremium && context?.isOnline() == true) {
            context?.let {

                // Unlike cachedAd, nativeAd3 is not cleared after showing, so it shows again
                // whenever this view is recreated.
                if (SplashFragment.nativeAd3 != null) {
                    // With no view, the method returns before touching the containers.
                    if (view == null) return

                    context?.let { it1 ->
                        NativeAdManager.showAd(
                            SplashFragment.nativeAd3!!,
                            it1,
                            binding.nativeAdContainer.nativeAdContainer,
                            binding.nativeAdContainer.admobNativeContainer,
                            if (style == 11) AdPlacement.NATIVE_7B else AdPlacement.NATIVE_6C
                        )
                        // screenThreeActive is set in onResume, so when this runs from
                        // onViewCreated before the page has ever resumed, the event can be
                        // skipped.
                        if (FeatureOneFragment.screenThreeActive)
                        postAnalytic("feature_screen_3_native_display")
                    }
                } else {
                    if (NativeAdManager.cachedAd != null) {
                        // If the page has no view the cached ad stays in the cache for another
                        // screen.
                        if (view == null) return
                        context?.let { it1 ->
                            NativeAdManager.showAd(
                                NativeAdManager.cachedAd!!,
                                it1,
                                binding.nativeAdContainer.nativeAdContainer,
                                binding.nativeAdContainer.admobNativeContainer,
                                if (style == 11) AdPlacement.NATIVE_7B else AdPlacement.NATIVE_6C
                            )
                            // Cleared after showing so the same cached ad is used once.
                            NativeAdManager.cachedAd = null
                        }
                    } else {
                        // Captured for the callback, which runs after this method has returned.
                        val adContext = it
                        // Replacing the shared slot drops any earlier screen's callback; when
                        // invoked, the new one shows whatever is in cachedAd at that moment, but
                        // only while isVisible is true.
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
                        // When isLoading is already true no second load starts, and the ad can
                        // then come only from the load already under way.
                        if (NativeAdManager.isLoading.not())
                            NativeAdManager.loadAd(
                                it,
                                binding.root.context.getString(R.string.native_ob3),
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
