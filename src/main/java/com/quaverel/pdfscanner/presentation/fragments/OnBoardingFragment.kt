/*
 * Builds the onboarding screen once, checking that every required child view exists before
 * binding, and keeps that binding so later onCreateView calls return the same root. onCreateView
 * attaches click listeners to the six category rows and the next button. onViewCreated then hides
 * the nested native ad layout, loads an ad, or shows a cached one, based on the premium flag, ad
 * config, network and visibility. It also observes premium changes. goBack uses the backPressed
 * flag: a press while it is false shows a toast and launches a coroutine, and a press while it is
 * true ends the process.
 */
package com.quaverel.pdfscanner.presentation.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.viewbinding.ViewBindings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.NativeAdBinding
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FragmentOnBoardingBinding
import com.quaverel.pdfscanner.constant.Documentfunction
import com.quaverel.pdfscanner.presentation.activity.MainActivity

import java.util.ArrayList

import kotlin.system.exitProcess

import unnamed.AdConfig
import unnamed.AdFlagsMain
import unnamed.AdPlacement
import unnamed.AdUtils
import unnamed.BackPressCallback
import unnamed.BackPressCoroutine
import unnamed.BaseFragment
import unnamed.NativeAdLoadCallback
import unnamed.NativeAdManager
import androidx.lifecycle.Observer
import unnamed.OnBoardingPremiumObserver
import unnamed.OnBoardingClickListener

