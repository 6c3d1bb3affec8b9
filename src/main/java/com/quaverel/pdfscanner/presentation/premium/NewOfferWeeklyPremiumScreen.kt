/*
 * Shows a weekly subscription offer screen that hides the system bars while its view exists. It
 * fills the headline and labels from the weekly price returned by BillingUtils.getPriceInfo, and a
 * switch flips the text between a free-trial wording and an auto-renewal wording. onCreateView
 * hides the bars and inflates the binding, onViewCreated sets texts, listeners and a looping pulse
 * on the continue button, and onDestroyView shows the bars again. refreshPremiumState runs from
 * onViewCreated and from onResume: it picks a back-press handler from SplashFragment.appRunCounter
 * and SplashFragment.animationStarted, and it may start a weekly purchase. goBack and
 * handleBackPress share one navigation rule: go to the home or feature destination while popping
 * newFreeTrial, or else step back.
 */
package com.quaverel.pdfscanner.presentation.premium

import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.content.ContextCompat

import androidx.activity.OnBackPressedCallback
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.navOptions

import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FragmentNewOfferWeeklyPremiumScreenBinding
import com.quaverel.pdfscanner.presentation.activity.MainActivity
import com.quaverel.pdfscanner.presentation.fragments.SplashFragment

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import unnamed.AdConfig
import unnamed.AdFlagsMain
import unnamed.AdFlagsSecondary
import unnamed.BackPressFlag
import unnamed.BaseFragment
import unnamed.BillingUtils
import unnamed.PrivacyLinkSpan
import unnamed.ProductFactory
import unnamed.launchGone
import unnamed.launchVis
import unnamed.logError
import unnamed.plsStart

class NewOfferWeeklyPremiumScreen : BaseFragment() {

    /**
     * Weekly price cached in onViewCreated. It stays null when no price info exists, and string
     * templates that use it then print "null".
     */
    private var weeklyPrice: String? = null

    private var _binding: FragmentNewOfferWeeklyPremiumScreenBinding? = null
    /**
     * Non-null accessor over _binding. Reading it before onCreateView has assigned _binding throws
     * a NullPointerException.
     */
    private val binding get() = _binding!!

    /**
     * Created on first use. If the fragment has no activity at that moment it yields null, and
     * because lazy caches the result, that null is kept for the fragment's lifetime.
     */
    private val insetsController by lazy {
        activity?.window?.let { WindowCompat.getInsetsController(it, it.decorView) }
    }


