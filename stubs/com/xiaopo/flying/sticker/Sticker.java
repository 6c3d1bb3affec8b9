// Stand-in for the sticker library com.xiaopo.flying.sticker (a modified fork, not served): one sticker with its matrix and id.
package com.xiaopo.flying.sticker;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

public abstract class Sticker {
    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    public String stickerId = "";

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract void draw(Canvas canvas);

    public Matrix getMatrix() { return matrix; }

    public float getMatrixValue(Matrix m, int index) {
        m.getValues(values);
        return values[index];
    }

    public float getCurrentScale() { return getMatrixValue(matrix, Matrix.MSCALE_X); }

    public String getStickerId() { return stickerId; }

    public void setStickerId(String id) { stickerId = id; }

    /** The sticker's bounds in view coordinates. */
    public RectF getMappedBound() {
        RectF r = new RectF(0, 0, getWidth(), getHeight());
        matrix.mapRect(r);
        return r;
    }
}
