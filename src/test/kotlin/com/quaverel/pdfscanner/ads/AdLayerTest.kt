/*
 * Robolectric tests of the ad, remote-config and billing layer. Each test drives one piece through
 * the main looper and then asserts on the shared singleton state that piece leaves behind.
 * MobileAds.serveNextAd queues a headline for the next ad request, and a request made without one
 * gets no fill. The tests use this to check the unfilled path first and the filled path second.
 * idle() runs the queued callbacks before each set of assertions. clear() empties the two static
 * ad holders after every test, so no ad or listener carries over into the next test.
 */
package com.quaverel.pdfscanner.ads

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.BillingClient
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.obbetor.iap.billing.helper.billingPrefernces.PurchaseDatabase
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.NativeAdBinding
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.AdCache
import unnamed.AdConfig
import unnamed.AdFlagsMain
import unnamed.AdFlagsSecondary
import unnamed.BillingUtils
import unnamed.NativeAdLoadCallback
import unnamed.NativeAdManager
import unnamed.NativeAdPreloader
import unnamed.NativeAdStore
import unnamed.PremiumState
import unnamed.RemoteValues
import unnamed.plsStart

@RunWith(RobolectricTestRunner::class)
class AdLayerTest {
    /**
     * Fragment that only inflates the native_ad layout. It gives NativeAdBinding a real view tree
     * to bind and gives NativeAdLoadCallback a fragment to go with it.
     */
    class SlotScreen : Fragment(R.layout.native_ad)

    /**
     * Built, started and resumed by setup() when the class is instantiated. JUnit makes a new
     * instance for each test method, so every test gets its own activity.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    /**
     * Runs every task already posted to the main looper. Under Robolectric's paused looper, load
     * callbacks would otherwise still be pending when the assertions execute.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * These static holders outlive the test instance, so a listener or ad left in them would be
     * seen by the next test.
     */
    @After
    fun clear() {
        NativeAdManager.onAdLoaded = null
        NativeAdStore.nativeAd = null
    }

    @Test
    fun remoteConfigDefaultsReachTheAdFlags() {
        val rc = FirebaseRemoteConfig.getInstance()
        // The defaults come from the app's own remote_config XML, so each expected value below is
        // whatever that file declares.
        rc.setDefaultsAsync(R.xml.remote_config)
        AdConfig.load()
        // Drained before asserting, so anything load() posts to the main looper has completed.
        idle()
        assertEquals(true, AdFlagsMain.remoteConfigStatus.value)
        assertTrue(AdConfig.showPdfViewNativeAd && AdConfig.isSplitNativeAdsOn && AdConfig.nativeHomeEnabled)
        assertEquals(2, RemoteValues.exitSheetAdMode)
        assertEquals("Advertisement", AdConfig.mergeNativeAdTitle)
        // Compared with the raw feature1_mode long instead of a literal, so the check follows
        // whatever default the XML sets. toInt() matches the Int-typed flag.
        assertEquals(rc.getLong("feature1_mode").toInt(), AdConfig.featureOneNativeStyle)
        assertTrue(RemoteValues.preloadExitNative)
        // The property must hold a written value: the read right after setting it to false has to
        // return false.
        RemoteValues.preloadExitNative = false
        assertFalse(RemoteValues.preloadExitNative)
    }

    @Test
    fun nativeSlotKeepsItsPlaceholderWithoutFillAndShowsAServedHeadline() {
        val screen = SlotScreen()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, screen).commitNow()
        val slot = NativeAdBinding.bind(screen.requireView())
        // Installed as the manager's static listener before loading, so whatever loadNativeAd
        // produces is rendered into this slot. clear() removes it afterwards.
        NativeAdManager.onAdLoaded = NativeAdLoadCallback(slot, screen, activity, 14)

        // No headline is queued yet, so this request gets no fill.
        NativeAdManager.loadNativeAd(activity, activity.getString(R.string.native_inner), "")
        idle()
        // With no fill, the manager must leave its loading state and hold no ad. The placeholder
        // stays visible and the ad container stays empty.
        assertFalse(NativeAdManager.isLoading)
        assertNull(NativeAdManager.nativeAd)
        assertEquals(View.VISIBLE, slot.root.findViewById<View>(R.id.loadingAd).visibility)
        assertEquals(0, slot.admobNativeContainer.childCount)