    /**
     * When SplashFragment.animationStarted is set, this goes to featureFragments for AdConfig.mode
     * 1 and to homeFragment for 0 or any other value. It pops newFreeTrial inclusively so back
     * cannot return here; otherwise it navigates up.
     */
    override fun goBack() {
        try {
            when {
                SplashFragment.animationStarted -> {
                    when (AdConfig.mode) {
                        0 -> findNavController().navigate(R.id.homeFragment, null, navOptions { popUpTo(R.id.newFreeTrial) { inclusive = true } })
                        1 -> findNavController().navigate(R.id.featureFragments, null, navOptions { popUpTo(R.id.newFreeTrial) { inclusive = true } })
                        else -> findNavController().navigate(R.id.homeFragment, null, navOptions { popUpTo(R.id.newFreeTrial) { inclusive = true } })
                    }
                }
                else -> findNavController().navigateUp()
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation is rethrown so the general catch below does not absorb it.
            throw e
        } catch (e: Throwable) {
            // Any other failure, such as a destination missing from the current graph, is only
            // logged and the screen stays.
            logError(e.localizedMessage)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Bars are hidden before inflation. With transient-by-swipe behaviour, an edge swipe shows
        // them briefly and they hide again.
        insetsController?.let {
            it.hide(WindowInsetsCompat.Type.statusBars())
            it.hide(WindowInsetsCompat.Type.navigationBars())
            it.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentNewOfferWeeklyPremiumScreenBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        // Reverses the hiding done in onCreateView and returns the bar behaviour to the default.
        insetsController?.let {
            it.show(WindowInsetsCompat.Type.statusBars())
            it.show(WindowInsetsCompat.Type.navigationBars())
            it.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
        }
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        context?.let {
            // A fragment's context is normally its host activity, so this branch runs only when
            // the host is MainActivity.
            if (it is MainActivity) {
                // The color is a string resource parsed as a color; parseColor throws
                // IllegalArgumentException if the string cannot be parsed.
                val color = Color.parseColor(it.getString(R.string.color_black_3_percent))
                binding.bottomConstraint.setBackgroundColor(color)
                binding.mainParentConstraint.setBackgroundColor(color)
                binding.nestedScrollView.setBackgroundColor(color)
                binding.root.setBackgroundColor(color)
            }
        }
        // Registers handleBackPress first. refreshPremiumState, called later in this method,
        // registers again based on the run counter and the splash state.
        configureBackPress {
            handleBackPress()
        }

        context?.let {
            // The billing preferences are opened before any cached price is read
            it.createDeviceProtectedStorageContext().getSharedPreferences("billing_preferences", Context.MODE_PRIVATE)
            // Weekly product with no offer id; a null result leaves weeklyPrice null.
            val priceInfo = BillingUtils.getPriceInfo("weekly", null)
            weeklyPrice = priceInfo?.price
            // For example, a price of "$1.99" gives "$1.99 per week".
            binding.priceText.text = "$weeklyPrice per week"
        }
        // Sets the non-trial default state before the trial checks below: trial-only labels are
        // hidden and the cancel-anytime note is shown.
        binding.trialEnabledTv.launchGone()
        binding.noPaymentTv.launchGone()
        binding.cancelAnyTimeText.launchVis()
        binding.tvFreeTrial.text = getString(R.string.freeTrialDisabled)
        binding.btnGoPro.text = getString(R.string.continue_)

        // The load is not awaited, so the texts set in this method use whatever price info is
        // already available when they run.
        CoroutineScope(Dispatchers.Main).launch {
            ProductFactory.loadPrice()
        }


        activity?.let { act ->
            if (context != null) {
                act.applicationContext.createDeviceProtectedStorageContext()
                    .getSharedPreferences("billing_preferences", Context.MODE_PRIVATE)

                // Price info under the "weekly-trial" offer id decides whether the trial switch
                // row is shown.
                if (BillingUtils.getPriceInfo("weekly", "weekly-trial") != null) {
                    Log.i("MyPriceTag", "inside if - BillingUtilsIAP.getWeekly3DayTrialPrice() is not null-- BillingUtilsIAP.getWeekly3DayTrialPrice():${AdFlagsSecondary.trialPrice}")

                    // Show trial layout
                    binding.switchComptLinearLayout.launchVis()

                    // Inside this branch context is non-null, so the block below replaces this
                    // heading straight away.
                    binding.tvMainHeading.text = buildString {
                        act.applicationContext.createDeviceProtectedStorageContext()
                            .getSharedPreferences("billing_preferences", Context.MODE_PRIVATE)
                        append(BillingUtils.getPriceInfo("weekly", null)?.price)
                        append(" per week. Cancel anytime")
                    }

                    // Set premium offer text
                    context?.let { cxt ->
                        cxt.getString(R.string.premium_offer_part_unselected).let { basePart ->
                            act.applicationContext.createDeviceProtectedStorageContext()
                                .getSharedPreferences("billing_preferences", Context.MODE_PRIVATE)
                            val price = "${BillingUtils.getPriceInfo("weekly", null)?.price}"
                            val part2 = cxt.getString(R.string.premium_offer_part2)
                            val part3 = cxt.getString(R.string.heading_part2)
                            // Base part, a newline, then the price and two suffix parts, e.g.
                            // "<base>\n$1.99 <part2> <part3>".
                            val text = "$basePart\n$price $part2 $part3"
                            binding.tvMainHeading.text = text
                        }
                    }
                } else {
                    context?.let { cxt ->
                        cxt.getString(R.string.premium_offer_part_unselected).let { basePart ->
                            val price1 = "$weeklyPrice"
                            val part2 = cxt.getString(R.string.premium_offer_part2)
                            val part3 = cxt.getString(R.string.heading_part2)
                            val text = "$basePart\n$price1 $part2 $part3"
                            binding.tvMainHeading.text = text
                        }
                    }

                    Log.i("MyPriceTag", "inside else - BillingUtilsIAP.getWeekly3DayTrialPrice() is null")
                    // Without trial price info, the switch row is hidden and the non-trial labels
                    // and the auto-renewal notice are applied.
                    binding.switchComptLinearLayout.launchGone()
                    binding.tvFreeTrial.text = getString(R.string.freeTrialDisabled)
                    binding.trialEnabledTv.launchGone()
                    binding.noPaymentTv.launchGone()
                    binding.cancelAnyTimeText.launchVis()
                    binding.btnGoPro.text = getString(R.string.continue_)
                    binding.textView13.text = getString(R.string.subscription_auto_renewal)
                }
            }
        }


        // A non-blank AdFlagsSecondary.trialPrice, not the weekly-trial lookup above, decides the
        // initial switch state. This block runs after that lookup and overwrites the heading and
        // labels it set.
        val isFirstTimeUser = AdFlagsSecondary.trialPrice.isNotBlank()
        if (isFirstTimeUser) {
            // The switch is checked before its listener is attached below, so the listener does
            // not fire for this initial state.
            binding.switchFreeTrail.isChecked = true
            binding.switchFreeTrail.thumbTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(),
                R.color.colorOnThumb
            ))
            binding.switchFreeTrail.trackTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(),
                R.color.colorOnTrack
            ))
            context?.let { ctx ->
                val part1 = ctx.getString(R.string.premium_offer_part_selected)
                val part2 = ctx.getString(R.string.premium_offer_trial)
                ctx.createDeviceProtectedStorageContext().getSharedPreferences("billing_preferences", Context.MODE_PRIVATE)
                // Despite its name, freeTrialDays holds the weekly price string, or an empty
                // string when no price info exists.
                val freeTrialDays = BillingUtils.getPriceInfo("weekly", null)?.price ?: ""
                val part3 = ctx.getString(R.string.premium_offer_price)
                val part4 = ctx.getString(R.string.heading_part2)
                val str = "$part1 $part2 $freeTrialDays $part3 $part4"
                binding.tvMainHeading.text = str
            }
            binding.tvFreeTrial.text = getString(R.string.free_trial_enabled)
            binding.trialEnabledTv.launchVis()
            binding.noPaymentTv.launchVis()
            binding.cancelAnyTimeText.launchGone()
            binding.btnGoPro.text = getString(R.string.continue_for_freeee)
            binding.textView13.text = getString(R.string.no_payment_now)
        } else {
            // Hides the switch row even if the weekly-trial lookup above made it visible.
            binding.switchComptLinearLayout.visibility = View.GONE
            context?.let { ctx ->
                val part1 = ctx.getString(R.string.premium_offer_part_unselected)
                ctx.createDeviceProtectedStorageContext().getSharedPreferences("billing_preferences", Context.MODE_PRIVATE)
                val price1 = BillingUtils.getPriceInfo("weekly", null)?.price ?: ""
                val part2 = ctx.getString(R.string.premium_offer_part2)
                val part3 = ctx.getString(R.string.heading_part2)
                val str = "$part1\n$price1 $part2 $part3"
                binding.tvMainHeading.text = str
            }
            binding.trialEnabledTv.launchGone()
            binding.noPaymentTv.launchGone()
            binding.cancelAnyTimeText.launchVis()
            binding.btnGoPro.text = getString(R.string.continue_)
            binding.textView13.text = getString(R.string.subscription_auto_renewal)
        }

