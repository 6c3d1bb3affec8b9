// Stand-in for the sticker library com.xiaopo.flying.sticker (a modified fork exposing its text fields, not served): a text sticker.
package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class TextSticker extends Sticker {
    public String text;
    public Layout.Alignment textAlign = Layout.Alignment.ALIGN_CENTER;
    public final Rect textRect = new Rect(0, 0, 600, 160);
    public final TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    public StaticLayout staticLayout;
    public float maxTextSizePixels = 96f;
    public float minTextSizePixels = 12f;
    public float lineSpacingMultiplier = 1f;
    public float lineSpacingExtra = 0f;

    /**
     * The context argument is ignored in this stub; the library's constructor uses it to load a
     * default transparent background drawable, which this stub neither has nor draws.
     */
    public TextSticker(Context context) {
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(maxTextSizePixels);
    }

    /** Height of text laid out at the given width and size. */
    public int getTextHeightPixels(CharSequence source, int availableWidthPixels, float textSizePixels) {
        TextPaint paint = new TextPaint(textPaint);
        paint.setTextSize(textSizePixels);
        return new StaticLayout(source, paint, availableWidthPixels, Layout.Alignment.ALIGN_NORMAL,
                lineSpacingMultiplier, lineSpacingExtra, true).getHeight();
    }

    @Override public int getWidth() { return textRect.width(); }

    @Override public int getHeight() { return textRect.height(); }

    @Override
    public void draw(Canvas canvas) {
        if (staticLayout == null && text != null) {
            staticLayout = new StaticLayout(text, textPaint, textRect.width(), textAlign, lineSpacingMultiplier, lineSpacingExtra, true);
        }
        if (staticLayout == null) return;
        canvas.save();
        canvas.concat(getMatrix());
        canvas.translate(0, (textRect.height() - staticLayout.getHeight()) / 2f);
        staticLayout.draw(canvas);
        canvas.restore();
    }
}
