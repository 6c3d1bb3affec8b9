package unnamed

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.quaverel.pdfscanner.ads.NativeAdLoadListener
import com.quaverel.pdfscanner.presentation.fragments.SplashFragment
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R

/** Native templates: 7B small (CTA below, or at the right), 6C medium with media. */
enum class AdPlacement { NATIVE_7B, NATIVE_7B_RIGHT, NATIVE_6C }

/** Callbacks of the generic native listener. */
interface NativeAdLoadCallbacks {
    fun onAdLoaded(ad: NativeAd?) {}
    fun onAdFailed(error: String) {}
    fun onSecondaryAdLoaded(ad: NativeAd?) {}
    fun onSecondaryAdFailed(error: String) {}
}

/** The native-ad slot manager: one in-flight load, one cached ad, one on-loaded callback for the screens' ad slots. */
object NativeAdManager {
    var nativeAd: NativeAd? = null
    var cachedAd by ::nativeAd
    var loadedAd by ::nativeAd
    var homeNativeAd1 by ::nativeAd
    val isLoaded get() = nativeAd != null
    var secondaryAd: NativeAd? = null

    var isLoading = false
    val isAdLoading get() = isLoading
    val isAffected get() = isLoading

    /** Runs when a load brings an ad; the screen that set it last gets it. */
    var onAdLoaded: (() -> Unit)? = null
    var adLoadedCallback by ::onAdLoaded
    var adListener by ::onAdLoaded
    var nativeCall by ::onAdLoaded
    var loadCallback by ::onAdLoaded
    /** The recent lists' own callback: runs when any load ends, with or without an ad, so a list is built either way. */
    var onRecentAdLoaded: (() -> Unit)? = null
    var onNativeAdLoaded by ::onRecentAdLoaded
    var primaryCallback: NativeAdLoadCallbacks? = null
    var secondaryCallback: NativeAdLoadCallbacks? = null

    /** Starts a load unless one is in flight; [placement] only names the slot in the log. */
    fun loadAd(context: Context, adUnitId: String, placement: String) {
        if (isLoading) return
        isLoading = true
        AdLoader.Builder(context, adUnitId)
            .forNativeAd { nativeAd = it }
            .withAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    loadEnded(true)
                    nativeAd?.setOnPaidEventListener(PaidEventCallback(adUnitId, 1))
                    AdFlagsMain.adLoaded.value = true
                    onAdLoaded?.invoke()
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    loadEnded(false)
                    Log.i("native_ad_log", "native $placement failed: ${error.message}")
                }
            }).build().loadAd(AdRequest.Builder().build())
    }

    /** A load has ended: without an ad the slot is cleared; the recent lists are told either way. */
    fun loadEnded(filled: Boolean) {
        isLoading = false
        if (!filled) nativeAd = null
        onRecentAdLoaded?.invoke()
    }

    fun loadNativeAd(context: Context, adUnitId: String, placement: String) = loadAd(context, adUnitId, placement)
    fun loadAdsCategory(context: Context, adUnitId: String, placement: String) = loadAd(context, adUnitId, placement)

    /** Puts [ad] in its template into [adFrame]; [container] is shown and its loading text hidden. */
    fun showNativeAd(ad: NativeAd?, context: Context, container: View, adFrame: FrameLayout, type: AdPlacement) {
        if (ad == null) return
        val adView = NativeAdView(context)
        val box = android.widget.LinearLayout(context).apply {
            orientation = if (type == AdPlacement.NATIVE_7B_RIGHT) android.widget.LinearLayout.HORIZONTAL
            else android.widget.LinearLayout.VERTICAL
        }
        val headline = TextView(context).apply { text = ad.headline }
        box.addView(headline)
        adView.headlineView = headline
        if (type == AdPlacement.NATIVE_6C) MediaView(context).also { box.addView(it); adView.mediaView = it }
        ad.callToAction?.let { cta -> TextView(context).also { it.text = cta; box.addView(it); adView.callToActionView = it } }
        adView.addView(box)
        adView.setNativeAd(ad)
        container.findViewById<View>(R.id.loadingAd)?.visibility = View.GONE
        container.visibility = View.VISIBLE
        adFrame.visibility = View.VISIBLE
        adFrame.removeAllViews()
        adFrame.addView(adView)
    }

    fun showAd(ad: NativeAd?, context: Context, container: View, adFrame: FrameLayout, type: AdPlacement) =
        showNativeAd(ad, context, container, adFrame, type)
    fun populateView(ad: NativeAd?, context: Context, container: View, adFrame: FrameLayout, type: AdPlacement) =
        showNativeAd(ad, context, container, adFrame, type)
    fun populateNativeAdView(ad: NativeAd?, context: Context, container: View, adFrame: FrameLayout, type: AdPlacement) =
        showNativeAd(ad, context, container, adFrame, type)
}

