/*
 * Holds four crop corners keyed 0 to 3 and draws them as dots joined into a quadrilateral.
 * setPoints copies the given corners, or the view's edges when null, and points hands back copies.
 * Callers therefore never hold the live objects. A touch-down picks the nearest corner, moves drag
 * it clamped inside the view, and any other action releases it.
 */
package com.quaverel.pdfscanner.polygonView

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

/** Crop quadrilateral: four draggable corners (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right) joined by edges. */
class PolygonView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val corners = HashMap<Int, PointF>()
    private var dragged: PointF? = null
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.CYAN; strokeWidth = 4f; style = Paint.Style.STROKE }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.CYAN }

    /**
     * FrameLayout skips onDraw by default, and without this line the edges and dots would never
     * appear.
     */
    init { setWillNotDraw(false) }

    /** Corner positions in this view's pixels. */
    val points: Map<Int, PointF> get() = corners.mapValues { PointF(it.value.x, it.value.y) }

    /** Null puts the corners at the view's edges. */
    fun setPoints(p: Map<Int, PointF>?) {
        // Before layout, width and height are 0, so a null set at that time puts every corner at
        // the origin.
        val w = width.toFloat(); val h = height.toFloat()
        corners.clear()
        corners.putAll(p?.mapValues { PointF(it.value.x, it.value.y) }
            ?: mapOf(0 to PointF(0f, 0f), 1 to PointF(w, 0f), 2 to PointF(0f, h), 3 to PointF(w, h)))
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (corners.size < 4) return
        // The order 0-1-3-2 walks the outline, because 2 is bottom-left and 3 bottom-right.
        // Joining them as 0-1-2-3 would cross the edges.
        for ((a, b) in listOf(0 to 1, 1 to 3, 3 to 2, 2 to 0)) {
            canvas.drawLine(corners[a]!!.x, corners[a]!!.y, corners[b]!!.x, corners[b]!!.y, line)
        }
        corners.values.forEach { canvas.drawCircle(it.x, it.y, 18f, dot) }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.action) {
            // dragged is the live PointF from the map, so set() on ACTION_MOVE moves the corner
            // itself.
            MotionEvent.ACTION_DOWN -> dragged = corners.values.minByOrNull { PointF.length(it.x - e.x, it.y - e.y) }
            MotionEvent.ACTION_MOVE -> dragged?.set(e.x.coerceIn(0f, width.toFloat()), e.y.coerceIn(0f, height.toFloat()))
            else -> dragged = null
        }
        invalidate()
        return true
    }
}
