package com.quaverel.pdfscanner.constant

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowInsetsControllerCompat
import com.quaverel.pdfscanner.model.DialogeModel
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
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

    // ---- edit part: page bitmaps, the filter table, JPEG output ----
    /** Decodes [file], sampled down to at most 2048 px a side. */
    fun makeBitmaps(context: Context, file: java.io.File): android.graphics.Bitmap? {
        val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeFile(file.path, bounds)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
        return android.graphics.BitmapFactory.decodeFile(file.path, android.graphics.BitmapFactory.Options().apply { inSampleSize = sample })
    }

    /** [bmp] turned upright by the EXIF orientation of the file at [path]. */
    fun rotateImg(path: String, bmp: android.graphics.Bitmap): android.graphics.Bitmap? {
        val degrees = try { androidx.exifinterface.media.ExifInterface(path).rotationDegrees } catch (e: Exception) { 0 }
        if (degrees == 0) return bmp
        return android.graphics.Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, android.graphics.Matrix().apply { postRotate(degrees.toFloat()) }, true)
    }

    /** The filter screen's filter [position] (0 original ... 10 invert) applied to [bmp]. */
    fun setFilter(position: Int, bmp: android.graphics.Bitmap?): android.graphics.Bitmap? = bmp?.let {
        when (position) {
            1 -> if (isColoredImage(it)) popFilter(it) else selfFilter(it)
            2 -> selfFilter(it); 3 -> toBlackWhitee2(it); 4 -> toBlackWhite3(it); 5 -> blackAndWhite4(it); 6 -> popFilter(it)
            7 -> whiteFilter2(it); 8 -> whiteFilter3(it); 9 -> whiteFilter4(it); 10 -> invert2(it)
            else -> it
        }
    }

    /** A new bitmap with each pixel's r, g, b passed through [f] (alpha kept). */
    private fun mapPixels(b: android.graphics.Bitmap, f: (Int, Int, Int) -> Int): android.graphics.Bitmap {
        val px = IntArray(b.width * b.height)
        b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
        for (i in px.indices) px[i] = (px[i] and -0x1000000) or (f(Color.red(px[i]), Color.green(px[i]), Color.blue(px[i])) and 0xFFFFFF)
        return android.graphics.Bitmap.createBitmap(b.width, b.height, android.graphics.Bitmap.Config.ARGB_8888).apply { setPixels(px, 0, b.width, 0, 0, b.width, b.height) }
    }

    private fun luma(r: Int, g: Int, b: Int) = (r * 299 + g * 587 + b * 114) / 1000
    private fun gray(v: Int) = v.coerceIn(0, 255).let { Color.rgb(it, it, it) }
    private fun levels(c: Int, lo: Int, hi: Int) = ((c - lo) * 255 / (hi - lo)).coerceIn(0, 255)
    private fun meanLuma(b: android.graphics.Bitmap): Int {
        var sum = 0L
        mapPixels(b) { r, g, bl -> sum += luma(r, g, bl); 0 }
        return (sum / maxOf(1, b.width * b.height)).toInt()
    }

    /** True when the average channel spread (saturation) is above 30 of 255. */
    fun isColoredImage(b: android.graphics.Bitmap): Boolean {
        var spread = 0L
        mapPixels(b) { r, g, bl -> spread += maxOf(r, g, bl) - minOf(r, g, bl); 0 }
        return spread / maxOf(1, b.width * b.height) > 30
    }

    /** B&W 1: black or white by the image's mean brightness. */
    fun selfFilter(b: android.graphics.Bitmap): android.graphics.Bitmap { val t = meanLuma(b); return mapPixels(b) { r, g, bl -> gray(if (luma(r, g, bl) > t) 255 else 0) } }
    /** B&W 2: grey with contrast doubled around mid-grey. */
    fun toBlackWhitee2(b: android.graphics.Bitmap) = mapPixels(b) { r, g, bl -> gray((luma(r, g, bl) - 128) * 2 + 128) }
    /** B&W 3: plain greyscale. */
    fun toBlackWhite3(b: android.graphics.Bitmap) = mapPixels(b) { r, g, bl -> gray(luma(r, g, bl)) }
    /** B&W 4: black or white at the fixed mid-grey threshold. */
    fun blackAndWhite4(b: android.graphics.Bitmap) = mapPixels(b) { r, g, bl -> gray(if (luma(r, g, bl) >= 128) 255 else 0) }
    /** Magic Text: colour kept, contrast stretched (dark text darker, paper lighter). */
    fun popFilter(b: android.graphics.Bitmap) = mapPixels(b) { r, g, bl -> Color.rgb(levels(r, 40, 215), levels(g, 40, 215), levels(bl, 40, 215)) }
    /** Magic 1: light background lifted to white. */
    fun whiteFilter2(b: android.graphics.Bitmap) = mapPixels(b) { r, g, bl -> Color.rgb(levels(r, 0, 200), levels(g, 0, 200), levels(bl, 0, 200)) }
    /** Magic 2: stronger whitening, shadows deepened. */
    fun whiteFilter3(b: android.graphics.Bitmap) = mapPixels(b) { r, g, bl -> Color.rgb(levels(r, 30, 180), levels(g, 30, 180), levels(bl, 30, 180)) }
    /** Magic 3: greyscale whitened. */
    fun whiteFilter4(b: android.graphics.Bitmap) = mapPixels(b) { r, g, bl -> gray(levels(luma(r, g, bl), 20, 190)) }
    /** Invert: each channel c becomes 255 - c. */
    fun invert2(b: android.graphics.Bitmap) = mapPixels(b) { r, g, bl -> Color.rgb(255 - r, 255 - g, 255 - bl) }

    /** Writes [bmp] over white as JPEG [fileName] in the app's [folder]; null when there is no bitmap or the write fails. */
    fun createJpeg(context: Context, bmp: android.graphics.Bitmap?, fileName: String, folder: String, extra: String): java.io.File? {
        bmp ?: return null
        return try {
            val flat = android.graphics.Bitmap.createBitmap(bmp.width, bmp.height, android.graphics.Bitmap.Config.ARGB_8888)
            android.graphics.Canvas(flat).apply { drawColor(Color.WHITE); drawBitmap(bmp, 0f, 0f, null) }
            val file = java.io.File(java.io.File(context.filesDir, folder).apply { mkdirs() }, fileName)
            file.outputStream().use { flat.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, it) }
            file
        } catch (e: Exception) {
            null
        }
    }
}
