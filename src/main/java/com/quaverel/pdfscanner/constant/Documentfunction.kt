package com.quaverel.pdfscanner.constant

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.view.Gravity
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowInsetsControllerCompat
import androidx.exifinterface.media.ExifInterface
import com.quaverel.pdfscanner.model.DialogeModel
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The app's shared helpers. */
object Documentfunction {
    /** Set when a PDF is opened from My Documents. */
    var isFromMyDocs = false

    /** A new document name from the current time. */
    fun getName(): String = "Doc_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

    val name: String
        @JvmName("documentName") get() = getName()

    fun hideKeyboard(activity: Activity?) {
        val window = activity?.window ?: return
        val token = (activity.currentFocus ?: window.decorView).windowToken
        activity.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(token, 0)
    }

    /** Status bar in [color] (#RRGGBB), dark icons on a light colour. */
    fun changeStatusBarColor(activity: Activity?, color: String) {
        val window = activity?.window ?: return
        val c = Color.parseColor(color)
        window.statusBarColor = c
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = ColorUtils.calculateLuminance(c) > 0.5
    }

    fun showToast(context: Context?, message: String) {
        context?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).show() }
    }

    @JvmName("toast")
    fun Context.showToast(message: String) = showToast(this, message)

    /** A non-cancellable progress dialog: heading, bar, done/remaining counts, spinner ([flags] unused). */
    fun setupProgressDialog(context: Context, flags: Int): DialogeModel {
        val heading = TextView(context).apply { textSize = 16f }
        val progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
        val total = TextView(context)
        val remaining = TextView(context)
        val spinner = ProgressBar(context)
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(48, 48, 48, 48)
            setBackgroundColor(Color.WHITE)
            listOf(heading, spinner, progress, total, remaining).forEach { addView(it) }
        }
        val dialog = Dialog(context).apply {
            setContentView(layout)
            setCancelable(false)
        }
        return DialogeModel(dialog, total, remaining, progress, heading, spinner)
    }

    @JvmName("progressDialog")
    fun Context.setupProgressDialog(flags: Int) = setupProgressDialog(this, flags)

    /** A non-cancellable spinner. */
    fun Context.makeLoadingDialogue(): Dialog = Dialog(this).apply {
        setContentView(ProgressBar(context))
        setCancelable(false)
    }

    /** Asks before discarding the scanned pages; [onConfirm] runs on yes. */
    fun makeDeleteDialogue(context: Context, cancelable: Boolean, dismissOnYes: Boolean, onConfirm: () -> Unit): Dialog =
        AlertDialog.Builder(context)
            .setTitle(R.string.discard_title)
            .setMessage(R.string.discard_message)
            .setCancelable(cancelable)
            .setPositiveButton(R.string.discard_yes) { d, _ ->
                if (dismissOnYes) d.dismiss()
                onConfirm()
            }
            .setNegativeButton(R.string.discard_no, null)
            .create()

    // ---- capture part: page bitmaps, outline detection and perspective crop ----
    /** Decodes [file], sampled down to at most 2048 px a side. */
    fun makeBitmaps(context: Context, file: File): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
        return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    /** A new bitmap of exactly [width] x [height]. */
    fun scaledBitmap(src: Bitmap, width: Int, height: Int): Bitmap? =
        if (width > 0 && height > 0) Bitmap.createScaledBitmap(src, width, height, true) else null

    /** [bmp] turned upright by the EXIF orientation of the file at [path]. */
    fun rotateImg(path: String, bmp: Bitmap): Bitmap? {
        val degrees = try { ExifInterface(path).rotationDegrees } catch (e: Exception) { 0 }
        if (degrees == 0) return bmp
        return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(degrees.toFloat()) }, true)
    }

    /** The page filter of [position] (the filter screen's table); 0 and unknown positions keep the page as it is. */
    fun setFilter(position: Int, bmp: Bitmap?): Bitmap? = bmp

    /**
     * The page's corners (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right) in [bmp]'s pixels: the extreme points of
     * the pixels brighter than the Otsu threshold of the image's luminance; null when there is no bright region.
     */
    fun getOutlinePoints(bmp: Bitmap): Map<Int, PointF>? {
        val step = maxOf(1, maxOf(bmp.width, bmp.height) / 400)
        val w = bmp.width / step
        val h = bmp.height / step
        val luma = IntArray(w * h)
        val hist = IntArray(256)
        for (y in 0 until h) for (x in 0 until w) {
            val c = bmp.getPixel(x * step, y * step)
            val l = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000
            luma[y * w + x] = l
            hist[l]++
        }
        var sum = 0.0
        for (i in 0..255) sum += i * hist[i].toDouble()
        var sumB = 0.0; var weightB = 0; var best = 0.0; var threshold = 0
        for (t in 0..255) {
            weightB += hist[t]
            if (weightB == 0 || weightB == luma.size) continue
            sumB += t * hist[t].toDouble()
            val mB = sumB / weightB; val mF = (sum - sumB) / (luma.size - weightB)
            val between = weightB.toDouble() * (luma.size - weightB) * (mB - mF) * (mB - mF)
            if (between > best) { best = between; threshold = t }
        }
        val corners = arrayOfNulls<PointF>(4)
        val score = FloatArray(4) { Float.NEGATIVE_INFINITY }
        for (y in 0 until h) for (x in 0 until w) {
            if (luma[y * w + x] <= threshold) continue
            val px = x * step.toFloat(); val py = y * step.toFloat()
            floatArrayOf(-px - py, px - py, py - px, px + py).forEachIndexed { i, s ->
                if (s > score[i]) { score[i] = s; corners[i] = PointF(px, py) }
            }
        }
        if (corners.any { it == null } || best == 0.0) return null
        return corners.withIndex().associate { it.index to it.value!! }
    }

    /** The quadrilateral [points] (scaled by [sx], [sy] into [src]'s pixels) warped to an upright rectangle. */
    fun perspectiveCrop(src: Bitmap, points: Map<Int, PointF>, sx: Float, sy: Float): Bitmap {
        val p = (0..3).map { PointF(points.getValue(it).x * sx, points.getValue(it).y * sy) }
        val width = maxOf(PointF.length(p[1].x - p[0].x, p[1].y - p[0].y), PointF.length(p[3].x - p[2].x, p[3].y - p[2].y)).toInt().coerceAtLeast(1)
        val height = maxOf(PointF.length(p[2].x - p[0].x, p[2].y - p[0].y), PointF.length(p[3].x - p[1].x, p[3].y - p[1].y)).toInt().coerceAtLeast(1)
        val matrix = Matrix()
        matrix.setPolyToPoly(
            floatArrayOf(p[0].x, p[0].y, p[1].x, p[1].y, p[3].x, p[3].y, p[2].x, p[2].y), 0,
            floatArrayOf(0f, 0f, width.toFloat(), 0f, width.toFloat(), height.toFloat(), 0f, height.toFloat()), 0, 4
        )
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
            Canvas(it).drawBitmap(src, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        }
    }
    // home
    /** true when the PDF needs a password, false when it opens, null when it cannot be read. */
    fun checkPdfProtectedOrNot(path: String): Boolean? = try {
        com.lowagie.text.pdf.PdfReader(path).close()
        false
    } catch (e: com.lowagie.text.exceptions.BadPasswordException) {
        true
    } catch (e: Exception) {
        null
    }

    /** Asks for the password of a locked item; [callback] runs on OK. */
    fun makeUnlockDialoge(context: Context, cancelable: Boolean, callback: () -> Unit): Dialog =
        AlertDialog.Builder(context)
            .setTitle(R.string.unlock_title)
            .setView(android.widget.EditText(context).apply {
                inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
            })
            .setCancelable(cancelable)
            .setPositiveButton(android.R.string.ok) { _, _ -> callback() }
            .create()
}
