/*
 * Runs the settings screen: rows that navigate to other destinations, open a mail composer or the
 * store listing, and a native ad slot fed from NativeAdManager. onViewCreated wires each click. It
 * then either shows the shared cachedAd, or installs its own callback in
 * NativeAdManager.onAdLoaded and starts a load if none is running. onDestroyView removes that
 * callback only while it is still the installed one. onResume sets the companion flag
 * settingVisible and clears HomeFragment.isResumed, and a premium-state observer hides
 * binding.constraintLayout and the ad container if premium turns on while the view exists.
 */
package com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.SettingBinding
import unnamed.AdConfig
import unnamed.AdFlagsMain
import unnamed.AdFlagsSecondary
import unnamed.AdPlacement
import unnamed.BaseFragment
import unnamed.HomeHost
import unnamed.NativeAdManager
import androidx.lifecycle.Observer
import unnamed.PrefsFlags
import unnamed.applyBackgroundTintFromConfig
import unnamed.hide
import unnamed.isOnline
import unnamed.setOnClick
import unnamed.toast

class SettingFragment : BaseFragment() {
    companion object {
        /**
         * Set true in onResume, and this class never sets it back to false, so it stays true until
         * FeatureFragments.onResume resets it.
         */
        var settingVisible: Boolean = false
    }

    lateinit var binding: SettingBinding

    /** This screen's callback in the shared ad slot, dropped with the view unless another screen has set its own since. */
    private var adLoadedCallback: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        binding = SettingBinding.inflate(inflater)
        postFragNameAnalytic("setting_fragment")
        return binding.root
    }

    override fun onPause() {
        super.onPause()
        PrefsFlags.items
    }

    override fun onResume() {
        super.onResume()
        Log.i("checkNavigation", "onResume: in SettingsFragment")
        postAnalytic("setting_display")
        settingVisible = true
        HomeFragment.isResumed=false
        (activity as? HomeHost)?.let {
            (it as HomeFragment).getBinding().searchIcon.hide()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The premiumState observer at the end only ever hides, so this check is the only place
        // here that can make the layout visible.
        if (AdFlagsSecondary.isPurchased || AdFlagsMain.isPremium) {

            binding.constraintLayout.visibility = View.GONE
        } else {

            binding.constraintLayout.visibility = View.VISIBLE
        }
        binding.constraintLayout.setOnClick {

            findNavController().popBackStack()

        }

        binding.textView74.setOnClick {

            findNavController().navigate(HomeFragmentDirections.actionGlobalMyFilesFragment())

        }

        binding.textView878.setOnClick {

            findNavController().navigate(HomeFragmentDirections.actionGlobalLanguageFragment(1))

        }

        binding.textView741.setOnClick {
            findNavController().navigate(HomeFragmentDirections.actionGlobalInAppPremiumFragment(1))
        }

        // ACTION_SENDTO with a mailto: URI matches only apps that handle mail; with none
        // installed, startActivity throws ActivityNotFoundException and a toast is shown instead.
        binding.feedBack.setOnClick {
            try {
                startActivity(Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse("mailto:" + getString(R.string.support_mail))
                    putExtra(Intent.EXTRA_SUBJECT, "Scan Doc Feedback")
                })
            } catch (e: ActivityNotFoundException) {
                toast("No mail app found")
            }
        }

        // The market: scheme opens this app's own store listing by package name; if no installed
        // app handles it, the catch shows a toast.
        binding.rateUs.setOnClick {
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + requireContext().packageName)
                    )
                )
            } catch (e: ActivityNotFoundException) {
                toast("No store app found")
            }
        }

        binding.checkForUpdate.setOnClick {
            findNavController().navigate(HomeFragmentDirections.actionGlobalAppUpdateDialog(true))
        }

        AdConfig.apply {
            binding.nativeAdContainer.root.applyBackgroundTintFromConfig(settingNativeStyle)
        }

        // The slot is filled only when the user is not premium, the remote setting enables it and
        // the device reports online; otherwise the ad container's root is hidden.
        if (!AdFlagsMain.isPremium && AdConfig.settingNativeEnabled && context?.isOnline() == true) {
            context?.let { ctx ->

                if (NativeAdManager.cachedAd != null) {
                    if (isVisible) {
                        context?.let {
                            NativeAdManager.showAd(
                                NativeAdManager.cachedAd!!,
                                it,
                                binding.nativeAdContainer.nativeAdContainer,
                                binding.nativeAdContainer.admobNativeContainer,
                                AdPlacement.NATIVE_7B
                            )
                            NativeAdManager.cachedAd = null
                        }
                    }
                } else {
                    // Replacing the shared slot drops any earlier screen's callback, so only this
                    // screen's callback is installed for the next completed load.
                    NativeAdManager.onAdLoaded = null
                    // When invoked, the callback reads cachedAd at that moment, shows it into this
                    // view's containers and clears it so it is used once; it captures binding and
                    // ctx, which is why onDestroyView takes it out of the slot.
                    NativeAdManager.onAdLoaded = {
                        val ad = NativeAdManager.cachedAd
                        if (ad != null && isVisible) {
                            NativeAdManager.showAd(
                                ad,
                                ctx,
                                binding.nativeAdContainer.nativeAdContainer,
                                binding.nativeAdContainer.admobNativeContainer,
                                AdPlacement.NATIVE_7B
                            )
                            NativeAdManager.cachedAd = null
                        }
                    }
                    adLoadedCallback = NativeAdManager.onAdLoaded
                    // When isLoading is already true no second load starts, and this callback
                    // waits on the load already under way.
                    if (NativeAdManager.isLoading.not())
                        NativeAdManager.loadAd(ctx, binding.root.context.getString(R.string.native_inner), "")

                }
            }
        } else {

            binding.nativeAdContainer.root.hide()
        }

        // Tied to viewLifecycleOwner, so the observer stops with the view; it checks
        // AdFlagsMain.isPremium rather than the emitted value.
        AdFlagsMain.premiumState.observe(viewLifecycleOwner, Observer {
            if (AdFlagsMain.isPremium) {
                binding.constraintLayout.visibility = View.GONE
                binding.nativeAdContainer.root.hide()
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (NativeAdManager.onAdLoaded === adLoadedCallback) NativeAdManager.onAdLoaded = null
    }

}
