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
import androidx.core.content.FileProvider
import com.lowagie.text.Document
import com.lowagie.text.exceptions.BadPasswordException
import com.lowagie.text.pdf.PdfCopy
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.PdfStamper
import com.lowagie.text.pdf.PdfWriter
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.databinding.DialogUnlockPdfBinding
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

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

    // ---- pdf part: PDF helpers over OpenPDF ----
    /** The decrypted copy of the file last opened through the unlock dialog. */
    var pdf: File? = null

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
     * Splits [src] beside itself: the chosen [pages] (1-based) into one new file, or with none given each
     * page into its own file. [progress] hears the percent done.
     */
    fun splitPdfByPages(src: File, progress: (Int) -> Unit, pages: List<Int>? = null): Boolean = try {
        val reader = PdfReader(src.absolutePath)
        val groups = pages?.let { listOf(it) } ?: (1..reader.numberOfPages).map { listOf(it) }
        groups.forEachIndexed { i, group ->
            val doc = Document()
            val name = "${src.nameWithoutExtension}_split_${group.first()}" + (if (group.size > 1) "-${group.last()}" else "")
            val copy = PdfCopy(doc, FileOutputStream(File(src.parentFile, "$name.pdf")))
            doc.open()
            group.forEach { copy.addPage(copy.getImportedPage(reader, it)) }
            doc.close()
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

    fun sharePdfFile(activity: Activity, path: String) {
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".provider", File(path))
        val send = Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(send, File(path).name))
    }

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
}