class OnBoardingFragment : BaseFragment() {
    /**
     * Stays non-null after the first successful bind, so onCreateView skips inflation when the
     * fragment is shown again and hands back the same root.
     */
    var binding: FragmentOnBoardingBinding? = null
    /**
     * Set by goBack on a press while it is false; while it stays true, the next goBack ends the
     * process.
     */
    var backPressed: Boolean = false
    /**
     * Created lazily in onCreateView and never reset by this class.
     */
    var items: ArrayList<Any>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflation runs only when the host is MainActivity and nothing is bound yet. Otherwise
        // binding keeps its earlier value, so with a different host and no earlier bind the method
        // returns null.
        activity?.let {
            if (it is MainActivity && binding == null) {
                // Inflated with no parent and attachToRoot false.
                val view = inflater.inflate(R.layout.fragment_on_boarding, null, false)
                // Id of the view currently looked up, reported if it is missing
                var missingId = R.id.TextViewBusinessCard
                // Each step sets missingId before its lookup, and return@bind leaves on the first
                // absent child, so missingId names exactly the view that failed. For example, if
                // textViewNext is absent, missingId ends as R.id.textViewNext and binding stays
                // null.
                run bind@{
                    if ((ViewBindings.findChildViewById<TextView>(view, R.id.TextViewBusinessCard)) == null) return@bind
                    missingId = R.id.TextViewDocuments
                    if ((ViewBindings.findChildViewById<TextView>(view, R.id.TextViewDocuments)) == null) return@bind
                    missingId = R.id.TextViewNotes
                    if ((ViewBindings.findChildViewById<TextView>(view, R.id.TextViewNotes)) == null) return@bind
                    missingId = R.id.TextViewPhotos
                    if ((ViewBindings.findChildViewById<TextView>(view, R.id.TextViewPhotos)) == null) return@bind
                    missingId = R.id.TextViewRecipts
                    if ((ViewBindings.findChildViewById<TextView>(view, R.id.TextViewRecipts)) == null) return@bind
                    missingId = R.id.TextViewWhiteBoards
                    if ((ViewBindings.findChildViewById<TextView>(view, R.id.TextViewWhiteBoards)) == null) return@bind
                    missingId = R.id.checkBoxBusinessCard
                    val checkBoxBusinessCard = ViewBindings.findChildViewById<CheckBox>(view, R.id.checkBoxBusinessCard) ?: return@bind
                    missingId = R.id.checkBoxDocuments
                    val checkBoxDocuments = ViewBindings.findChildViewById<CheckBox>(view, R.id.checkBoxDocuments) ?: return@bind
                    missingId = R.id.checkBoxNotes
                    val checkBoxNotes = ViewBindings.findChildViewById<CheckBox>(view, R.id.checkBoxNotes) ?: return@bind
                    missingId = R.id.checkBoxPhotos
                    val checkBoxPhotos = ViewBindings.findChildViewById<CheckBox>(view, R.id.checkBoxPhotos) ?: return@bind
                    missingId = R.id.checkBoxRecipts
                    val checkBoxRecipts = ViewBindings.findChildViewById<CheckBox>(view, R.id.checkBoxRecipts) ?: return@bind
                    missingId = R.id.checkBoxWhite
                    val checkBoxWhite = ViewBindings.findChildViewById<CheckBox>(view, R.id.checkBoxWhite) ?: return@bind
                    missingId = R.id.constraintBusiness
                    val constraintBusiness = ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.constraintBusiness) ?: return@bind
                    missingId = R.id.constraintDocument
                    val constraintDocument = ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.constraintDocument) ?: return@bind
                    missingId = R.id.constraintNotes
                    val constraintNotes = ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.constraintNotes) ?: return@bind
                    missingId = R.id.constraintPhotos
                    val constraintPhotos = ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.constraintPhotos) ?: return@bind
                    missingId = R.id.constraintRecipts
                    val constraintRecipts = ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.constraintRecipts) ?: return@bind
                    missingId = R.id.constraintWhite
                    val constraintWhite = ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.constraintWhite) ?: return@bind
                    missingId = R.id.native_ad_container
                    val nativeAdContainerView = ViewBindings.findChildViewById<View>(view, R.id.native_ad_container) ?: return@bind
                    val nativeAdContainer = NativeAdBinding.bind(nativeAdContainerView)
                    missingId = R.id.scrollView3
                    if ((ViewBindings.findChildViewById<ScrollView>(view, R.id.scrollView3)) == null) return@bind
                    missingId = R.id.textView31
                    if ((ViewBindings.findChildViewById<TextView>(view, R.id.textView31)) == null) return@bind
                    missingId = R.id.textViewNext
                    val textViewNext = ViewBindings.findChildViewById<TextView>(view, R.id.textViewNext) ?: return@bind
                    missingId = R.id.toolbar_setting
                    if ((ViewBindings.findChildViewById<Toolbar>(view, R.id.toolbar_setting)) == null) return@bind
                    missingId = R.id.view16
                    val view16 = ViewBindings.findChildViewById<View>(view, R.id.view16) ?: return@bind
                    missingId = R.id.view17
                    val view17 = ViewBindings.findChildViewById<View>(view, R.id.view17) ?: return@bind
                    missingId = R.id.view18
                    val view18 = ViewBindings.findChildViewById<View>(view, R.id.view18) ?: return@bind
                    missingId = R.id.view19
                    val view19 = ViewBindings.findChildViewById<View>(view, R.id.view19) ?: return@bind
                    missingId = R.id.view20
                    val view20 = ViewBindings.findChildViewById<View>(view, R.id.view20) ?: return@bind
                    // Reached only after every lookup above succeeded, so the full binding is
                    // built from a view known to hold all required ids.
                    binding = FragmentOnBoardingBinding.bind(view)
                }
                // Binding can still be null here only when a lookup failed. getResourceName turns
                // the int id into its readable name for the message.
                if (binding == null) {
                    val resourceName = view.resources.getResourceName(missingId)
                    throw NullPointerException("Missing required view with ID: " + resourceName)
                }
            }
        }
        Log.i("back_press_checker", "inside OnboardingFragment onCreateView")
        postAnalytic("on_boarding_fragment")
        postFragNameAnalytic("on_boarding_onCreateView")

        // Kept across onCreateView, like the reused binding's check boxes it mirrors.
        if (this.items == null) this.items = ArrayList()
        // Each row gets its own listener instance with a distinct integer: receipts 0, notes 1,
        // documents 2, photos 3, business card 4, whiteboard 5, next button 6. The listeners are
        // set again on every call, including when the binding is reused, replacing the earlier
        // ones.
        binding?.constraintWhite?.setOnClickListener(OnBoardingClickListener(this, 5))
        binding?.constraintPhotos?.setOnClickListener(OnBoardingClickListener(this, 3))
        binding?.constraintDocument?.setOnClickListener(OnBoardingClickListener(this, 2))
        binding?.constraintNotes?.setOnClickListener(OnBoardingClickListener(this, 1))
        binding?.constraintBusiness?.setOnClickListener(OnBoardingClickListener(this, 4))
        binding?.constraintRecipts?.setOnClickListener(OnBoardingClickListener(this, 0))
        binding?.textViewNext?.setOnClickListener(OnBoardingClickListener(this, 6))

        // Null when the host is not MainActivity and nothing was bound before.
        return binding?.root
    }

    override fun onResume() {
        super.onResume()
        // Installed in onResume, so the back-press callback is registered again each time the
        // fragment returns to the foreground.
        configureBackPress(BackPressCallback(this, 13))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Skipped entirely when binding is null; the premium observer below is still registered.
        binding?.let { safeBinding ->
            val nativeAdBinding = safeBinding.nativeAdContainer
            val root = nativeAdBinding.root as ConstraintLayout

            // The style is applied before any show, load or hide decision, so it holds in all
            // branches.
            AdUtils.applyAdStyle(root, AdConfig.nativeAdStyle)

            // Premium users get the ad hidden. Non-premium users get it hidden when ads are
            // disabled or there is no network. Otherwise the fragment either starts a load (no
            // cached ad) or shows the cached ad.
            if (!AdFlagsMain.isPremium) {
                if (AdConfig.nativeAdEnabled &&
                    context?.let { AdUtils.isNetworkAvailable(it) } == true
                ) {
                    context?.let { nonNullContext ->
                        if (NativeAdManager.nativeAd == null
                        ) {
                            NativeAdManager.onAdLoaded = null
                            // Overwrites any callback left by an earlier screen, so it is this
                            // fragment's binding and context that are handed to
                            // NativeAdLoadCallback.
                            NativeAdManager.onAdLoaded = NativeAdLoadCallback(
                                safeBinding,
                                this,
                                nonNullContext,
                                14
                            )
                            // No second request is started while isLoading is true; only the
                            // callback above has been replaced.
                            if (!NativeAdManager.isLoading) {
                                // The ad unit id comes from the native_inner string resource; the
                                // third argument is passed as an empty string.
                                val adUnitId = safeBinding.root.context.getString(R.string.native_inner)
                                NativeAdManager.loadNativeAd(nonNullContext, adUnitId, "")
                            }
                        } else {
                            // A cached ad is shown only while the fragment is visible; otherwise
                            // it stays in NativeAdManager untouched.
                            if (isVisible) {
                                context?.let {
                                    NativeAdManager.showNativeAd(
                                        NativeAdManager.nativeAd,
                                        it,
                                        nativeAdBinding.nativeAdContainer as ConstraintLayout,
                                        nativeAdBinding.admobNativeContainer as FrameLayout,
                                        AdPlacement.NATIVE_7B
                                    )
                                    // Clearing the shared reference after showing keeps this ad
                                    // object from being shown again, and the next screen that
                                    // checks will start its own load.
                                    NativeAdManager.nativeAd = null
                                }
                            }
                        }
                    }
                } else {
                    AdUtils.hide(root)
                }
            } else {
                AdUtils.hide(root)
            }
        }

        // Tied to viewLifecycleOwner, so the observer is removed when this view is destroyed and a
        // fresh one is added on each onViewCreated.
        AdFlagsMain.premiumLiveData.observe(viewLifecycleOwner, Observer(OnBoardingPremiumObserver(this, 10)))


    }

    override fun goBack() {
        val doublePress = backPressed
        if (doublePress) {
            // exitProcess(0) terminates the whole process rather than finishing the activity.
            exitProcess(0)
        } else {
            this.backPressed = true
            Documentfunction.showToast(requireContext(), getString(R.string.clickback))
            val defaultDispatcher = Dispatchers.Default
            // Runs on the main dispatcher in a new CoroutineScope that is not the fragment's
            // lifecycle scope. BackPressCoroutine receives this fragment.
            CoroutineScope(Dispatchers.Main).launch(block = BackPressCoroutine(this, null))
        }
    }


}
