package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.IntentSenderRequest
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.OnFailureListener
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import com.quaverel.pdfscanner.database.RecentTable
import com.quaverel.pdfscanner.model.GrandModel
import com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments.MyDocumentFragment
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import kotlinx.coroutines.CoroutineScope
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FragmentMyDocumentBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import androidx.fragment.app.FragmentActivity

/** State the My files tab shares with other screens of the activity. */
class SharedViewModel : ViewModel() {
    val copyToMyDocumentsFragment = MutableLiveData<Boolean>()
}

object SharedCache {
    val entries = ArrayList<Any>()
}

object StorageApiCompat {
    fun checkStorageManager() = Environment.isExternalStorageManager()
}

/** The ad row placed after every tenth recent file. */
object AdListItem

data class RecentListItem(val recent: RecentTable)

enum class RecentLayoutType { LIST, GRID }

/** The My files tab's tool buttons, by index: scan, convert, ID card, import, split, merge, view all, downloads, protect. */
class DocumentToolClick(private val f: MyDocumentFragment, private val code: Int) : () -> Unit {
    override fun invoke() {
        when (code) {
            0 -> if (f.hasCameraPermission()) f.launchDocumentScanner() else f.requestCameraPermission()
            1 -> f.findNavController().navigate(R.id.galleryFragment)
            2 -> f.findNavController().navigate(R.id.cameraFragment)
            3 -> f.openDocumentPicker()
            4, 5 -> {
                f.isMergeMode = code == 5
                f.onMergeOrSplitClicked()
            }
            6 -> f.findNavController().navigate(R.id.viewAllRecentFragment)
            7 -> f.findNavController().navigate(R.id.downloadsFragment)
            8 -> f.findNavController().navigate(R.id.protectedFragment)
        }
    }
}

/** 0: open the file explorer (document picker); 1: ask for storage access. */
class DocumentClickListener(private val f: MyDocumentFragment, private val code: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (code == 0) f.openDocumentPicker() else f.requestLegacyWriteStorage(f.requireActivity())
    }
}

/** Results of My files' launchers (by index) and the scanner's failure (1). */
class DocumentResultCallback<T>(private val f: MyDocumentFragment, private val code: Int) :
    ActivityResultCallback<T>, OnFailureListener {
    override fun onActivityResult(result: T) {
        val granted = (result as? Map<*, *>)?.values?.all { it == true } == true
        when (code) {
            0 -> if (granted) f.openDocumentPicker()
            3 -> if (granted) f.refreshRecentsWithAd()
            6 -> if (granted) f.launchDocumentScanner()
            2 -> (result as? ActivityResult)?.takeIf { it.resultCode == Activity.RESULT_OK }?.let { res -> f.context?.let { saveScan(it, res.data) } }
        }
    }

    override fun onFailure(e: Exception) = ViewUtils.logError(e.localizedMessage)
}

/** Copies a finished scan's PDF into the app's PDF folder (My files' and Home's scan results). */
fun saveScan(ctx: Context, data: Intent?) {
    val uri = GmsDocumentScanningResult.fromActivityResultIntent(data)?.pdf?.uri ?: return
    val out = File(File(ctx.filesDir, "PDF"), "Scan_${System.currentTimeMillis()}.pdf")
    out.parentFile?.mkdirs()
    ctx.contentResolver.openInputStream(uri)?.use { input -> out.outputStream().use { input.copyTo(it) } }
}

/** 0: starts the scanner UI from its IntentSender; 1: documents were copied to My files, so recents are reloaded. */
class DocumentValueAction(private val f: MyDocumentFragment, private val code: Int) {
    fun invoke(value: Any?) {
        if (code == 0) f.pickerLauncher.launch(IntentSenderRequest.Builder(value as IntentSender).build())
        else if (value == true) f.refreshRecentList()
    }
}

/** Opens a tapped recent file in the viewer. */
class RecentOpenAction(private val code: Int, private val f: MyDocumentFragment, private val activity: FragmentActivity) :
    (String) -> Unit {
    override fun invoke(path: String) {
        if (f.findNavController().currentDestination?.id != R.id.homeFragment) return
        val bundle = Bundle().apply {
            putString("pdfPath", path)
            putInt("id", -1)
            putInt("folderId", 0)
            putBoolean("fromAllpdf", true)
        }
        f.findNavController().navigate(R.id.action_homeFragment_to_pdfViewFragment, bundle, null)
    }
}

