package unnamed

import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.gms.ads.VideoController
import com.quaverel.pdfscanner.presentation.fragments.OnBoardingFragment
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.quaverel.pdfscanner.presentation.fragments.inner_features_fragments.FeatureTwoFragment
import com.quaverel.pdfscanner.presentation.fragments.inner_features_fragments.NativeAdFragment
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FeatureTwoBinding
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FragmentNativeAdBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Use-case rows 0-5 toggle their check box and category; 6 (Next) goes on to the feature pages. */
class OnBoardingClickListener(private val fragment: OnBoardingFragment, private val code: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        val b = fragment.binding ?: return
        val box = when (code) {
            0 -> b.checkBoxRecipts
            1 -> b.checkBoxNotes
            2 -> b.checkBoxDocuments
            3 -> b.checkBoxPhotos
            4 -> b.checkBoxBusinessCard
            5 -> b.checkBoxWhite
            else -> return fragment.findNavController().navigate(R.id.featureFragments)
        }
        box.isChecked = !box.isChecked
        val category = CATEGORIES[code]
        fragment.items?.apply { if (box.isChecked) add(category) else remove(category) }
    }

    companion object {
        val CATEGORIES = listOf("Receipts", "Notes", "Documents", "Photos", "Business cards", "Whiteboards")
    }
}

/** The double-back window of the use-case screen: two seconds, then a back press warns again. */
class BackPressCoroutine(private val fragment: OnBoardingFragment, unused: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(2000)
        fragment.backPressed = false
    }
}

/** Premium observer of the use-case screen (code 10): hides the ad slot once premium. */
class OnBoardingPremiumObserver(private val fragment: OnBoardingFragment, private val code: Int) : (Boolean?) -> Unit {
    override fun invoke(premium: Boolean?) {
        if (premium == true) fragment.binding?.let { AdUtils.hide(it.nativeAdContainer.root) }
    }
}

/** The feature pager's pages, in order. */
class FeatureAdapter(fragment: Fragment, private val pages: List<BaseFragment>) : FragmentStateAdapter(fragment) {
    override fun getItemCount() = pages.size
    override fun createFragment(position: Int): Fragment = pages[position]
}

/** Logs the video events of the full-screen native ad. */
class VideoLifecycleLogger : VideoController.VideoLifecycleCallbacks() {
    override fun onVideoStart() { Log.i(TAG, "start") }
    override fun onVideoPlay() { Log.i(TAG, "play") }
    override fun onVideoPause() { Log.i(TAG, "pause") }
    override fun onVideoEnd() { Log.i(TAG, "end") }
    override fun onVideoMute(muted: Boolean) { Log.i(TAG, "mute $muted") }

    private companion object { const val TAG = "native_video" }
}

/** Feature page two: its binding (code 0) and its back handler, which does nothing (code 1). */
class FeatureTwoCallback<T>(private val fragment: FeatureTwoFragment, private val code: Int) : () -> T {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): T = (if (code == 0) FeatureTwoBinding.inflate(fragment.layoutInflater) else Unit) as T
}


/** The full-screen ad page: its binding (code 1) and its back handler, which does nothing (code 0). */
class NativeAdPageCallback<T>(private val fragment: NativeAdFragment, private val code: Int) : () -> T {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): T = (if (code == 1) FragmentNativeAdBinding.inflate(fragment.layoutInflater) else Unit) as T
}
