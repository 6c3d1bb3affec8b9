package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import com.quaverel.pdfscanner.model.GrandModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object ContextColors {
    fun getColor(context: Context, id: Int) = ContextCompat.getColor(context, id)
}

object ContextCompatHelper {
    fun checkSelfPermission(context: Context, permission: String) = ContextCompat.checkSelfPermission(context, permission)
}

object PermissionHelper {
    fun checkSelfPermission(context: Context, permission: String) = ContextCompat.checkSelfPermission(context, permission)
    /** All-files access (API 30+). */
    fun checkAllFilesAccess() = Environment.isExternalStorageManager()
    fun checkStorageAccess() = Environment.isExternalStorageManager()
}

/** NavHostFragment.findNavController under the names the screens use. */
object NavControllerProvider {
    fun findNavController(fragment: Fragment) = NavHostFragment.findNavController(fragment)
    fun find(fragment: Fragment) = NavHostFragment.findNavController(fragment)
    fun navController(fragment: Fragment) = NavHostFragment.findNavController(fragment)
}

object DispatcherHolder {
    val io = Dispatchers.IO
    val IO = Dispatchers.IO
    val background = Dispatchers.IO
    val dispatcher = Dispatchers.Default
    val main = Dispatchers.Main
}

object MainDispatcherHolder {
    val main = Dispatchers.Main
    val dispatcher = Dispatchers.Main
}

object CoroutineScopeFactory {
    fun create(context: CoroutineContext) = CoroutineScope(context)
    fun createScope(context: CoroutineContext) = CoroutineScope(context)
}

object LifecycleScopeFactory {
    fun scopeOf(owner: LifecycleOwner) = owner.lifecycleScope
    fun scopeFor(owner: LifecycleOwner) = owner.lifecycleScope
}

/** kotlinx.coroutines launch/withContext under the names the code uses. */
object CoroutineLauncher {
    fun launch(scope: CoroutineScope, context: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
        scope.launch(context, block = block)

    /** launch with its defaulted arguments passed as null (mask unused). */
    fun launch(scope: CoroutineScope, context: CoroutineContext?, start: CoroutineStart?, block: suspend CoroutineScope.() -> Unit, mask: Int): Job =
        scope.launch(context ?: EmptyCoroutineContext, start ?: CoroutineStart.DEFAULT, block)

    fun launchJob(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit) = scope.launch(block = block)

    suspend fun <T> withContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T) = kotlinx.coroutines.withContext(context, block)

    suspend fun <T> runWithContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T) = kotlinx.coroutines.withContext(context, block)
}

fun CoroutineScope.CoroutineLauncher(block: suspend CoroutineScope.() -> Unit) = launch(block = block)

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

typealias ProgressDialog = android.app.ProgressDialog
typealias LoadingDialog = android.app.ProgressDialog
