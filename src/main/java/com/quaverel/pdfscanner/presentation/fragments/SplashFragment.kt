/*
 * Runs the launch screen. It checks its layout, counts launches in shared preferences for
 * analytics, and starts loading the ad config, interstitial, native ad and remote config. A
 * main-thread Handler then ticks a progress bar and calls createFolderAndNavigate once the bar
 * reaches its max. The Start button and that timer both lead to createFolderAndNavigate, which
 * creates the PDF folder and a "parent" folder row. It then routes to the language, home, feature,
 * trial or premium screen by the run counter and AdConfig modes. Companion flags are shared with
 * other screens, some reset at each view creation, and onPause/onResume stop and restart the
 * ticking.
 */
package com.quaverel.pdfscanner.presentation.fragments

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.edit
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentRequestParameters
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.quaverel.pdfscanner.constant.Documentfunction
import com.quaverel.pdfscanner.database.FoldersTable
import com.quaverel.pdfscanner.presentation.activity.MainActivity
import com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments.HomeFragment
import com.quaverel.pdfscanner.presentation.fragments.inner_features_fragments.FeatureOneFragment
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import unnamed.AdConfig
import unnamed.AdFlagsMain
import unnamed.AdFlagsSecondary
import unnamed.AdShowHelper
import unnamed.BaseFragment
import unnamed.ConsentManager
import unnamed.FolderDao
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FragmentSplashBinding
import unnamed.InterstitialAdHelper
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.NativeAdBinding
import unnamed.NativeAdLoader
import unnamed.NativeAdManager
import unnamed.NativeAdPreloader
import unnamed.SharedPrefsHolder
import unnamed.SplashViewModel
import unnamed.setOnSafeClickListener
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBindings
import androidx.appcompat.app.AppCompatActivity

/**
 * Uses BaseFragment's postAnalytic, postFragNameAnalytic and configureBackPress helpers; binding
 * is assigned in onCreateView and read by every later lifecycle method, including onPause and
 * onDestroyView.
 */
class SplashFragment : BaseFragment() {

    private val viewModel: SplashViewModel by activityViewModels()
    /**
     * Guards loadAdsAndConsent so the preloads and consent request happen once; onViewCreated sets
     * it back to false, so each new view can request again.
     */
    private var adsRequested = false
    private lateinit var binding: FragmentSplashBinding
    /**
     * Being lateinit, it must be assigned before onViewCreated reads the launch counters from it,
     * or that read throws.
     */
    override lateinit var sharedPrefs: SharedPrefsHolder

    /**
     * createFolderAndNavigate inserts the root "parent" folder row through this DAO.
     */
    @Inject
    lateinit var db: FolderDao
    /**
     * Main-looper handler and the self-reposting tick; both stay null unless the host is
     * MainActivity, and then the pause and resume calls on them do nothing.
     */
    private var handler: Handler? = null
    private var progressRunnable: Runnable? = null
    /**
     * This starting value only holds until onViewCreated replaces it with 50 or 100; onResume
     * compares the bar against it.
     */
    private var progressMax: Int = 18000
    /**
     * Set in onPause; onResume restarts the ticking only when it is true.
     */
    private var paused = false
    /**
     * Bar value captured in onPause and written back in onResume when the bar is still below its
     * max.
     */
    private var savedProgress = 0
    private var retryPending = false

    // =================== LIFECYCLE ===================

    companion object {
        /**
         * Loaded from the "app_run_counter" preference in onViewCreated; 1 sends
         * createFolderAndNavigate to the language screen and also gates the nativeAdMode 1 and 2
         * preloads.
         */
        var appRunCounter = 1
        /**
         * Holds "app_run_splash_counter" as it was before this launch's increment; the value 1
         * adds the first_app_start event.
         */
        var splashRunCounter = 1
        var animationStarted = true
        var adsAllowed = true
        // home
        var isSplashVisible = false
        var isFromSplash = false
        /**
         * Cached native ads, all cleared to null each time the splash view is created.
         */
        var nativeAd1: NativeAd? = null
        var nativeAd2: NativeAd? = null
        var nativeAd3: NativeAd? = null
    }

