/*
 * Records freehand touch strokes in one Path, smoothing moves into quadratic curves, and draws
 * that path into an off-screen ARGB bitmap on each release. onSizeChanged creates the bitmap and
 * its canvas, so drawing, releasing and clear depend on a layout pass having happened first.
 * onDraw paints the bitmap and draws the live path on top of it. PagerLock.lock is disabled while
 * a finger is down and re-enabled on release. setColor changes the stroke color and keeps a
 * recolored copy of the bitmap, which getBitmap returns until the next release or clear drops it.
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.activity;

import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.pager.PagerLock;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class CaptureSignatureView extends View
{

    /**
     * Minimum movement on either axis before a move extends the path; smaller moves are ignored
     * and lastX/lastY stay at the older point.
     */
    public float touchTolerance = 4;
    /**
     * Read only by the constructor, so changing it afterwards does not change the paint's width.
     */
    public float strokeWidth = 4;

    /**
     * bitmap holds the committed strokes; coloredBitmap is the tinted copy from setColor, or null
     * when none is current.
     */
    public Bitmap bitmap, coloredBitmap;
    public Paint     bitmapPaint;
    public Paint paint;
    public PointF    currentPoint = new PointF();
    public Path      path = new Path();
    public Canvas canvas;


    public CaptureSignatureView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        bitmapPaint = new Paint(Paint.DITHER_FLAG);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
    }


    /**
     * Last accepted touch point; touchMove uses it as the curve's control point.
     */
    public float lastX, lastY;

    public void touchMove(float x, float y)
    {

        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);

        if (dx >= touchTolerance || dy >= touchTolerance)
        {
            // Curves end at the midpoint between points, e.g. last (10,10) and move (20,14): dx 10
            // ≥ 4, so the control point is (10,10), the curve ends at (15,12), and last becomes
            // (20,14).
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);




            lastX = x;
            lastY = y;

            Log.v("SignatureView", "MValues" + lastX + " : " + lastY);

            currentPoint.set(x, y);
        }
    }

    public boolean hasStroke()
    {
        return !path.isEmpty();
    }

    public void touchUp()
    {
        Log.v("SignatureView", "touchUp");

        if (!path.isEmpty())
        {
            // The curves stop halfway to the last accepted point, so a straight line finishes the
            // stroke there; path keeps every stroke since the last clear, and all of them are
            // redrawn into the bitmap.
            path.lineTo(lastX, lastY);
            canvas.drawPath(path, paint);
        }
        else
        {
            // A path holding only the moveTo from a tap counts as empty, so that tap is drawn as a
            // single dot.
            canvas.drawPoint(lastX, lastY, paint);
        }
        PagerLock.lock.setEnabled(true);

        // Dropping the tinted copy makes getBitmap return the bitmap that now includes the new
        // stroke.
        coloredBitmap = null;

    }

    public Bitmap getBitmap()
    {
        return coloredBitmap == null ? bitmap : coloredBitmap;
    }

    @Override
    public void onDraw(Canvas canvas)
    {

        Log.v("drawCalled", "yes");
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        canvas.drawPath(path, paint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // A zero height falls back to the parent's height, because createBitmap rejects a size of
        // zero.
        if (h <= 0)
        {
            View parent = (View) getParent();
            h = parent.getHeight();
        }

        // Every size change replaces the bitmap; the strokes kept in path are drawn into the new one.
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        super.onTouchEvent(event);
        float xPos = event.getX();
        float yPos = event.getY();


        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                // The lock stays disabled for the whole gesture and is enabled again in touchUp.
                PagerLock.lock.setEnabled(false);
                path.moveTo(xPos, yPos);
                lastX = xPos;
                lastY = yPos;
                invalidate();
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                touchMove(xPos, yPos);
                invalidate();
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                touchUp();
                invalidate();
                break;
            }
        }

        // Returning true for every event keeps the following move and up events coming to this
        // view.
        return true;
    }

    public void setColor(int color)
    {
        paint.setColor(color);
        if (bitmap != null)
        {
            Paint paint = new Paint();
            // The copy is tinted in place: the SRC_IN filter keeps each pixel's alpha and gives it
            // the new color, so every stroke pixel changes color while empty areas stay
            // transparent.
            coloredBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            new Canvas(coloredBitmap).drawBitmap(coloredBitmap, 0, 0, paint);
        }
        invalidate();
    }

    public void clear()
    {
        path.reset();
        // Callers still holding the Path from getPath keep the old, reset object rather than this
        // new one.
        path = new Path();
        coloredBitmap = null;
        canvas.drawColor(Color.TRANSPARENT);
        // CLEAR mode erases every pixel of the committed bitmap, not just the visible strokes.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        invalidate();
    }

    public Path getPath () {
        return path;
    }
}