/** A recent row's menu, looked up by path: removes the file from recents. */
class RecentMenuAction(private val code: Int, private val recents: List<Any>, private val f: MyDocumentFragment) :
    (View, String) -> Unit {
    override fun invoke(anchor: View, path: String) {
        val recent = recents.firstOrNull { (it as RecentTable).filePath == path } as RecentTable? ?: return
        PopupMenu(anchor.context, anchor).apply {
            menu.add(R.string.remove_from_recent)
            setOnMenuItemClickListener {
                (f.favAndRecentDB as FavAndRecentDbImpl).deleteRecent(recent.filePath)
                f.refreshRecentList()
                true
            }
        }.show()
    }
}

/** The recent-files list of the My files tab, with an ad row after every tenth file showing the loaded ad. */
class RecentsAdapter(
    private val activity: FragmentActivity,
    private val layoutType: RecentLayoutType,
    private val items: List<Any>,
    private val onClick: (String) -> Unit,
    private val onMenu: (View, String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemViewType(position: Int) = if (items[position] is AdListItem) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        LayoutInflater.from(activity).inflate(if (viewType == 1) R.layout.item_recent_ad else R.layout.item_recent_file, parent, false)
    ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position] as? RecentListItem
            ?: return NativeAdManager.showNativeAd(NativeAdManager.nativeAd, activity, holder.itemView, holder.itemView as FrameLayout, AdPlacement.NATIVE_7B)
        val path = item.recent.filePath
        holder.itemView.findViewById<TextView>(R.id.recentName).text = File(path).name
        holder.itemView.setOnClickListener { onClick(path) }
        holder.itemView.findViewById<View>(R.id.recentMenu).setOnClickListener { onMenu(it, path) }
    }

    override fun getItemCount() = items.size
}

/**
 * Copies the PDFs picked for merge or split into the app's cache under their own names (a generated one when the
 * provider gives none) and queues them as pending items; when Merge or Split
 * opened the picker, the selection screen takes them next, in that tool's mode.
 */
class ImportPickedDocumentsJob(private val data: Intent?, private val f: MyDocumentFragment, unused: Any?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val ctx = f.context ?: return
        val uris = data?.clipData?.let { c -> (0 until c.itemCount).map { c.getItemAt(it).uri } } ?: listOfNotNull(data?.data)
        val dir = File(ctx.cacheDir, "picked").apply { mkdirs() }
        val picked = uris.mapIndexedNotNull { i, uri: Uri ->
            val name = ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
            val out = File(dir, name?.takeIf { it.isNotBlank() } ?: "picked_${System.currentTimeMillis()}_$i.pdf")
            ctx.contentResolver.openInputStream(uri)?.use { input -> out.outputStream().use { input.copyTo(it) } } ?: return@mapIndexedNotNull null
            GrandModel(-1, 0, out.absolutePath, "", false, 0, 0, out.lastModified(), "", 0L, false, true)
        }
        withContext(Dispatchers.Main) {
            f.pendingItems.addAll(picked)
            if (f.sharedPrefs.prefs.getBoolean("tool_pending", false)) {
                f.sharedPrefs.setToolPending(false)
                f.findNavController().navigate(R.id.selectionFragment)
            }
        }
    }
}

/** Places the shared native ad in the home slot (codes 0, 1) or the right-button slot (2, 3) when it loads. */
class HomeNativeAdListener(
    private val b: FragmentMyDocumentBinding,
    private val f: MyDocumentFragment,
    private val ctx: FragmentActivity,
    private val code: Int
) : () -> Unit {
    override fun invoke() = showHomeAd(b, ctx, code >= 2)
}

/** Shows the already loaded native ad in the home slot. */
class ShowHomeNativeAdJob(private val b: FragmentMyDocumentBinding, private val f: MyDocumentFragment, private val ctx: FragmentActivity, unused: Any?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = showHomeAd(b, ctx, false)
}

/** Shows the already loaded native ad in the right-button slot. */
class ShowRightNativeAdJob(private val b: FragmentMyDocumentBinding, private val f: MyDocumentFragment, private val ctx: FragmentActivity, unused: Any?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = showHomeAd(b, ctx, true)
}

private fun showHomeAd(b: FragmentMyDocumentBinding, ctx: FragmentActivity, right: Boolean) {
    val slot = if (right) b.nativeAdContainerRightBtn else b.nativeAdContainer
    NativeAdManager.showAd(
        NativeAdManager.nativeAd, ctx, slot.nativeContainerMain, slot.admobNativeContainerMain,
        if (right) AdPlacement.NATIVE_7B_RIGHT else AdPlacement.NATIVE_7B
    )
}

/** The recents' in-list ad has loaded: the list is rebuilt. */
class RecentAdLoadedAction(private val f: MyDocumentFragment, private val code: Int) : () -> Unit {
    override fun invoke() = f.refreshRecentList()
}
