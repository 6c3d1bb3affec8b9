/*
 * Hosts the onboarding pages in a ViewPager2 with previous and next buttons, where the next button
 * and the back press both step forward and, from the last page, go to homeFragment. The list holds
 * three pages, or four with NativeAdFragment third when a full-screen native ad is cached, enabled
 * by AdConfig, and neither premium flag is set; goToNextPage repeats that test to name the event
 * for position 2. The adapter and page callback are attached inside view.post, after the view is
 * laid out. BackPressFlag.featureScreenShown is true from onResume until onDestroyView.
 */
package com.quaverel.pdfscanner.presentation.fragments.inner_features_fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.quaverel.pdfscanner.presentation.fragments.SplashFragment
import com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments.HomeFragment
import com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments.SettingFragment
import unnamed.AdCache
import unnamed.AdConfig
import unnamed.AdFlagsMain
import unnamed.AdFlagsSecondary
import unnamed.BackPressFlag
import unnamed.BaseFragment
import unnamed.FeatureAdapter
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FeatureFragmentsBinding
import unnamed.hide
import androidx.navigation.fragment.NavHostFragment

class FeatureFragments : BaseFragment() {

    /**
     * Inflated once per fragment instance and reused, so a recreated view gets the same root back
     * from onCreateView.
     */
    val binding: FeatureFragmentsBinding by lazy {
        FeatureFragmentsBinding.inflate(layoutInflater)
    }
    /**
     * Null until the runnable posted in onViewCreated has run.
     */
    var featureAdapter: FeatureAdapter?=null

    var pageSelected = false


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        BackPressFlag.featureScreenShown = false
    }

    override fun onResume() {
        super.onResume()
        BackPressFlag.featureScreenShown = true
        HomeFragment.isResumed=false
        SettingFragment.settingVisible=false

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        SplashFragment.adsAllowed = false
        // For example, with an ad cached and every flag allowing it, the list is One, Two,
        // NativeAd, Three (size 4, last index 3); otherwise it is One, Two, Three (size 3, last
        // index 2).
        val fragmentList = if (AdCache.fullScreenNativeAd != null && AdConfig.fullScreenNativeEnabled && !AdFlagsMain.isPremium && !AdFlagsSecondary.isPurchased) {

            listOf(
                FeatureOneFragment(),
                FeatureTwoFragment(),
                NativeAdFragment(),
                FeatureThreeFragments(),
            )
        } else {
            listOf(
                FeatureOneFragment(),
                FeatureTwoFragment(),
                FeatureThreeFragments(),
            )
        }
        view.post {

            val adapter = FeatureAdapter(this, fragmentList)
            featureAdapter = adapter
            // With state saving off, the pager restores neither a current item nor page fragments
            // from an earlier list, so it starts at page 0 with the list built now.
            binding.viewPager.isSaveEnabled = false
            binding.viewPager.adapter = adapter
            // A limit of 3 keeps every page of either list created alongside the current one, so
            // each page's onViewCreated, including its ad load, runs before the user reaches it.
            binding.viewPager.offscreenPageLimit = 3

            binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                }

                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    pageSelected = true
                    // With four pages, position 3 hides both buttons, position 0 shows only next,
                    // and positions 1 and 2 show both.
                    if (position == fragmentList.size - 1) {
                        binding.nextBtn.hide()
                        binding.previousBtn.hide()

                    } else if (position == 0) {
                        binding.nextBtn.visibility = View.VISIBLE
                        binding.previousBtn.hide()
                    } else {
                        binding.previousBtn.visibility = View.VISIBLE
                        binding.nextBtn.visibility = View.VISIBLE

                    }

                }
            })
        }
        binding.previousBtn.setOnClickListener {
            if (binding.viewPager.currentItem == 0) return@setOnClickListener
            binding.viewPager.setCurrentItem(binding.viewPager.currentItem - 1)
        }

        binding.nextBtn.setOnClickListener {
            goToNextPage(fragmentList)
        }
        // Back presses run the same forward step as the next button.
        configureBackPress {
            goToNextPage(fragmentList)
        }

    }

    /**
     * Logs an event for the current position, then moves one page forward or, on the last page,
     * navigates to homeFragment. Position 3 exists only in the four-page list, where it is the
     * last feature page, hence the page-three event. The destination check skips navigating again
     * when a repeated press arrives after the controller has already left featureFragments.
     */
    fun goToNextPage(fragmentList: List<BaseFragment>) {
        when (binding.viewPager.currentItem) {
            0 -> postAnalytic("feature_screen_1_next_click")
            1 -> postAnalytic("feature_screen_2_next_click")
            2 -> if (AdCache.fullScreenNativeAd != null && AdConfig.fullScreenNativeEnabled && !AdFlagsMain.isPremium && !AdFlagsSecondary.isPurchased) {
                postAnalytic("full_screen_native_1_next_click")
            } else {
                postAnalytic("feature_screen_3_next_click")
            }

            3 -> postAnalytic("feature_screen_3_next_click")
        }
        if (binding.viewPager.currentItem == fragmentList.size - 1) {

            if (NavHostFragment.findNavController(this).currentBackStackEntry?.destination?.id == R.id.featureFragments) {
                NavHostFragment
                    .findNavController(this)
                    .navigate(
                        R.id.homeFragment, null, null
                    )
            }

        } else {
            binding.viewPager.setCurrentItem(binding.viewPager.currentItem + 1)
        }
    }

}
