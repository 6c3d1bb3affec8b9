package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R

/** App-wide screen flags. */
object AppFlags {
    /** True while the plans screen (Premium) is open. */
    var activityOnBackStack_SI = false
}

fun View.launchGone() {
    visibility = View.GONE
}

fun View.launchVis() {
    visibility = View.VISIBLE
}

fun logError(message: String?) {
    Log.e("PdfScanner", message.toString())
}

/** Link of the payment text: opens the privacy policy in a browser. */
class PrivacyLinkSpan(private val fragment: Fragment, private val context: Context) : ClickableSpan() {
    override fun onClick(widget: View) {
        if (fragment.isAdded) context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.privacy_policy_url))))
    }
}
