/*
 * Turns raw touches on a RecyclerView into row taps and long presses. Every intercepted touch over
 * a child goes to a GestureDetector. A finished single tap reports onItemClick, and a long press
 * reports onItemLongClick, each with the child's adapter position. Intercept always returns false,
 * so scrolling and the row's own views keep receiving the gesture.
 */
package com.valvono.camscan.pdfscanner.pagescanner.documentscanner.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

/** Reports taps and long presses on the rows of a RecyclerView. */
public class RecyclerItemTouchListener extends RecyclerView.SimpleOnItemTouchListener {
    public interface ItemClickCallback {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    private final GestureDetector detector;
    private final ItemClickCallback callback;

    public RecyclerItemTouchListener(Context context, RecyclerView recyclerView, ItemClickCallback callback) {
        this.callback = callback;
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The long press is resolved at the position where the finger rests.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) callback.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // Because of the && order, only events over a child reach the detector. The detector
        // returns true on the up event of a single tap, and the child under that up point is
        // reported.
        if (child != null && detector.onTouchEvent(e)) callback.onItemClick(child, rv.getChildAdapterPosition(child));
        return false;
    }
}
