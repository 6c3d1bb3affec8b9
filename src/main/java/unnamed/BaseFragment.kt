package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.firebase.analytics.FirebaseAnalytics

/** Base of the app's screens: injection on attach, analytics events, one back-press handler per screen. */
open class BaseFragment : Fragment() {
    open lateinit var sharedPrefs: SharedPrefsHolder
    private var backCallback: OnBackPressedCallback? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val component = (context as? ComponentProvider)?.generatedComponent() as? ActivityComponentImpl ?: return
        sharedPrefs = component.sharedPrefs
        component.inject(this)
    }

    /** Replaces this screen's back-press handler with [onBack], for the view's lifetime. */
    fun configureBackPress(onBack: () -> Unit) {
        backCallback?.remove()
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Off while it runs, so a block that dispatches back again reaches the next handler.
                isEnabled = false
                onBack()
                isEnabled = true
            }
        }
        backCallback = callback
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)
    }

    fun postAnalytic(event: String) {
        context?.let { FirebaseAnalytics.getInstance(it).logEvent(event, null) }
    }

    fun postFragNameAnalytic(name: String) {
        context?.let {
            FirebaseAnalytics.getInstance(it).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW,
                Bundle().apply { putString(FirebaseAnalytics.Param.SCREEN_NAME, name) })
        }
    }

    /** Default back: up one destination. */
    open fun goBack() {
        findNavController().navigateUp()
    }
}

/** The app's preference file and the tool choice kept in it. */
class SharedPrefsHolder(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("MyDocumentScanner", Context.MODE_PRIVATE)

    fun getSelectedTool() = prefs.getInt("selected_tool", 0)

    fun setToolPending(pending: Boolean) = prefs.edit { putBoolean("tool_pending", pending) }

    fun scanCount() = prefs.getInt("scan_count", 0)
}

/** The splash's ad-config state, shared with the activity: loads the remote ad config once. */
class SplashViewModel : androidx.lifecycle.ViewModel() {
    var adsReady = false
        private set

    fun loadAdsConfig() {
        adsReady = true
        AdConfig.load()
    }
}
