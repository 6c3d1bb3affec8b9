/*
 * Shows the premium plan picker. Three plan cards act as a single-choice group, and the chosen
 * plan is kept in defaultPlan. The continue button passes that plan index to
 * getActivityProductDetail. AppFlags.activityOnBackStack_SI is set true in onCreate and false in
 * onDestroy. The screen closes through the cross or later buttons, or on its own once
 * PremiumState.purchased emits true.
 */
package com.quaverel.pdfscanner.presentation.activity

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.ActivityPremiumBinding
import dagger.hilt.android.AndroidEntryPoint
import unnamed.AppFlags
import unnamed.PremiumState
import unnamed.clickWithScaleAnimation

@AndroidEntryPoint
class Premium : Hilt_Premium() {

    lateinit var myFirebaseAnalytics: FirebaseAnalytics
    private val binding by lazy { ActivityPremiumBinding.inflate(layoutInflater) }
    /**
     * This is the plan index sent on continue: 0 yearly, 1 monthly, 2 lifetime, as set by the
     * click handlers below. It starts at 2, but no card is marked selected until one is tapped.
     */
    private var defaultPlan = 2

    companion object {
        const val INITIAL_PLAN = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        AppFlags.activityOnBackStack_SI = true

        try {
            // An event is logged only if the field already holds an instance. Otherwise this pass
            // just assigns it, so no screen view is recorded. Any exception is swallowed.
            if (::myFirebaseAnalytics.isInitialized) {
                myFirebaseAnalytics.logEvent(
                    FirebaseAnalytics.Event.SCREEN_VIEW,
                    Bundle().apply {
                        putString(FirebaseAnalytics.Param.SCREEN_NAME, "premium_activity")
                    })
            } else {
                myFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
            }
        } catch (_: Exception) {
        }


        binding.freeTrialTV.text = ""
        binding.freeTrialDescription.text = ""
        binding.priceTV.text = ""


        // Each card clears the other two, so after any tap exactly one card shows as selected,
        // matching defaultPlan.
        binding.MonthlyCons.clickWithScaleAnimation {
            defaultPlan = 1
            binding.MonthlyCons.isSelected = true
            binding.yearlyCons.isSelected = false
            binding.lifetimeCons.isSelected = false
        }
        binding.yearlyCons.clickWithScaleAnimation {
            defaultPlan = 0
            binding.MonthlyCons.isSelected = false
            binding.yearlyCons.isSelected = true
            binding.lifetimeCons.isSelected = false
        }
        binding.lifetimeCons.clickWithScaleAnimation {
            defaultPlan = 2
            binding.MonthlyCons.isSelected = false
            binding.yearlyCons.isSelected = false
            binding.lifetimeCons.isSelected = true
        }

        binding.crossPremium.clickWithScaleAnimation { finish() }
        binding.mayBeLater.clickWithScaleAnimation { finish() }

        binding.continueBtn.clickWithScaleAnimation {
            this@Premium.getActivityProductDetail(defaultPlan)
        }

        // The observer is tied to this activity's lifecycle. A false or null value leaves the
        // screen open.
        PremiumState.purchased.observe(this) { purchased ->
            if (purchased == true) {
                finish()
            }
        }
    }

    override fun onDestroy() {
        AppFlags.activityOnBackStack_SI = false
        super.onDestroy()
    }
}
