/*
 * Lists the PDFs that MediaStore reports on the device and opens the tapped one in the PDF viewer.
 * The companion keeps one process-wide cache, allPdfFiles. loadAllPdfs fills it on the IO
 * dispatcher, and the view then gets a copy of it in a simple list adapter. The companion flags
 * are shared with the other home screens; openPdf sets openedFromAllPdf before navigating.
 */
package com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments

import android.content.Context
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quaverel.pdfscanner.model.GrandModel
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FragmentAllPdfBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.BaseFragment
import unnamed.HomeActionListener
import java.io.File

/** The "All" tab: every PDF on the device (from the MediaStore), kept in [allPdfFiles]; a tap opens the viewer. */
class AllPdfFragment : BaseFragment() {
    companion object {
        val allPdfFiles = ArrayList<GrandModel>()
        var homeListener: HomeActionListener? = null
        var isFromHomeSearch = false
        var openedFromAllPdf = false
        var openedFromRecent = false

        /** Fills [allPdfFiles] from the MediaStore while it is empty; runs off the main thread. */
        fun loadAllPdfs(context: Context) {
            // Once filled, later calls return at once, so the list shows the first scan's results
            // until something empties the cache.
            if (allPdfFiles.isNotEmpty()) return
            val found = ArrayList<GrandModel>()
            // Queries the file-path column of every external MediaStore entry whose MIME type is
            // application/pdf, in no set order.
            context.contentResolver.query(
                MediaStore.Files.getContentUri("external"), arrayOf("_data"), "mime_type=?", arrayOf("application/pdf"), null
            )?.use { c ->
                while (c.moveToNext()) {
                    // Rows with no path are skipped, as are paths whose file no longer exists.
                    val path = c.getString(0) ?: continue
                    if (File(path).exists()) found.add(GrandModel(-1, 0, path, "", false, 0, 0, 0L, "", 0L, false, true))
                }
            }
            // The emptiness check is repeated under the lock, so if two loads run at once, only
            // the first one to get here fills the cache and the other's results are dropped, which
            // keeps entries from being doubled.
            synchronized(allPdfFiles) { if (allPdfFiles.isEmpty()) allPdfFiles.addAll(found) }
        }
    }

    private var binding: FragmentAllPdfBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = FragmentAllPdfBinding.inflate(inflater, container, false)
        binding = b
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.rvAllPdf?.layoutManager = LinearLayoutManager(requireContext())
        // The application context is passed to the IO work so that the load does not hold the
        // activity.
        val appContext = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) { loadAllPdfs(appContext) }
            // This runs back on the main thread after the load. The adapter gets its own copy of
            // the cache, and the empty label shows only when nothing was found.
            binding?.rvAllPdf?.adapter = PdfNameAdapter(ArrayList(allPdfFiles)) { openPdf(it) }
            binding?.tvEmpty?.visibility = if (allPdfFiles.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    private fun openPdf(item: GrandModel) {
        // The navigation action starts from homeFragment. A tap that arrives once another
        // destination is current is ignored, so navigate is never called with an action that
        // destination lacks.
        if (findNavController().currentDestination?.id != R.id.homeFragment) return
        openedFromAllPdf = true
        // The viewer reads these keys. The id is set to -1 for files opened from this list.
        val bundle = Bundle().apply {
            putString("pdfPath", item.pdfPath)
            putInt("id", -1)
            putInt("folderId", item.folderId)
            putBoolean("fromAllpdf", true)
        }
        findNavController().navigate(R.id.action_homeFragment_to_pdfViewFragment, bundle, null)
    }

    private class PdfNameAdapter(val items: List<GrandModel>, val onClick: (GrandModel) -> Unit) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
            ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = File(items[position].pdfPath.toString()).name
            holder.itemView.setOnClickListener { onClick(items[position]) }
        }

        override fun getItemCount() = items.size
    }
}
