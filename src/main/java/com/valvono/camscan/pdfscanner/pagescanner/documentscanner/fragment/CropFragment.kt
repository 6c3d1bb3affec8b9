/*
 * Shows one image scaled to fit and lets the user drag the corners of a crop rectangle kept in
 * image pixels. setFilePath may arrive before or after the view exists, because the path is stored
 * and decoded into the view when it is created. saveCrop cuts the rectangle from the full-size
 * bitmap and writes it as JPEG to a file from BaseActivity.newFile. It then puts the path in
 * ResultData.newUri and asks ActivityCropping to finish.
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.fragment

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.activity.ActivityCropping
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.activity.BaseActivity
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.crop.CropListener
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.crop.ResultData
import java.io.FileOutputStream

/** Crops one image to a rectangle dragged by its corners; saveCrop writes the new file and returns it. */
class CropFragment : Fragment(), CropListener {
    private var path: String? = null
    private var cropView: CropView? = null

    override fun setFilePath(path: String?) {
        this.path = path
        // A null path, or one that cannot be decoded, leaves the view without an image, which also
        // empties the crop rectangle.
        cropView?.bitmap = path?.let { BitmapFactory.decodeFile(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        CropView(inflater.context).also { cropView = it; it.bitmap = path?.let { p -> BitmapFactory.decodeFile(p) } }

    fun saveCrop() {
        // Nothing is saved when the view or image is missing, or when the crop is under one pixel
        // wide or high.
        val bitmap = cropView?.cropped() ?: return
        val file = (requireActivity() as BaseActivity).newFile("jpg")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        ResultData.newUri = file.path
        (requireActivity() as ActivityCropping).finishWithResult()
    }

    /** The image fitted in the view with the crop rectangle (in image pixels) over it. */
    class CropView(context: Context) : View(context) {
        var bitmap: Bitmap? = null
            set(value) {
                field = value
                // Each new image resets the crop to the whole image.
                crop = value?.let { RectF(0f, 0f, it.width.toFloat(), it.height.toFloat()) } ?: RectF()
                invalidate()
            }
        private var crop = RectF()
        /**
         * Holds the index, 0 to 3 clockwise from top-left, of the corner being dragged; -1 before
         * any touch.
         */
        private var corner = -1
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(30, 90, 168); strokeWidth = 4f }

        /**
         * Fit-inside scale, centred. A 2160x2880 image in a 1080x1920 view gets min(0.5, 0.67) =
         * 0.5, so left is 0 and top is (1920 - 1440) / 2 = 240.
         */
        private fun scale() = bitmap?.let { minOf(width / it.width.toFloat(), height / it.height.toFloat()) } ?: 1f
        private fun left() = (width - (bitmap?.width ?: 0) * scale()) / 2
        private fun top() = (height - (bitmap?.height ?: 0) * scale()) / 2

        fun cropped(): Bitmap? = bitmap?.let {
            // Clips the rectangle to the image before cutting; toInt truncates fractional edges.
            val r = RectF(crop).apply { intersect(0f, 0f, it.width.toFloat(), it.height.toFloat()) }
            if (r.width() < 1 || r.height() < 1) null
            else Bitmap.createBitmap(it, r.left.toInt(), r.top.toInt(), r.width().toInt(), r.height().toInt())
        }

        override fun onDraw(canvas: Canvas) {
            val b = bitmap ?: return
            val s = scale()
            canvas.save()
            canvas.translate(left(), top())
            // After translate and scale, the crop rectangle draws in image pixels, so the 4-pixel
            // stroke also scales by s.
            canvas.scale(s, s)
            canvas.drawBitmap(b, 0f, 0f, null)
            paint.style = Paint.Style.STROKE
            canvas.drawRect(crop, paint)
            canvas.restore()
        }

        override fun onTouchEvent(e: MotionEvent): Boolean {
            val s = scale()
            // Inverts onDraw's transform, putting the touch into image pixels like crop.
            val x = (e.x - left()) / s
            val y = (e.y - top()) / s
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    val corners = listOf(crop.left to crop.top, crop.right to crop.top, crop.right to crop.bottom, crop.left to crop.bottom)
                    // The nearest corner is taken whatever the distance, so a touch anywhere grabs
                    // one.
                    corner = corners.indices.minByOrNull { Math.hypot((corners[it].first - x).toDouble(), (corners[it].second - y).toDouble()) } ?: -1
                }
                MotionEvent.ACTION_MOVE -> {
                    when (corner) {
                        0 -> { crop.left = x; crop.top = y }
                        1 -> { crop.right = x; crop.top = y }
                        2 -> { crop.right = x; crop.bottom = y }
                        3 -> { crop.left = x; crop.bottom = y }
                    }
                    // Swaps edges dragged past their opposite, keeping left <= right and top <=
                    // bottom for cropped().
                    crop.sort()
                    invalidate()
                }
            }
            // Returning true on DOWN keeps MOVE events coming.
            return true
        }
    }
}
