package unnamed

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineExceptionHandler

typealias FavAndRecentDao = FavAndRecentDb

fun View.show() {
    visibility = View.VISIBLE
}

fun View.visibleIf(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/** Click that ignores repeats within half a second. */
fun View.setOnDebouncedListener(action: (View) -> Unit) {
    var last = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (last == 0L || now - last >= 500) {
            last = now
            action(it)
        }
    }
}

/** Runs [onSearch] with the text of the first field in this layout when its keyboard search key is pressed. */
fun View.setSearchListener(onSearch: (CharSequence) -> Unit) {
    if (this is EditText) setOnEditorActionListener { v, id, _ ->
        (id == EditorInfo.IME_ACTION_SEARCH).also { if (it) onSearch(v.text) }
    } else if (this is ViewGroup) (0 until childCount).forEach { getChildAt(it).setSearchListener(onSearch) }
}

fun Window.setBackgroundDrawableColor(color: Int) = setBackgroundDrawable(ColorDrawable(color))

fun Fragment.toast(message: String?) = Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()

fun Context.isInternetOn() = ViewUtils.isNetworkAvailable(this)

/** [margin] dp in pixels. */
fun Context.applySpecialTypeIntToPixel(margin: Float) =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, resources.displayMetrics)

object ClickExt {
    fun setOnSafeClickListener(view: View, listener: View.OnClickListener) =
        view.setOnDebouncedListener { listener.onClick(it) }
}

/** Logs what a list coroutine throws instead of crashing the app. */
object ErrorHandlerHolder {
    val handler = CoroutineExceptionHandler { _, e -> Log.e("PdfScanner", "list task failed", e) }
}

fun View.gone() = hide()

fun View.visible() = show()

fun View.singleClick(action: (View) -> Unit) = setOnDebouncedListener(action)

/** Page-range state of a split: the digits read so far. */
class SplitSettings(val mode: Int) {
    var page = ""
}
