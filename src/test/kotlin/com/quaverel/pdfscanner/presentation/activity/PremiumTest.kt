package com.quaverel.pdfscanner.presentation.activity

import android.os.Looper
import android.view.View
import com.android.billingclient.api.BillingClient
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.AppFlags
import unnamed.PremiumState
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    private val controller = Robolectric.buildActivity(Premium::class.java).setup()
    private val activity = controller.get()

    private fun tap(id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    private fun selected() = listOf(R.id.MonthlyCons, R.id.yearlyCons, R.id.lifetimeCons).filter { activity.findViewById<View>(it).isSelected }

    @Test
    fun tilesSelectOnePlanAtATime() {
        assertTrue(AppFlags.activityOnBackStack_SI)
        tap(R.id.MonthlyCons)
        assertEquals(listOf(R.id.MonthlyCons), selected())
        tap(R.id.yearlyCons)
        assertEquals(listOf(R.id.yearlyCons), selected())
        tap(R.id.lifetimeCons)
        assertEquals(listOf(R.id.lifetimeCons), selected())
    }

    @Test
    fun continueAnswersUnpaidAndScreenStays() {
        BillingClient.setTestProduct("monthly", BillingClient.ProductType.SUBS, null, "$4.99")
        shadowOf(Looper.getMainLooper()).idle()
        tap(R.id.MonthlyCons)
        tap(R.id.continueBtn)
        assertFalse(PremiumState.isPremium)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun closeFinishesAndClearsFlag() {
        tap(R.id.crossPremium)
        assertTrue(activity.isFinishing)
        controller.destroy()
        assertFalse(AppFlags.activityOnBackStack_SI)
    }
}
