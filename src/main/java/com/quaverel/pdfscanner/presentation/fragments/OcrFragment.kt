package com.quaverel.pdfscanner.presentation.fragments

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.google.android.gms.common.internal.LibraryVersion
import com.google.android.gms.internal.mlkit_vision_common.zzii
import com.google.android.gms.internal.mlkit_vision_common.zzin
import com.google.android.gms.internal.mlkit_vision_common.zzio
import com.google.android.gms.internal.mlkit_vision_common.zziq
import com.google.android.gms.internal.mlkit_vision_common.zziv
import com.google.android.gms.internal.mlkit_vision_common.zziw
import com.google.android.gms.internal.mlkit_vision_common.zzmi
import com.google.android.gms.internal.mlkit_vision_common.zzmj
import com.google.android.gms.internal.mlkit_vision_common.zzmk
import com.google.android.gms.internal.mlkit_vision_common.zzms
import com.google.android.gms.internal.mlkit_vision_text_common.zzuc
import com.google.android.gms.internal.mlkit_vision_text_common.zzun
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.quaverel.pdfscanner.constant.Documentfunction.makeLoadingDialogue
import com.quaverel.pdfscanner.constant.Documentfunction.setupProgressDialog
import com.quaverel.pdfscanner.constant.Documentfunction.showToast
import com.quaverel.pdfscanner.model.DialogeModel
import com.quaverel.pdfscanner.presentation.activity.MainActivity
import com.quaverel.pdfscanner.presentation.fragments.home_viewpager_fragments.HomeFragment
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import unnamed.BaseFragment
import unnamed.ComponentRegistry
import unnamed.CoroutineLauncher
import unnamed.CoroutineScopeFactory
import unnamed.DetectorException
import unnamed.DirectExecutor
import unnamed.DispatcherHolder
import unnamed.FragmentOcrBinding
import unnamed.InputImageHolder
import unnamed.LoggerCache
import unnamed.LoggingOptionsBuilder
import unnamed.NavControllerProvider
import unnamed.RecognitionCallable
import unnamed.RecognizerFactory
import unnamed.RecognizerOptions
import unnamed.RecognizerTask
import unnamed.TextRecognizerClient
import unnamed.ViewExtensions
import unnamed.ViewFinder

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
        if (binding == null) {
            val view = layoutInflater.inflate(R.layout.fragment_ocr, null, false)
            // Each required child view is looked up; a missing one fails with its resource name
            val backBtn = ViewFinder.findChildViewById(R.id.backBtn, view) as ImageView?
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.backBtn))
            val copy = ViewFinder.findChildViewById(R.id.copy, view) as TextView?
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.copy))
            ViewFinder.findChildViewById(R.id.heading, view) as TextView?
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.heading))
            val ocrText = ViewFinder.findChildViewById(R.id.ocrText, view) as TextView?
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.ocrText))
            val retake = ViewFinder.findChildViewById(R.id.retake, view) as TextView?
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.retake))
            ViewFinder.findChildViewById(R.id.scrollView2, view) as ScrollView?
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.scrollView2))
            val share = ViewFinder.findChildViewById(R.id.share, view) as TextView?
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.share))
            val divider = ViewFinder.findChildViewById(R.id.view, view)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.view))
            val bottomDivider = ViewFinder.findChildViewById(R.id.view12, view)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.view12))
            binding = FragmentOcrBinding(view as ConstraintLayout, backBtn, copy, ocrText, retake, share, divider, bottomDivider)
            dialogModel = requireContext().setupProgressDialog(8)
            // ocrPos defaults to 0 when the key is absent. It is null only without arguments, in
            // which case no image is loaded.
            val ocrPos = arguments?.getInt("ocrPos",0)
            ocrPos?.let {
                val scannedList = HomeFragment.scannedList
                // A position outside scannedList leaves imageFile null.
                if(it<scannedList.size && it>=0){
                    // An empty cropFilePath means the page has no crop, so the original filePath
                    // is used.
                    if(scannedList[it].cropFilePath==""){
                        imageFile = File(scannedList[it].filePath)
                    }
                    else{
                        imageFile = File(scannedList[it].cropFilePath)
                    }
                }

                // Only a chosen file that no longer exists shows the toast and pops this screen. A
                // null imageFile takes the loading branch.
                if(imageFile!=null&&imageFile?.exists()==false){
                    requireContext().showToast(getString(R.string.imagenotfound))
                    val entry = NavControllerProvider.findNavController(this).backQueue.lastEntry()
                    if(entry != null && entry.destination.id==R.id.ocrFragment){
                        NavControllerProvider.findNavController(this).popBackStack()
                    }
                }
                else{
                    val dialog = requireContext().makeLoadingDialogue()
                    dialog.show()
                    // Decoding and recognition start on the IO dispatcher to keep the main thread
                    // free. Results arrive through the task listeners.
                    CoroutineLauncher.launchJob(CoroutineScopeFactory.create(DispatcherHolder.io)) {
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
                    // The text is read when the button is tapped, so it reflects the latest
                    // recognition result or the not-found message.
                    var string = ""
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
                    NavControllerProvider.findNavController(this).navigate(R.id.action_ocrFragment_to_mlKitFragment)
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
                    // The chooser is created with a null title.
                    startActivity(Intent.createChooser(intent, null))
                }
            }
        }
        postFragNameAnalytic("ocr_fragment")
        return binding?.root
    }

    /**
     * Acts only when MainActivity.isInitialized is set. The flag is restored only if an activity
     * is attached, and the cast throws for any other host. It pops only when ocrFragment is the
     * top entry.
     */
    override fun goBack() {
        if (MainActivity.isInitialized) {
            MainActivity.isInitialized = false
            activity?.let {
                it as MainActivity
                MainActivity.isInitialized = true
            }
            val entry = NavControllerProvider.findNavController(this).backQueue.lastEntry()
            if(entry != null && entry.destination.id==R.id.ocrFragment){
                NavControllerProvider.findNavController(this).popBackStack()
            }
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // The isRecycled check keeps the bitmap from being recycled twice.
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
     * Builds an input image from bitmap, logs its construction, and submits it to a recognizer
     * with default options. With no bitmap, nothing is submitted and neither listener runs.
     */
    fun recognizeText(dialog: Dialog) {
        Log.i("ocrRetake", "inside recognizeText function")
        val source = bitmap
        val firebaseImage : InputImageHolder?
        if (source != null) {
            val startTime = SystemClock.elapsedRealtime()
            firebaseImage = InputImageHolder(source)
            val height = source.height
            val width = source.width
            val allocationByteCount = source.allocationByteCount
            // Builds the vision-common logger and records the bitmap input image construction
            val loggerClass = zzms::class.java
            // The logger is fetched under the class lock, and the nested block re-enters the same
            // monitor. The cache in zzms.a is created on first use only.
            val logger = synchronized(loggerClass) {
                val optionsBuilder = LoggingOptionsBuilder()
                optionsBuilder.libraryName = "vision-common"
                optionsBuilder.enableFirelog = true
                // Bits 1 and 2 are set in setFlags alongside the two fields assigned next to them,
                // before build() is called.
                val flags = (optionsBuilder.setFlags.toInt() or 1).toByte()
                optionsBuilder.firelogEventType = 1
                optionsBuilder.setFlags = (flags.toInt() or 2).toByte()
                val loggingOptions = optionsBuilder.build()
                synchronized(loggerClass) {
                    if (zzms.a == null) {
                        zzms.a = LoggerCache(0)
                    }
                    zzms.a.t(loggingOptions) as zzmj
                }
            }
            val elapsed = SystemClock.elapsedRealtime() - startTime
            val event = zziv.INPUT_IMAGE_CONSTRUCTION
            val now = SystemClock.elapsedRealtime()
            val lastLogTimes = logger.i
            // The same event is logged at most once every 30 seconds
            if (lastLogTimes[event] == null || now - (lastLogTimes[event] as Long) > TimeUnit.SECONDS.toMillis(30L)) {
                lastLogTimes[event] = now
                val imageInfo = zzin()
                imageInfo.c = zzii.BITMAP
                imageInfo.b = zzio.BITMAP
                // Masking with 0x7fffffff clears the sign bit so the value is never negative, e.g.
                // -1 becomes 2147483647. The Long mask below does the same for elapsed.
                imageInfo.d = allocationByteCount and 0x7fffffff
                imageInfo.f = height and 0x7fffffff
                imageInfo.e = width and 0x7fffffff
                imageInfo.a = 0x7fffffffffffffffL and elapsed
                imageInfo.g = 0
                val imageDetails = zziq(imageInfo)
                val eventBuilder = zziw()
                eventBuilder.c = imageDetails
                val eventData = zzmk(eventBuilder)
                val versionTask = logger.e
                // If the version task has not succeeded, the version comes from LibraryVersion
                // instead.
                val version = if (versionTask.isSuccessful) versionTask.result as String else LibraryVersion.c.a(logger.g)
                DirectExecutor.INSTANCE.execute(zzmi(logger, eventData, version))
            }
        } else {
            firebaseImage = null
        }
        val options = RecognizerOptions.DEFAULT
        val factory = ComponentRegistry.getInstance().get(RecognizerFactory::class.java) as RecognizerFactory
        val recognizerTask = factory.recognizerCache.t(options) as RecognizerTask
        val executor = factory.executorSelector.provider.get() as Executor
        val taskInfo: zzuc = zzun.a(options.languageOption())
        val firebaseTextRecognizer = TextRecognizerClient(recognizerTask, executor, taskInfo, options)
        if (firebaseImage != null) {
            // The closed check and the submit run under one lock, so the detector cannot be closed
            // between them.
            val task: Task<Any> = synchronized(firebaseTextRecognizer) {
                if (firebaseTextRecognizer.closed.get()) {
                    Tasks.forException(DetectorException("This detector is already closed!", 14))
                } else if (firebaseImage.width >= 32 && firebaseImage.height >= 32) {
                    firebaseTextRecognizer.taskQueue.submit(
                        firebaseTextRecognizer.executor,
                        RecognitionCallable(firebaseTextRecognizer, firebaseImage),
                        firebaseTextRecognizer.cancellationSource.token
                    )
                } else {
                    Tasks.forException(DetectorException("InputImage width and height should be at least 32!", 3))
                }
            }
            // Tasks listeners added without an executor run on the main thread, so the views can
            // be touched here although recognition started on IO.
            task.addOnSuccessListener {
                Log.i("ocrRetake", "inside OcrFragment: firebaseTextRecognizer success")

                val ocrText = binding!!.ocrText as TextView
                ocrText.text = it.toString()
                // An empty result shows text_not_found instead of a blank view. The dialog is
                // dismissed on both success and failure.
                if(ocrText.text.isEmpty()) ocrText.text = getString(R.string.text_not_found)
                dialog.dismiss()

            }.addOnFailureListener {
                Log.i("ocrRetake", "inside OcrFragment: firebaseTextRecognizer failure")

                requireContext().showToast(getString(R.string.some_error_occured))
                dialog.dismiss()
            }
        }
    }
}
