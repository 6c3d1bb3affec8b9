/*
 * A draggable sticker container. It stacks a border, a content view supplied by the subclass, and
 * corner handles for scaling, deleting and flipping. Touches on the container and on the touch
 * handles go to one shared StickerTouchListener, and a GestureDetector is set up to receive
 * gestures through StickerGestureListener. Deleting a sticker removes it from its parent and
 * notifies the registered StickerClickListener. setParent finds the nearest NestedScrollView so
 * that disableScrollScrolling and enableScrollScrolling can stop it from taking over drag touches.
 */
package com.quaverel.pdfscanner.stickerView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import com.valvono.camscan.pdfscanner.pagescanner.documentscanner.R;

import unnamed.BorderView;
import unnamed.StickerDeleteClickListener;
import unnamed.StickerClickListener;
import unnamed.StickerGestureListener;
import unnamed.StickerListener;

@Keep
public abstract class StickerView extends FrameLayout implements StickerListener {

    /**
     * The size of each handle in dp; half of it also becomes the margin that insets the border and
     * the content.
     */
    private static final int BUTTON_SIZE_DP = 30;


    public int currentPositionInList;
    public ImageView iv_delete;
    public BorderView iv_border;
    private ImageView iv_scale;
    private ImageView iv_flip;
    int initWidth;
    int initheight;


    float oldPivotX;
    float oldPivotY;
    private float oldX;

    float pivotY;
    float pivotX;

    float rotate_newX = -1.0f;
    float rotate_newY = -1.0f;
    float scale_orgY = -1.0f;
    float scale_orgX = -1.0f;
    private int _xDelta;

    StickerClickListener StickerClickListner;
    private int _yDelta;

    float downX;
    float downY;
    float onClickedRawY;
    float onClickedRawx;
    float rotate_orgX = -1.0f;
    float rotate_orgY = -1.0f;
    /**
     * Field initializers run after super() but before the constructor body, so the context is
     * available here and the detector exists before init.
     */
    final GestureDetector detector = new GestureDetector(getContext(), new StickerGestureListener(this));
    private ImageView iv_height;
    private ImageView iv_width;

    double centerX;
    double centerY;
    float newX;
    float newY;

    /**
     * Found by setParent; it stays null when there is no NestedScrollView ancestor, and then the
     * scroll enable and disable calls do nothing.
     */
    NestedScrollView scrollview_parent;
    private static final int SELF_SIZE_DP = 100;

    public StickerView(Context context) {

        super(context);

        this.currentPositionInList = 0;
        this.init(context);

    }

    public StickerView(Context context, AttributeSet attributeset) {
        super(context, attributeset);

        this.currentPositionInList = 0;
        this.init(context);

    }

    public StickerView(Context context, AttributeSet attributeset, int i) {
        super(context, attributeset, i);

        this.currentPositionInList = 0;
        this.init(context);

    }

    /**
     * Forwards to the private removeSticker on the given sticker.
     */
    public static void handleDeleteClick(StickerView StickerView, View view) {
        StickerView.removeSticker(view);
    }

    /**
     * Scales dp by densityDpi / 160 and truncates the result. For example, 30 dp at 480 dpi gives
     * 30 × 3 = 90 px.
     */
    static int convertDpToPixel(float dp, Context context) {
        return (int) (dp * ((float) context.getResources().getDisplayMetrics().densityDpi / 160));
    }

