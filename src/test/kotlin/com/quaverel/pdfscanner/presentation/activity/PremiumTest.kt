/*
 * Checks the Premium paywall under Robolectric: the plan tiles, the continue and close buttons,
 * and the route from MainActivity's start button to the paywall and on to the home screen. JUnit
 * makes a new test instance for each method, so the field initialisers build, start and resume a
 * fresh Premium activity for every test, including the one that also builds its own. The state
 * checked across calls is the static AppFlags.activityOnBackStack_SI and PremiumState.isPremium.
 * After each click the main looper is run, so work the click posts has finished before the
 * assertions read the views.
 */
package com.quaverel.pdfscanner.presentation.activity

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.BillingClient
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
    /**
     * setup() moves the activity through create, start and resume before any test body runs.
     */
    private val controller = Robolectric.buildActivity(Premium::class.java).setup()
    private val activity = controller.get()

    /**
     * After the click, the main looper's clock moves on two seconds, so delayed callbacks posted
     * by the click run before the caller asserts.
     */
    private fun tap(id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    /**
     * Gives the ids of the plan tiles whose selected state is set, in tile order. One plan at a
     * time therefore shows as a one-element list.
     */
    private fun selected() = listOf(R.id.MonthlyCons, R.id.yearlyCons, R.id.lifetimeCons).filter { activity.findViewById<View>(it).isSelected }

    @Test
    fun tilesSelectOnePlanAtATime() {
        // Setting up the activity is expected to raise this flag; closeFinishesAndClearsFlag
        // checks that it drops again on destroy.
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
        // Registers a monthly subscription product with a price on the test BillingClient, passing
        // null as given. idle() then runs whatever the registration posted to the main thread
        // before the tile is tapped.
        BillingClient.setTestProduct("monthly", BillingClient.ProductType.SUBS, null, "$4.99")
        shadowOf(Looper.getMainLooper()).idle()
        tap(R.id.MonthlyCons)
        tap(R.id.continueBtn)
        // With no purchase completed, continue must leave the premium state false and keep the
        // screen open.
        assertFalse(PremiumState.isPremium)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun afterTheSplashPaywallClosesTheAppGoesOnNotBackToTheSplash() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // commit() writes synchronously, so MainActivity reads this run counter and the
        // remote-config value during setup, and the start button then opens the paywall.
        app.getSharedPreferences("MyDocumentScanner", Context.MODE_PRIVATE).edit().putInt("app_run_counter", 2).commit()
        FirebaseRemoteConfig.getInstance().setTestValue("navigation_mode", "2")
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val main = Robolectric.buildActivity(MainActivity::class.java, launcher.setClass(app, MainActivity::class.java)).setup()
        main.get().findViewById<View>(R.id.start).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedActivity takes the first intent MainActivity started since setup, and this
        // intent must target Premium.
        val paywall = shadowOf(main.get()).nextStartedActivity
        assertEquals(Premium::class.java.name, paywall.component?.className)

        // MainActivity is paused and stopped, as when the paywall covers it. Premium is then built
        // from the captured intent itself, so it gets the same extras.
        main.pause().stop()
        val premium = Robolectric.buildActivity(Premium::class.java, paywall).setup()
        premium.get().findViewById<View>(R.id.crossPremium).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(premium.get().isFinishing)
        // Twenty seconds of looper time let delayed navigation in the returning MainActivity
        // finish. It must land on homeFragment without starting another activity.
        main.restart().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        val nav = (main.get().supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        assertEquals(R.id.homeFragment, nav.currentDestination?.id)
        assertNull(shadowOf(main.get()).nextStartedActivity)
    }

    @Test
    fun closeFinishesAndClearsFlag() {
        // Close only finishes the activity. The flag is checked after destroy(), because it is
        // expected to clear only then.
        tap(R.id.crossPremium)
        assertTrue(activity.isFinishing)
        controller.destroy()
        assertFalse(AppFlags.activityOnBackStack_SI)
    }
}