        // Mirrors the two initial branches above, so toggling gives the same texts as the first
        // display. A missing price becomes an empty string here.
        binding.switchFreeTrail.setOnCheckedChangeListener { _, isChecked ->

            if (isChecked) {

                context?.let { ctx ->
                    val part1 = ctx.getString(R.string.premium_offer_part_selected)
                    val part2 = ctx.getString(R.string.premium_offer_trial)
                    val freeTrialDays = BillingUtils.getPriceInfo("weekly", null)?.price ?: ""
                    val part3 = ctx.getString(R.string.premium_offer_price)
                    val part4 = ctx.getString(R.string.heading_part2)
                    val str = "$part1 $part2 $freeTrialDays $part3 $part4"
                    binding.tvMainHeading.text = str
                }
                binding.tvFreeTrial.text = getString(R.string.free_trial_enabled)
                binding.trialEnabledTv.launchVis()
                binding.noPaymentTv.launchVis()
                binding.cancelAnyTimeText.launchGone()
                binding.btnGoPro.text = getString(R.string.continue_for_freeee)
                binding.textView13.text = getString(R.string.no_payment_now)
            } else {

                context?.let { ctx ->
                    val part1 = ctx.getString(R.string.premium_offer_part_unselected)
                    val price1 = BillingUtils.getPriceInfo("weekly", null)?.price ?: ""
                    val part2 = ctx.getString(R.string.premium_offer_part2)
                    val part3 = ctx.getString(R.string.heading_part2)
                    val str = "$part1\n$price1 $part2 $part3"
                    binding.tvMainHeading.text = str
                }
                binding.tvFreeTrial.text = getString(R.string.freeTrialDisabled)
                binding.trialEnabledTv.launchGone()
                binding.noPaymentTv.launchGone()
                binding.cancelAnyTimeText.launchVis()
                binding.btnGoPro.text = getString(R.string.continue_)
                binding.textView13.text = getString(R.string.subscription_auto_renewal)
            }
        }

        // The target tab passed to plsCall follows AdFlagsSecondary.trialPrice, not the switch
        // position. plsStart then runs on the context if one exists.
        binding.btnGoPro.setOnClickListener {
            if (AdFlagsSecondary.trialPrice.isNotBlank()) {
                plsCall(targetTab = true)
                context?.plsStart()

            } else {
                plsCall(targetTab = false)
                context?.plsStart()
            }
        }

