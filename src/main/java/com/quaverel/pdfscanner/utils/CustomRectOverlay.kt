/*
 * Outlines a white, 3 px rectangle inset 8% from each side and spanning 15% to 80% of the height.
 * On a 1000x2000 view, that is x from 80 to 920 and y from 300 to 1600.
 */
package com.quaverel.pdfscanner.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** Framing rectangle drawn over the camera preview. */
class CustomRectOverlay(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 3f }

    override fun onDraw(canvas: Canvas) {
        val inset = width * 0.08f
        canvas.drawRect(inset, height * 0.15f, width - inset, height * 0.8f, paint)
    }
}
