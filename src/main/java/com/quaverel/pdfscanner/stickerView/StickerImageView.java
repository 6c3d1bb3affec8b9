/*
 * An image sticker: its content is an ImageView that getMainView creates on demand, centered and
 * fitted inside the sticker frame. It also stores a file path and a GIF path that callers set and
 * read back; nothing in this class loads those paths. Images are pushed into the view directly
 * through setImageBitmap or setImageResource.
 */
package com.quaverel.pdfscanner.stickerView;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Keep;

@Keep
public class StickerImageView extends StickerView {
    /**
     * The base constructor calls getMainView, which assigns this field before this class's own
     * initialization runs; having no initializer, the field keeps that value afterwards.
     */
    private ImageView iv_main;
    private String filepath;
    private String gifPath;

    public StickerImageView(Context context) {
        super(context);
        // Both paths start as empty strings once the base constructor finishes, so the getters
        // return "" rather than null until a setter is called.
        this.filepath = "";
        this.gifPath = "";

    }

    public StickerImageView(Context context, AttributeSet attributeset) {
        super(context, attributeset);
        this.filepath = "";
        this.gifPath = "";

    }

    public StickerImageView(Context context, AttributeSet attributeset, int i) {
        super(context, attributeset, i);
        this.filepath = "";
        this.gifPath = "";

    }

    /**
     * Returns the field as it is; the result is null only if setFilepath was given null.
     */
    public String getFilepath() {
        if (filepath != null) {
            return filepath;
        } else {
            return null;
        }
    }

    public String getGifPath() {
        if (gifPath != null) {
            return gifPath;
        } else {
            return null;
        }
    }

    /**
     * Created once and reused, so the base layout code and later callers always get the same
     * ImageView.
     */
    public View getMainView() {
        if (iv_main == null) {
            iv_main = new ImageView(getContext());
            iv_main.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv_main.setForegroundGravity(Gravity.CENTER);
        }
        return iv_main;

    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public void setGifpath(String gifPath) {
        this.gifPath = gifPath;
    }

    /**
     * No null check is made; this works because the base constructor has already created iv_main
     * through getMainView.
     */
    public void setImageBitmap(Bitmap bitmap) {
        iv_main.setImageBitmap(bitmap);

    }

    public void setImageResource(int i) {
        iv_main.setImageResource(i);

    }
}
