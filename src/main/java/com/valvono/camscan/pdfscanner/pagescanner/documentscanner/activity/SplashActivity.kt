package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.activity

import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.config.AnalyticsEvent
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.data.dao.PathProvider
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.data.repository.FileRemover
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.data.repository.PageRemover
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.data.repository.Cleaner
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.util.AdSettings

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.os.Handler
import android.view.View

import c.a.a.a.v0.m.z0

import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.tasks.OnSuccessListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import java.io.File

import k.a.p0

class SplashActivity : Activity() {
    private var viewCache: HashMap<Int, View?>? = null

    private lateinit var firebaseRemoteConfig: FirebaseRemoteConfig
    lateinit var interstitialAd: InterstitialAd
    fun forceUpdate(){

        val mAppUpdateManager = AppUpdateManagerFactory.create(this)

        val appUpdateInfoTask = mAppUpdateManager.appUpdateInfo

        appUpdateInfoTask.addOnSuccessListener(object : OnSuccessListener<Any> {
            override fun onSuccess(result: Any?) {
                val appUpdateInfo = result as AppUpdateInfo?

                if (appUpdateInfo!!.m() == 2) {
                    if (appUpdateInfo.a(1)) {
                        try {
                            // Request code 1000 identifies the result of this update flow; a
                            // failure to send the intent is only logged.
                            mAppUpdateManager.startUpdateFlowForResult(appUpdateInfo, 1, this@SplashActivity, 1000)
                        } catch (e: IntentSender.SendIntentException) {
                            e.printStackTrace()
                        }

                    }
                }
            }

        })

    }

    object DefaultFailureListener : com.google.android.gms.tasks.OnFailureListener{
        override fun onFailure(exception: Exception) {

        }
    }
    fun fetchRemoteConfig()
    {
        firebaseRemoteConfig.b().addOnSuccessListener(object :com.google.android.gms.tasks.OnSuccessListener<Void>{
            override fun onSuccess(result: Void?) {
                try {

                    // Each value must parse as an Int; the first one that does not throws, and
                    // every later key keeps its previous value.
                    AnalyticsEvent.mainNative = firebaseRemoteConfig.a("mainNative").toInt()
                    AnalyticsEvent.openGroupNative =firebaseRemoteConfig.a("openGroupNative").toInt()
                    AnalyticsEvent.viewImageNative = firebaseRemoteConfig.a("viewImageNative").toInt()
                    AnalyticsEvent.editingNative = firebaseRemoteConfig.a("editingNative").toInt()
                    AnalyticsEvent.ocrNative = firebaseRemoteConfig.a("ocrNative").toInt()
                    AnalyticsEvent.croppingNative = firebaseRemoteConfig.a("croppingNative").toInt()
                    AnalyticsEvent.pdfViewNative = firebaseRemoteConfig.a("pdfViewNative").toInt()
                    // Parsed only, so a non-numeric value still aborts the remaining assignments,
                    // but the result is not stored.
                    firebaseRemoteConfig.a("exitNative").toInt()


                    AnalyticsEvent.interstitialAdsStrategy =  firebaseRemoteConfig.a("interstitialAdsStrategy").toInt()
                    AnalyticsEvent.onShowBackInterstitial = firebaseRemoteConfig.a("onShowBackInterstitial").toInt()
                    AnalyticsEvent.onShowBackPDFInterstitial = firebaseRemoteConfig.a("onShowBackPDFInterstitial").toInt()
                    AnalyticsEvent.onSaveInterstitial = firebaseRemoteConfig.a("onSaveInterstitial").toInt()
                    AnalyticsEvent.interstitialAdsStrategy = firebaseRemoteConfig.a("interstitialAdsStrategy").toInt()

                    AnalyticsEvent.mainGiftInterstitial = firebaseRemoteConfig.a("mainGiftInterstitial").toInt()


                }
                catch (e: Exception)
                {
                    e.printStackTrace()
                }
            }


        }).addOnFailureListener(DefaultFailureListener)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        (getCachedView(R.id.lottie_view) as LottieAnimationView?)!!.setAnimation("scaning.json")
        (getCachedView(R.id.lottie_view) as LottieAnimationView?)!!.h()
        ( getCachedView(R.id.lottie_view) as LottieAnimationView?)!!.setRepeatCount(-1)
        // Loading starts here so the ad has the whole six-second delay to become ready before the
        // check below.
        interstitialAd = InterstitialAd(this)
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
        interstitialAd.loadAd(AdRequest.Builder().a())
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3)
                .build()
        firebaseRemoteConfig.a(configSettings)
        firebaseRemoteConfig.a(R.xml.remote_config_defaults)
        fetchRemoteConfig()
        forceUpdate()
        // Removes the stored files of every listed entry in the background
        z0.a(z0.a(p0.b), null, null) {
            val cleaner = Cleaner(this@SplashActivity)
            val groupList = (cleaner.dao as PathProvider).getGroupNames()
            // With no entries there is nothing to remove, but the cleaner must still be closed
            // before returning.
            if (groupList.size <= 0) {
                cleaner.close()
                return@a
            }
            val remover = FileRemover(this@SplashActivity)
            val pageRemover = PageRemover(this@SplashActivity, "")
            for (it in groupList) {
                val fileState = remover.getFileState(it)
                if (fileState != null) {
                    if (!fileState.isPdf) {
                        val imagePathList = pageRemover.getImagePaths(it)
                        if (imagePathList != null) {
                            // The stored entry is removed first, and the image files are deleted
                            // only when that removal reports a non-zero count, so the files of an
                            // entry still on record are kept.
                            if (remover.delete(it) != 0) {
                                for (path in imagePathList) {
                                    if (File(path).exists()) {
                                        File(path).delete()
                                    }
                                }
                            }
                        }
                    } else {
                        val pdfPath = fileState.pdfPath
                        if (pdfPath != null) {
                            // For PDF entries the order is reversed: the entry is removed only
                            // after the file is actually deleted, so a file that fails to delete
                            // keeps its record.
                            if (File(pdfPath).delete()) {
                                remover.delete(it)
                            }
                        }
                    }
                }
            }
            cleaner.close()
        }
        // After six seconds, stops the animation, fetches again, opens MainActivity and then
        // finishes, so the splash is not left on the back stack.
        Handler().postDelayed(Runnable {
            try {
                (getCachedView(R.id.lottie_view) as LottieAnimationView?)!!.a()

                fetchRemoteConfig()

                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
                if (!AdSettings.adsDisabled) {
                    // Shown only when ads are not disabled and this check passes; otherwise the
                    // app simply continues.
                    if (interstitialAd.b()) {
                        interstitialAd.d()
                    }
                }

                finish()
            }
            catch (e: Exception)
            {
                e.printStackTrace()
            }

        }, 6000)
    }

    /**
     * Left empty so back does nothing while the splash runs.
     */
    override fun onBackPressed() {
    }


    /**
     * Looks up a view once and keeps it in viewCache; a null result is stored too but counts as a
     * miss, so it is searched again on the next call.
     */
    fun getCachedView(viewId: Int): View? {
        if (viewCache == null) viewCache =  HashMap()
        var view: View? = viewCache!![viewId]
        if (view == null) {
            view = findViewById<View>(viewId)
            viewCache!![viewId] = view
        }
        return view
    }

}
