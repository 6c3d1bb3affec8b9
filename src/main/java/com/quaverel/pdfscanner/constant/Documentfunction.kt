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
import com.lowagie.text.Document
import com.lowagie.text.pdf.PdfCopy
import com.lowagie.text.pdf.PdfReader
import unnamed.shareFiles
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import android.content.Intent
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.view.LayoutInflater
import com.lowagie.text.exceptions.BadPasswordException
import com.lowagie.text.pdf.PdfStamper
import com.lowagie.text.pdf.PdfWriter
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.DialogUnlockPdfBinding
import java.io.FileInputStream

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
    // ---- pdf part: PDF helpers over OpenPDF ----
    /** The decrypted copy of the file last opened through the unlock dialog. */
    var pdf: File? = null

    // ---- lists part ----
    /** Writes each page range of [file] to its own PDF next to it, named [base]_1.pdf, [base]_2.pdf, ... */
    fun writePdfRanges(file: File, ranges: List<IntRange>, base: String, progress: (Int) -> Unit = {}): List<File> {
        val reader = PdfReader(file.path)
        try {
            return ranges.mapIndexed { i, range ->
                copyPages(reader, range, File(file.parentFile, "${base}_${i + 1}.pdf")).also { progress(i + 1) }
            }
        } finally {
            reader.close()
        }
    }

    /** Writes the 1-based [pages] of [reader] into the new PDF [out]. */
    private fun copyPages(reader: PdfReader, pages: Iterable<Int>, out: File): File {
        val doc = Document()
        val copy = PdfCopy(doc, FileOutputStream(out))
        doc.open()
        for (page in pages) copy.addPage(copy.getImportedPage(reader, page))
        doc.close()
        return out
    }

    /** true: opens only with a password; false: opens without one; null: not a readable PDF. */
    fun checkPdfProtectedOrNot(path: String): Boolean? = try {
        PdfReader(path).close()
        false
    } catch (e: BadPasswordException) {
        true
    } catch (e: Exception) {
        null
    }


    /** Writes [dest], a copy of [src] that opens only with [password]. */
    fun protectPdf(src: File, password: String, dest: File): Boolean = try {
        val reader = PdfReader(src.absolutePath)
        FileOutputStream(dest).use {
            PdfStamper(reader, it).apply {
                setEncryption(password.toByteArray(), password.toByteArray(), PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128)
            }.close()
        }
        reader.close()
        true
    } catch (e: Exception) {
        dest.delete()
        false
    }

    /** Writes [dest], an open copy of the locked [src]; false for an empty or wrong [password]. */
    fun unlockPdf(src: File, password: String, dest: File): Boolean = password.isNotEmpty() && try {
        val reader = PdfReader(src.absolutePath, password.toByteArray())
        FileOutputStream(dest).use { PdfStamper(reader, it).close() }
        reader.close()
        true
    } catch (e: Exception) {
        false
    }

    /**
     * Splits [src] into [dir] (beside itself unless given): the chosen [pages] (1-based) into one new file, or with
     * none given each page into its own file. A file already there is kept: the part takes the next free " (n)" name.
     * [progress] hears the percent done.
     */
    fun splitPdfByPages(src: File, progress: (Int) -> Unit, pages: List<Int>? = null, dir: File = src.parentFile): Boolean = try {
        val reader = PdfReader(src.absolutePath)
        val groups = pages?.let { listOf(it) } ?: (1..reader.numberOfPages).map { listOf(it) }
        dir.mkdirs()
        groups.forEachIndexed { i, group ->
            val name = "${src.nameWithoutExtension}_split_${group.first()}" + (if (group.size > 1) "-${group.last()}" else "")
            val free = generateSequence(0) { it + 1 }.map { n -> File(dir, name + (if (n > 0) " ($n)" else "") + ".pdf") }
            copyPages(reader, group, free.first { !it.exists() })
            progress((i + 1) * 100 / groups.size)
        }
        reader.close()
        true
    } catch (e: Exception) {
        false
    }

    /** Asks for a password ([newPassword]: to set one); [callback] gets it, an empty one is refused. */
    fun makeUnlockDialoge(
        context: Context, forFolder: Boolean, newPassword: Boolean = false, b3: Boolean = false, callback: (String) -> Unit,
    ): Dialog {
        val b = DialogUnlockPdfBinding.inflate(LayoutInflater.from(context))
        val dialog = Dialog(context)
        dialog.setContentView(b.root)
        dialog.setCanceledOnTouchOutside(false)
        b.unlockHeading.setText(if (newPassword) R.string.set_password_pdf else if (forFolder) R.string.unlock_folder_pdf else R.string.unlock_file_pdf)
        b.unlockOk.setOnClickListener {
            val password = b.unlockPassword.text.toString()
            if (password.isEmpty()) b.unlockPassword.error = context.getString(R.string.enter_password_pdf)
            else {
                dialog.dismiss()
                callback(password)
            }
        }
        return dialog
    }

    fun sharePdfFile(activity: Activity, path: String) = shareFiles(activity, listOf(path))

    fun printPdf(activity: Activity, file: File) {
        (activity.getSystemService(Context.PRINT_SERVICE) as PrintManager).print(file.name, object : PrintDocumentAdapter() {
            override fun onLayout(
                old: PrintAttributes?, new: PrintAttributes?, cancel: CancellationSignal?, cb: LayoutResultCallback, extras: Bundle?,
            ) = cb.onLayoutFinished(PrintDocumentInfo.Builder(file.name).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true)

            override fun onWrite(pages: Array<out PageRange>?, dest: ParcelFileDescriptor, cancel: CancellationSignal?, cb: WriteResultCallback) {
                FileInputStream(file).use { i -> FileOutputStream(dest.fileDescriptor).use { i.copyTo(it) } }
                cb.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            }
        }, null)
    }

    /** Copies [src] as [name] into the app's [folder]; null when it cannot. */
    fun copyImagesForQ(context: Context, src: File, name: String, folder: String): File? = try {
        src.copyTo(File(context.getExternalFilesDir(folder) ?: File(context.filesDir, folder), name), true)
    } catch (e: Exception) {
        null
    }

    // ---- edit part: page bitmaps, the filter table, JPEG output ----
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
