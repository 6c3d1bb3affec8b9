package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.activity

import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.pager.PagerLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureSignatureViewTest {

    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    private fun laidOut(): CaptureSignatureView {
        val view = CaptureSignatureView(context, null)
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 200, 100)
        return view
    }

    private fun inkedPixels(view: CaptureSignatureView, blueOnly: Boolean = false): Int {
        val bitmap = view.getBitmap()
        var n = 0
        for (x in 0 until bitmap.width) for (y in 0 until bitmap.height) {
            val p = bitmap.getPixel(x, y)
            val blue = Color.red(p) < 10 && Color.green(p) < 10 && Color.blue(p) > 200
            if (Color.alpha(p) == 255 && (!blueOnly || blue)) n++
        }
        return n
    }

    @Test
    fun strokeInksBitmapAndLocksPagerOnlyWhileDrawing() {
        val view = laidOut()
        val pager = ViewPager2(context)
        PagerLock.lock.pager = pager
        assertFalse(view.hasStroke())

        touch(view, MotionEvent.ACTION_DOWN, 20f, 50f)
        assertFalse(pager.isUserInputEnabled)
        touch(view, MotionEvent.ACTION_MOVE, 60f, 50f)
        touch(view, MotionEvent.ACTION_MOVE, 120f, 55f)
        touch(view, MotionEvent.ACTION_UP, 160f, 60f)

        assertTrue(pager.isUserInputEnabled)
        assertTrue(view.hasStroke())
        assertTrue(inkedPixels(view) > 50)
        PagerLock.lock.pager = null
    }

    @Test
    fun smallMovesAddNoSegmentSoATapLeavesADot() {
        val view = laidOut()
        touch(view, MotionEvent.ACTION_DOWN, 100f, 50f)
        touch(view, MotionEvent.ACTION_MOVE, 102f, 53f)
        touch(view, MotionEvent.ACTION_UP, 102f, 53f)
        val ink = inkedPixels(view)
        assertTrue(ink in 1..40)
    }

    @Test
    fun setColorRecoloursInkAndClearErasesIt() {
        val view = laidOut()
        touch(view, MotionEvent.ACTION_DOWN, 20f, 50f)
        touch(view, MotionEvent.ACTION_MOVE, 100f, 50f)
        touch(view, MotionEvent.ACTION_UP, 180f, 50f)

        view.setColor(Color.BLUE)
        val all = inkedPixels(view)
        assertEquals(all, inkedPixels(view, blueOnly = true))

        view.clear()
        assertFalse(view.hasStroke())
        assertEquals(0, inkedPixels(view))
    }
}
