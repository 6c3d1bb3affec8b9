/*
 * Draws a ring centred in the view: green normally, and red with a "Hold level" caption near the
 * bottom while the hint is shown. setHintVisible redraws only when the flag actually changes.
 */
package com.quaverel.pdfscanner.bubble

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** Spirit level: a ring that turns red with a "Hold level" hint while the phone is tilted. */
class LevelView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 6f; textAlign = Paint.Align.CENTER; textSize = 28f }
    private var hintVisible = false

    fun setHintVisible(visible: Boolean) {
        if (visible != hintVisible) { hintVisible = visible; invalidate() }
    }

    override fun onDraw(canvas: Canvas) {
        paint.color = if (hintVisible) Color.RED else Color.GREEN
        // The style is reset each pass because the caption draw leaves the shared paint in FILL.
        paint.style = Paint.Style.STROKE
        canvas.drawCircle(width / 2f, height / 2f, width / 3f, paint)
        if (hintVisible) {
            paint.style = Paint.Style.FILL
            canvas.drawText("Hold level", width / 2f, height - 8f, paint)
        }
    }
}