    /**
     * The Euclidean distance from (d, d1) to (d2, d3); for example, (0, 0) to (3, 4) gives 5.
     */
    final double getLength(double d, double d1, double d2, double d3) {
        return Math.sqrt(Math.pow(d2 - d, 2.0d) + Math.pow(d3 - d1, 2.0d));
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init(Context context) {

        this.iv_border = new BorderView(context);

        this.iv_border.strokeWidth = 0;
        this.iv_border.borderColor = -1;
        this.iv_border.bounds = new Rect();
        this.iv_border.paint = new Paint();


        // These override the defaults set just above, so the border ends up with a stroke of 10 in
        // the primary color.
        this.iv_border.strokeWidth = 10;
        this.iv_border.borderColor = context.getColor(R.color.primary);
        this.iv_scale = new ImageView(context);
        this.iv_delete = new ImageView(context);
        this.iv_flip = new ImageView(context);
        this.iv_width = new ImageView(context);
        this.iv_height = new ImageView(context);

        this.iv_scale.setImageResource(R.drawable.resize_red);
        this.iv_delete.setImageResource(R.drawable.cross_red);
        this.iv_flip.setImageResource(R.drawable.rotate_red);


        this.setTag(this.getContext().getString(R.string.dragableviewgroup));
        this.iv_border.setTag("iv_border");
        this.iv_scale.setTag("iv_scale");
        this.iv_delete.setTag("iv_delete");
        this.iv_flip.setTag("iv_flip");
        this.iv_width.setTag("iv_width");
        this.iv_height.setTag("iv_height");
        // Subclasses create their content view lazily here, because this runs inside the
        // superclass constructor, before their field initializers.
        this.getMainView().setTag("DraggableViewGroup");


        // Half a handle is used as the inset. At 160 dpi, 30 dp becomes 30 px, so j is 15 and each
        // handle's center lies on the inset border's edge.
        int j = convertDpToPixel((float) BUTTON_SIZE_DP, context) / 2;
        // By default the whole sticker is a centered square of 100 dp.
        int mWholeSize = convertDpToPixel((float) SELF_SIZE_DP, context);
        FrameLayout.LayoutParams ViewLayout = new FrameLayout.LayoutParams(mWholeSize, mWholeSize);
        ViewLayout.gravity = Gravity.CENTER;

        FrameLayout.LayoutParams bgLayout = new FrameLayout.LayoutParams(-1, -1);
        bgLayout.setMargins(j, j, j, j);
        FrameLayout.LayoutParams otherLayout = new FrameLayout.LayoutParams(-1, -1);
        otherLayout.setMargins(j, j, j, j);
        FrameLayout.LayoutParams layoutparamsfinal = new FrameLayout.LayoutParams(convertDpToPixel((float) BUTTON_SIZE_DP, context), convertDpToPixel((float) BUTTON_SIZE_DP, context));
        // The scale handle goes to the bottom-end corner. The "width" params hold the delete
        // handle at the top-start corner, and the "height" params hold the flip handle at the
        // bottom-start corner.
        layoutparamsfinal.gravity = 8388693;
        FrameLayout.LayoutParams layoutparamswidth = new FrameLayout.LayoutParams(convertDpToPixel((float) BUTTON_SIZE_DP, context), convertDpToPixel((float) BUTTON_SIZE_DP, context));
        layoutparamswidth.gravity = 8388659;
        FrameLayout.LayoutParams layoutparamsheight = new FrameLayout.LayoutParams(convertDpToPixel((float) BUTTON_SIZE_DP, context), convertDpToPixel((float) BUTTON_SIZE_DP, context));
        layoutparamsheight.gravity = 8388691;


        // Adding the Views to Container
        this.setLayoutParams(ViewLayout);
        // The order in which views are added sets the drawing order: the border is at the bottom,
        // the content is above it, and the handles are on top.
        this.addView(this.iv_border, bgLayout);
        this.addView(this.getMainView(), otherLayout);

        this.addView(this.iv_scale, layoutparamsfinal);


        this.addView(this.iv_delete, layoutparamswidth);
        this.addView(this.iv_flip, layoutparamsheight);


        // Setting the Listeners
        this.setOnTouchListener(this.mTouchListener);
        this.iv_scale.setOnTouchListener(this.mTouchListener);
        this.iv_width.setOnTouchListener(this.mTouchListener);
        this.iv_height.setOnTouchListener(this.mTouchListener);
        // The delete handle reacts to clicks; the other handles share the touch listener.
        this.iv_delete.setOnClickListener(new StickerDeleteClickListener(this, 10));
        this.iv_flip.setOnTouchListener(this.mTouchListener);
        // At construction the view has no parent yet, so this returns at once; it has to be called
        // again after the sticker is attached.
        this.setParent();


    }

    /**
     * Does nothing unless the sticker is attached. The listener is notified before the sticker is
     * removed from its parent.
     */
    private void removeSticker(View view) {
        if (this.getParent() != null) {
            if (this.StickerClickListner != null) {
                this.getMainView();
                this.StickerClickListner.onStickerRemoved();
            }
            ((ViewGroup) this.getParent()).removeView(StickerView.this);
        }
    }

    /**
     * Asks the scroll view not to intercept touches, so a drag on the sticker is not taken as a
     * scroll.
     */
    public void disableScrollScrolling() {
        if (this.scrollview_parent == null) return;
        this.scrollview_parent.requestDisallowInterceptTouchEvent(true);
    }

    public void enableScrollScrolling() {
        if (this.scrollview_parent == null) return;
        this.scrollview_parent.requestDisallowInterceptTouchEvent(false);
    }

    public View getImageViewFlip() {
        return this.iv_flip;
    }

    public abstract View getMainView();

    /**
     * Only the border and the handles are removed and re-added, so the border now draws above the
     * content and the handles above the border. addView without params reuses the layout params
     * each child still holds, so the handles keep their corners.
     */
    public void makeBorders(int into, int color) {

        BorderView borderView = this.iv_border;
        borderView.strokeWidth = into;
        borderView.borderColor = color;

        this.removeView(this.iv_delete);
        this.removeView(this.iv_flip);
        this.removeView(this.iv_scale);
        this.removeView(this.iv_border);
        this.iv_border.invalidate();
        this.addView(this.iv_border);
        this.addView(this.iv_delete);
        this.addView(this.iv_flip);
        this.addView(this.iv_scale);
        this.invalidate();
        this.requestLayout();

    }

    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }

    public void onScaling(boolean flag) {

    }


    /**
     * Hiding makes the handles and border INVISIBLE, so they keep their space. Showing brings back
     * the scale handle, the delete handle and the border, but sets the flip handle to GONE.
     */
    public void setControlItemsHidden(boolean flag) {
        if (flag) {
            this.iv_scale.setVisibility(4);
            this.iv_delete.setVisibility(View.INVISIBLE);
            this.iv_flip.setVisibility(View.INVISIBLE);
            this.iv_border.setVisibility(View.INVISIBLE);
            return;
        }
        this.iv_scale.setVisibility(View.VISIBLE);
        this.iv_delete.setVisibility(View.VISIBLE);
        this.iv_flip.setVisibility(View.GONE);
        this.iv_border.setVisibility(View.VISIBLE);
    }

    /**
     * Walks up the parent chain and keeps the closest NestedScrollView. If there is none, the
     * field is left as it was.
     */
    public void setParent() {
        ViewParent viewparent = this.getParent();
        do {
            if (viewparent == null) return;

            if (viewparent instanceof NestedScrollView) {
                this.scrollview_parent = (NestedScrollView) viewparent;
                return;
            }

            viewparent = viewparent.getParent();
        } while (true);
    }

    @NonNull
    public StickerView setStickerClickListner(StickerClickListener StickerClickListner) {
        this.StickerClickListner = StickerClickListner;
        return this;
    }

    private final OnTouchListener mTouchListener = new StickerTouchListener(this);

    /**
     * Does nothing when no click listener has been set.
     */
    public void stickerImageSingleClick() {
        if (this.StickerClickListner != null) {
            this.StickerClickListner.onSingleClick();
        }
    }
}
