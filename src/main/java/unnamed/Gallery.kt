/*
 * Reads the device's images from MediaStore, newest first, into an all-images folder followed by
 * one folder per bucket, and publishes them through LiveData. FolderAdapter lists those folders. A
 * tap on a folder hands its images to the GalleryAdapter grid, which reports taps to
 * GalleryFragment. GalleryAdapter mirrors each list it shows into GalleryFragment.sharedItems.
 * handleSelectedFiles copies the chosen files into new page files off the main thread, then adds
 * them to ScanState.pages on the main thread.
 */
package unnamed

import android.app.Application
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.quaverel.pdfscanner.model.GalleryFolderModel
import com.quaverel.pdfscanner.model.WholeProjectModel
import com.quaverel.pdfscanner.presentation.fragments.GalleryFragment
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.ItemGalleryFolderBinding
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.ItemGalleryImageBinding
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A screen that handles back itself. */
interface BackPressListener {
    /**
     * FolderAdapter calls this after it switches the grid to another folder.
     */
    fun goBack()
}

/**
 * Data-class equality covers both path and isSelected, which is what imageDiff compares.
 */
data class ImageItem(val path: String, var isSelected: Boolean = false)

enum class SelectionState { Unselected, Selected }

/** The device's images from MediaStore, by folder, and the import of the chosen ones as pages. */
class GalleryViewModel(app: Application) : AndroidViewModel(app) {
    val loading = MutableLiveData(false)
    val galleryFolders = MutableLiveData<List<GalleryFolderModel>>()
    /**
     * Returns the same LiveData object as galleryFolders.
     */
    val folderUpdates get() = galleryFolders
    val selectionChanges = MutableLiveData<Unit>()
    /**
     * Pulsed true then false. Because setValue dispatches at once on the main thread, active
     * observers see both values, and an observer that attaches later sees only false.
     */
    val importEvents = MutableLiveData(false)
    var isLoaded = false
    /** All images, newest first (the first folder's list). */
    val imageItems = ArrayList<ImageItem>()

    /**
     * Uses value setters, so it must run on the main thread. The MediaStore query runs on that
     * thread too.
     */
    fun loadGalleryItems() {
        loading.value = true
        // Insertion order is kept, so the bucket folders come out in the order of their newest
        // image.
        val byFolder = LinkedHashMap<String, GalleryFolderModel>()
        imageItems.clear()
        getApplication<Application>().contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME),
            null, null, MediaStore.Images.Media.DATE_ADDED + " DESC"
        )?.use { c ->
            while (c.moveToNext()) {
                // Rows with no path are skipped, and so are files that MediaStore lists but that
                // no longer exist on disk.
                val path = c.getString(0) ?: continue
                if (!File(path).exists()) continue
                imageItems.add(ImageItem(path))
                // A null bucket name becomes the "" folder. The bucket folder gets its own
                // ImageItem, separate from the one in imageItems.
                byFolder.getOrPut(c.getString(1) ?: "") { GalleryFolderModel(c.getString(1) ?: "") }.pathsList.add(ImageItem(path))
            }
        }
        val all = GalleryFolderModel(getApplication<Application>().getString(R.string.cap_all_images), imageItems)
        // The all-images folder is always at index 0.
        galleryFolders.value = listOf(all) + byFolder.values
        isLoaded = true
        loading.value = false
        selectionChanges.value = Unit
    }

    /** Copies [files] into the scan's page files ([replace]: as a new scan) and reports the import once. */
    fun handleSelectedFiles(files: List<File>, replace: Boolean) {
        val ctx = getApplication<Application>()
        // Takes a snapshot, so later changes to the caller's list don't affect the copy.
        val chosen = files.toList()
        viewModelScope.launch(Dispatchers.IO) {
            // postValue, because this runs on the IO dispatcher.
            loading.postValue(true)
            // Each source file is copied over a fresh page file, and the pages keep the order of
            // files.
            val pages = chosen.map { f ->
                ScanState.newPageFile(ctx).also { f.copyTo(it, true) }.let { WholeProjectModel(filePath = it.path) }
            }
            withContext(Dispatchers.Main) {
                if (replace) ScanState.pages.clear()
                ScanState.pages.addAll(pages)
                loading.value = false
                importEvents.value = true
                importEvents.value = false
            }
        }
    }
}

private val imageDiff = object : DiffUtil.ItemCallback<ImageItem>() {
    override fun areItemsTheSame(a: ImageItem, b: ImageItem) = a.path == b.path
    override fun areContentsTheSame(a: ImageItem, b: ImageItem) = a == b
}

/** Image grid; a tap toggles the image's selection. */
class GalleryAdapter(
    private val activity: FragmentActivity, private val fragment: GalleryFragment, items: List<ImageItem>
) : ListAdapter<ImageItem, GalleryAdapter.Holder>(imageDiff) {
    /**
     * Holder keeps the row's view binding.
     */
    class Holder(val b: ItemGalleryImageBinding) : RecyclerView.ViewHolder(b.root)

    /**
     * Copies the list before submitting it, since a list handed to ListAdapter must not change
     * afterwards.
     */
    init { submitList(items.toMutableList()) }

    /**
     * Runs after each list is committed, including the folder lists FolderAdapter submits, so
     * sharedItems always holds what the grid shows.
     */
    override fun onCurrentListChanged(previous: MutableList<ImageItem>, current: MutableList<ImageItem>) {
        GalleryFragment.sharedItems.clear()
        GalleryFragment.sharedItems.addAll(current)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemGalleryImageBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = getItem(position)
        Glide.with(activity).load(item.path).into(holder.b.galleryImage)
        holder.b.selectedMark.showIf(item.isSelected)
        holder.b.root.setOnClickListener {
            // The position is read at tap time rather than taken from bind, since rows may have
            // moved since they were bound.
            val pos = holder.bindingAdapterPosition
            val state = if (getItem(pos).isSelected) SelectionState.Unselected else SelectionState.Selected
            fragment.updateSelection(File(getItem(pos).path), pos, state)
            // Rebinds the row so the mark shows the flag as it stands after updateSelection.
            notifyItemChanged(pos)
        }
    }
}

/** Folder list; a tap shows that folder's images in the grid and closes the list. */
class FolderAdapter(private val folders: List<GalleryFolderModel>, private val fragment: GalleryFragment) :
    RecyclerView.Adapter<FolderAdapter.Holder>() {
    class Holder(val b: ItemGalleryFolderBinding) : RecyclerView.ViewHolder(b.root)

    override fun getItemCount() = folders.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemGalleryFolderBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val folder = folders[position]
        // For example, "Camera (12)".
        holder.b.folderName.text = "${folder.folderName} (${folder.pathsList.size})"
        holder.b.root.setOnClickListener {
            // Once the fragment's view is gone, the tap is ignored. Otherwise the grid gets this
            // folder's list and the title gets its name.
            val view = fragment.view ?: return@setOnClickListener
            (view.findViewById<RecyclerView>(R.id.galleryRecycler).adapter as? GalleryAdapter)?.submitList(folder.pathsList)
            view.findViewById<TextView>(R.id.folderNameClick).text = folder.folderName
            fragment.goBack()
        }
    }
}
