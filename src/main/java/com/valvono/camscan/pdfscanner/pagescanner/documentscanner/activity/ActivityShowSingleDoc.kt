/*
 * Shows one scanned page image loaded from the "paths" extra and lets the user place stickers on
 * it: a date as text, signature or text bitmaps from dialogs, and preset marks. Every bitmap
 * sticker goes through getSign into the StickerView, while onStickerAdded and onStickerDeleted
 * keep stickerCount current. On Done with at least one sticker, finishWithResult captures the
 * v_t_capture layout and overwrites the JPEG at path, reporting RESULT_OK only when the write
 * succeeds. The toolbar also deletes the document on an IO coroutine, runs OCR, shares the file,
 * and starts a replacement from gallery or camera, with PhotoTask run on a background thread.
 * onCreate must receive both the "paths" and "ids" extras, because path and idFile are set, and
 * every handler is registered, only in that case.
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.activity

import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.dialogs.DialogDeleteAlert
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.dialogs.DialogMark
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.dialogs.DialogPickSource
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.dialogs.DialogSign
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.dialogs.DialogAddText
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.analytics.AnalyticsEvent

import android.app.Activity
import android.app.DatePickerDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import android.view.View
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.ObjectKey
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.utils.TouchImageView
import com.xiaopo.flying.sticker.DrawableSticker
import com.xiaopo.flying.sticker.Sticker
import com.xiaopo.flying.sticker.StickerView
import com.xiaopo.flying.sticker.TextSticker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.File
import java.io.FileOutputStream
import java.util.Calendar

class ActivityShowSingleDoc : BaseActivity(), StickerView.OnStickerOperationListener, DialogSign.SignListener {

    /**
     * File path of the page; Glide, saveBitmap, OCR and share all read it, and saving stickers
     * overwrites the file it names.
     */
    private lateinit var path:String
    /**
     * Document id passed to the delete dialog, whose confirmed id then goes to deleteDocument.
     */
    private lateinit var idFile:String
    /**
     * Number of stickers currently on the page; finishWithResult captures and saves only while it
     * is above zero.
     */
    private var stickerCount = 0
    /**
     * When there are no stickers, finishWithResult returns RESULT_OK only if this is true.
     */
    var shouldReplace = false

    companion object{
        /**
         * Kept in the companion so it outlives this instance; set to true after a deletion that
         * returned a nonzero count.
         */
        var shouldUpdate = false
    }

    /**
     * Wraps finish() so an exception there is printed instead of propagating to the click or
     * coroutine that called it.
     */
    private fun myFinish() {
        try {
            finish()
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Opens a date picker preset to today; the picked date becomes a centred TextSticker, sized to
     * fit before it is added.
     */
    private fun showCalendar() {
        val c = Calendar.getInstance()
        val year = c[Calendar.YEAR]
        val month = c[Calendar.MONTH]
        val day = c[Calendar.DAY_OF_MONTH]

        // The listener receives year, zero-based month and day in p1, p2 and p3, so month index 0
        // is shown as 1, in year/month/day order.
        DatePickerDialog(this, R.style.DateDialog, { datePicker, p1, p2, p3 ->
            val item_x = TextSticker(this)
            item_x.text = p1.toString() + "/" + (p2 + 1) + "/" + p3
            item_x.textAlign = Layout.Alignment.ALIGN_CENTER

            // Shrink the text until it fits the sticker bounds, ellipsizing the last line if it still does not fit
            val height = item_x.textRect.height()
            val width = item_x.textRect.width()
            val text = item_x.text
            // Fitting is skipped on empty text or a zero-sized text rectangle, which leaves the
            // sticker's default paint and layout in place.
            if (text != null && text.length > 0 && height > 0 && width > 0) {
                var size = item_x.maxTextSizePixels
                if (!(size <= 0f)) {
                    var textHeight = item_x.getTextHeightPixels(text, width, size)
                    // Steps down by 2, but the max() makes the last step land exactly on item_x.minTextSizePixels.
                    // For example, size 15 with t 12 goes 15 → 13 → 12, so the equality check
                    // below can succeed.
                    while (textHeight > height && size > item_x.minTextSizePixels) {
                        size = Math.max(size - 2f, item_x.minTextSizePixels)
                        textHeight = item_x.getTextHeightPixels(text, width, size)
                    }
                    // Truncation happens only when the size is already at item_x.minTextSizePixels and the text is
                    // still taller than the bounds.
                    if (size == item_x.minTextSizePixels && textHeight > height) {
                        val paint = TextPaint(item_x.textPaint)
                        paint.textSize = size
                        // Lays the text out at the minimum size, without padding, so that line
                        // positions can be compared with the rectangle height.
                        val layout = StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, item_x.lineSpacingMultiplier, item_x.lineSpacingExtra, false)
                        if (layout.lineCount > 0) {
                            // getLineForVertical(height) is the line crossing the bottom edge, so
                            // the line before it is the last one that ends inside the bounds; that
                            // line gets the ellipsis.
                            val lastLine = layout.getLineForVertical(height) - 1
                            if (lastLine >= 0) {
                                val lineStart = layout.getLineStart(lastLine)
                                var lineEnd = layout.getLineEnd(lastLine)
                                var lineWidth = layout.getLineWidth(lastLine)
                                val ellipsisWidth = paint.measureText("\u2026")
                                // Drops one character at a time from the end of that line until
                                // the line plus the ellipsis fits the width; each measured span
                                // includes the character at lineEnd.
                                while (width < lineWidth + ellipsisWidth) {
                                    lineEnd--
                                    lineWidth = paint.measureText(text.subSequence(lineStart, lineEnd + 1).toString())
                                }
                                // Keeps everything before lineEnd, adds the ellipsis and discards
                                // every later line.
                                item_x.text = text.subSequence(0, lineEnd).toString() + "\u2026"
                            }
                        }
                    }
                    // Applies the chosen size to the sticker's own paint and rebuilds its layout
                    // at the rectangle width, so the drawn text uses the fitted size.
                    item_x.textPaint.textSize = size
                    item_x.staticLayout = StaticLayout(item_x.text, item_x.textPaint, item_x.textRect.width(), item_x.textAlign, item_x.lineSpacingMultiplier, item_x.lineSpacingExtra, true)
                }
            }
           // The sticker is added whether or not the fitting above ran.
           findViewById<StickerView>(R.id.sticker_view).addSticker(item_x)
        }, year, month, day).show()
    }

    /**
     * done is true only from the Done button; the back button and back key pass false, which
     * closes without saving and without setting a result when stickers are present.
     */
    private fun finishWithResult(done: Boolean) {
        if (stickerCount > 0) {
            if (done) {
                // Turns off sticker borders and icons before the capture, so the saved image does
                // not include them.
                findViewById<StickerView>(R.id.sticker_view).setBorderAndIcons(false)
                val viewToCapture =
                    findViewById<ConstraintLayout>(R.id.v_t_capture)
                // A null bitmap skips saving and leaves the result unset.
                val btmp = getBitmapFromView(viewToCapture)
                if (btmp != null) {
                    // Overwrites the image at path. RESULT_OK is set only when a bitmap was
                    // captured and written.
                    if (saveBitmap(btmp!!)) setResult(Activity.RESULT_OK)
                }
            }
        } else {
            if (shouldReplace) setResult(Activity.RESULT_OK)
        }
        myFinish()
    }

    /**
     * Pairs with the increment in onStickerAdded so stickerCount matches the stickers on the view.
     */
    override fun onStickerDeleted(sticker: Sticker) {
        stickerCount--
    }

    override fun onStickerTouchedDown(sticker: Sticker) {
    }

    override fun onStickerClicked(sticker: Sticker) {
    }

    /**
     * Logs the scale and the matrix X/Y translation; nothing else reacts to a zoom.
     */
    override fun onStickerZoomFinished(sticker: Sticker, widthView: Int, heightView: Int) {
        Log.v(
            "stickerData", "zoomFinished: scaling "
                    + sticker.currentScale + " translationX: " + sticker.getMatrixValue(sticker.matrix, Matrix.MTRANS_X) + " translationY: "
                    + sticker.getMatrixValue(sticker.matrix, Matrix.MTRANS_Y)
        )
    }

    override fun onStickerDoubleTapped(sticker: Sticker) {}

    override fun onStickerFlipped(sticker: Sticker, widthView: Int, heightView: Int) {

    }

    override fun onStickerDragFinished(sticker: Sticker, widthView: Int, heightView: Int) {
        Log.v(
            "stickerData",
            "draggingFinished: scaling " + sticker.currentScale + " translationX: " + sticker.getMatrixValue(sticker.matrix, Matrix.MTRANS_X) + " translationY: " + sticker.getMatrixValue(sticker.matrix, Matrix.MTRANS_Y)
        )
    }

    override fun onStickerAdded(sticker: Sticker, widthView: Int, heightView: Int) {
        Log.v(
            "stickerData", "added: scaling "
                    + sticker.currentScale + " translationX: " + sticker.getMatrixValue(sticker.matrix, Matrix.MTRANS_X) + " translationY: "
                    + sticker.getMatrixValue(sticker.matrix, Matrix.MTRANS_Y)
        )
        Log.v("stickerData", "matrix: " + sticker.matrix)
        // Counted here so finishWithResult knows there is something to write into the image.
        stickerCount++
    }


    /**
     * Writes the bitmap as a JPEG at quality 100 over the file at path, returning false if
     * opening, compressing or closing throws.
     */
    private fun saveBitmap(mediaImage: Bitmap): Boolean {
        try {
            val myFile = File(path)
            val fos = FileOutputStream(myFile)
            mediaImage.compress(Bitmap.CompressFormat.JPEG,100, fos)
            fos.close()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Runs PhotoTask for the camera photo path on a new thread, off the main thread.
     */
    override fun getCameraPhoto(myPath: String) {
        try {
            val FilterPhoto = PhotoTask(this@ActivityShowSingleDoc, myPath)
            Thread(FilterPhoto).start()
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * The back key drops pending stickers just as the back button does.
     */
    override fun onBackPressed() {
        finishWithResult(false)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_show_single_doc)

        trackEvent(AnalyticsEvent.SHOW_SINGLE_DOC,false,false)

        findViewById<StickerView>(R.id.sticker_view).setConstrained(true)


        // Both extras must be present; otherwise the image is not loaded and none of the buttons
        // below get listeners.
        if (intent != null && intent.getStringExtra("paths")!=null && intent.getStringExtra("ids")!=null){
            path = intent.getStringExtra("paths")!!
            idFile = intent.getStringExtra("ids")!!

           // Disk caching is off and the signature key changes on every call, so Glide reloads the
           // file instead of a cached copy; this matters because saveBitmap overwrites the same
           // path.
           Glide.with(this@ActivityShowSingleDoc).load(path).diskCacheStrategy(DiskCacheStrategy.NONE).signature(ObjectKey(System.currentTimeMillis())).into(findViewById<TouchImageView>(R.id.image))

            findViewById<LinearLayout>(R.id.delete).setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    DialogDeleteAlert(this@ActivityShowSingleDoc, false, "Delete Document?", idFile, object : DialogDeleteAlert.Listener {
                        override fun onCancel() {}
                        override fun onConfirm(id: String) {
                            // Deletion runs on the IO dispatcher; only a nonzero result sets
                            // shouldUpdate and then finishes on the main thread, while a zero
                            // result leaves the screen open.
                            CoroutineScope(Dispatchers.IO).launch {
                                val deleted = deleteDocument(id)
                                if (deleted != 0) {
                                    shouldUpdate = true
                                    withContext( Dispatchers.Main){
                                        myFinish()
                                    }
                                }
                            }
                        }
                    }).show()
                }


            })

            findViewById<LinearLayout>(R.id.ocr).setOnClickListener {
                startOcr(path)
            }
            findViewById<LinearLayout>(R.id.sign).setOnClickListener {
                DialogSign(this@ActivityShowSingleDoc, this@ActivityShowSingleDoc).show()
            }
            findViewById<ConstraintLayout>(R.id.share).setOnClickListener {
                try {
                    shareFile(File(path))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }


            findViewById<LinearLayout>(R.id.back).setOnClickListener {
                finishWithResult(false)
            }
            findViewById<ConstraintLayout>(R.id.done).setOnClickListener {
                finishWithResult(true)
            }
            // Retake asks for gallery or camera and checks permissions first; when one is missing,
            // it requests that permission instead of opening the source.
            findViewById<LinearLayout>(R.id.retake).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    DialogPickSource(this@ActivityShowSingleDoc,"Replace Document Using:", object : DialogPickSource.Listener {
                        override fun onGallery() {
                            if (hasStoragePermission()) {
                                openGallery()
                            } else {
                                requestStoragePermission()
                            }
                        }

                        override fun onCamera() {
                            // The camera needs both permissions; camera permission is requested
                            // first, and storage is requested only once camera is granted.
                            if (hasCameraPermission() && hasStoragePermission()) {
                                openCamera()
                            } else if (!hasCameraPermission()) {
                                requestCameraPermission()
                            } else if (!hasStoragePermission()) {
                                requestStoragePermission()
                            } else {
                                requestCameraPermission()
                            }
                        }
                    }).show()
                }


            })


            findViewById<LinearLayout>(R.id.date).setOnClickListener {
                showCalendar()
            }

           // Tapping the page image hides the sticker borders and icons.
           findViewById<TouchImageView>(R.id.image).setOnClickListener{
                findViewById<StickerView>(R.id.sticker_view).setBorderAndIcons(false)
            }
            // setOnClickListener also marks the sticker view clickable, even though the listener
            // does nothing.
            findViewById<StickerView>(R.id.sticker_view).setOnClickListener(NoOpClickListener)


            findViewById<LinearLayout>(R.id.text).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Text from this dialog arrives as a bitmap through getBitmap and is placed
                    // through getSign like a signature; getText does nothing.
                    DialogAddText(this@ActivityShowSingleDoc,false, object : DialogAddText.AddTextListener {
                        override fun getText(text: String, color: Int) {
                        }

                        override fun getBitmap(bitmap: Bitmap) {
                            getSign(bitmap)
                        }

                        override fun onClosed() {

                        }
                    }).show()
                }


            })

           findViewById<LinearLayout>(R.id.mark).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {

                    DialogMark(this@ActivityShowSingleDoc,  object : DialogMark.Listener {
                        override fun onMarkSelected(markStyle: Int) {
                            // Maps the dialog's style index to a mark drawable; 5 and any other
                            // index not listed get the else drawable.
                            val bitmap = when (markStyle) {
                                0 -> BitmapFactory.decodeResource(resources, R.drawable.m_res_bl_c)
                                1 -> BitmapFactory.decodeResource(resources, R.drawable.m_res_bl_m)

                                2 -> BitmapFactory.decodeResource(resources, R.drawable.m_res_bl_t)
                                3 -> BitmapFactory.decodeResource(resources, R.drawable.m_res_b_c)
                                4 -> BitmapFactory.decodeResource(resources, R.drawable.m_res_b_m)
                                6 -> BitmapFactory.decodeResource(resources, R.drawable.m_res_r_c)
                                7 -> BitmapFactory.decodeResource(resources, R.drawable.m_res_r_m)

                                8 -> BitmapFactory.decodeResource(resources, R.drawable.m_res_r_t)

                                else -> BitmapFactory.decodeResource(resources, R.drawable.m_res_b_t)

                            }
                            getSign(bitmap)
                        }
                    }).show()
                }


            })
            // The listener is attached last, so stickerCount starts counting only once onCreate
            // reaches this point.
            findViewById<StickerView>(R.id.sticker_view).setOnStickerOperationListener(this)
        }

    }

    /**
     * Only the first path is used; an empty list does nothing.
     */
    override fun getImagesPaths(paths: ArrayList<String>) {
        if (paths.size > 0) {
            try {
                val myPath = paths[0]
                val FilterPhoto = PhotoTask(this@ActivityShowSingleDoc, myPath)
                Thread(FilterPhoto).start()
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
    }

    /**
     * Shared entry for signature, text and mark bitmaps: each becomes a DrawableSticker whose id
     * is the current time in milliseconds, so two stickers added in the same millisecond get the
     * same id.
     */
    override fun getSign(bitmap: Bitmap) {
        val drawable = BitmapDrawable(resources, bitmap)
        val ws = DrawableSticker(drawable)
        ws.stickerId = System.currentTimeMillis().toString()
        findViewById<StickerView>(R.id.sticker_view).addSticker(ws)
    }
}
