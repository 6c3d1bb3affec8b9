/*
 * Ad helpers: a connectivity check, ad-slot view helpers, an interstitial load-and-show routine
 * and a UMP consent holder. showInterstitial runs its completion at once for premium or offline
 * users. Otherwise it loads the ad and shows it on arrival, and the completion runs on dismissal,
 * on failure to show or on failure to load. showAdThenNavigate wraps that completion so it only
 * runs if navigation has not moved away meanwhile.
 */
@file:JvmName("AdHelpers")

package unnamed

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.navigation.NavController
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R

/** True when the device has a network with internet. */
fun Context.isOnline(): Boolean {
    // No ConnectivityManager counts as offline.
    val cm = getSystemService(ConnectivityManager::class.java) ?: return false
    // A null capabilities result gives false. NET_CAPABILITY_INTERNET means the network is set up
    // for internet, not that it was validated.
    return cm.getNetworkCapabilities(cm.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
}

/**
 * Renamed for the JVM because this extension and the top-level isNetworkAvailable(Context) below
 * would otherwise both compile to the same static signature.
 */
@JvmName("networkAvailable")
fun Context.isNetworkAvailable() = isOnline()
fun isNetworkAvailable(context: Context) = context.isOnline()

/** The ad-slot style from the remote config: style 2 tints the slot light blue, others white. */
fun View.applyBackgroundTintFromConfig(style: Int) {
    // Style 2 gives rgb(227, 240, 255); any other value, 0 included, gives white.
    backgroundTintList = ColorStateList.valueOf(if (style == 2) Color.rgb(0xE3, 0xF0, 0xFF) else Color.WHITE)
}

/** View and network helpers of the ad slots. */
object InterstitialAdHelper {
    fun show(view: View) { view.visibility = View.VISIBLE }
    fun hide(view: View) { view.visibility = View.GONE }
    fun showView(view: View) = show(view)
    fun hideView(view: View) = hide(view)
    /**
     * A null message is logged as an empty string.
     */
    fun logError(message: String?) { Log.e("AdsError", message ?: "") }
    fun isOnline(context: Context) = context.isOnline()
    fun isNetworkAvailable(context: Context) = context.isOnline()
    fun applyLayout(view: View, style: Int) = view.applyBackgroundTintFromConfig(style)

    /** The slot's title text (shown while the ad loads). */
    fun bindTitle(view: View, title: String) { view.findViewById<TextView>(R.id.loadingAd)?.text = title }

    /**
     * Without animation, alpha is left as is. With it, the view starts fully transparent and
     * reaches opaque over 300 ms.
     */
    fun fadeIn(view: View, animate: Boolean) {
        if (!animate) return
        view.alpha = 0f
        view.animate().alpha(1f).duration = 300
    }

    /** Shows the inner interstitial, then runs [onComplete] if the screen is still [destinationId]. */
    fun showAdThenNavigate(activity: Activity, navController: NavController, destinationId: Int, onComplete: () -> Unit) {
        // The destination check runs after the ad closes, so if the user went elsewhere meanwhile,
        // onComplete is skipped.
        AdShowHelper.showInterstitial(R.string.inner_interstitial, activity) {
            if (navController.currentDestination?.id == destinationId) onComplete()
        }
    }
}

object AdUtils {
    fun applyAdStyle(view: View, style: Int) = view.applyBackgroundTintFromConfig(style)
    fun isNetworkAvailable(context: Context) = context.isOnline()
    fun hide(view: View) = InterstitialAdHelper.hide(view)
}

/** Loads and shows an interstitial; [onDone] runs when it is closed or none could be shown. */
object AdShowHelper {
    fun showInterstitial(@StringRes adUnitId: Int, activity: Activity, onDone: () -> Unit) {
        // Returns immediately with onDone run synchronously, so no ad load starts.
        if (AdFlagsMain.isPremium || !activity.isOnline()) return onDone()
        // adUnitId is a string resource id, resolved to the unit id text here.
        InterstitialAd.load(activity, activity.getString(adUnitId), AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() = onDone()
                        override fun onAdFailedToShowFullScreenContent(error: com.google.android.gms.ads.AdError) = onDone()
                    }
                    // Shown as soon as it loads, so the ad appears after the load delay.
                    ad.show(activity)
                }

                override fun onAdFailedToLoad(error: LoadAdError) = onDone()
            })
    }
}

/** UMP consent for this activity. */
class ConsentManager(activity: Activity) {
    val consentInformation: ConsentInformation = UserMessagingPlatform.getConsentInformation(activity)

    companion object {
        @Volatile
        var instance: ConsentManager? = null
    }
}
