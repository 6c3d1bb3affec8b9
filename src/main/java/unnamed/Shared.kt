package unnamed

import android.graphics.Bitmap
import com.quaverel.pdfscanner.model.GrandModel

/** Back-press state shared by the screens. */
object BackPressFlag {
    var enabled = false
    var featureScreenShown = false
    var isExternalActionStarted = false
    var isPressed = false
}

/** App-wide flags the lists and tools read to decide when to reload. */
object PrefsFlags {
    var canUpdateHome = false
    var showWhenScanShown = false
    var showWhenMergeShown = false
    var showWhenSplitShown = false
    var needsRefresh = false
    var filesChanged = false
    var filesLoaded = false
    var fileDeleted = false
    var favouriteRemoved = false
    var stillFavourite = false
    var pdfsAdded = false
    var imgAdded = false
    var navigationFlag = false
    var viewerFlag = false
    var isNewSession = true
    /** The new document's name, set when the gallery opens: the scan's name that the editor saves under. */
    var appName by ScanState::folderName
    var previewBitmap: Bitmap? = null
    var currentSpecialModel: GrandModel? = null
    val selectedPdfList = ArrayList<GrandModel>()
    val items = ArrayList<Any>()
}

/** A screen's back press: its goBack(). */
class BackPressCallback(private val fragment: BaseFragment, private val code: Int) : () -> Unit {
    override fun invoke() = fragment.goBack()
}

/** A screen that handles back itself. */
interface BackPressHandler {
    fun goBack()
}

/** Placeholder type of fields the screens never use. */
interface CreateFileCallback

