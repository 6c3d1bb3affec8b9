/*
 * The fragment runs on-device text recognition on one scanned page and lets the user copy the
 * text, share it or rescan. onCreateView builds the views once and picks the page from
 * ScanState.pages by the "ocrPos" argument, using the cropped file when it has a path. It decodes
 * that file on an IO coroutine and hands the bitmap to recognizeText, which fills the text view
 * and dismisses the loading dialog. The bitmap field is shared by the decode coroutine,
 * recognizeText and onDestroy, which recycles it. The back button and the system back press both
 * go through goBack.
 */
package com.quaverel.pdfscanner.presentation.fragments

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.quaverel.pdfscanner.constant.Documentfunction.makeLoadingDialogue
import com.quaverel.pdfscanner.constant.Documentfunction.setupProgressDialog
import com.quaverel.pdfscanner.constant.Documentfunction.showToast
import com.quaverel.pdfscanner.model.DialogeModel
import com.quaverel.pdfscanner.presentation.activity.MainActivity
import java.io.File
import unnamed.BaseFragment
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FragmentOcrBinding
import unnamed.ScanState
import unnamed.ViewExtensions
import androidx.navigation.fragment.NavHostFragment
import androidx.viewbinding.ViewBindings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OcrFragment : BaseFragment() {
    private var binding: FragmentOcrBinding? = null
    private var dialogModel: DialogeModel? = null

    private var bitmap : Bitmap?= null
    private var imageFile : File? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.i("back_press_checker", "inside OcrFragment onCreateView")
        // The views and listeners are built only when binding is null, so a recreated view reuses
        // them and does not decode or recognize again.
        if (binding == null) {
            val view = layoutInflater.inflate(R.layout.fragment_ocr, null, false)
            // Each required child view is looked up; a missing one fails with its resource name
            val backBtn = ViewBindings.findChildViewById<ImageView>(view, R.id.backBtn)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.backBtn))
            val copy = ViewBindings.findChildViewById<TextView>(view, R.id.copy)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.copy))
            val heading = ViewBindings.findChildViewById<TextView>(view, R.id.heading)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.heading))
            val ocrText = ViewBindings.findChildViewById<TextView>(view, R.id.ocrText)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.ocrText))
            val retake = ViewBindings.findChildViewById<TextView>(view, R.id.retake)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.retake))
            val scrollView2 = ViewBindings.findChildViewById<ScrollView>(view, R.id.scrollView2)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.scrollView2))
            val share = ViewBindings.findChildViewById<TextView>(view, R.id.share)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.share))
            val divider = ViewBindings.findChildViewById<View>(view, R.id.view)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.view))
            val bottomDivider = ViewBindings.findChildViewById<View>(view, R.id.view12)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.view12))
            binding = FragmentOcrBinding(view as ConstraintLayout, backBtn, copy, heading, scrollView2, ocrText, retake, share, divider, bottomDivider)
            dialogModel = requireContext().setupProgressDialog(8)
            // A missing "ocrPos" key gives 0. With no arguments bundle at all the result is null,
            // and the whole block is skipped: no dialog is shown and no recognition runs.
            val ocrPos = arguments?.getInt("ocrPos",0)
            ocrPos?.let {
                val scannedList = ScanState.pages
                // An out-of-range position leaves imageFile null. That skips the not-found branch
                // below and goes straight on to decoding.
                if(it<scannedList.size && it>=0){
                    // An empty crop path means the page has no cropped file, so the original
                    // filePath is used.
                    if(scannedList[it].cropFilePath==""){
                        imageFile = File(scannedList[it].filePath)
                    }
                    else{
                        imageFile = File(scannedList[it].cropFilePath)
                    }
                }

                // A chosen file that is missing on disk shows a toast and pops this screen if it
                // is still current. No dialog is opened in that case.
                if(imageFile!=null&&imageFile?.exists()==false){
                    requireContext().showToast(getString(R.string.imagenotfound))
                    val entry = NavHostFragment.findNavController(this).currentBackStackEntry
                    if(entry != null && entry.destination.id==R.id.ocrFragment){
                        NavHostFragment.findNavController(this).popBackStack()
                    }
                }
                else{
                    val dialog = requireContext().makeLoadingDialogue()
                    dialog.show()
                    // Decoding runs off the main thread. recognizeText is therefore called on IO,
                    // which is why its no-bitmap branch posts back to the main looper.
                    CoroutineScope(Dispatchers.IO).launch {
                        bitmap = BitmapFactory.decodeFile(imageFile?.absolutePath)
                        recognizeText(dialog)
                    }
                }
            }
            binding?.let {
                ViewExtensions.setSafeOnClickListener(it.backBtn) {
                    goBack()
                }
            }

            binding?.let {
                ViewExtensions.setSafeOnClickListener(it.copy) {
                    var string = ""
                    // The text is read at click time, so it is whatever recognition has filled so
                    // far, or the layout's initial text if recognition has not finished.
                    binding!!.let {
                        string = (it.ocrText as TextView).text.toString()
                    }
                    val clipboard: ClipboardManager =
                        requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip: ClipData = ClipData.newPlainText("Ocr", string)
                    clipboard.setPrimaryClip(clip)
                    requireContext().showToast(getString(R.string.copy_ocr_text_to_clipboard))
                }
            }

            binding?.let {
                ViewExtensions.setSafeOnClickListener(it.retake) {
                    Log.i("ocrRetake", "inside OcrFragment: onCreateView retake(binding)")
                    // Retake navigates forward to the ML Kit screen instead of popping back to it.
                    NavHostFragment.findNavController(this).navigate(R.id.action_ocrFragment_to_mlKitFragment)
                }
            }

            binding?.let {
                ViewExtensions.setSafeOnClickListener(it.share) {
                    var string = ""
                    binding!!.let {
                        string = (it.ocrText as TextView).text.toString()
                    }
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_TEXT, string)
                    // The chooser is opened with a null title, so the platform's default chooser
                    // title is shown.
                    startActivity(Intent.createChooser(intent, null))
                }
            }
        }
        postFragNameAnalytic("ocr_fragment")
        return binding?.root
    }

    override fun goBack() {
        // goBack acts only while the flag is true. The flag is cleared and set true again only
        // when an activity is present and casts to MainActivity. When activity is null, the flag
        // stays false and later goBack calls do nothing.
        if (MainActivity.isInitialized) {
            MainActivity.isInitialized = false
            activity?.let {
                it as MainActivity
                MainActivity.isInitialized = true
            }
            val entry = NavHostFragment.findNavController(this).currentBackStackEntry
            if(entry != null && entry.destination.id==R.id.ocrFragment){
                NavHostFragment.findNavController(this).popBackStack()
            }
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // The check on isRecycled keeps recycle from running twice on the same bitmap.
        if(bitmap!=null&&!bitmap!!.isRecycled){
            bitmap!!.recycle()
        }

    }
    override fun onResume() {
        super.onResume()
        configureBackPress {
            goBack()
        }
    }

    /**
     * Submits bitmap to the text recognizer with default options. With no bitmap, nothing is
     * submitted; the failure toast is shown and the dialog dismissed as when recognition fails.
     */
    fun recognizeText(dialog: Dialog) {
        Log.i("ocrRetake", "inside recognizeText function")
        val source = bitmap
        if (source != null) {
            // Rotation 0 tells the recognizer to treat the decoded bitmap as upright, and default
            // options select the Latin-script recognizer. Task listeners added without an executor
            // run on the main thread, so the views can be touched in them.
            val task = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).process(InputImage.fromBitmap(source, 0))
            task.addOnSuccessListener {
                Log.i("ocrRetake", "inside OcrFragment: firebaseTextRecognizer success")

                val ocrText = binding!!.ocrText
                ocrText.text = it.text
                // An empty recognition result is replaced by the "text not found" string, so the
                // view is never left blank after a successful run.
                if(ocrText.text.isEmpty()) ocrText.text = ocrText.context.getString(R.string.text_not_found)
                dialog.dismiss()

            }.addOnFailureListener {
                Log.i("ocrRetake", "inside OcrFragment: firebaseTextRecognizer failure")

                // Once the screen is left there is no context, and the toast is skipped.
                context?.let { it.showToast(it.getString(R.string.some_error_occured)) }
                dialog.dismiss()
            }
        } else {
            // Called on IO, so the failure is told on the main thread.
            Handler(Looper.getMainLooper()).post {
                context?.let { it.showToast(it.getString(R.string.some_error_occured)) }
                dialog.dismiss()
            }
        }
    }
}
