package unnamed

import android.app.Application
import android.widget.ImageView
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.quaverel.pdfscanner.model.GrandModel
import com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments.AllPdfFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

/** What Home's search rows report back to Home. */
interface HomeActionListener {
    fun onItemClick(position: Int)
    fun onPdfClick(position: Int, obj: GrandModel)
    fun onMenuClick(view: ImageView, position: Int)
    fun onFolderMenuClick(view1: ImageView)
}

/** Marks a host that listens to Home. */
interface HomeInteractionListener

/** The search hit last opened from Home. */
object RecentHolder {
    var item: GrandModel? = null
}

/**
 * Home's search: the app's folders whose name contains the query, as folder rows, then the PDFs whose file name
 * contains it, from the device list ("AllPDF") or the app's own folder.
 */
class SearchViewModel(private val app: Application) : AndroidViewModel(app) {
    fun searchDocuments(word: String, filter: String?): List<GrandModel> {
        val query = word.trim().lowercase()
        if (query.isEmpty()) return emptyList()
        val folders = FavAndRecentDatabase.getInstance(app).folderDao().searchFolders(query).map {
            GrandModel(it.parentId, it.folderId, null, "", false, it.folderId, it.parentId, it.lastModified, it.folderName, 0L, it.encryption, true)
        }
        if (filter == "AllPDF") {
            return folders + synchronized(AllPdfFragment.allPdfFiles) { AllPdfFragment.allPdfFiles.toList() }
                .filter { File(it.pdfPath.toString()).name.lowercase().contains(query) }
        }
        return folders + File(app.filesDir, "PDF").walkTopDown()
            .filter { it.isFile && it.name.endsWith(".pdf", true) && it.name.lowercase().contains(query) }
            .map { GrandModel(-1, 0, it.absolutePath, "", false, 0, 0, it.lastModified(), "", 0L, false, true) }
            .toList()
    }
}

/** Loads the device PDF list once storage access is granted. */
class PermissionViewModel(private val app: Application) : AndroidViewModel(app) {
    var dataLoaded = false

    fun loadData() {
        dataLoaded = true
        viewModelScope.launch(Dispatchers.IO) { AllPdfFragment.loadAllPdfs(app) }
    }
}