        // imageView6 starts the same flow as the continue button.
        binding.imageView6.setOnClickListener {

            if (AdFlagsSecondary.trialPrice.isNotBlank()) {
                plsCall(targetTab = true)
                context?.plsStart()
            } else {
                plsCall(targetTab = false)
                context?.plsStart()
            }

        }


        // viewLifecycleOwner throws when there is no view, so the check on this.view guards that
        // call.
        val lifecycleOwner: LifecycleOwner? = if (this.view != null) viewLifecycleOwner else null
        lifecycleOwner?.let { owner ->
            activity?.onBackPressedDispatcher?.addCallback(owner, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Swallows the system back press
                }
            })
        }


        refreshPremiumState()

        // Scales the button between 100% and 110%. Each one-second leg reverses forever, so one
        // full pulse takes two seconds.
        val scaleX = ObjectAnimator.ofFloat(binding.btnGoPro, "scaleX", 1f, 1.1f).apply {
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            duration = 1000
            interpolator = AccelerateDecelerateInterpolator()
        }

        val scaleY = ObjectAnimator.ofFloat(binding.btnGoPro, "scaleY", 1f, 1.1f).apply {
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            duration = 1000
            interpolator = AccelerateDecelerateInterpolator()
        }

        // Both animators start in the same pass with equal settings, so width and height scale in
        // step.
        scaleX.start()
        scaleY.start()


        context?.let { ctx ->
            val partA = SpannableString(getString(R.string.payment_info_part_a))
            val partB = SpannableString(getString(R.string.payment_info_part_b))
            val partC = SpannableString(getString(R.string.payment_info_part_c))
            // The link span covers all of partB. The builder joins the three parts with single
            // spaces.
            partB.setSpan(PrivacyLinkSpan(this, ctx), 0, partB.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            SpannableStringBuilder().apply {
                append(partA)
                append(" ")
                append(partB)
                append(" ")
                append(partC)
            }

        }



    }


    /**
     * On first display this follows the call at the end of onViewCreated, so refreshPremiumState
     * runs twice.
     */
    override fun onResume() {
        super.onResume()
        refreshPremiumState()
    }

    /**
     * On run 1 the back press navigates up when animationStarted is set and uses handleBackPress
     * otherwise. On run 2 or later it uses handleBackPress when animationStarted is set and goBack
     * otherwise. A counter of 0 or below matches no branch, so no handler is registered by this
     * method.
     */
    fun refreshPremiumState() {
        when (SplashFragment.appRunCounter) {
            1 -> {
                if (SplashFragment.animationStarted) {
                    configureBackPress {
                        findNavController().navigateUp()
                    }
                } else {
                    configureBackPress {
                        handleBackPress()

                    }
                }
            }

            in 2..Int.MAX_VALUE -> {
                if (SplashFragment.animationStarted) {
                    configureBackPress {
                        handleBackPress()
                    }
                } else {
                    configureBackPress {
                        goBack()
                    }
                }
            }
        }
        BackPressFlag.enabled = true
        Log.i("back_press_checker", "inside PremiumScreen onResume")
        Log.i("tagForPremium", "inside onResume ${AdFlagsMain.enabled} && ${AdFlagsSecondary.enabled}")
        // The purchase runs in lifecycleScope, so it is cancelled when the fragment is destroyed.
        // Because this method runs on every resume, a new purchase is launched each time both
        // flags are set.
        if (AdFlagsMain.enabled && AdFlagsSecondary.enabled) {
            lifecycleScope.launch {
                ProductFactory.purchase(
                    requireActivity(),
                    "weekly"
                )
            }
        }

    }

    /**
     * When animationStarted is set, this navigates the same way as goBack. Otherwise it pops the
     * back stack instead of navigating up.
     */
    fun handleBackPress() {
        try {
            if (SplashFragment.animationStarted) {
                when (AdConfig.mode) {
                    0 -> {
                        val mainOptions = navOptions {
                            popUpTo(R.id.newFreeTrial) { inclusive = true }
                        }
                        findNavController().navigate(R.id.homeFragment, null, mainOptions)
                    }

                    1 -> {
                        val mainOptions =
                            navOptions { popUpTo(R.id.newFreeTrial) { inclusive = true } }
                        findNavController().navigate(R.id.featureFragments, null, mainOptions)
                    }

                    else -> {
                        val mainOptions =
                            navOptions { popUpTo(R.id.newFreeTrial) { inclusive = true } }
                        findNavController().navigate(R.id.homeFragment, null, mainOptions)
                    }
                }
            } else {
                Log.d("backPressFunc123", "backPressFunc: called")

                // popBackStack returns false when there is nothing to pop, and that result is not
                // checked here.
                findNavController().popBackStack()
            }

        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logError(e.localizedMessage)
        }

    }
}
