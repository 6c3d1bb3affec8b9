/*
 * A text sticker whose content is an AutoSizeTextView, created the first time getMainView is
 * called. That first call happens while the base constructor runs, so the view exists once
 * construction is over. Most setters act only when the view exists and invalidate it so the change
 * is redrawn. The getters for color, size and typeface read the view without a null check, and
 * getText returns null when there is no view.
 */
package com.quaverel.pdfscanner.stickerView;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;

import unnamed.AutoSizeTextView;

@Keep
public class StickerTextView extends StickerView {

    /**
     * Becomes true only through setByDefault; no method here sets it back to false.
     */
    private Boolean byDefault = false;

    private AutoSizeTextView tv_main;

    public StickerTextView(Context context) {
        super(context);
    }

    public StickerTextView(Context context, AttributeSet attributeset) {
        super(context, attributeset);
    }

    public StickerTextView(Context context, AttributeSet attributeset, int i) {
        super(context, attributeset, i);
    }

    public Boolean getByDefault() {
        return byDefault;
    }

    public View getMainView() {

        if (this.tv_main != null) return tv_main;

        // Starts out opaque black, centered, with a 200 text size, up to 20 lines and a
        // zero-radius shadow.
        this.tv_main = new AutoSizeTextView(getContext());
        this.tv_main.setTextColor(-16777216);
        this.tv_main.setGravity(17);
        this.tv_main.setTextSize(200.0f);
        this.tv_main.setMaxLines(20);
        this.tv_main.setShadowLayer(0.0f, 0.0f, 0.0f, -16777216);
        // These are wrap-content width and match-parent height. When the base init adds the view
        // with its own layout params, those params replace the ones set here.
        LayoutParams layoutparams = new LayoutParams(-2, -1);
        layoutparams.gravity = 17;
        this.tv_main.setLayoutParams(layoutparams);

        // The flip handle is created in the base init before getMainView is called, so it normally
        // exists at this point; the check guards any other call order.
        if (getImageViewFlip() != null) {
            getImageViewFlip().setVisibility(View.VISIBLE);
        }

        // A background color of 0 is fully transparent, so the sticker's border shows through
        // behind the text.
        tv_main.setBackgroundColor(0);
        return this.tv_main;


    }

    /**
     * Returns null instead of throwing when the text view has not been created.
     */
    public String getText() {
        if (this.tv_main != null) {
            return tv_main.getText().toString();
        } else {
            return null;
        }
    }

    public int getTextColor() {
        return this.tv_main.getCurrentTextColor();

    }

    public float getTextSize() {
        return this.tv_main.getTextSize();

    }

    public Typeface getTypeFace() {
        return this.tv_main.getTypeface();

    }

    public void onScaling(boolean flag) {
        super.onScaling(flag);

    }

    public void setBackgroundColor(int color) {
        if (this.tv_main != null) {
            tv_main.setBackgroundColor(color);
            tv_main.invalidate();
        }
    }

    public void setBackgroundResources(int resId) {
        if (this.tv_main != null) {
            tv_main.setBackgroundResource(resId);
            tv_main.invalidate();
        }
    }

    public void setByDefault() {
        this.byDefault = true;

    }

    public void setFont(Typeface typeface) {
        if (this.tv_main != null) {
            tv_main.setTypeface(typeface);
            tv_main.invalidate();
        }
    }

    /**
     * Line spacing is reset to no extra and a multiplier of 1 before the letter spacing is
     * applied.
     */
    public void setLetterSpacing(Float value) {
        if (this.tv_main != null) {
            tv_main.setLineSpacing(0, 1.0f);
            tv_main.setLetterSpacing(value);
        }

    }

    public void setLineSpacing(float f, float f1) {
        this.tv_main.setLineSpacing(f, f1);

    }

    /**
     * The parameters arrive as top, bottom, left, right and are passed on in Android's left, top,
     * right, bottom order. For example, setPadding(1, 2, 3, 4) gives left 3, top 1, right 4,
     * bottom 2.
     */
    public void setPadding(int top, int bottom, int left, int right) {

        if (this.tv_main != null) {
            tv_main.setPadding(left, top, right, bottom);
            tv_main.invalidate();
        }
    }

    public void setPaintAttrib(int flag) {
        if (this.tv_main != null) {
            tv_main.setPaintFlags(flag);
        }
    }

    public void setText(String str) {
        if (this.tv_main != null) {
            tv_main.setText(str);
            tv_main.invalidate();
        }
    }

    public void setTextColor(int argb) {
        if (this.tv_main != null) {
            tv_main.setTextColor(argb);
            tv_main.invalidate();
        }
    }

    public void setTextGravity(int gravity) {
        if (this.tv_main != null) {
            tv_main.setGravity(gravity);
        }
    }

    /**
     * This sets the auto-size view's minimum text size, not a fixed size, so the text can still be
     * larger.
     */
    public void setTextSize(int size) {
        if (this.tv_main != null) {
            tv_main.setMinTextSize(size);
        }
    }

    /**
     * The style is applied together with the given typeface in one call.
     */
    public void setTextStyle(Typeface typeface, int style) {
        if (this.tv_main != null) {
            tv_main.setTypeface(typeface, style);
        }
    }
}
