/*
 * Shows each scanned page as a preview with a draggable corner polygon, lets the user step between
 * pages and confirm corners, then writes a cropped (or uncropped) JPEG for every page. After
 * layout, showPage runs loadAndProcessImage on the IO dispatcher. That call decodes, rotates and
 * scales the page to the holder's size, applies the page's filter, detects the document outline
 * and shows the saved corners if there are any, else the detected ones. Before a page change or
 * the final crop, arePointsValid copies the polygon into the current page model. cropPages then
 * works from those stored points. The isLoading flag is shared by loading, cropping and back
 * navigation, so at most one load or crop runs at a time and back is ignored while it is set.
 */
package com.quaverel.pdfscanner.presentation.fragments

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.os.Environment
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.NavHostFragment
import androidx.viewbinding.ViewBindings

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.doOnLayout
import androidx.lifecycle.lifecycleScope

import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.FragmentCropBinding
import com.quaverel.pdfscanner.constant.Documentfunction
import com.quaverel.pdfscanner.helper.ImageMagnifier
import com.quaverel.pdfscanner.model.CropImage
import com.quaverel.pdfscanner.model.DialogeModel
import com.quaverel.pdfscanner.model.WholeProjectModel
import com.quaverel.pdfscanner.polygonView.PolygonView
import com.quaverel.pdfscanner.presentation.activity.MainActivity

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.opencv.android.OpenCVLoader

import unnamed.BaseFragment
import unnamed.ScanState
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.NativeAdBinding

class CropFragment : BaseFragment() {

