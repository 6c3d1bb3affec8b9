/*
 * Paints a white background and a hue wheel filling a circle of 90% of the shorter half-side.
 */
package com.quaverel.pdfscanner.multicolorpicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View

/** Colour wheel panel of the smudge screen. */
class MultiColorPickerView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.WHITE)
        val cx = width / 2f
        val cy = height / 2f
        // Red at both ends closes the sweep without a seam, and null positions space the colours
        // evenly.
        paint.shader = SweepGradient(cx, cy, intArrayOf(Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED), null)
        canvas.drawCircle(cx, cy, minOf(cx, cy) * 0.9f, paint)
    }
}
