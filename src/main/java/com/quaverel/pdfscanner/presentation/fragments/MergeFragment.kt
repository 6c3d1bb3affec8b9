/*
 * The fragment lists the PDFs chosen for merging, blocks merging when any of them is over a fixed
 * byte limit, and starts the merge from its button. onCreateView builds the view tree and
 * listeners once and reuses them on later calls. It reads PrefsFlags.selectedPdfList for the
 * heading count, the size check and the reorderable adapter, which is driven by an ItemTouchHelper
 * over PdfItemCallback. isMerging is shared by the button handler and notifyMergeFailed as a click
 * guard. mergePdfsToStream opens every source before anything is written, then copies each page at
 * its own media box size into one output stream.
 */
package com.quaverel.pdfscanner.presentation.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.quaverel.pdfscanner.constant.Documentfunction
import com.quaverel.pdfscanner.presentation.activity.MainActivity
import kotlinx.coroutines.suspendCancellableCoroutine
import unnamed.CreateFileCallback
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FragmentMergeBinding
import androidx.recyclerview.widget.ItemTouchHelper
import com.lowagie.text.Document
import com.lowagie.text.pdf.PdfReader
import unnamed.PdfItemCallback
import com.lowagie.text.pdf.PdfName
import com.lowagie.text.pdf.PdfWriter
import com.lowagie.text.pdf.PdfDictionary
import com.lowagie.text.pdf.RandomAccessFileOrArray
import unnamed.PrefsFlags
import unnamed.MergePdfAdapter
import unnamed.ViewExtensions
import unnamed.mergeSelected
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import kotlin.coroutines.resume
import androidx.navigation.fragment.NavHostFragment
import androidx.viewbinding.ViewBindings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import unnamed.BaseFragment

class MergeFragment : BaseFragment() {
    private lateinit var adapterMerger: MergePdfAdapter
    private var binding: FragmentMergeBinding? = null
    private var itemTouchHelper : ItemTouchHelper? =null
    /**
     * True lets a merge click proceed. The click handler sets it false while it runs and true when
     * it ends, and notifyMergeFailed also sets it back to true.
     */
    var isMerging = true
    private lateinit var db : CreateFileCallback

    fun getDb(): CreateFileCallback {
        return db
    }

