/*
 * Builds the editing dialogs on AlertDialog, each reporting back only through its listener
 * interface. They cover a signature pad, text rendered into a bitmap, a camera-or-gallery choice,
 * a stamp picker, a save-as prompt and a plain confirmation.
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.dialogs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.activity.CaptureSignatureView

/** Signature pad; Done hands the drawn signature to the listener. */
class DialogSign(private val activity: Activity, private val listener: SignListener) {
    interface SignListener {
        fun getSign(bitmap: Bitmap)
    }

    fun show() {
        val pad = CaptureSignatureView(activity, null)
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // The pad is a fixed 600 pixels high and fills the width; Clear empties it without
            // closing the dialog.
            addView(pad, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 600))
            addView(Button(activity).apply { text = "Clear"; setOnClickListener { pad.clear() } })
        }
        // Pressing Done with nothing drawn closes the dialog without calling getSign.
        AlertDialog.Builder(activity).setTitle("Sign").setView(box)
            .setPositiveButton("Done") { _, _ -> if (pad.hasStroke()) listener.getSign(pad.bitmap) }
            .setNegativeButton("Cancel", null).show()
    }
}

/** Typed text, rendered to a bitmap for a sticker. */
class DialogAddText(private val activity: Activity, private val multiLine: Boolean, private val listener: AddTextListener) {
    interface AddTextListener {
        fun getText(text: String, color: Int)
        fun getBitmap(text: Bitmap)
        fun onClosed()
    }

    fun show() {
        val input = EditText(activity).apply { isSingleLine = !multiLine }
        // The dismiss listener fires on every close, including after Add and Cancel, so onClosed
        // follows getText and getBitmap when text was added.
        AlertDialog.Builder(activity).setTitle("Add Text").setView(input)
            .setPositiveButton("Add") { _, _ ->
                val text = input.text.toString()
                // Blank input sends nothing; otherwise getText gets the raw text with black, then
                // getBitmap gets the rendered image.
                if (text.isNotBlank()) {
                    listener.getText(text, Color.BLACK)
                    listener.getBitmap(render(text))
                }
            }
            .setNegativeButton("Cancel", null).setOnDismissListener { listener.onClosed() }.show()
    }

    private fun render(text: String): Bitmap {
        val paint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 64f }
        // Width is the widest line plus 16 pixels, kept within 16 to 2000. A single line measuring
        // 300 gives 316, and longer text wraps at 2000.
        val width = (text.lines().maxOf { paint.measureText(it) }.toInt() + 16).coerceIn(16, 2000)
        val layout = StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        // Height is at least 1 pixel because createBitmap rejects zero sizes; the layout draws
        // black text onto a transparent bitmap.
        return Bitmap.createBitmap(width, maxOf(layout.height, 1), Bitmap.Config.ARGB_8888).also { layout.draw(Canvas(it)) }
    }
}

/** Camera or gallery as the source of new or replacing pages. */
class DialogPickSource(private val activity: Activity, private val title: String, private val listener: Listener) {
    interface Listener {
        fun onCamera()
        fun onGallery()
    }

    fun show() {
        // Item 0 is Camera; any other index goes to Gallery.
        AlertDialog.Builder(activity).setTitle(title).setItems(arrayOf("Camera", "Gallery")) { _, which ->
            if (which == 0) listener.onCamera() else listener.onGallery()
        }.show()
    }
}

/** One of the nine stamps. */
class DialogMark(private val activity: Activity, private val listener: Listener) {
    interface Listener {
        fun onMarkSelected(markStyle: Int)
    }

    fun show() {
        val names = arrayOf("Blue Confidential", "Blue Approved", "Blue Top Secret", "Black Confidential", "Black Approved",
            "Black Top Secret", "Red Confidential", "Red Approved", "Red Top Secret")
        // which runs from 0 to 8 in list order. which / 3 picks the colour (blue, black, red) and
        // which % 3 picks the stamp, so 5 means Black Top Secret.
        AlertDialog.Builder(activity).setTitle("Add Mark").setItems(names) { _, which -> listener.onMarkSelected(which) }.show()
    }
}

/** Name of the new document and whether it is saved as a PDF or as images. */
class DialogSaveAs(private val activity: Activity, private val name: String, private val title: String, private val listener: SaveAsListener) {
    interface SaveAsListener {
        fun saveAsPdf(name: String)
        fun saveAsJpeg(name: String)
    }

    fun show() {
        val input = EditText(activity).apply { setText(name) }
        // Uses the trimmed input and falls back to the starting name when it is blank, so typing
        // only spaces saves under name.
        fun named() = input.text.toString().trim().ifEmpty { name }
        AlertDialog.Builder(activity).setTitle(title).setView(input)
            .setPositiveButton("PDF") { _, _ -> listener.saveAsPdf(named()) }
            .setNeutralButton("JPEG") { _, _ -> listener.saveAsJpeg(named()) }
            .setNegativeButton("Cancel", null).show()
    }
}

/** A yes/no question; the positive button calls onConfirm. */
class DialogConfirm(private val activity: Activity, private val title: String, private val positive: String, private val listener: Listener) {
    interface Listener {
        fun onConfirm()
    }

    fun show() {
        // Cancel only closes the dialog.
        AlertDialog.Builder(activity).setTitle(title).setPositiveButton(positive) { _, _ -> listener.onConfirm() }
            .setNegativeButton("Cancel", null).show()
    }
}