        // Queues a headline so that the second identical request is filled.
        MobileAds.serveNextAd("Scan faster")
        NativeAdManager.loadNativeAd(activity, activity.getString(R.string.native_inner), "")
        idle()
        // The filled ad hides the placeholder, and its headline can be found anywhere in the
        // container's view tree through texts().
        assertEquals(View.GONE, slot.root.findViewById<View>(R.id.loadingAd).visibility)
        assertTrue(texts(slot.admobNativeContainer).contains("Scan faster"))
        // nativeAd is still null after a fill: the ad reaches the slot without being kept on the
        // manager.
        assertNull(NativeAdManager.nativeAd)
    }

    @Test
    fun preloadReportsThroughTheNativeListener() {
        val events = mutableListOf<String>()
        val preloader = NativeAdPreloader(activity)
        // The arguments are the unit id, then the failure, loaded and ad callbacks, then a false
        // flag. The events list records which callbacks fired and in what order.
        preloader.load("unit", { events += "failed" }, { events += "loaded" }, { events += "ad ${it.headline}" }, false)
        idle()
        // Unfilled: only the failure callback runs, and nothing is cached.
        assertEquals(listOf("failed"), events)
        assertNull(AdCache.fullScreenNativeAd)

        MobileAds.serveNextAd("Full screen")
        preloader.load("unit", { events += "failed" }, { events += "loaded" }, { events += "ad ${it.headline}" }, false)
        idle()
        // Filled: loaded fires before the ad callback receives the ad. The ad is stored in AdCache
        // with a paid-event listener attached.
        assertEquals(listOf("failed", "loaded", "ad Full screen"), events)
        assertTrue(AdCache.fullScreenNativeAd?.onPaidEventListener != null)
    }

    @Test
    fun splashAndRectListenersTakeLoadsImpressionsAndFailures() {
        // Builds a native request with the given listener, and the request puts its ad into
        // NativeAdStore.
        fun native(listener: AdListener) = AdLoader.Builder(activity, "unit")
            .forNativeAd { NativeAdStore.nativeAd = it }.withAdListener(listener).build().loadAd(AdRequest.Builder().build())
        // Each listener gets a filled load, then binding to a NativeAdView, then a second load
        // with nothing queued. Together these reach its load, impression and failure paths.
        for (listener in listOf(SplashNativeAdListener2(), SplashNativeAdListener4())) {
            MobileAds.serveNextAd("Splash")
            native(listener)
            idle()
            // A paid-event listener must be on the stored ad once the filled load has completed.
            assertTrue(NativeAdStore.nativeAd?.onPaidEventListener != null)
            NativeAdView(activity).setNativeAd(NativeAdStore.nativeAd!!)
            native(listener)
            idle()
        }
        // listener 4 cleared the store on the impression
        assertNull(NativeAdStore.nativeAd)

        // The rect listener is attached before loading. The first load is filled with Rect. The
        // second load is unfilled and only has to run without throwing.
        val banner = AdView(activity).apply { adListener = BannerRectLoadRectBannerAdListener() }
        MobileAds.serveNextAd("Rect")
        banner.loadAd(AdRequest.Builder().build())
        idle()
        assertEquals(listOf("Rect"), texts(banner))
        banner.loadAd(AdRequest.Builder().build())
        idle()
    }

    @Test
    fun purchaseAttemptAnswersUnpaidAndPremiumStaysOff() {
        // Two offers of the same weekly subscription: the base plan at 2.99 and a weekly-trial
        // offer at 0.00. They are read back below as the price and the trial price.
        BillingClient.setTestProduct("weekly", BillingClient.ProductType.SUBS, null, "$2.99")
        BillingClient.setTestProduct("weekly", BillingClient.ProductType.SUBS, "weekly-trial", "$0.00")
        BillingUtils.connect(activity)
        // The connection and product queries are answered through the main looper, so prices can
        // only be read after idle().
        idle()
        assertEquals("$2.99", BillingUtils.getPriceInfo("weekly", null)?.price)
        assertEquals("$0.00", AdFlagsSecondary.trialPrice)

        // Starts a purchase that is never paid. Every premium flag must stay off, and nothing may
        // be written to the purchase table.
        activity.plsStart()
        idle()
        assertFalse(PremiumState.isPremium || AdFlagsMain.isPremium || AdFlagsSecondary.isPurchased)
        assertEquals(false, PremiumState.purchased.value)
        assertFalse(AdFlagsMain.enabled)
        // INSTANCE must exist by this point, and its purchase table must hold no rows.
        assertTrue(PurchaseDatabase.INSTANCE!!.purchaseDao().getAll().isEmpty())
    }

    /**
     * Collects every TextView's text depth-first in child order, so a headline can be found at any
     * depth. Views that are neither TextView nor ViewGroup add nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