    /**
     * Created once and kept after the view is destroyed, so a later onCreateView returns the same
     * view tree rather than inflating again.
     */
    private var binding: FragmentCropBinding? = null
    /**
     * Filled from ScanState.pages only while empty, and holds the same objects, so the points,
     * ratios and crop paths written here are visible through ScanState.
     */
    private val pageModels = ArrayList<WholeProjectModel>()
    private var originalBitmap: Bitmap? = null
    private var previewBitmap: Bitmap? = null
    /**
     * The corners saved in the current page's model, copied while its preview loads; null when
     * none were saved yet.
     */
    private var polygonPoints: Map<Int, PointF>? = null
    /**
     * Corners detected on the current preview bitmap, in its pixel coordinates; the auto-detect
     * button puts these back on the polygon.
     */
    private var documentPoints: Map<Int, PointF>? = null
    private var currentPosition: Int = 0
    private var dialogModel: DialogeModel? = null
    private var isBusy = false
    private val items = ArrayList<Any>()
    /**
     * Set during a page load or a crop; it makes loadAndProcessImage skip new loads, cropPages
     * return at once, and back navigation do nothing.
     */
    private var isLoading: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val display = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(display)
        // Kept in the companion, so every instance shares the value from the latest onCreate.
        screenWidth = display.widthPixels.toFloat()
        // OpenCV setup
        OpenCVLoader.initDebug()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Binding happens only on the first call; returning to this fragment reuses the earlier
        // views with their state.
        if (binding == null) {
            val root = inflater.inflate(R.layout.fragment_crop, null, false)
            // Views are bound one by one; the first missing one is reported by its id
            var missingId = R.id.autoDetect
            // The labelled run returns null at the first view that is missing, leaving missingId
            // naming that view for the exception below.
            val newBinding = run bind@{
                val autoDetect = ViewBindings.findChildViewById<TextView>(root, R.id.autoDetect) ?: return@bind null
                missingId = R.id.backBtn
                val backBtn = ViewBindings.findChildViewById<ImageView>(root, R.id.backBtn) ?: return@bind null
                missingId = R.id.countingTxtView
                val countingTxtView =
                    ViewBindings.findChildViewById<TextView>(root, R.id.countingTxtView) ?: return@bind null
                missingId = R.id.doneBtn
                val doneBtn = ViewBindings.findChildViewById<TextView>(root, R.id.doneBtn) ?: return@bind null
                missingId = R.id.dontCrop
                val dontCrop = ViewBindings.findChildViewById<TextView>(root, R.id.dontCrop) ?: return@bind null
                missingId = R.id.heading
                val heading = ViewBindings.findChildViewById<TextView>(root, R.id.heading) ?: return@bind null
                missingId = R.id.holderImageCrop
                val holderImageCrop =
                    ViewBindings.findChildViewById<FrameLayout>(root, R.id.holderImageCrop) ?: return@bind null
                missingId = R.id.leftMove
                val leftMove = ViewBindings.findChildViewById<ImageView>(root, R.id.leftMove) ?: return@bind null
                missingId = R.id.linearLayout
                val linearLayout = ViewBindings.findChildViewById<LinearLayout>(root, R.id.linearLayout) ?: return@bind null
                missingId = R.id.magnifier
                val magnifier =
                    ViewBindings.findChildViewById<ImageMagnifier>(root, R.id.magnifier) ?: return@bind null
                missingId = R.id.native_ad_container
                val nativeAdContainer =
                    ViewBindings.findChildViewById<View>(root, R.id.native_ad_container) ?: return@bind null
                val nativeAd = NativeAdBinding.bind(nativeAdContainer)
                missingId = R.id.polygonView
                val polygonView =
                    ViewBindings.findChildViewById<PolygonView>(root, R.id.polygonView) ?: return@bind null
                missingId = R.id.progressBar
                val progressBar = ViewBindings.findChildViewById<ProgressBar>(root, R.id.progressBar) ?: return@bind null
                missingId = R.id.rightMove
                val rightMove = ViewBindings.findChildViewById<ImageView>(root, R.id.rightMove) ?: return@bind null
                missingId = R.id.view
                val view = ViewBindings.findChildViewById<View>(root, R.id.view) ?: return@bind null
                missingId = R.id.view1
                val view1 = ViewBindings.findChildViewById<View>(root, R.id.view1) ?: return@bind null
                FragmentCropBinding(
                    root as ConstraintLayout, autoDetect, backBtn, countingTxtView, doneBtn, dontCrop, heading,
                    holderImageCrop, leftMove, linearLayout, magnifier, nativeAd, polygonView, progressBar, rightMove, view, view1
                )
            }
            if (newBinding == null) {
                throw NullPointerException(
                    "Missing required view with ID: " + root.resources.getResourceName(missingId)
                )
            }
            binding = newBinding
            // The auto-detect label gets black text and icons 300 ms later, and only if a binding
            // exists then.
            Handler(Looper.getMainLooper()).postDelayed({
                binding?.let { tintTextView(it.autoDetect as TextView) }
            }, 300L)
        }
        postFragNameAnalytic("crop_fragment")
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (pageModels.isEmpty()) pageModels.addAll(ScanState.pages)
        val b = binding ?: return
        // doOnLayout waits until the holder has a size, because the preview is scaled to the
        // holder's width and height.
        b.holderImageCrop.doOnLayout { showPage(currentPosition) }
        // Moving left or right first saves the current polygon through arePointsValid, and a
        // polygon it rejects blocks the move.
        b.leftMove.setOnClickListener { if (currentPosition > 0 && arePointsValid()) showPage(currentPosition - 1) }
        b.rightMove.setOnClickListener { if (currentPosition < pageModels.size - 1 && arePointsValid()) showPage(currentPosition + 1) }
        // Puts the detected outline back, dropping the user's edits; with no detected points it
        // passes null to the polygon.
        b.autoDetect.setOnClickListener { b.polygonView.setPoints(documentPoints) }
        // Skips point validation; every page is written uncropped.
        b.dontCrop.setOnClickListener { cropPages(false) }
        b.doneBtn.setOnClickListener { if (arePointsValid()) cropPages(true) }
        b.backBtn.setOnClickListener { if (!isLoading) NavHostFragment.findNavController(this).popBackStack() }
    }

    private fun showPage(position: Int) {
        // A position past the end is ignored, so the empty-list case never reads pageModels.
        if (position >= pageModels.size) return
        currentPosition = position
        // The counter is 1-based; showing index 1 of 5 pages gives "2/5".
        binding?.countingTxtView?.text = "${position + 1}/${pageModels.size}"
        lifecycleScope.launch(Dispatchers.IO) { loadAndProcessImage(this@CropFragment, File(pageModels[position].filePath)) }
    }

    /** Writes each page's crop file: its corners' perspective crop, or with [crop] false the whole image. */
    private fun cropPages(crop: Boolean) {
        val ctx = context ?: return
        val b = binding ?: return
        // A second tap while pages are being written does nothing.
        if (isLoading) return
        isLoading = true
        b.progressBar.visibility = View.VISIBLE
        lifecycleScope.launch(Dispatchers.IO) {
            for (page in pageModels) {
                // A page whose file fails to decode or rotate is skipped and keeps its previous
                // cropFilePath.
                val bitmap = Documentfunction.makeBitmaps(ctx, File(page.filePath)) ?: continue
                val original = Documentfunction.rotateImg(page.filePath, bitmap) ?: continue
                val points = page.pointFs
                // Saved corners win over detection. Without saved corners, the outline is detected
                // on the full original and cropped at scale 1. If nothing is detected, the whole
                // image is kept.
                val out = when {
                    !crop -> original
                    // The factors are original size over magnifier size. A 3000-pixel-wide
                    // original shown in a 1000-pixel-wide magnifier gives 3.0.
                    points != null -> Documentfunction.perspectiveCrop(
                        original, points, original.width / b.magnifier.width.toFloat(), original.height / b.magnifier.height.toFloat()
                    )
                    else -> Documentfunction.getOutlinePoints(original)?.let { Documentfunction.perspectiveCrop(original, it, 1f, 1f) } ?: original
                }
                // Each page gets a new file from ScanState rather than overwriting its source
                // file.
                val file = ScanState.newPageFile(ctx)
                file.outputStream().use { out.compress(Bitmap.CompressFormat.JPEG, 92, it) }
                page.cropFilePath = file.path
                // Records whether the page was perspective-cropped, so the "don't crop" path marks
                // every page false.
                page.isCorrected = crop
            }
            withContext(Dispatchers.Main) {
                isLoading = false
                b.progressBar.visibility = View.GONE
                // From the camera the cropped pages go on to the editor; elsewhere the crop returns.
                val nav = NavHostFragment.findNavController(this@CropFragment)
                if (arguments?.getBoolean("fromCamera") == true) nav.navigate(R.id.action_imageCropFragment_to_editingFragment) else nav.popBackStack()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only the preview is released here; originalBitmap is recycled while each preview is
        // built.
        if (previewBitmap != null && previewBitmap?.isRecycled == false) previewBitmap?.recycle()
    }

    override fun onResume() {
        super.onResume()
        // The system back action follows the back button, and is ignored while loading.
        configureBackPress {
            if (!isLoading) NavHostFragment.findNavController(this@CropFragment).popBackStack()
        }
        val activity = activity
        if (activity != null && activity is MainActivity) {
            // Below Android R, a missing storage permission sends the user back to the home
            // destination and stops the rest of onResume.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                if (!activity.hasStoragePermission()) {
                    NavHostFragment.findNavController(this).popBackStack(R.id.homeFragment, false)
                    return
                }
            } else {
                Environment.isExternalStorageManager()
            }
        }
    }

    companion object {
        lateinit var cropImage: CropImage
        /**
         * Set in onCreate from the display's width in pixels.
         */
        private var screenWidth = 0f
        /**
         * Runs on the IO dispatcher; view updates go through withContext(Dispatchers.Main). It
         * does nothing unless the host is MainActivity and no load or crop is running.
         */
        suspend fun loadAndProcessImage(
            fragment: CropFragment,
            files: File
        ) {
            val activity = fragment.activity
            // isLoading is set here rather than by the caller, so a tap during a load does not
            // start a second decode.
            if (activity != null && activity is MainActivity && !fragment.isLoading) {
                fragment.isLoading = true
                val viewWidth = fragment.binding?.let { (it.holderImageCrop as FrameLayout).width }
                val viewHeight = fragment.binding?.let { (it.holderImageCrop as FrameLayout).height }

                // Aborts only when both sizes are zero. A null binding gives null sizes, so no
                // preview is built and the call ends at the scaled check.
                if (viewWidth == 0 && viewHeight == 0) {
                    fragment.isLoading = false
                    return
                }

                // The polygon is hidden while the page loads, and is shown again only after the
                // new bitmap and points are in place.
                withContext(Dispatchers.Main) {
                    (fragment.binding?.polygonView as PolygonView?)?.visibility = View.INVISIBLE
                }

                // The previous preview stays on screen until the new one replaces it, and is
                // recycled only then (unless it was already recycled).
                val shownPreview = fragment.previewBitmap
                // Decoded full-size; this bitmap is used only to build the preview and is recycled
                // right after.
                fragment.originalBitmap = Documentfunction.makeBitmaps(activity, files)

                // The flag is reset but the method goes on; the let below skips the rest because
                // originalBitmap is null.
                if (fragment.originalBitmap == null) {
                    withContext(Dispatchers.Main) {
                        fragment.isLoading = false
                    }
                }

                fragment.originalBitmap?.let { original ->
                    val scaled =
                        if (viewHeight != null && viewWidth != null) {
                            // Turned upright first, so the preview fills the view in the page's own shape.
                            Documentfunction.scaledBitmap(
                                Documentfunction.rotateImg(files.absolutePath, original) ?: original, viewWidth, viewHeight
                            )
                        } else {
                            null
                        }

                    // Without a preview the method stops here, and the polygon stays hidden.
                    if (scaled == null) {
                        fragment.isLoading = false
                        return
                    }
                    fragment.previewBitmap = scaled

                    fragment.originalBitmap?.let { original1 ->
                        if (!original1.isRecycled) original1.recycle()
                    }

                    // copy() gives a new mutable ARGB_8888 bitmap, so the filter never receives the
                    // scaled bitmap itself.
                    fragment.previewBitmap = fragment.previewBitmap!!.copy(Bitmap.Config.ARGB_8888, true)

                    // Reads the page at currentPosition; the counter and position were already set
                    // by showPage.
                    val pageModel = fragment.pageModels[fragment.currentPosition]

                    // Filter 0 leaves the preview unchanged; any other value replaces it with
                    // setFilter's result.
                    if (pageModel.filterPosition != 0) {
                        fragment.previewBitmap =
                            Documentfunction.setFilter(
                                pageModel.filterPosition, fragment.previewBitmap
                            )
                    }

                    Log.i("lists", "polyGonSet: ${pageModel.pointFs}")
                    Log.i("lists", "polyGonSet: ${fragment.currentPosition}")
                    // Detection runs on the filtered preview, so documentPoints match the
                    // preview's pixels, not the original's.
                    fragment.documentPoints = fragment.previewBitmap?.let { preview ->
                        Documentfunction.getOutlinePoints(
                            preview,
                        )
                    }
                    // Corners saved through arePointsValid win over detection when the page is
                    // shown again.
                    fragment.polygonPoints = pageModel.pointFs
                    Log.d("Tag-Points:", "Points after analyse the pic: ${fragment.polygonPoints}")
                    Log.d("Tag-Points:", "PointsFs after analyse the document: ${fragment.documentPoints}")
                    withContext(Dispatchers.Main) {
                        fragment.binding?.let { binding ->
                            binding.magnifier.setImageBitmap(fragment.previewBitmap)
                            val polygonView = binding.polygonView
                            // Saved corners are used when present, else the detected outline.
                            polygonView.setPoints(fragment.polygonPoints ?: fragment.documentPoints)
                            polygonView.visibility = View.VISIBLE
                        }
                        // The old preview is released only after the magnifier shows the new one,
                        // so the view never draws a recycled bitmap.
                        shownPreview?.takeIf { !it.isRecycled }?.recycle()
                        fragment.isLoading = false
                    }
                }
            }
        }
    }

    /**
     * Turns the label's text and every compound drawable black; SRC_IN keeps each drawable's shape
     * and alpha but replaces its colour.
     */
    private fun tintTextView(textView: TextView) {
        textView.setTextColor(
            ContextCompat.getColor(
                textView.context, R.color.black
            )
        )
        // compoundDrawables has entries for the start, top, end and bottom sides, and unset sides
        // are null.
        for (drawable in textView.compoundDrawables) {
            if (drawable != null) drawable.colorFilter =
                PorterDuffColorFilter(
                    ContextCompat.getColor(
                        textView.context, R.color.black
                    ), PorterDuff.Mode.SRC_IN
                )
        }
    }

    /**
     * Saves the polygon's corners and the preview-to-magnifier ratios into the current page. It
     * returns true only for a complete polygon that passes the distance check below.
     */
    private fun arePointsValid(): Boolean {
        if (currentPosition < pageModels.size && currentPosition >= 0 && !isBusy) {
            val points = binding?.let { (it.polygonView as PolygonView).points }
            // All four corner keys, 0 to 3, must be present; otherwise nothing is saved.
            if (points?.get(0) == null || points[1] == null || points[2] == null || points[3] == null) {
                return false
            }
            // The points are stored before the shape check, so even a rejected polygon is kept in
            // the model.
            pageModels[currentPosition].pointFs = binding?.let { (it.polygonView as PolygonView).points }
            // Ratio of preview pixels to magnifier pixels: a 900-pixel-wide preview in a
            // 1080-pixel-wide magnifier gives 0.833.
            val scaleX = binding?.let {
                val width = (it.magnifier as ImageMagnifier).width
                previewBitmap?.width?.toFloat()
                    ?.div(width)
            }
            val scaleY = binding?.let {
                val height = (it.magnifier as ImageMagnifier).height
                previewBitmap?.height?.toFloat()
                    ?.div(height)
            }
            if (scaleX != null && scaleY != null) {
                pageModels[currentPosition].xRatio = scaleX
                pageModels[currentPosition].yRatio = scaleY
                // length() is each corner's distance from the view origin. The check needs corners
                // 1 and 2 each at least 100 pixels farther out than corner 0.
                val topDiff = points[0]!!.length() - points[1]!!.length()
                val bottomDiff = points[0]!!.length() - points[2]!!.length()
                // Corner 0 at (50,50) has length 70.7 and corner 1 at (400,50) has length 403.1,
                // giving −332.4, which passes. Corner 1 at (120,50) has length 130 and gives
                // −59.3, which fails.
                return !(topDiff > -100f || bottomDiff > -100f)
            }
        } else if (currentPosition < pageModels.size && currentPosition >= 0) {
            // In range but busy: the saved corners are cleared, and the move or crop is allowed.
            pageModels[currentPosition].pointFs = null
            return true
        }
        Log.d("Tag-PreviousPoints $currentPosition", "it Return false")
        return false
    }
}
