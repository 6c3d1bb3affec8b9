/*
 * Shows a looping animation for six seconds while several tasks run alongside it: it loads an
 * interstitial ad, fetches remote config values into AdPlacements, checks the store for an
 * immediate update, and uses an IO coroutine to delete the stored files and records of each entry
 * returned by getGroupNames. onCreate starts all of these. A delayed runnable then fetches config
 * again, opens MainActivity, shows the interstitial if it has loaded and ads are not disabled, and
 * finishes. Views are looked up through getCachedView, which memoizes findViewById results.
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.activity

import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.config.AdPlacements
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

import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SplashActivity : Activity() {
    /**
     * Lazily created map from view id to the view found for it. A null result is stored but looked
     * up again next time, because getCachedView treats null as a miss.
     */
    private var viewCache: HashMap<Int, View?>? = null

    private lateinit var firebaseRemoteConfig: FirebaseRemoteConfig
    /**
     * Loaded in onCreate and shown only from the delayed runnable, where isLoaded keeps it from
     * being shown before its load completes.
     */
    lateinit var interstitialAd: InterstitialAd
    /**
     * Asks the Play update service for update info asynchronously. The blocking update flow, with
     * request code 1000, launches only when an update is available and the immediate type is
     * allowed. The info task has no failure listener, so nothing happens if it fails.
     */
    fun forceUpdate(){

        val mAppUpdateManager = AppUpdateManagerFactory.create(this)

        val appUpdateInfoTask = mAppUpdateManager.appUpdateInfo

        appUpdateInfoTask.addOnSuccessListener(object : OnSuccessListener<AppUpdateInfo> {
            override fun onSuccess(result: AppUpdateInfo?) {
                val appUpdateInfo = result

                if (appUpdateInfo!!.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        try {
                            // A SendIntentException is only logged, so the splash carries on as if
                            // no update existed.
                            mAppUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this@SplashActivity, 1000)
                        } catch (e: IntentSender.SendIntentException) {
                            e.printStackTrace()
                        }

                    }
                }
            }

        })

    }

    /**
     * Shared no-op listener, so a failed fetch is ignored and AdPlacements keeps its current
     * values.
     */
    object DefaultFailureListener : com.google.android.gms.tasks.OnFailureListener{
        override fun onFailure(exception: Exception) {

        }
    }
    /**
     * Fetches and activates remote values, then parses each string into an Int field of
     * AdPlacements. A value that is not a whole number throws NumberFormatException, which is
     * caught below. Fields assigned before the bad key keep their new values, and later ones keep
     * their previous values. For example, "3" becomes 3, but "abc" stops parsing at that key.
     */
    fun fetchRemoteConfig()
    {
        firebaseRemoteConfig.fetchAndActivate().addOnSuccessListener(object :com.google.android.gms.tasks.OnSuccessListener<Boolean>{
            override fun onSuccess(result: Boolean?) {
                try {

                    AdPlacements.mainNative = firebaseRemoteConfig.getString("mainNative").toInt()
                    AdPlacements.openGroupNative =firebaseRemoteConfig.getString("openGroupNative").toInt()
                    AdPlacements.viewImageNative = firebaseRemoteConfig.getString("viewImageNative").toInt()
                    AdPlacements.editingNative = firebaseRemoteConfig.getString("editingNative").toInt()
                    AdPlacements.ocrNative = firebaseRemoteConfig.getString("ocrNative").toInt()
                    AdPlacements.croppingNative = firebaseRemoteConfig.getString("croppingNative").toInt()
                    AdPlacements.pdfViewNative = firebaseRemoteConfig.getString("pdfViewNative").toInt()
                    firebaseRemoteConfig.getString("exitNative").toInt()


                    AdPlacements.interstitialAdsStrategy =  firebaseRemoteConfig.getString("interstitialAdsStrategy").toInt()
                    AdPlacements.onShowBackInterstitial = firebaseRemoteConfig.getString("onShowBackInterstitial").toInt()
                    AdPlacements.onShowBackPDFInterstitial = firebaseRemoteConfig.getString("onShowBackPDFInterstitial").toInt()
                    AdPlacements.onSaveInterstitial = firebaseRemoteConfig.getString("onSaveInterstitial").toInt()
                    AdPlacements.interstitialAdsStrategy = firebaseRemoteConfig.getString("interstitialAdsStrategy").toInt()

                    AdPlacements.mainGiftInterstitial = firebaseRemoteConfig.getString("mainGiftInterstitial").toInt()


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
        (getCachedView(R.id.lottie_view) as LottieAnimationView?)!!.playAnimation()
        ( getCachedView(R.id.lottie_view) as LottieAnimationView?)!!.setRepeatCount(-1)
        interstitialAd = InterstitialAd(this)
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
        interstitialAd.loadAd(AdRequest.Builder().build())
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        // The three-second minimum fetch interval is shorter than the six-second splash delay, so
        // the second fetchRemoteConfig call can fetch again rather than reuse the first result.
        val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3)
                .build()
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings)
        // Defaults from the XML resource apply until a fetch activates values.
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        // The first fetch starts now; its result may arrive before or after the second fetch in
        // the delayed runnable.
        fetchRemoteConfig()
        forceUpdate()
        // Removes the stored files of every listed entry in the background
        CoroutineScope(Dispatchers.IO).launch {
            val cleaner = Cleaner(this@SplashActivity)
            val groupList = (cleaner.dao as PathProvider).getGroupNames()
            // With no entries the cleaner is closed early and no removers are created.
            if (groupList.size <= 0) {
                cleaner.close()
                return@launch
            }
            val remover = FileRemover(this@SplashActivity)
            val pageRemover = PageRemover(this@SplashActivity, "")
            for (it in groupList) {
                // Entries with no file state are skipped entirely.
                val fileState = remover.getFileState(it)
                if (fileState != null) {
                    if (!fileState.isPdf) {
                        val imagePathList = pageRemover.getImagePaths(it)
                        if (imagePathList != null) {
                            // For image entries the record is deleted first. The image files are
                            // removed only when delete reports a nonzero count, so a failed record
                            // delete leaves the files in place.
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
                            // For PDF entries the order is reversed: the record is deleted only
                            // after the PDF file is removed, so a PDF that cannot be deleted keeps
                            // its record.
                            if (File(pdfPath).delete()) {
                                remover.delete(it)
                            }
                        }
                    }
                }
            }
            cleaner.close()
        }
        // Runs on the main thread after 6000 ms, whether or not the ad, config or cleanup has
        // finished.
        Handler().postDelayed(Runnable {
            try {
                (getCachedView(R.id.lottie_view) as LottieAnimationView?)!!.cancelAnimation()

                fetchRemoteConfig()

                val intent = Intent(this, MainActivity::class.java)
                // MainActivity starts before the interstitial is shown, so the ad appears over the
                // new screen. finish then removes the splash from the back stack.
                startActivity(intent)
                if (!AdSettings.adsDisabled) {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show()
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
     * The empty override stops Back from closing the splash before the delay ends.
     */
    override fun onBackPressed() {
    }


    /**
     * Returns the cached view for an id, calling findViewById only when the map holds no non-null
     * view for it.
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
