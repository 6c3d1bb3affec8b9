package unnamed

import android.view.View
import android.view.Window

/** Set when a click has been handled; Home clears it on resume. */
object ClickStateHolder {
    var isClickHandled = false
}

/** A screen holding the favourites/recents DAO. */
interface FavAndRecentDaoHolder {
    var favAndRecentDao: FavAndRecentDb
}

/** An activity hosting Home. */
interface HomeHost

fun View.beGone() {
    visibility = View.GONE
}

fun View.beVisible() {
    visibility = View.VISIBLE
}

fun View.beInvisible() {
    visibility = View.INVISIBLE
}

fun Window.setWindowBackground(color: Int) = WindowUtils.setBackgroundColor(this, color)
