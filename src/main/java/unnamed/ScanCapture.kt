/*
 * Turns camera shots into scan pages. ScanState is the shared store. The resolution card sets
 * maxPixels, and the next capture reads it. The capture callback rotates and shrinks each shot,
 * then writes it through addPage as a JPEG in the app's files folder and appends it to pages.
 * TouchHandler turns taps into focus and pinches into zoom on the fragment's camera controller.
 * LevelSensor turns gravity readings into a tilted or flat flag. The capture callback posts all
 * view changes to the UI thread through runOnUiThread.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.RadioGroup
import android.widget.Toast
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.core.view.isVisible
import com.quaverel.pdfscanner.model.WholeProjectModel
import com.quaverel.pdfscanner.presentation.fragments.CameraFragment
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import java.io.File
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.sqrt

/** The scan in progress: its name, mode flags, chosen picture size and its pages. */
object ScanState {
    /**
     * Name of the scan. It is also read and written through PrefsFlags.appName, which delegates to
     * this property.
     */
    var folderName = ""
    var isIdCardMode = false
    var isDocumentMode = false
    /** Largest picture kept, in pixels; 0 keeps the camera's size. */
    var maxPixels = 0
    /**
     * Pages in capture order. The sorting screen works on a copy and writes the reordered list
     * back here.
     */
    val pages = ArrayList<WholeProjectModel>()

    /** A new JPEG file for a page of this scan. */
    fun newPageFile(context: Context): File =
        File(context.filesDir, "pages").apply { mkdirs() }.let { File(it, "IMG_${System.nanoTime()}.jpg") }

    /** Writes [bitmap] as a new page file and adds the page. */
    fun addPage(context: Context, bitmap: Bitmap): WholeProjectModel {
        val file = newPageFile(context)
        // Writes JPEG at quality 92. use closes the stream before the page that points at the file
        // is added.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        return WholeProjectModel(filePath = file.path).also { pages.add(it) }
    }
}

/**
 * Wraps a no-argument action as a click listener and ignores the View the listener receives.
 */
fun View.onClick(action: () -> Unit) = setOnClickListener { action() }

fun View.showIf(show: Boolean) {
    // Uses GONE rather than INVISIBLE, so a hidden view also gives up its layout space.
    visibility = if (show) View.VISIBLE else View.GONE
}

/** Gravity listener: reports true while the phone is tilted more than 5 degrees from lying flat. */
class LevelSensor(private val activity: Activity, private val onTilt: (Boolean) -> Unit) : SensorEventListener {
    var gravitySensor: Sensor? = null

    fun sensorManager() = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager?

    override fun onSensorChanged(event: SensorEvent) {
        // Gravity x, y and z are in m/s². atan2 of the sideways length over z gives the angle from
        // the screen's normal. For example, x=1, y=0, z=9.81 gives about 5.8 degrees, so true;
        // lying flat (0, 0, 9.81) gives 0, so false.
        val (x, y, z) = event.values
        onTilt(Math.toDegrees(atan2(hypot(x, y), z).toDouble()) > 5.0)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}

/** Resolution card: keeps the chosen picture size and closes the card. */
class CheckedHandler(private val fragment: CameraFragment) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        // Megapixel radio ids map to a pixel cap. Any other id stores 0, which keeps the camera's
        // full size.
        ScanState.maxPixels = when (checkedId) {
            R.id.radio_921K -> 921_600; R.id.radio_1M -> 1_000_000; R.id.radio_2M -> 2_000_000
            R.id.radio_5M -> 5_000_000; R.id.radio_6M -> 6_000_000; R.id.radio_8M -> 8_000_000
            R.id.radio_12M -> 12_000_000; R.id.radio_16M -> 16_000_000; else -> 0
        }
        // Called after the new size is stored, whichever size was chosen.
        fragment.hideFocusHint()
    }
}

