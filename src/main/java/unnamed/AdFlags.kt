package unnamed

import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.quaverel.pdfscanner.presentation.fragments.SplashFragment

/** Premium state: false unless billing says a purchase was made (BillingUtils sets it). */
object PremiumState {
    /** True once any plan is bought; Premium closes on it. */
    val purchased = MutableLiveData(false)
    /** A one-time (lifetime, ads-removed) purchase. */
    var isPurchased = false
        private set
    /** Any purchase: subscription or one-time. */
    val isPremium get() = purchased.value == true
    /** A purchase was asked for (plsStart); the paywall starts it on resume. */
    var purchaseRequested = false

    internal fun set(subscribed: Boolean, oneTime: Boolean) {
        isPurchased = oneTime
        if (isPremium != (subscribed || oneTime)) purchased.value = subscribed || oneTime
    }
}

/** The premium flags under the names the screens read. */
object AdFlagsMain {
    val isPremium get() = PremiumState.isPremium
    val adsRemoved get() = isPremium
    val isAdDisabled get() = isPremium
    val isAdsDisabled get() = isPremium
    val isPremiumUser get() = isPremium
    val isFullVersion get() = isPremium
    val isAnyAdsShowing get() = isPremium
    val premiumState get() = PremiumState.purchased
    val premiumLiveData get() = PremiumState.purchased
    /** Turns true when the remote config is active (AdConfig.load). */
    val remoteConfigStatus = MutableLiveData(false)
    /** Turns true when a native ad loads. */
    val adLoaded = MutableLiveData(false)
    var enabled
        get() = PremiumState.purchaseRequested
        set(v) { PremiumState.purchaseRequested = v }
}

/** The one-time purchase flags, and the weekly trial price. */
object AdFlagsSecondary {
    val isPurchased get() = PremiumState.isPurchased
    val adsRemoved get() = isPurchased
    val isAdDisabled get() = isPurchased
    val isAdsDisabled get() = isPurchased
    val isSecondaryActive get() = isPurchased
    val isPurchasedFrom get() = isPurchased
    val trialPrice get() = BillingUtils.getPriceInfo("weekly", "weekly-trial")?.price ?: ""
    var enabled by AdFlagsMain::enabled
}

object AdsFlags { val isPremium get() = PremiumState.isPremium }
object AdsState { val isAdsDisabled get() = PremiumState.isPurchased }
object BillingFlags { val isPurchased get() = PremiumState.isPurchased }

/** Ad switches, styles and routing modes: read from Firebase Remote Config (the app's defaults XML). */
object AdConfig {
    private val rc get() = FirebaseRemoteConfig.getInstance()
    private fun int(key: String) = rc.getLong(key).toInt()

    var splashFragment: Fragment? = null

    /** Fetches and activates the config; remoteConfigStatus then turns true and the splash asks consent and preloads its ads. */
    fun load() {
        rc.fetchAndActivate().addOnCompleteListener {
            AdFlagsMain.remoteConfigStatus.value = true
            (splashFragment as? SplashFragment)?.loadAdsAndConsent()
        }
    }

    val nativeInner get() = rc.getBoolean("native_inner_enabled")
    val showNativeAd get() = nativeInner
    val showPdfViewNativeAd get() = nativeInner
    val showNativeProtected get() = nativeInner
    val nativeProtectedEnabled get() = nativeInner
    val isNativeLayoutVisible get() = nativeInner
    val isNativeAllPdfEnabled get() = nativeInner
    val isNativeRecentEnabled get() = nativeInner
    val isSplitNativeAdsOn get() = nativeInner
    val isMergeNativeAdsOn get() = nativeInner
    val settingNativeEnabled get() = nativeInner
    val nativeAdEnabled get() = nativeInner
    val nativeHomeEnabled get() = rc.getBoolean("native_home_enabled")
    val isNativeHomeEnabled get() = nativeHomeEnabled
    val allAds get() = nativeHomeEnabled
    val nativeHomePlacement get() = int("native_home_placement")
    val nativeHomeType get() = nativeHomePlacement
    val recentScreenAd get() = int("recent_screen_ad")
    val nativeAdStyle get() = int("native_ad_style")
    val settingNativeStyle get() = nativeAdStyle
    val featureOneNativeStyle get() = int("feature1_mode")
    val featureTwoVariant get() = int("feature2_mode")
    val featureThreeNativeStyle get() = int("feature3_mode")
    val feature1Mode get() = featureOneNativeStyle
    val feature2Mode get() = featureTwoVariant
    val feature3Mode get() = featureThreeNativeStyle
    val showOnboardingNative get() = rc.getBoolean("onboarding_native_enabled")
    val fullScreenNativeEnabled get() = rc.getBoolean("full_screen_native_enabled")
    val languageNativeEnabled get() = rc.getBoolean("language_native_enabled")
    val languageVariant get() = int("language_variant")
    val homeVariant get() = int("home_variant")
    val mode get() = int("premium_next_mode")
    val navigationMode get() = int("navigation_mode")
    val nativeAdMode get() = int("native_ad_mode")
    val splashNativeMode get() = int("splash_native_mode")
    val splitNativeAdTitle: String get() = rc.getString("split_native_title")
    val mergeNativeAdTitle: String get() = rc.getString("merge_native_title")
    val fadeAnimation get() = rc.getBoolean("fade_animation")
}

/** Home and exit-sheet ad values from the remote config. */
object RemoteValues {
    private val rc get() = FirebaseRemoteConfig.getInstance()
    private var exitPreloaded = false

    val highFloorNative get() = rc.getBoolean("high_floor_native")
    val highEcpmNative get() = rc.getBoolean("high_ecpm_native")
    val exitNativeEnabled get() = rc.getBoolean("exit_native_enabled")
    val exitSheetAdMode get() = rc.getLong("exit_sheet_ad_mode").toInt()
    val exitNativeStyle get() = rc.getLong("exit_native_style").toInt()
    /** Remote switch for the exit-native preload; cleared once it ran. */
    var preloadExitNative
        get() = !exitPreloaded && rc.getBoolean("preload_exit_native")
        set(v) { exitPreloaded = !v }
}

/** The gallery slot switch: the inner native switch. */
object RemoteConfigFlags {
    val nativeGalleryVisible get() = AdConfig.nativeInner
    val nativeGalleryEnabled get() = AdConfig.nativeInner
}