    /**
     * Checks the layout by hand: each required child is looked up in a fixed order, and missingId
     * always holds the id being checked. So the first absent view is the one named in the
     * NullPointerException. Only when every check passes is binding set and the ConstraintLayout
     * root returned.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_splash, container, false)
        var missingId = R.id.lottieAnimation
        if (ViewBindings.findChildViewById<LottieAnimationView>(view, R.id.lottieAnimation) != null) {
            missingId = R.id.native_ad_container
            val nativeAdView = ViewBindings.findChildViewById<View>(view, R.id.native_ad_container)
            if (nativeAdView != null) {
                val nativeAdBinding = NativeAdBinding.bind(nativeAdView)
                missingId = R.id.progressBar
                // The progressBar id is looked up as a Lottie view; it is the looping animation
                // started in onViewCreated, while progressBarNew is the bar the timer advances.
                val progressBar = ViewBindings.findChildViewById<LottieAnimationView>(view, R.id.progressBar)
                if (progressBar != null) {
                    missingId = R.id.progressBarNew
                    val progressBarNew = ViewBindings.findChildViewById<ProgressBar>(view, R.id.progressBarNew)
                    if (progressBarNew != null) {
                        missingId = R.id.start
                        val start = ViewBindings.findChildViewById<Button>(view, R.id.start)
                        if (start != null) {
                            missingId = R.id.textView
                            if (ViewBindings.findChildViewById<TextView>(view, R.id.textView) != null) {
                                // The cast requires the layout root to be a ConstraintLayout; any
                                // other root type throws ClassCastException.
                                val root = view as ConstraintLayout
                                binding = FragmentSplashBinding.bind(root)
                                return root
                            }
                        }
                    }
                }
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    /**
     * Under a MainActivity host, restores the white window background and zeroes the bottom
     * margins of the Start button and the ad container. requireView still works here because
     * super.onDestroyView runs last. Failures other than cancellation are logged and not thrown,
     * so super.onDestroyView is always reached.
     */
    override fun onDestroyView() {
        try {
            activity?.window?.setBackgroundDrawableResource(R.color.white)
            val mainActivity = activity
            if (mainActivity is MainActivity) {
                val start = binding.start
                val layoutParams = start.layoutParams as ViewGroup.MarginLayoutParams
                // Converting 0 dp gives 0 px at any screen density, so the margin becomes zero.
                layoutParams.bottomMargin = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    0f,
                    mainActivity.resources.displayMetrics
                ).toInt()
                start.layoutParams = layoutParams

                // Modify the margin
                val adContainer = requireView().findViewById<View>(R.id.native_ad_container)
                val adContainerLayoutParams = adContainer.layoutParams as ViewGroup.MarginLayoutParams
                adContainerLayoutParams.bottomMargin = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    0f,
                    (requireContext()).resources.displayMetrics
                ).toInt()
                adContainer.layoutParams = adContainerLayoutParams
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the generic Throwable handler below does not swallow it.
            throw e
        } catch (e: Throwable) {
            InterstitialAdHelper.logError(e.localizedMessage)
        }
        super.onDestroyView()
    }

    /**
     * Stops the tick so the bar neither advances nor navigates while the fragment is off screen,
     * keeping its value for onResume.
     */
    override fun onPause() {
        super.onPause()
        paused = true
        savedProgress = binding.progressBarNew.progress
        progressRunnable?.let { handler?.removeCallbacks(it) }
    }

    override fun onResume() {
        super.onResume()
        if (paused) {
            // A bar below its max gets the saved value back. Ticking restarts after 1 ms either
            // way, so a bar that reached its max before the pause navigates on the next tick
            // (createFolderAndNavigate navigates only while the splash is current).
            if (binding.progressBarNew.progress < progressMax) {
                binding.progressBarNew.progress = savedProgress
            }
            progressRunnable?.let { handler?.postDelayed(it, 1) }
        }
    }

    // =================== SETUP ===================

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Clears the cached native ads and resets screen flags owned by HomeFragment and
        // FeatureOneFragment, so each fresh splash starts from a known state.
        nativeAd1 = null
        nativeAd2 = null
        nativeAd3 = null
        adsRequested = false
        HomeFragment.isResumed = false
        adsAllowed = true
        FeatureOneFragment.screenOneResumed = false
        FeatureOneFragment.screenThreeActive = false

        // ---- Analytics session ----
        splashRunCounter = sharedPrefs.prefs.getInt("app_run_splash_counter", 1)
        // The counter is read with default 1, reported, then stored plus one: a first launch sends
        // session_1 and saves 2, and the next launch sends session_2.
        postAnalytic("session_$splashRunCounter")
        sharedPrefs.prefs.edit { putInt("app_run_splash_counter", splashRunCounter + 1) }

        // ---- Status bar ----
        Documentfunction.changeStatusBarColor(activity, "#FFFFFF")

        // ---- Permissions / ads check ----
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Before Android 11 the ad config loads only if both storage permissions are already
            // granted; from Android 11 on it loads whenever the view model is not yet ready.
            if (ContextCompat.checkSelfPermission((activity as MainActivity).applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission((activity as MainActivity).applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            ) {
                if (activity is MainActivity) {

                    if (!viewModel.adsReady) {
                        viewModel.loadAdsConfig()
                    }
                }
            }
        } else {
            if (!viewModel.adsReady) {
                viewModel.loadAdsConfig()
            }
        }

        // ---- Interstitial Ad ----
        if (!AdFlagsMain.isAdDisabled) {
            // Both disable flags must be false for the splash interstitial to be requested; its
            // completion callback does nothing.
            if (!AdFlagsSecondary.isAdDisabled) {
                activity?.let {
                    AdShowHelper.showInterstitial(R.string.splash_interstitial, it) { }
                }
            }
        }

        // ---- Native Ad ----
        val ctx = binding.root.context
        if (InterstitialAdHelper.isOnline(ctx)) {
            if (!AdFlagsMain.isAdDisabled) {
                if (!AdFlagsSecondary.isAdDisabled) {
                    // Modes 1 and 2 both show the container and load the splash native ad. Mode 0
                    // leaves the container as the layout defines it, and any other value hides it.
                    // Offline, or with either ad flag set, none of these branches runs.
                    when (AdConfig.splashNativeMode) {
                        0 -> Unit
                        2 -> {
                            InterstitialAdHelper.showView(binding.nativeAdContainer.nativeAdContainer)
                            loadSplashNativeAd()
                        }

                        1 -> {
                            InterstitialAdHelper.showView(binding.nativeAdContainer.nativeAdContainer)
                            loadSplashNativeAd()
                        }

                        else -> InterstitialAdHelper.hideView(binding.nativeAdContainer.nativeAdContainer)
                    }
                }
            }
        }

        // ---- Analytics events ----
        postFragNameAnalytic("splash_screen_display")
        postAnalytic("app_start")
        if (splashRunCounter == 1) postAnalytic("first_app_start")
        // The day number counts from the first stored launch time. The first launch stores now and
        // reports 1. A launch 36 hours later gives toDays = 1, so day_2 is sent. With no context
        // the value is null, and the event becomes day_null.
        val usageDay = context?.let {
            val sharedPref = it.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
            val firstLaunch = sharedPref.getLong("first_launch_time", 0L)
            val now = System.currentTimeMillis()

            if (firstLaunch == 0L) {
                sharedPref.edit { putLong("first_launch_time", now) }
                1
            } else {
                (TimeUnit.MILLISECONDS.toDays(now - firstLaunch).toInt() + 1)
            }
        }
        postAnalytic("day_$usageDay")

        if (InterstitialAdHelper.isOnline(requireActivity())) postAnalytic("session_start_with_internet")
        else postAnalytic("session_start_without_internet")

        // ---- Remote config ----
        AdConfig.splashFragment = this
        val configActivity = activity
        if (configActivity != null) {
            val isOnline = InterstitialAdHelper.isOnline(configActivity)
            val onSuccess = { }
            val remoteConfig = FirebaseRemoteConfig.getInstance()
            // A 3-second minimum fetch interval lets almost every launch fetch again. Values come
            // from R.xml.remote_config until a fetch activates. The completion runs onSuccess only
            // if the device was online at setup and the fetch succeeded.
            val settings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3L).build()
            remoteConfig.setConfigSettingsAsync(settings)
            remoteConfig.setDefaultsAsync(R.xml.remote_config)
            remoteConfig.fetchAndActivate()
                .addOnCompleteListener { task -> if (isOnline && task.isSuccessful) onSuccess() }
        }

        // ---- UI setup ----
        try {
            binding.root.setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.white))

            // Read here for the routing and preload checks. Any exception in this block is logged
            // and skips the remaining setup steps inside it.
            appRunCounter = sharedPrefs.prefs.getInt("app_run_counter", 1)
            Log.i("appRunCounter", "splash onViewCreated: $appRunCounter")

            binding.progressBar.apply {
                setAnimation(R.raw.splash_animation)
                playAnimation()
                repeatCount = LottieDrawable.INFINITE
            }
            animationStarted = true
            // Stays true until createFolderAndNavigate sets it back to false.
            MainActivity.isAdShown = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            InterstitialAdHelper.logError(e.localizedMessage)
        }

        // ---- Buttons and back press ----
        binding.start.setOnSafeClickListener { createFolderAndNavigate() }
        // Back on the splash closes the whole activity instead of popping the back stack.
        configureBackPress { requireActivity().finish() }

        // ---- Progressbar logic depending on ads ----
        val mainActivity = activity
        // Without a MainActivity host none of the timer is set up, so only the Start button leads
        // onward.
        if (mainActivity is MainActivity) {
            if (context != null && InterstitialAdHelper.isOnline(mainActivity)) {
                InterstitialAdHelper.showView(binding.nativeAdContainer.root)
            }
            // This local shadows the companion adsAllowed. With ads the bar max is 50 and the step
            // is 50 / 12 = 4 by integer division; without ads the max is 100 and the step is 100.
            val adsAllowed = !AdFlagsSecondary.isAdDisabled && InterstitialAdHelper.isOnline(mainActivity)
            progressMax = if (adsAllowed) 50 else 100
            val incrementStep = progressMax / (if (adsAllowed) 12 else 1)

            binding.progressBarNew.max = progressMax
            handler = Handler(Looper.getMainLooper())
            // Each tick runs one second after the last. With ads the bar reads 4, 8 and so on up
            // to 48 at 12 s, then 52 is clamped by ProgressBar to 50 at 13 s, and the 14th tick
            // navigates. Without ads the bar hits 100 at 1 s and navigation runs at 2 s. The
            // runnable stops reposting once it calls createFolderAndNavigate.
            progressRunnable = Runnable {
                val progressBarNew = binding.progressBarNew
                val current = progressBarNew.progress
                if (current < progressMax) {
                    progressBarNew.progress = current + incrementStep
                    handler?.postDelayed(progressRunnable!!, 1000)
                } else {
                    createFolderAndNavigate()
                }
            }
            handler?.postDelayed(progressRunnable!!, 1000)
        }
    }

    // =================== CONSENT & ADS ===================

    fun loadAdsAndConsent() {
        // Runs once until onViewCreated resets adsRequested. Preloads follow nativeAdMode and the
        // run counter: mode 1 only on run 1, mode 2 on runs 1 and 2, mode 3 whenever the counter
        // is at least 1, other modes never. The onboarding native ad loads only alongside these
        // preloads and only when showOnboardingNative is set.
        if (adsRequested) return
        adsRequested = true
        context?.let {
            if (!AdFlagsMain.isAdDisabled) {
                if (!AdFlagsSecondary.isAdDisabled) {
                    if (InterstitialAdHelper.isOnline(it)) {
                        when (AdConfig.nativeAdMode) {
                            0 -> Unit
                            2 -> if (appRunCounter <= 2) {
                                preloadAllFeatureAds()
                                if (AdConfig.showOnboardingNative) {
                                    // The fragment's context is cast to AppCompatActivity, which
                                    // holds only while the host activity is one.
                                    NativeAdLoader.load(it as AppCompatActivity, it.getString(R.string.native_ob3))
                                }
                            }

                            1 -> if (appRunCounter == 1) {
                                preloadAllFeatureAds()
                                if (AdConfig.showOnboardingNative) {
                                    NativeAdLoader.load(it as AppCompatActivity, it.getString(R.string.native_ob3))
                                }
                            }

                            3 -> if (appRunCounter >= 1) {
                                preloadAllFeatureAds()
                                if (AdConfig.showOnboardingNative) {
                                    NativeAdLoader.load(it as AppCompatActivity, it.getString(R.string.native_ob3))
                                }
                            }
                        }
                    }
                }
            } // if all ads disabled, do nothing
        }

        context?.let { ctx ->
            if (InterstitialAdHelper.isOnline(ctx)) {
                // Double-checked creation of the shared ConsentManager, locking on its companion
                // so only one instance gets stored.
                val consentManager = ConsentManager.instance ?: synchronized(ConsentManager) {
                    ConsentManager.instance ?: ConsentManager(ctx as AppCompatActivity).also { ConsentManager.instance = it }
                }
                // The consent update needs an attached MainActivity host; its success and failure
                // paths both end in the same empty callback.
                if (isAdded) {
                    val consentActivity = activity
                    if (consentActivity is MainActivity) {
                        val onConsentGatheringComplete = { }
                        val debugSettings = ConsentDebugSettings.Builder(consentActivity).build()
                        val parameters = ConsentRequestParameters.Builder()
                            .setConsentDebugSettings(debugSettings).build()
                        consentManager.consentInformation.requestConsentInfoUpdate(
                            consentActivity,
                            parameters,
                            { onConsentGatheringComplete() },
                            { onConsentGatheringComplete() }
                        )
                    }
                }
            }
        }
    }

    fun loadSplashNativeAd() {
        // Returns early when the fragment is detached. Replacing loadCallback with a no-op drops
        // any callback set earlier. A load starts only when the manager reports no ad loaded yet.
        val ctx = context ?: return
        NativeAdManager.loadCallback = null
        NativeAdManager.loadCallback = { }
        if (!NativeAdManager.isLoaded) {
            NativeAdManager.loadAd(ctx, binding.root.context.getString(R.string.splash_native), "")
        }
    }

    // =================== PDF FOLDER ===================

    fun createFolderAndNavigate() {
        (activity as? MainActivity)?.run {
            // Creates dataDir/files/PDF and any missing parents. Every call then inserts a
            // FoldersTable(0, 0, "parent") row; a failing insert is logged, and navigation still
            // proceeds.
            File("${applicationInfo.dataDir}/files/PDF").apply { if (!exists()) mkdirs() }
            val folderData = FoldersTable(0, 0, "parent")
            try {
                this@SplashFragment.db.insert(folderData)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                InterstitialAdHelper.logError(e.localizedMessage)
            }
        }
        // Clears the flag that onViewCreated set to true.
        MainActivity.isAdShown = false
        try {
            // Both the Start button and the timer reach this point. Navigation happens only while
            // the splash is the current destination, so whichever call comes second, after
            // leaving, does nothing.
            if (findNavController().currentBackStackEntry?.destination?.id == R.id.splashFragment2) {
                // The first run always goes to the language screen, marking a PDF as pending and
                // saving afterSplashScreen as false.
                if (appRunCounter == 1) {
                    MainActivity.isPdfPending = true
                    requireContext().getSharedPreferences("MyDocumentScanner", Context.MODE_PRIVATE)
                        .edit { putBoolean("afterSplashScreen", false) }
                    findNavController().navigate(R.id.action_splashFragment2_to_languageFragment, null, null)
                } else {
                    // Later runs route by navigationMode, then by nativeAdMode. nativeAdMode 1
                    // opens the feature screens, 0 opens home, and other values open home with the
                    // pending flag and preference set.
                    when (AdConfig.navigationMode) {
                        0 -> when (AdConfig.nativeAdMode) {
                            1 -> findNavController().navigate(R.id.action_splashFragment2_to_featureFragments, null, null)
                            0 -> findNavController().navigate(R.id.action_splashFragment2_to_homeFragment2, null, null)
                            else -> {
                                MainActivity.isPdfPending = true
                                requireContext().getSharedPreferences("MyDocumentScanner", Context.MODE_PRIVATE)
                                    .edit { putBoolean("afterSplashScreen", false) }
                                findNavController().navigate(R.id.action_splashFragment2_to_homeFragment2, null, null)
                            }
                        }

                        // With both ad flags false this mode stops at the free trial; otherwise it
                        // sets the pending flag and lets nativeAdMode pick the destination.
                        1 -> if (!AdFlagsMain.isAdDisabled && !AdFlagsSecondary.isAdDisabled) {
                            findNavController().navigate(R.id.action_splashFragment2_to_newFreeTrial, null, null)
                        } else {
                            MainActivity.isPdfPending = true
                            requireContext().getSharedPreferences("MyDocumentScanner", Context.MODE_PRIVATE)
                                .edit { putBoolean("afterSplashScreen", false) }

                            when (AdConfig.nativeAdMode) {
                                1 -> findNavController().navigate(R.id.action_splashFragment2_to_featureFragments, null, null)
                                0 -> findNavController().navigate(R.id.action_splashFragment2_to_homeFragment2, null, null)
                                else -> {
                                    MainActivity.isPdfPending = true
                                    requireContext().getSharedPreferences("MyDocumentScanner", Context.MODE_PRIVATE)
                                        .edit { putBoolean("afterSplashScreen", false) }
                                    findNavController().navigate(R.id.action_splashFragment2_to_homeFragment2, null, null)
                                }
                            }
                        }

                        // The paywall is an activity over this one, so the routing below goes on
                        // beneath it: closing it leads onward, never back to the splash.
                        2 -> {
                            if (!AdFlagsMain.isAdDisabled && !AdFlagsSecondary.isAdDisabled) {
                                findNavController().navigate(R.id.action_splashFragment2_to_newPremiumFragment, null, null)
                            } else {
                                MainActivity.isPdfPending = true
                                requireContext().getSharedPreferences("MyDocumentScanner", Context.MODE_PRIVATE)
                                    .edit { putBoolean("afterSplashScreen", false) }
                            }
                            when (AdConfig.nativeAdMode) {
                                1 -> findNavController().navigate(R.id.action_splashFragment2_to_featureFragments, null, null)
                                0 -> findNavController().navigate(R.id.action_splashFragment2_to_homeFragment2, null, null)
                                else -> {
                                    MainActivity.isPdfPending = true
                                    requireContext().getSharedPreferences("MyDocumentScanner", Context.MODE_PRIVATE)
                                        .edit { putBoolean("afterSplashScreen", false) }
                                    findNavController().navigate(R.id.action_splashFragment2_to_homeFragment2, null, null)
                                }
                            }
                        }

                        else -> if (!AdFlagsMain.isAdDisabled && !AdFlagsSecondary.isAdDisabled) {
                            // Reached for any navigationMode other than 0, 1 and 2; with ads
                            // disabled it goes to the feature screens instead of the free trial.
                            findNavController().navigate(R.id.action_splashFragment2_to_newFreeTrial, null, null)
                        } else {
                            MainActivity.isPdfPending = true
                            requireContext().getSharedPreferences("MyDocumentScanner", Context.MODE_PRIVATE)
                                .edit { putBoolean("afterSplashScreen", false) }
                            findNavController().navigate(R.id.action_splashFragment2_to_featureFragments, null, null)
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            InterstitialAdHelper.logError(e.localizedMessage)
        }
    }

    fun preloadAllFeatureAds() {
        // Each feature's native ad is preloaded only when its mode is 1 or 2; any other value
        // skips that feature.
        when (AdConfig.feature1Mode) {
            1, 2 -> preloadFeature1Ad()
        }
        when (AdConfig.feature2Mode) {
            1, 2 -> preloadFeature2Ad()
        }
        when (AdConfig.feature3Mode) {
            1, 2 -> preloadFeature3Ad()
        }
    }

    fun preloadFeature1Ad() {
        // Needs a MainActivity host; the preloader gets the native_ob1 unit, three empty callbacks
        // and false as its last argument.
        activity?.let {
            Log.i("checkPreLoadNative", "preloadFeature1Ad: ")
            if (it is MainActivity) {
                NativeAdPreloader(it).load(
                    binding.root.context.getString(R.string.native_ob1),
                    { },
                    { },
                    { },
                    false
                )
            }

        }
    }

    /**
     * Same pattern as preloadFeature1Ad with native_ob2, except the log line runs before the
     * activity check, so it prints even when detached.
     */
    fun preloadFeature2Ad() {
        Log.i("checkPreLoadNative", "preloadFeature2Ad: ")
        activity?.let {
            if (it is MainActivity) {
                NativeAdPreloader(it).load(
                    binding.root.context.getString(R.string.native_ob2),
                    { },
                    { },
                    { },
                    false
                )
            }

        }
    }

    fun preloadFeature3Ad() {
        Log.i("checkPreLoadNative", "preloadFeature3Ad: ")
        activity?.let {
            if (it is MainActivity) {

                // Uses native_ob3, the same ad unit string that loadAdsAndConsent loads for the
                // onboarding native ad.
                NativeAdPreloader(it).load(
                    binding.root.context.getString(R.string.native_ob3),
                    { },
                    { },
                    { },
                    false
                )
            }

        }
    }

}
