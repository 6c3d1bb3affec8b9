package unnamed

import android.content.Context
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.quaverel.pdfscanner.constant.Documentfunction
import com.quaverel.pdfscanner.database.FavouriteTable
import com.quaverel.pdfscanner.model.GrandModel
import com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments.RecentFragment
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** Flags of the Recent tab; the viewer's change flags are the shared PrefsFlags. */
object AppState {
    var selectedFile: GrandModel? by PrefsFlags::currentSpecialModel
    var isFileDeleted by PrefsFlags::fileDeleted
    var isFileRenamed by PrefsFlags::filesChanged
    var recentVisitedBefore = false
    /** The recents were read into the tab's rows; a tab view made anew (as after the viewer) has none yet. */
    var isListLoaded = false
        get() = field && RecentFragment.instance?.binding?.recyclerView?.adapter != null
}

/** Sort codes of the lists: d date, f size, n name; a ascending, d descending. */
private val sortCodes = arrayOf("dd", "da", "fd", "fa", "nd", "na")

/** Asks for a sort order and hands its code to [onPick]. */
fun showSortMenu(context: Context, onPick: (String) -> Unit) {
    AlertDialog.Builder(context).setTitle(R.string.sort)
        .setItems(R.array.lists_sort_orders) { _, i -> onPick(sortCodes[i]) }
        .show()
}

/** Asks for a new name of the PDF at [path]; renames the file and its favourite/recent rows, then [onRenamed] gets the new file. */
fun renamePdf(context: Context, path: String, onRenamed: (File) -> Unit) {
    val old = File(path)
    val input = EditText(context).apply { setText(old.nameWithoutExtension) }
    AlertDialog.Builder(context).setTitle(R.string.rename).setView(input)
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.ok) { _, _ ->
            val target = File(old.parentFile, input.text.toString().trim() + ".pdf")
            if (input.text.isBlank() || target.exists() || !old.renameTo(target)) {
                Toast.makeText(context, R.string.rename_failed, Toast.LENGTH_SHORT).show()
                return@setPositiveButton
            }
            CoroutineScope(Dispatchers.IO).launch {
                val db = FavAndRecentDb.getInstance(context)
                if (db.isFavourite(path)) {
                    db.deleteFavourite(path)
                    db.insertFav(FavouriteTable(filePath = target.path))
                }
                if (db.getRecentFiles().any { it.filePath == path }) {
                    db.deleteRecent(path)
                    db.addRecent(target.path)
                }
                withContext(Dispatchers.Main) { onRenamed(target) }
            }
        }.show()
}

/** After a yes, deletes the files and their favourite/recent rows, then runs [onDone]. */
fun deletePdfs(context: Context, paths: List<String>, onDone: () -> Unit) {
    if (paths.isEmpty()) return
    AlertDialog.Builder(context).setTitle(R.string.delete)
        .setMessage(context.getString(R.string.delete_files, paths.size))
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.delete) { _, _ ->
            CoroutineScope(Dispatchers.IO).launch {
                val db = FavAndRecentDb.getInstance(context)
                for (p in paths) {
                    File(p).delete()
                    db.deleteFavourite(p)
                    db.deleteRecent(p)
                }
                withContext(Dispatchers.Main) { onDone() }
            }
        }.show()
}

/**
 * The file sheets' Lock/Unlock, in place: the PDF at [path] is locked with a password the user types, or a
 * locked one unlocked with its password.
 */
fun lockOrUnlockPdf(context: Context, path: String) {
    val src = File(path)
    CoroutineScope(Dispatchers.IO).launch {
        val locked = Documentfunction.checkPdfProtectedOrNot(path) == true
        withContext(Dispatchers.Main) {
            Documentfunction.makeUnlockDialoge(context, false, !locked) { password ->
                CoroutineScope(Dispatchers.IO).launch {
                    val out = File(src.parentFile, src.name + ".tmp")
                    val ok = (if (locked) Documentfunction.unlockPdf(src, password, out) else Documentfunction.protectPdf(src, password, out)) && out.renameTo(src)
                    out.delete()
                    val message = when {
                        locked -> if (ok) R.string.unlocked_pdf else R.string.wrong_password_pdf
                        else -> if (ok) R.string.locked_pdf else R.string.protect_failed_pdf
                    }
                    withContext(Dispatchers.Main) { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
                }
            }.show()
        }
    }
}

/** The share sheet for the PDFs at [paths]. */
fun shareFiles(context: Context, paths: List<String>) {
    if (paths.isEmpty()) return
    val uris = ArrayList(paths.map { FileProvider.getUriForFile(context, context.packageName + ".provider", File(it)) })
    val send = Intent(if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE).setType("application/pdf")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    if (uris.size == 1) send.putExtra(Intent.EXTRA_STREAM, uris[0]) else send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
    context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Adds the file at [path] to the favourites or takes it off, and sets [label] to what the button does next. */
suspend fun toggleFavourite(db: FavAndRecentDb, path: String, label: TextView?) {
    val fav = db.isFavourite(path)
    if (fav) db.deleteFavourite(path) else db.insertFav(FavouriteTable(filePath = path))
    withContext(Dispatchers.Main) { label?.text = if (fav) "Add to Favourite" else "Remove from Favourite" }
}

/** Selected files to the merge screen; a merge needs two, so fewer only tells so. */
fun openMerge(f: Fragment, files: List<GrandModel>) {
    if (files.size < 2) return Toast.makeText(f.context, "Select min 2 pdf files", Toast.LENGTH_SHORT).show()
    PrefsFlags.selectedPdfList.apply { clear(); addAll(files) }
    f.findNavController().navigate(R.id.mergeFragment)
}