/** The same slot manager, as the home, recents and exit sheet name it. */
class NativeAdLoader(private val context: Context) {
    /** Loads into the shared slot; [onLoaded] or [onFailed] runs after. */
    fun loadAd(adUnitId: String, onLoaded: () -> Unit, onFailed: () -> Unit) {
        if (NativeAdManager.isLoading) return
        NativeAdManager.isLoading = true
        AdLoader.Builder(context, adUnitId)
            .forNativeAd { NativeAdManager.nativeAd = it }
            .withAdListener(object : AdListener() {
                override fun onAdLoaded() { NativeAdManager.loadEnded(true); onLoaded() }
                override fun onAdFailedToLoad(error: LoadAdError) { NativeAdManager.loadEnded(false); onFailed() }
            }).build().loadAd(AdRequest.Builder().build())
    }

    companion object {
        var callback by NativeAdManager::onAdLoaded
        var cachedAd by NativeAdManager::nativeAd
        var loadedAd by NativeAdManager::nativeAd
        val isLoading get() = NativeAdManager.isLoading

        fun load(context: Context, adUnitId: String, placement: String = "") = NativeAdManager.loadAd(context, adUnitId, placement)
        fun show(ad: NativeAd?, context: Context, container: View, adFrame: FrameLayout, type: AdPlacement) =
            NativeAdManager.showNativeAd(ad, context, container, adFrame, type)
    }
}

/** The preloaded full-screen/onboarding native ad. */
object NativeAdStore { var nativeAd: NativeAd? = null }
object PreloadNativeAdStore { var nativeAd by NativeAdStore::nativeAd }
object AdCache { val fullScreenNativeAd get() = NativeAdStore.nativeAd }

/**
 * Preloads a native ad (NativeAdLoadListener reports it): a feature page's unit into the splash field
 * that page reads, any other unit into NativeAdStore, the full-screen ad's slot.
 */
class NativeAdPreloader(private val context: Context) {
    fun load(adUnitId: String, onFailed: () -> Unit, onLoaded: () -> Unit, onNativeAd: (NativeAd) -> Unit, isExit: Boolean) {
        AdLoader.Builder(context, adUnitId)
            .forNativeAd {
                when (adUnitId) {
                    context.getString(R.string.native_ob1) -> SplashFragment.nativeAd1 = it
                    context.getString(R.string.native_ob2) -> SplashFragment.nativeAd2 = it
                    context.getString(R.string.native_ob3) -> SplashFragment.nativeAd3 = it
                    else -> NativeAdStore.nativeAd = it
                }
            }
            .withAdListener(NativeAdLoadListener(adUnitId, onFailed, onLoaded, onNativeAd, isExit))
            .build().loadAd(AdRequest.Builder().build())
    }
}

/** Ad revenue: a paid event is logged with its unit and slot code. */
class PaidEventCallback(private val adUnitId: String?, private val code: Int) : OnPaidEventListener {
    constructor(code: Int) : this(null, code)

    override fun onPaidEvent(value: AdValue) {
        Log.i("ad_revenue", "unit=$adUnitId slot=$code micros=${value.valueMicros} ${value.currencyCode}")
    }
}

/**
 * A screen's on-loaded callback: shows the manager's ad in the screen's visible ad slot, while the
 * fragment is visible, and then clears it so it is shown once.
 */
class NativeAdLoadCallback(private val fragment: Fragment, private val context: Any?, private val type: AdPlacement) : () -> Unit {
    constructor(binding: Any?, fragment: Fragment, context: Any?, code: Int) : this(fragment, context, AdPlacement.NATIVE_7B)
    constructor(fragment: Fragment, context: Context, layout: Int, code: Int) :
        this(fragment, context, if (layout == 11) AdPlacement.NATIVE_7B else AdPlacement.NATIVE_6C)
    constructor(code: Int, fragment: Fragment, context: Any?) : this(fragment, context, AdPlacement.NATIVE_7B)

    override fun invoke() {
        val ad = NativeAdManager.nativeAd ?: return
        val ctx = context as? Context ?: fragment.context ?: return
        if (!fragment.isVisible) return
        val frame = visibleSlot(fragment.view ?: return) ?: return
        NativeAdManager.showNativeAd(ad, ctx, frame.parent as View, frame, type)
        NativeAdManager.nativeAd = null
    }

    private fun visibleSlot(v: View): FrameLayout? {
        if (v.visibility == View.GONE) return null
        if (v is FrameLayout && (v.id == R.id.admobNativeContainer || v.id == R.id.admobNativeContainerMain)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) visibleSlot(v.getChildAt(i))?.let { return it }
        return null
    }
}
