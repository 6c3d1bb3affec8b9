/*
 * Starts MainActivity the way a launcher does and checks the splash flow: the splash shown first,
 * consent and ad preloads when online, and the folder step reached by a tap or by the countdown.
 * It also checks run counters and launch events, back handling, the saved language and the
 * storage-access checks. Before each test the database singleton is cleared through reflection and
 * the log is emptied, because launch(), rootFolders() and events() read that shared state. Looper
 * time is advanced explicitly to move the countdown along.
 */
package com.quaverel.pdfscanner

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.Button
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentInformation
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.quaverel.pdfscanner.presentation.activity.MainActivity
import com.quaverel.pdfscanner.presentation.fragments.SplashFragment
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import unnamed.ConsentManager
import unnamed.FavAndRecentDatabase
import unnamed.SplashViewModel

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun fresh() {
        // the database singleton would keep the previous test's files
        FavAndRecentDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // events() reads analytics events from the log, so earlier tests' entries are dropped.
        ShadowLog.clear()
    }

    /** Starts the launcher activity the way the launcher does. */
    private fun launch(): MainActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails if the manifest declares no launcher activity or more than one.
        val info = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo
        assertEquals(MainActivity::class.java.name, info.name)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent.setClassName(app, info.name)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun MainActivity.nav() =
        (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    /**
     * Analytics events are read as the messages logged under the "FirebaseAnalytics" tag.
     */
    private fun events() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

    /**
     * Formats each folder row as "folderId,parentId,folderName", for example "0,0,parent". The
     * sequence ends at the first null, when the cursor runs out of rows.
     */
    private fun rootFolders(): List<String> =
        FavAndRecentDatabase.getInstance(app).openHelper.readableDatabase
            .query("SELECT folderId, parentId, folderName FROM FoldersTable").use { c ->
                generateSequence { if (c.moveToNext()) "${c.getInt(0)},${c.getInt(1)},${c.getString(2)}" else null }.toList()
            }

    @Test
    fun launcherShowsTheSplash() {
        val activity = launch()
        assertEquals(R.id.splashFragment2, activity.nav().currentDestination?.id)
        val start = activity.findViewById<Button>(R.id.start)
        assertTrue(start.isShown)
        assertEquals("Start", start.text.toString())
        assertNotNull(activity.findViewById<LottieAnimationView>(R.id.progressBar).composition)
        assertEquals(Color.WHITE, activity.window.statusBarColor)
        // On the splash the ad flag is up; the start-tap test expects it down after the tap.
        assertTrue(MainActivity.isAdShown)
        // the splash's view model comes through the activity's Hilt-style factory, shared with the activity
        assertTrue(ViewModelProvider(activity)[SplashViewModel::class.java].adsReady)
    }

    @Test
    fun onlineTheSplashAsksConsentAndPreloadsTheThreeFeatureNatives() {
        // Gives the active network the internet capability so the app sees itself as online.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val internet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
        // All four remote-config mode keys are set to "1" for this test.
        listOf("native_ad_mode", "feature1_mode", "feature2_mode", "feature3_mode").forEach { FirebaseRemoteConfig.getInstance().setTestValue(it, "1") }
        // the splash interstitial takes the first served ad, the three preloads the others
        listOf("Splash", "One", "Two", "Three").forEach(MobileAds::serveNextAd)
        launch()
        assertEquals(ConsentInformation.ConsentStatus.NOT_REQUIRED, ConsentManager.instance!!.consentInformation.consentStatus)
        // The preloads must take the second, third and fourth served ads in order.
        assertEquals(listOf("One", "Two", "Three"), listOf(SplashFragment.nativeAd1, SplashFragment.nativeAd2, SplashFragment.nativeAd3).map { it?.headline })
    }

    @Test
    fun startTapMakesTheAppFolderAndOneRootFolderRow() {
        val activity = launch()
        activity.findViewById<View>(R.id.start).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The tap creates files/PDF under the app's data directory and one root folder row.
        assertTrue(File(activity.applicationInfo.dataDir, "files/PDF").isDirectory)
        assertEquals(listOf("0,0,parent"), rootFolders())
        assertFalse(MainActivity.isAdShown)
        // the countdown's own call later adds no second root row
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertEquals(listOf("0,0,parent"), rootFolders())
    }

    @Test
    fun countdownLeadsToTheFolderStepWithoutATap() {
        val activity = launch()
        // After one second the countdown has not yet done the folder step; after 15 more seconds
        // it has.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(rootFolders().isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertTrue(File(activity.applicationInfo.dataDir, "files/PDF").isDirectory)
        assertEquals(listOf("0,0,parent"), rootFolders())
    }

    @Test
    fun runCountersAndLaunchEvents() {
        launch()
        val prefs = app.getSharedPreferences("MyDocumentScanner", Context.MODE_PRIVATE)
        // The counter reads 2 after the first launch and 3 after the second, one step per launch.
        assertEquals(2, prefs.getInt("app_run_splash_counter", 0))
        assertTrue(app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getLong("first_launch_time", 0) > 0)
        // All four events are expected on the first launch; after the log is cleared, the second
        // launch must log session_2 and no first_app_start.
        assertTrue(events().containsAll(listOf("session_1", "app_start", "first_app_start", "day_1")))
        ShadowLog.clear()
        launch()
        assertEquals(3, prefs.getInt("app_run_splash_counter", 0))
        assertTrue("session_2" in events())
        assertFalse("first_app_start" in events())
    }

    @Test
    fun backOnTheSplashClosesTheApp() {
        val activity = launch()
        // Back on the splash finishes the activity rather than navigating.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun startsInTheSavedLanguage() {
        // commit() writes synchronously, so the language is stored before the activity reads it on
        // launch.
        app.getSharedPreferences("LanguagePrefs", Context.MODE_PRIVATE).edit().putString("selected_language", "fr").commit()
        val activity = launch()
        assertEquals("fr", activity.resources.configuration.locales[0].language)
    }

    @Test
    fun storageAccessFollowsAllFilesAccess() {
        ShadowEnvironment.addExternalDir("sdcard")
        val activity = launch()
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // Sets the all-files op for this process's uid, which hasStorageAccess is checked against.
        fun allFiles(mode: Int) =
            appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, mode)
        // With the op ignored, access is reported missing; once it is allowed, both checks report
        // access.
        allFiles(AppOpsManager.MODE_IGNORED)
        assertFalse(activity.hasStorageAccess())
        allFiles(AppOpsManager.MODE_ALLOWED)
        assertTrue(activity.hasStorageAccess())
        assertTrue(activity.hasStoragePermission())
    }
}
