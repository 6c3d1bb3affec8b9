/*
 * A touch drawing surface that records each gesture as a path with its own paint. On touch-down it
 * builds that paint from the current colour, width and mode. Moves extend the path, or in RECT
 * mode replace it with the rectangle spanned from the down point. Touch-up commits the path to
 * strokes, empties the redo list and reports the stroke count to the listener. undo and redo move
 * the newest stroke between the two lists, and clear empties both.
 */
package com.quaverel.pdfscanner.canvasPad

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/** Finger drawing pad: pen strokes, eraser strokes or filled rectangles, with undo and redo. */
class AmbCanvasView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    interface myInterFace {
        fun pathSize(size: Int)
    }

    enum class Mode { PEN, ERASER, RECT }

    private class Stroke(val path: Path, val paint: Paint)

    private val strokes = ArrayList<Stroke>()
    private val undone = ArrayList<Stroke>()
    private var current: Stroke? = null
    private var listener: myInterFace? = null
    /**
     * Colour and width are copied into a new paint at each touch-down, so a change affects only
     * strokes begun afterwards.
     */
    private var strokeColor = Color.BLACK
    private var strokeW = 20f
    private var startX = 0f
    private var startY = 0f
    var mode = Mode.PEN

    fun myInterFace(listener: myInterFace) {
        this.listener = listener
    }

    fun setPaintStrokeColor(color: Int) {
        strokeColor = color
    }

    fun setPaintStrokeWidth(width: Float) {
        strokeW = width
    }

    fun clear() {
        strokes.clear()
        undone.clear()
        invalidate()
    }

    fun undo() {
        // With strokes A, B, C, two undos leave undone as [C, B]; one redo then takes B back,
        // giving A, B.
        if (strokes.isNotEmpty()) undone.add(strokes.removeAt(strokes.size - 1))
        invalidate()
    }

    fun redo() {
        if (undone.isNotEmpty()) strokes.add(undone.removeAt(undone.size - 1))
        invalidate()
    }

    /** Strokes drawn now. */
    fun undoRedoSize() = strokes.size

    /** Strokes drawn now and undone ones that can be redone. */
    fun size() = strokes.size + undone.size

    override fun onDraw(canvas: Canvas) {
        // Own layer, so eraser strokes clear the paint and not what lies below the pad.
        val layer = canvas.saveLayer(null, null)
        strokes.forEach { canvas.drawPath(it.path, it.paint) }
        current?.let { canvas.drawPath(it.path, it.paint) }
        canvas.restoreToCount(layer)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        // Actions other than down, move and up return false and skip the redraw.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX = x
                startY = y
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = strokeColor
                    strokeWidth = strokeW
                    strokeCap = Paint.Cap.ROUND
                    strokeJoin = Paint.Join.ROUND
                    style = if (mode == Mode.RECT) Paint.Style.FILL else Paint.Style.STROKE
                    // CLEAR wipes the pixels under the path inside the layer that onDraw opens, so
                    // eraser strokes only remove earlier strokes.
                    if (mode == Mode.ERASER) xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                }
                current = Stroke(Path().apply { moveTo(x, y) }, paint)
            }
            MotionEvent.ACTION_MOVE -> current?.path?.let {
                if (mode == Mode.RECT) {
                    it.reset()
                    // The rectangle is rebuilt from scratch on each move. min and max order the
                    // corners, so dragging from (100, 100) to (40, 60) gives the rectangle (40,
                    // 60) to (100, 100).
                    it.addRect(minOf(startX, x), minOf(startY, y), maxOf(startX, x), maxOf(startY, y), Path.Direction.CW)
                } else it.lineTo(x, y)
            }
            MotionEvent.ACTION_UP -> current?.let {
                strokes.add(it)
                // A new stroke drops the redo history, so strokes that were undone can no longer
                // come back.
                undone.clear()
                current = null
                listener?.pathSize(strokes.size)
            }
            else -> return false
        }
        invalidate()
        return true
    }
}
