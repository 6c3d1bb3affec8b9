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
import com.lowagie.text.Document
import com.lowagie.text.pdf.PdfCopy
import com.lowagie.text.pdf.PdfReader
import unnamed.shareFiles
import java.io.File
import java.io.FileOutputStream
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

    // lists: split a PDF into pages (OpenPDF), share a PDF

    /** One PDF per page of [file], next to it; [progress] gets each page done. False when the file cannot be read or written. */
    fun splitPdfByPages(file: File, progress: (Int) -> Unit): Boolean = try {
        val pages = PdfReader(file.path).run { numberOfPages.also { close() } }
        writePdfRanges(file, (1..pages).map { it..it }, file.nameWithoutExtension, progress)
        true
    } catch (e: Exception) {
        false
    }

    /** Writes each page range of [file] to its own PDF next to it, named [base]_1.pdf, [base]_2.pdf, ... */
    fun writePdfRanges(file: File, ranges: List<IntRange>, base: String, progress: (Int) -> Unit = {}): List<File> {
        val reader = PdfReader(file.path)
        try {
            return ranges.mapIndexed { i, range ->
                val out = File(file.parentFile, "${base}_${i + 1}.pdf")
                val doc = Document()
                val copy = PdfCopy(doc, FileOutputStream(out))
                doc.open()
                for (page in range) copy.addPage(copy.getImportedPage(reader, page))
                doc.close()
                progress(i + 1)
                out
            }
        } finally {
            reader.close()
        }
    }

    fun sharePdfFile(activity: Activity, path: String) = shareFiles(activity, listOf(path))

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