   override fun onCreateView(
       inflater: LayoutInflater,
       container: ViewGroup?,
       savedInstanceState: Bundle?
   ): View? {
       // The view is built only when binding is null, so coming back to this fragment reuses the
       // old views and listeners instead of inflating again.
       if (binding == null) {
           // No parent is given, and the root is cast to ConstraintLayout below, so the layout's
           // root must be a ConstraintLayout or that cast throws.
           val view = layoutInflater.inflate(R.layout.fragment_merge, null, false)
           // Each required child view is looked up; a missing one fails with its resource name
           val backHome = ViewBindings.findChildViewById<ImageView>(view, R.id.backHome)
               ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.backHome))
           val btnNext = ViewBindings.findChildViewById<TextView>(view, R.id.btnNext)
               ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.btnNext))
           val heading = ViewBindings.findChildViewById<TextView>(view, R.id.heading)
               ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.heading))
           val recyclerView = ViewBindings.findChildViewById<RecyclerView>(view, R.id.recyclerView)
               ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.recyclerView))
           val divider = ViewBindings.findChildViewById<View>(view, R.id.view)
               ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.view))
           binding = FragmentMergeBinding(view as ConstraintLayout, backHome, btnNext, heading, recyclerView, divider)
           // The list is read once here, so the heading shows the count at creation. For example,
           // three entries give "3 Files Selected", and this text is not refreshed later by this
           // code.
           val selectedPdfList = PrefsFlags.selectedPdfList
           heading.text =
               selectedPdfList.size.toString() + " Files Selected"
           binding?.let {
               ViewExtensions.setSafeOnClickListener(it.backHome) {
                   NavHostFragment.findNavController(this).navigate(R.id.action_mergeFragment_to_pdf_tool_home_fragment)
               }
           }

           // The merge button only gets its listener when no selected file is over the size limit
           run loop@{
               for (i in 0 until selectedPdfList.size) {
                   val imageFile = File(selectedPdfList[i].pdfPath)
                   val fileSizeBytes = imageFile.length()
                   // The limit is 280000000 bytes, compared with File.length(). A 300000000-byte
                   // file stops here. A path that does not exist reports length 0 and passes.
                   if(fileSizeBytes>280000000L){
                       val entry = NavHostFragment.findNavController(this).currentBackStackEntry
                       // The pop happens only while this fragment is still the current
                       // destination, so another screen is never popped by mistake.
                       if(entry != null && entry.destination.id==R.id.mergeFragment){
                           NavHostFragment.findNavController(this).popBackStack()
                       }
                       Toast.makeText(context,"Unable to merge large file",Toast.LENGTH_SHORT).show()
                       return@loop
                   }
               }

               binding?.let {
                   ViewExtensions.setSafeOnClickListener(it.btnNext) {
                       // The guard covers only the synchronous body of this handler, because the
                       // flag is set back to true at its end.
                       if(!isMerging) return@setSafeOnClickListener
                       isMerging = false
                       // The list is read again at click time rather than using the copy captured
                       // at creation, so the count reflects the list as it is when the button is
                       // pressed.
                       if (PrefsFlags.selectedPdfList.size < 2) {
                           Toast.makeText(context,"Please select more files to merge",Toast.LENGTH_SHORT).show()
                       } else {
                           mergeSelected()
                       }
                       isMerging = true
                   }
               }
           }
           val selectedPdfs = PrefsFlags.selectedPdfList
           val currentActivity = activity
           // The adapter and drag helper are set only when the host is MainActivity. With any
           // other host the recycler view has no adapter.
           if (currentActivity is MainActivity) {
               adapterMerger = MergePdfAdapter(
                   selectedPdfs,
                   this,
                   currentActivity,{
                       // The callback receives the current list. Fewer than two items shows the
                       // disabled background. Only the look changes: the click handler still makes
                       // its own count check.
                       if(it.size<2){
                           binding!!.btnNext.setBackgroundResource(R.drawable.next_btn_disable)
                       }
                       else{
                           binding!!.btnNext.setBackgroundResource(R.drawable.next_btn)
                       }
                   }
               )
               // The helper is built from the adapter and attached to the recycler view, so touch
               // gestures on rows go through PdfItemCallback.
               itemTouchHelper = ItemTouchHelper(PdfItemCallback(adapterMerger))
               itemTouchHelper!!.attachToRecyclerView(binding?.recyclerView)
               binding?.let {
                   (it.recyclerView as RecyclerView).adapter = adapterMerger
               }
           }
           Log.i("sorting", "inside-onCreateView: selectedPdfList:$selectedPdfs")
       }
       Log.i("back_press_checker","inside MergeFragment onCreateView")
       postFragNameAnalytic("merge_fragment")
       return binding?.root
   }


    override fun onResume() {
        super.onResume()
        // A back press goes to the home destination only while this fragment is current. Any
        // exception from the nav controller is printed and swallowed.
        configureBackPress{
            try {
                val entry = NavHostFragment.findNavController(this).currentBackStackEntry
                if (entry != null && entry.destination.id == R.id.mergeFragment) {
                    NavHostFragment.findNavController(this).navigate(R.id.action_mergeFragment_to_pdf_tool_home_fragment)
                }
            }
            catch (e:Exception){
                e.printStackTrace()
            }
        }
    }

    /**
     * Sets isMerging back to true and resumes the caller from a coroutine launched on IO. The
     * caller therefore continues only after that launch has run.
     */
    private suspend fun notifyMergeFailed(): Unit = suspendCancellableCoroutine { continuation ->
        isMerging = true
        CoroutineScope(Dispatchers.IO).launch {
            continuation.resume(Unit)
        }
    }

    /**
     * An empty path is returned unchanged. Otherwise the file is copied under a generated .jpg
     * name into "lastSavedImages", and the copy's absolute path is returned. The input path is
     * returned instead when the copy gives null or an empty path.
     */
    fun copyImageToSavedFolder(path: String): String {
        if(path!=""){
            val rfilePath = Documentfunction.copyImagesForQ(
                requireContext(),
                File(path),
                "${Documentfunction.getName()}.jpg",
                "lastSavedImages")
            if (rfilePath != null) {
                return rfilePath.absolutePath.ifEmpty { path }
            } else {
                return path
            }
        }
        return path
    }

    /**
     * Opens every source first and returns false on the first one that fails. Returns true only
     * after writing all pages in list order and closing outputStream. Any later exception is
     * printed on the main dispatcher and returns false. The sources and outputStream are closed
     * on every path.
     */
    suspend fun mergePdfsToStream(filePaths: ArrayList<String?>, outputStream: FileOutputStream): Boolean {
        // Readers are collected here so the finally block can close every one that was opened,
        // including on the early return.
        val srcDocs = mutableListOf<PdfReader>()
        try {
            val outputPdfWriterCore = Document()

            for (fp in filePaths) {
                try {
                    val doc = RandomAccessFileOrArray(fp, false, false)
                    val pdfDocReader = PdfReader(doc, null)
                    srcDocs.add(pdfDocReader)
                    pdfDocReader.numberOfPages
                } catch (e: Exception) {
                    // On the first source that cannot be opened, isMerging is reset and false is
                    // returned before the writer exists. Nothing is written to outputStream, and
                    // finally still closes it and any readers already opened.
                    withContext(Dispatchers.IO) {
                        notifyMergeFailed()
                    }
                    return false
                }
            }
            // The writer is created only after all sources have opened, so one bad path never
            // leaves a partial PDF in the stream.
            val outDoc = PdfWriter.getInstance(outputPdfWriterCore, outputStream)
            outputPdfWriterCore.open()
            val gs = outDoc.directContent // Content stream (General)

            for (cDoc in srcDocs) {
                val n = cDoc.numberOfPages
                for (idx in 1..n) {
                    // The page dictionary is read only to get its MEDIABOX. releasePage then lets
                    // the reader drop the cached page, and getImportedPage reads it again below.
                    val curPage = PdfReader.getPdfObject(cDoc.getPageOrigRef(idx)) as PdfDictionary
                    cDoc.releasePage(idx)
                    // The size is set before newPage because it applies to the next page started.
                    // Mixed A4 and letter sources each keep their own box this way.
                    outputPdfWriterCore.setPageSize(PdfReader.getNormalizedRectangle(curPage.getAsArray(PdfName.MEDIABOX)))
                    outputPdfWriterCore.newPage()
                    // The imported page is drawn at the origin without scaling, onto a page sized
                    // to its media box.
                    gs.addTemplate(outDoc.getImportedPage(cDoc, idx), 0f, 0f)
                }
            }

            // Closing the Document finishes the PDF. The stream is closed here and again in
            // finally.
            outputPdfWriterCore.close()
            outDoc.close()
            outputStream.flush() // Ensure all data is written
            outputStream.close() // Close the stream

            return true // Indicate success
        } catch (e: Exception) {
            // An exception during import or writing is printed on the main dispatcher and false is
            // returned. isMerging is not reset on this path.
            withContext(Dispatchers.Main) {
                e.printStackTrace()
            }
            return false // Indicate failure
        } finally {
            // This runs on every path, including both early returns of false.
            srcDocs.forEach { it.close() }
            outputStream.close()
        }
    }

}
