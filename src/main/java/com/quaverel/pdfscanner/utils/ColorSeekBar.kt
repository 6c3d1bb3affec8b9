/*
 * Draws a rounded horizontal bar filled with a gradient through seven colours and reports a colour
 * on every touch event. The x position of the touch picks two neighbouring colours and a blend
 * fraction, so the colour reported matches the gradient at that point.
 */
package com.quaverel.pdfscanner.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.ColorUtils
import unnamed.OnColorChangeListener

/** Rainbow colour bar: touching it picks the colour under the finger. */
class ColorSeekBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Left-to-right order of the bar. Both the shader and the picking read this array, so changing
     * it changes both together.
     */
    private val colors = intArrayOf(Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var listener: OnColorChangeListener? = null

    fun setOnColorChangeListener(listener: OnColorChangeListener) {
        this.listener = listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The gradient is rebuilt on each size change so that it spans the current width.
        paint.shader = LinearGradient(0f, 0f, w.toFloat(), 0f, colors, null, Shader.TileMode.CLAMP)
    }

    /**
     * The bar fills the middle half of the height, with corners rounded by a quarter of the
     * height.
     */
    override fun onDraw(canvas: Canvas) = canvas.drawRoundRect(0f, height / 4f, width.toFloat(), height * 3 / 4f, height / 4f, height / 4f, paint)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // For example, width 600 and x 250 give 250 / 600 × 6 = 2.5, so i is 2 and the colour is
        // yellow and green blended halfway. At the right edge p is 6 and i is capped at 5, which
        // gives pure magenta. maxOf(1, width) avoids dividing by zero before layout.
        val p = (event.x / maxOf(1, width)).coerceIn(0f, 1f) * (colors.size - 1)
        val i = p.toInt().coerceAtMost(colors.size - 2)
        listener?.onColorChangeListener(ColorUtils.blendARGB(colors[i], colors[i + 1], p - i))
        return true
    }
}