/** Preview touch: a tap closes an open card or focuses there; a pinch zooms. */
class TouchHandler(context: Context, private val fragment: CameraFragment) : View.OnTouchListener {
    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Returning false when there is no camera lets the detector keep accumulating the
            // pinch until an event is handled.
            val camera = fragment.cameraController ?: return false
            // Zoom is relative: the current ratio (1 if none is known yet) times this step's
            // factor. For example, 2.0 × 1.1 asks for 2.2.
            val zoom = camera.cameraInfo.zoomState.value?.zoomRatio ?: 1f
            camera.cameraControl.setZoomRatio(zoom * detector.scaleFactor)
            // Returning true makes the next scaleFactor measure from this event, so each step is
            // applied once.
            return true
        }
    })

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Every event goes to the pinch detector first, so it can track both fingers.
        scaler.onTouchEvent(event)
        // Focuses only on a lift that ends no pinch and closes no overlay. hideOverlayIfVisible
        // runs only after the first two checks pass, so a pinch never closes a card.
        if (event.action == MotionEvent.ACTION_UP && !scaler.isInProgress && !fragment.hideOverlayIfVisible()) {
            // Points are normalized against the preview view's size, so a tap at the center of a
            // 1080×1920 view becomes (0.5, 0.5).
            val point = SurfaceOrientedMeteringPointFactory(v.width.toFloat(), v.height.toFloat()).createPoint(event.x, event.y)
            fragment.cameraController?.cameraControl?.startFocusAndMetering(FocusMeteringAction.Builder(point).build())
        }
        // Consuming every event, including the first down, keeps the rest of the gesture coming to
        // this listener.
        return true
    }
}

/** Shutter result: the picture, upright and within the chosen size, becomes a page with its thumbnail. */
class CaptureCallback(private val fragment: CameraFragment) : ImageCapture.OnImageCapturedCallback() {
    override fun onCaptureSuccess(image: ImageProxy) {
        var bitmap = image.toBitmap()
        val rotation = image.imageInfo.rotationDegrees
        // The rotation is read before close. Closing the ImageProxy right away frees the capture
        // buffer, since the bitmap no longer needs it.
        image.close()
        // The scale per side is the square root of the pixel ratio. A 4000×3000 shot (12,000,000
        // px) with a 2,000,000 cap gives sqrt(1/6) ≈ 0.41, about 1633×1224. A cap at or above the
        // shot's size gives 1 or more, so no shrinking.
        val scale = if (ScanState.maxPixels > 0) sqrt(ScanState.maxPixels.toFloat() / (bitmap.width * bitmap.height)) else 1f
        if (rotation != 0 || scale < 1f) {
            // Rotates first, then shrinks. Pictures are never enlarged, and createBitmap runs only
            // when one of the two is needed.
            val m = Matrix().apply { postRotate(rotation.toFloat()); if (scale < 1f) postScale(scale, scale) }
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
        }
        // If the fragment is no longer attached, the picture is dropped without becoming a page.
        val activity = fragment.activity ?: return
        // The JPEG is written here, on the callback's thread, before any UI work is posted.
        val page = ScanState.addPage(activity, bitmap)
        activity.runOnUiThread {
            fragment.isCapturing = false
            fragment.selectedPages.add(page)
            // The views may be gone by the time this runs; the page has still been added to
            // selectedPages.
            val b = fragment.binding ?: return@runOnUiThread
            b.shutterView.isVisible = false
            // inSampleSize 8 keeps one pixel in eight per side, so 1633×1224 becomes about
            // 204×153, enough for a thumbnail.
            val thumb = BitmapFactory.decodeFile(page.filePath, BitmapFactory.Options().apply { inSampleSize = 8 })
            if (ScanState.isIdCardMode) {
                // Odd counts are fronts and even counts are backs. The first shot (1) goes to the
                // front image and the second (2) to the back.
                val front = fragment.selectedPages.size % 2 == 1
                (if (front) b.frontPageImg else b.backPageImg).setImageBitmap(thumb)
                fragment.showIdCardText(front)
            } else b.frontPageImg.setImageBitmap(thumb)
            // The proceed text gets the page count appended in parentheses, for example (3) after
            // three pages.
            b.tvProceed.text = activity.getString(R.string.cap_proceed) + " (${fragment.selectedPages.size})"
        }
    }

    override fun onError(exception: ImageCaptureException) {
        fragment.activity?.runOnUiThread {
            // Clears the busy flag and hides the shutter, so another capture can start.
            fragment.isCapturing = false
            fragment.binding?.shutterView?.isVisible = false
            Toast.makeText(fragment.activity, exception.message, Toast.LENGTH_SHORT).show()
        }
    }
}
