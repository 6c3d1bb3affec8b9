/*
 * Small view and window helpers used across the screens. The click wrappers build on setOnClick
 * and setOnSafeClickListener. ViewExtensions, ViewUtils and WindowUtils expose these, along with
 * visibility and background setters, as plain functions under several names. RecyclerInsetsBuilder
 * captures a view's padding once, and InsetsListener reapplies it with the bottom system-bar inset
 * added, starting from the same base on every insets pass.
 */
package unnamed

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowInsets
import androidx.core.view.WindowCompat

fun View.hide() {
    visibility = View.GONE
}

fun View.setOnClick(action: () -> Unit) = setOnClickListener { action() }

/** Click that ignores repeats within a second. */
fun View.setOnSafeClickListener(action: () -> Unit) {
    // Kept per listener, so each view has its own one-second window.
    var last: Long? = null
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        // elapsedRealtime is unaffected by clock changes. Clicks at 0, 600 and 1200 ms run, skip
        // and run, because a skipped click doesn't move last.
        if (last == null || now - last!! >= 1000) {
            last = now
            action()
        }
    }
}

/** Click that presses the view in and out, then runs [action]. */
fun View.clickWithScaleAnimation(action: () -> Unit) = setOnSafeClickListener {
    // Shrinks to 95% in 80 ms. The action starts as the view springs back, not after the
    // spring-back ends.
    animate().scaleX(0.95f).scaleY(0.95f).setDuration(80).withEndAction {
        animate().scaleX(1f).scaleY(1f).setDuration(80)
        action()
    }
}

/**
 * Each name forwards to one of the two click extensions.
 */
object ViewExtensions {
    fun onClick(view: View, action: () -> Unit) = view.setOnClick(action)
    fun setOnClick(view: View, action: () -> Unit) = view.setOnClick(action)
    fun setOnSafeClickListener(view: View, action: () -> Unit) = view.setOnSafeClickListener(action)
    fun setSafeClickListener(view: View, action: () -> Unit) = view.setOnSafeClickListener(action)
    fun setSafeOnClickListener(view: View, action: () -> Unit) = view.setOnSafeClickListener(action)
}

object ViewUtils {
    fun gone(view: View) = view.hide()
    fun hide(view: View) = view.hide()
    fun visible(view: View) {
        view.visibility = View.VISIBLE
    }
    /**
     * false means GONE, not INVISIBLE.
     */
    fun setVisible(view: View, visible: Boolean) = if (visible) visible(view) else gone(view)
    /** Runs [onChange] with the new state each time [view] is shown or hidden. */
    fun setOnVisibilityChanged(view: View, onChange: (Boolean) -> Unit) {
        // INVISIBLE and GONE both count as hidden, and the starting state is never reported.
        var shown = view.visibility == View.VISIBLE
        // Checked on every layout pass, so only real changes reach onChange.
        view.viewTreeObserver.addOnGlobalLayoutListener {
            if ((view.visibility == View.VISIBLE) != shown) {
                shown = !shown
                onChange(shown)
            }
        }
    }
    fun isNetworkAvailable(context: Context?): Boolean {
        val cm = context?.getSystemService(ConnectivityManager::class.java) ?: return false
        // A null context, no active network or a missing internet capability all give false. The
        // capability means the network should reach the internet, not that this was checked.
        return cm.getNetworkCapabilities(cm.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }
    fun logError(message: String?) {
        // A null message is logged as the text null.
        Log.e("PdfScanner", message.toString())
    }
    // lists: the Recent tab's search list follows its container's layout
    fun attachListener(view: View, listener: ViewTreeObserver.OnGlobalLayoutListener) = view.viewTreeObserver.addOnGlobalLayoutListener(listener)
}

fun logException(e: Throwable) = ViewUtils.logError(e.localizedMessage)
fun logException(message: String?) = ViewUtils.logError(message)

object WindowUtils {
    // The three window setters all install a plain ColorDrawable of the given color.
    fun setBackgroundColor(window: Window, color: Int) = window.setBackgroundDrawable(ColorDrawable(color))
    fun applyBackground(window: Window, color: Int) = setBackgroundColor(window, color)
    fun configureWindow(window: Window, color: Int) = setBackgroundColor(window, color)
    /** Content drawn behind the system bars. */
    fun applyEdgeToEdge(window: Window) = WindowCompat.setDecorFitsSystemWindows(window, false)
}

/** Records a view's own padding and whether the bottom system-bar inset is added to it. */
class RecyclerInsetsBuilder(private val view: View) {
    private var bottom = false
    fun applyBottomPadding() {
        bottom = true
    }
    fun paddingBottom() = applyBottomPadding()
    fun applyPadding() = applyBottomPadding()
    fun applyBottomInsets() = applyBottomPadding()
    /**
     * Captures the padding when build runs, so it must be the view's own padding, before any inset
     * is added.
     */
    fun build() = Config(Rect(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom), bottom)

    class Config(val padding: Rect, val bottom: Boolean)
}

/** Keeps a list's last rows clear of the system bars. */
class InsetsListener(private val view: View, private val config: RecyclerInsetsBuilder.Config) : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
        val p = config.padding
        // Uses only the bottom system-bar inset, and only when requested.
        val extra = if (config.bottom) insets.getInsets(WindowInsets.Type.systemBars()).bottom else 0
        // Always starts from the saved base: bottom 16 with a 48 bar gives 64 on every pass, never
        // 112 on the second.
        view.setPadding(p.left, p.top, p.right, p.bottom + extra)
        // Returned unconsumed, so child views still receive the insets.
        return insets
    }
}
