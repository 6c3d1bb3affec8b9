/*
 * Provides page filters, pager page animation and pinch zoom for the document screens.
 * FilterRepository builds one ColorMatrix per filter position, then draws a scaled copy of the
 * source through it into a new bitmap, leaving the source untouched. PageTransformer sets each
 * ViewPager2 page's scale and alpha from its offset. TouchImageView feeds every touch to a scale
 * detector and scales the whole view, not its image matrix.
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs

/** Page filters by index: 1 grayscale, 2 black and white, 3 lighten, 4 magic colour (0 is the original, kept by the caller). */
class FilterRepository(context: Context) {
    /**
     * Indexed like applyFilter's positions, but applyFilter has no branch for 0: position 0, or
     * any value outside 1 to 3, takes the magic branch, so callers must handle "Original"
     * themselves.
     */
    val names = arrayOf("Original", "Grayscale", "B & W", "Lighten", "Magic")

    fun applyFilter(position: Int, src: Bitmap, width: Int, height: Int): Bitmap {
        val m = ColorMatrix()
        when (position) {
            1 -> m.setSaturation(0f)
            2 -> {
                m.setSaturation(0f)
                // postConcat applies the contrast after desaturation, so a gray level g becomes
                // 2.5g − 200, clamped. Levels at or below 80 go black, levels at or above 182 go
                // white, and 120 becomes 100.
                m.postConcat(contrast(2.5f, -200f))
            }
            // Adds 40 to each colour channel and leaves alpha alone, so 100 becomes 140 and 230
            // clamps to 255.
            3 -> m.set(contrast(1f, 40f))
            else -> {
                // Saturation is raised first, then each channel becomes 1.3x − 20, so a channel of
                // 100 ends at 110.
                m.setSaturation(1.4f)
                m.postConcat(contrast(1.3f, -20f))
            }
        }
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply { colorFilter = ColorMatrixColorFilter(m) }
        Canvas(out).drawBitmap(Bitmap.createScaledBitmap(src, width, height, true), 0f, 0f, paint)
        return out
    }

    /**
     * Row-major 4x5 matrix: R, G and B are each scaled by c and offset by b on the 0–255 scale,
     * and alpha passes through unchanged.
     */
    private fun contrast(c: Float, b: Float) =
        ColorMatrix(floatArrayOf(c, 0f, 0f, 0f, b, 0f, c, 0f, 0f, b, 0f, 0f, c, 0f, b, 0f, 0f, 0f, 1f, 0f))
}

/** Pages fade and shrink a little as they slide out. */
class PageTransformer(private val pager: ViewPager2) : ViewPager2.PageTransformer {
    override fun transformPage(page: View, position: Float) {
        // Offsets beyond one page clamp to 1. Position 0 gives scale 1 and alpha 1, position 0.5
        // gives 0.925 and 0.75, and a page fully off screen gives 0.85 and 0.5.
        val f = 1 - minOf(abs(position), 1f) * 0.15f
        page.scaleX = f
        page.scaleY = f
        page.alpha = 1 - minOf(abs(position), 1f) * 0.5f
    }
}

/** An image view zoomed by pinching. */
class TouchImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    private var zoom = 1f
    private val detector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            // Scale factors multiply across gestures, and the running zoom is clamped to 1–5.
            zoom = (zoom * d.scaleFactor).coerceIn(1f, 5f)
            scaleX = zoom
            scaleY = zoom
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        detector.onTouchEvent(event)
        // The detector sees every event first. Multi-pointer events are consumed here, so the base
        // view's click handling only receives single-finger touches.
        return if (event.pointerCount > 1) true else super.onTouchEvent(event)
    }
}
