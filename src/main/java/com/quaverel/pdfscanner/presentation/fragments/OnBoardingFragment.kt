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

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout

import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.NativeAdBinding
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FragmentOnBoardingBinding as OnBoardingBinding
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
import unnamed.CoroutineLauncher
import unnamed.CoroutineScopeFactory
import unnamed.DispatcherHolder
import unnamed.MainDispatcherHolder
import unnamed.NativeAdLoadCallback
import unnamed.NativeAdManager
import unnamed.ObserverAdapter
import unnamed.ObserverLambda
import unnamed.OnBoardingClickListener
import unnamed.ViewFinder

/**
 * Six selectable category rows, a Next button and a native ad slot. Pressing back twice ends the
 * whole process.
 */
class OnBoardingFragment : BaseFragment() {
    var binding: OnBoardingBinding? = null
    var backPressed: Boolean = false
    var items: ArrayList<Any>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The view is built only under MainActivity and only once. When binding already exists,
        // its old root is returned again. Under any other host the method returns null and the
        // listeners below do nothing.
        activity?.let {
            if (it is MainActivity && binding == null) {
                val view = inflater.inflate(R.layout.fragment_on_boarding, null, false)
                // Id of the view currently looked up, reported if it is missing
                var missingId = R.id.TextViewBusinessCard
                // Each lookup sets missingId before its check, so an early return leaves missingId
                // naming the first absent view. Views that are checked but not kept must still
                // exist in the layout.
                run bind@{
                    if ((ViewFinder.findChildViewById(R.id.TextViewBusinessCard, view) as TextView?) == null) return@bind
                    missingId = R.id.TextViewDocuments
                    if ((ViewFinder.findChildViewById(R.id.TextViewDocuments, view) as TextView?) == null) return@bind
                    missingId = R.id.TextViewNotes
                    if ((ViewFinder.findChildViewById(R.id.TextViewNotes, view) as TextView?) == null) return@bind
                    missingId = R.id.TextViewPhotos
                    if ((ViewFinder.findChildViewById(R.id.TextViewPhotos, view) as TextView?) == null) return@bind
                    missingId = R.id.TextViewRecipts
                    if ((ViewFinder.findChildViewById(R.id.TextViewRecipts, view) as TextView?) == null) return@bind
                    missingId = R.id.TextViewWhiteBoards
                    if ((ViewFinder.findChildViewById(R.id.TextViewWhiteBoards, view) as TextView?) == null) return@bind
                    missingId = R.id.checkBoxBusinessCard
                    val checkBoxBusinessCard = ViewFinder.findChildViewById(R.id.checkBoxBusinessCard, view) as CheckBox? ?: return@bind
                    missingId = R.id.checkBoxDocuments
                    val checkBoxDocuments = ViewFinder.findChildViewById(R.id.checkBoxDocuments, view) as CheckBox? ?: return@bind
                    missingId = R.id.checkBoxNotes
                    val checkBoxNotes = ViewFinder.findChildViewById(R.id.checkBoxNotes, view) as CheckBox? ?: return@bind
                    missingId = R.id.checkBoxPhotos
                    val checkBoxPhotos = ViewFinder.findChildViewById(R.id.checkBoxPhotos, view) as CheckBox? ?: return@bind
                    missingId = R.id.checkBoxRecipts
                    val checkBoxRecipts = ViewFinder.findChildViewById(R.id.checkBoxRecipts, view) as CheckBox? ?: return@bind
                    missingId = R.id.checkBoxWhite
                    val checkBoxWhite = ViewFinder.findChildViewById(R.id.checkBoxWhite, view) as CheckBox? ?: return@bind
                    missingId = R.id.constraintBusiness
                    val constraintBusiness = ViewFinder.findChildViewById(R.id.constraintBusiness, view) as ConstraintLayout? ?: return@bind
                    missingId = R.id.constraintDocument
                    val constraintDocument = ViewFinder.findChildViewById(R.id.constraintDocument, view) as ConstraintLayout? ?: return@bind
                    missingId = R.id.constraintNotes
                    val constraintNotes = ViewFinder.findChildViewById(R.id.constraintNotes, view) as ConstraintLayout? ?: return@bind
                    missingId = R.id.constraintPhotos
                    val constraintPhotos = ViewFinder.findChildViewById(R.id.constraintPhotos, view) as ConstraintLayout? ?: return@bind
                    missingId = R.id.constraintRecipts
                    val constraintRecipts = ViewFinder.findChildViewById(R.id.constraintRecipts, view) as ConstraintLayout? ?: return@bind
                    missingId = R.id.constraintWhite
                    val constraintWhite = ViewFinder.findChildViewById(R.id.constraintWhite, view) as ConstraintLayout? ?: return@bind
                    missingId = R.id.native_ad_container
                    val nativeAdContainerView = ViewFinder.findChildViewById(R.id.native_ad_container, view) ?: return@bind
                    // Wraps the ad container subtree; onViewCreated later casts its root to
                    // ConstraintLayout.
                    val nativeAdContainer = NativeAdBinding.bind(nativeAdContainerView)
                    missingId = R.id.scrollView3
                    if ((ViewFinder.findChildViewById(R.id.scrollView3, view) as ScrollView?) == null) return@bind
                    missingId = R.id.textView31
                    if ((ViewFinder.findChildViewById(R.id.textView31, view) as TextView?) == null) return@bind
                    missingId = R.id.textViewNext
                    val textViewNext = ViewFinder.findChildViewById(R.id.textViewNext, view) as TextView? ?: return@bind
                    missingId = R.id.toolbar_setting
                    if ((ViewFinder.findChildViewById(R.id.toolbar_setting, view) as Toolbar?) == null) return@bind
                    missingId = R.id.view16
                    val view16 = ViewFinder.findChildViewById(R.id.view16, view) ?: return@bind
                    missingId = R.id.view17
                    val view17 = ViewFinder.findChildViewById(R.id.view17, view) ?: return@bind
                    missingId = R.id.view18
                    val view18 = ViewFinder.findChildViewById(R.id.view18, view) ?: return@bind
                    missingId = R.id.view19
                    val view19 = ViewFinder.findChildViewById(R.id.view19, view) ?: return@bind
                    missingId = R.id.view20
                    val view20 = ViewFinder.findChildViewById(R.id.view20, view) ?: return@bind
                    binding = OnBoardingBinding.bind(view)
                }
                // Binding is null here only after an early return, so the message names the
                // missing view, for example the resource name of checkBoxNotes.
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
        // Each row gets a distinct code from 0 to 5 and Next gets 6. All seven listeners share
        // this fragment, so the code is the only thing telling them apart.
        binding?.constraintWhite?.setOnClickListener(OnBoardingClickListener(this, 5))
        binding?.constraintPhotos?.setOnClickListener(OnBoardingClickListener(this, 3))
        binding?.constraintDocument?.setOnClickListener(OnBoardingClickListener(this, 2))
        binding?.constraintNotes?.setOnClickListener(OnBoardingClickListener(this, 1))
        binding?.constraintBusiness?.setOnClickListener(OnBoardingClickListener(this, 4))
        binding?.constraintRecipts?.setOnClickListener(OnBoardingClickListener(this, 0))
        binding?.textViewNext?.setOnClickListener(OnBoardingClickListener(this, 6))

        return binding?.root
    }

    override fun onResume() {
        super.onResume()
        // This is registered on every resume, not once, so the handler is set again whenever the
        // fragment comes back to the foreground.
        configureBackPress(BackPressCallback(this, 13))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.let { safeBinding ->
            val nativeAdBinding = safeBinding.nativeAdContainer
            val root = nativeAdBinding.root as ConstraintLayout

            // The style is applied before the premium and network checks, so it holds even when
            // the slot ends up hidden.
            AdUtils.applyAdStyle(root, AdConfig.nativeAdStyle)

            // The slot is hidden for premium users, when native ads are disabled, or when there is
            // no network. A null context counts as no network.
            if (!AdFlagsMain.isPremium) {
                if (AdConfig.nativeAdEnabled &&
                    context?.let { AdUtils.isNetworkAvailable(it) } == true
                ) {
                    context?.let { nonNullContext ->
                        if (NativeAdManager.nativeAd == null
                        ) {
                            NativeAdManager.onAdLoaded = null
                            NativeAdManager.onAdLoaded = NativeAdLoadCallback(
                                safeBinding,
                                this,
                                nonNullContext,
                                14
                            )
                            // A new load starts only when none is in flight; the callback above is
                            // replaced either way.
                            if (!NativeAdManager.isLoading) {
                                val adUnitId = safeBinding.root.context.getString(R.string.native_inner)
                                NativeAdManager.loadNativeAd(nonNullContext, adUnitId, "")
                            }
                        } else {
                            // A cached ad is shown only while the fragment is visible. Otherwise
                            // it stays cached and the slot is left styled but empty.
                            if (isVisible) {
                                context?.let {
                                    NativeAdManager.showNativeAd(
                                        NativeAdManager.nativeAd,
                                        it,
                                        nativeAdBinding.nativeAdContainer as ConstraintLayout,
                                        nativeAdBinding.admobNativeContainer as FrameLayout,
                                        AdPlacement.NATIVE_7B
                                    )
                                    // This is cleared after showing so the same ad object is never
                                    // shown twice. The next run with no cached ad starts a new
                                    // load.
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

        // The observer is tied to viewLifecycleOwner, so it is removed when the view is destroyed,
        // even if the fragment itself lives on.
        AdFlagsMain.premiumLiveData.observe(viewLifecycleOwner, ObserverAdapter(ObserverLambda(this, 10)))


    }

    /**
     * The first press sets backPressed, shows a hint toast and launches BackPressCoroutine. A
     * press while backPressed is still true ends the process with status 0.
     */
    override fun goBack() {
        val doublePress = backPressed
        if (doublePress) {
            exitProcess(0)
        } else {
            this.backPressed = true
            Documentfunction.showToast(requireContext(), getString(R.string.clickback))
            val defaultDispatcher = DispatcherHolder.dispatcher
            CoroutineLauncher.launch(
                CoroutineScopeFactory.create(MainDispatcherHolder.dispatcher),
                null,
                null,
                BackPressCoroutine(this, null),
                3
            )
        }
    }


}
