package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.activity

import android.content.Context
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.analytics.AnalyticsEvent
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.dialogs.DialogPurchase
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.util.AdSettings

/** The back interstitial of the older screens, loaded by BaseActivity and shown on back. */
object Ads {
    private var ad: InterstitialAd? = null

    fun load(context: Context) {
        if (AdSettings.adsDisabled || ad != null) return
        ad = InterstitialAd(context.applicationContext).apply {
            setAdUnitId("ca-app-pub-0000000000000000/0000000000")
            setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) { ad = null }
                override fun onAdClosed() { ad = null }
            })
            loadAd(AdRequest.Builder().build())
        }
    }

    /** Shows the ad when one is loaded; true if shown. */
    @JvmStatic
    fun showAd(): Boolean {
        val loaded = ad?.takeIf { !AdSettings.adsDisabled && it.isLoaded() } ?: return false
        loaded.show()
        return true
    }
}

/** The main screen's gift button: shows the loaded interstitial. */
class AdClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) =
        activity.mainInterstitial.show(activity, AnalyticsEvent.MAIN_INTERSTITIAL)
}

/** The main screen's purchase button: the purchase dialog, premium on success. */
class PurchaseClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) =
        DialogPurchase(activity, object : DialogPurchase.Callback {
            override fun onPurchased() = activity.onPremiumPurchased()
        }).show()
}
