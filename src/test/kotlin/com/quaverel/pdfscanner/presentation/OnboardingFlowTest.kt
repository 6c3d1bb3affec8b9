/*
 * Robolectric tests of the first-run flow in MainActivity. The flow runs from the splash to
 * language choice, then to the feature pager or the weekly offer as remote-config variants decide,
 * plus the use-case screen and the language entry in settings. Each test resets the database
 * singleton and the stored native ad, then launches from the launcher intent. Remote-config test
 * values are set before start is tapped. Views are tapped by id, and each tap is followed by 3 s
 * of fake time. Results are read from the current destination, views, preferences, the default
 * locale, FirebaseAnalytics log lines and started intents.
 */
package com.quaverel.pdfscanner.presentation

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import com.airbnb.lottie.LottieAnimationView
import com.android.billingclient.api.BillingClient
import com.google.android.gms.ads.MobileAds
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.quaverel.pdfscanner.presentation.activity.MainActivity
import com.quaverel.pdfscanner.presentation.fragments.OnBoardingFragment
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import unnamed.FavAndRecentDatabase
import unnamed.NativeAdPreloader
import unnamed.NativeAdStore
import unnamed.PremiumState

@RunWith(RobolectricTestRunner::class)
class OnboardingFlowTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private lateinit var activity: MainActivity

    @Before
    fun fresh() {
        // the database singleton would keep the previous test's files
        FavAndRecentDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // A stored native ad adds a page to the feature pager, so one left from another test would
        // change the page count.
        NativeAdStore.nativeAd = null
    }

    /** Starts the launcher activity the way the launcher does. */
    private fun launch() {
        // Resolves the package's single launcher activity. single() fails if there are none or
        // several, and MainActivity starts with that component.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo
        activity = Robolectric.buildActivity(MainActivity::class.java, intent.setClassName(app, info.name)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * 3 s of fake time lets delayed callbacks started by a tap run, not only immediate ones.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    private fun destination() =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController.currentDestination?.id
    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun tap(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    /** First run: splash → language; the remote-config values stand for a fetched config. */
    private fun toLanguage(vararg config: Pair<String, String>) {
        launch()
        // Set after launch but before start is tapped, so the routing that follows sees them.
        config.forEach { FirebaseRemoteConfig.getInstance().setTestValue(it.first, it.second) }
        tap(R.id.start)
        assertEquals(R.id.languageFragment, destination())
    }

    @Test
    fun firstRunGoesFromSplashToLanguage() {
        toLanguage()
        // With nothing chosen, the current-language radio shows English, above a list of six
        // languages.
        assertEquals("English", view<RadioButton>(R.id.current_radio).text.toString())
        assertEquals(6, view<RecyclerView>(R.id.language_rec).adapter!!.itemCount)
    }

    @Test
    fun choosingALanguageAppliesItAndRoutesByTheVariant() {
        toLanguage("language_variant" to "1")
        // Position 2 of the list is the language whose code is es, as the assertions below show.
        // Picking it unchecks the current-language radio.
        view<RecyclerView>(R.id.language_rec).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        idle()
        assertFalse(view<RadioButton>(R.id.current_radio).isChecked)
        tap(R.id.next)
        assertEquals("es", Locale.getDefault().language)
        assertEquals("es", app.getSharedPreferences("LanguagePrefs", Context.MODE_PRIVATE).getString("selected_language", null))
        // Spanish keeps a left-to-right layout.
        assertEquals(View.LAYOUT_DIRECTION_LTR, activity.window.decorView.layoutDirection)
        // Variant 1 leads from language to the weekly offer.
        assertEquals(R.id.newFreeTrial, destination())
    }

    @Test
    fun variantZeroWithHomeVariantOneOpensTheFeaturePagerAndItsButtonsMove() {
        toLanguage("language_variant" to "0", "home_variant" to "1")
        tap(R.id.next)
        // Variant 0 with home variant 1 leads to the three-page feature pager.
        assertEquals(R.id.featureFragments, destination())
        val pager = view<ViewPager2>(R.id.viewPager)
        val next = view<View>(R.id.nextBtn)
        val previous = view<View>(R.id.previousBtn)
        assertEquals(3, pager.adapter!!.itemCount)
        // Each triple is the page, next visibility and previous visibility. Previous is hidden on
        // the first page, and both are hidden on the last.
        assertEquals(listOf(0, View.VISIBLE, View.GONE), listOf(pager.currentItem, next.visibility, previous.visibility))
        assertTrue(pager.findViewById<LottieAnimationView>(R.id.animationView).composition != null)
        tap(R.id.nextBtn)
        assertEquals(listOf(1, View.VISIBLE, View.VISIBLE), listOf(pager.currentItem, next.visibility, previous.visibility))
        // Analytics events are read back from the log under the FirebaseAnalytics tag.
        val events = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        assertTrue(events.containsAll(listOf("feature_screen_1_display", "feature_screen_1_next_click", "feature_screen_2_display")))
        tap(R.id.previousBtn)
        assertEquals(listOf(0, View.VISIBLE, View.GONE), listOf(pager.currentItem, next.visibility, previous.visibility))
        tap(R.id.nextBtn)
        tap(R.id.nextBtn)
        assertEquals(listOf(2, View.GONE, View.GONE), listOf(pager.currentItem, next.visibility, previous.visibility))
        // the last page goes on to home (its destination joins the graph with the home screens)
        val nav = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        // Whether homeFragment is in this graph decides the check. If present, next must reach it.
        // If not, the navigation must fail with an error naming the home id.
        if (nav.graph.findNode(R.id.homeFragment) != null) {
            tap(R.id.nextBtn)
            assertEquals(R.id.homeFragment, destination())
        } else {
            val e = runCatching { next.performClick() }.exceptionOrNull()
            assertTrue(e?.message.orEmpty().contains(app.resources.getResourceName(R.id.homeFragment)))
        }
    }

    @Test
    fun aStoredFullScreenAdIsThePagerPageThatNextMovesPast() {
        toLanguage("language_variant" to "0", "home_variant" to "1")
        MobileAds.serveNextAd("Full screen")
        // Preloaded before the pager is built, so the pager has a fourth page.
        NativeAdPreloader(activity).load("full_screen_native", { }, { }, { }, false)
        tap(R.id.next)
        assertEquals(R.id.featureFragments, destination())
        val pager = view<ViewPager2>(R.id.viewPager)
        assertEquals(4, pager.adapter!!.itemCount)
        tap(R.id.nextBtn)
        tap(R.id.nextBtn)
        // The ad is page 2, reached after the two feature pages.
        assertEquals(2, pager.currentItem)
        assertEquals("Full screen", pager.findViewById<TextView>(R.id.ad_headline).text.toString())
        tap(R.id.nextBtn)
        // On the last page next is hidden. Leaving the ad page logs its own next-click event.
        assertEquals(listOf(3, View.GONE), listOf(pager.currentItem, view<View>(R.id.nextBtn).visibility))
        assertTrue("full_screen_native_1_next_click" in ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg })
    }

    @Test
    fun featurePageOneShowsTheAdPreloadedAtTheSplash() {
        // Gives the active network the internet capability, so code that checks connectivity sees
        // the device as online.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val internet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
        // Both keys are set before launch, unlike toLanguage's values.
        listOf("native_ad_mode", "feature1_mode").forEach { FirebaseRemoteConfig.getInstance().setTestValue(it, "1") }
        // the splash interstitial takes the first served ad, page one's preload the second
        listOf("Splash", "One").forEach(MobileAds::serveNextAd)
        toLanguage("language_variant" to "0", "home_variant" to "1")
        tap(R.id.next)
        assertEquals(R.id.featureFragments, destination())
        // Page one must show the second queued headline.
        assertTrue("One" in texts(view<ViewPager2>(R.id.viewPager)))
    }

    /**
     * Collects every TextView's text depth-first, so a headline is found at any depth.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun weeklyOfferShowsTheStorePriceAndStaysUnpaid() {
        // Only the base weekly plan exists. The offer shows its price followed by per week.
        BillingClient.setTestProduct("weekly", BillingClient.ProductType.SUBS, null, "$2.99")
        toLanguage("language_variant" to "1")
        tap(R.id.next)
        assertEquals(R.id.newFreeTrial, destination())
        assertEquals("$2.99 per week", view<TextView>(R.id.priceText).text.toString())
        assertEquals(app.getString(R.string.continue_), view<TextView>(R.id.btnGoPro).text.toString())
        // Tapping the buy button completes no purchase, so the user stays not premium and on the
        // offer screen.
        tap(R.id.btnGoPro)
        assertFalse(PremiumState.isPremium)
        assertEquals(R.id.newFreeTrial, destination())
    }

    @Test
    fun backWithoutAChoiceGoesOnAndBackFromTheOfferReturns() {
        toLanguage("language_variant" to "1")
        // Back from language with nothing chosen moves forward to the offer. Back from the offer
        // returns to language, and the locale stays English.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(R.id.newFreeTrial, destination())
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(R.id.languageFragment, destination())
        assertEquals(Locale.ENGLISH.language, Locale.getDefault().language)
    }

    @Test
    fun languageFromSettingsRestartsTheAppAndBackReturnsToSettings() {
        toLanguage()
        tap(R.id.next)
        // Selecting settings in the bottom navigation. Tapping textView878 there opens the
        // language screen, and back returns to settings.
        view<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.settingFragment
        idle()
        tap(R.id.textView878)
        assertEquals(R.id.languageFragment, destination())
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(R.id.settingFragment, destination())
        tap(R.id.textView878)
        view<RecyclerView>(R.id.language_rec).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        tap(R.id.next)
        // Choosing a language from settings restarts MainActivity in a new, cleared task and
        // finishes the current activity.
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
        assertTrue(activity.isFinishing)
    }

    /** The use-case screen has no route in the graph: it is shown in MainActivity directly. */
    private fun onBoarding(): OnBoardingFragment {
        launch()
        val fragment = OnBoardingFragment()
        // Added over the content root directly, so no navigation takes place.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        return fragment
    }

    @Test
    fun firstBackWarnsAndTheExitWindowCloses() {
        val fragment = onBoarding()
        // The first back shows the press-again toast and sets backPressed. After 3 s of fake time
        // the flag is cleared again, so the exit window is shorter than that.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(app.getString(R.string.clickback), ShadowToast.getTextOfLatestToast())
        assertTrue(fragment.backPressed)
        idle()
        assertFalse(fragment.backPressed)
    }

    @Test
    fun useCaseRowsToggle() {
        val fragment = onBoarding()
        val root = fragment.requireView()
        // Tapping a row toggles its checkbox. Its label is added to items, or removed from it, in
        // tap order.
        root.findViewById<View>(R.id.constraintNotes).performClick()
        root.findViewById<View>(R.id.constraintPhotos).performClick()
        assertTrue(root.findViewById<CheckBox>(R.id.checkBoxNotes).isChecked)
        assertEquals(listOf("Notes", "Photos"), fragment.items)
        root.findViewById<View>(R.id.constraintNotes).performClick()
        assertFalse(root.findViewById<CheckBox>(R.id.checkBoxNotes).isChecked)
        assertEquals(listOf("Photos"), fragment.items)
    }
}
