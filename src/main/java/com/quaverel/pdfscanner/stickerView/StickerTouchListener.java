/*
 * Handles touches on a sticker's body and on its scale handle, the view tagged "iv_scale".
 * ACTION_DOWN records the touch point and the sticker's centre on screen in the sticker's own
 * fields. Each move then either shifts the sticker by the change since the last event, or scales
 * it by the ratio of distances from that centre and turns it by the change in angle. Scrolling is
 * disabled at down and re-enabled at up or cancel, so the two calls bracket every gesture.
 */
package com.quaverel.pdfscanner.stickerView;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/** Touches of a sticker: dragging its body moves it; dragging its scale corner resizes and turns it about its centre. */
final class StickerTouchListener implements View.OnTouchListener {
    private final StickerView sticker;

    StickerTouchListener(StickerView sticker) {
        this.sticker = sticker;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        StickerView s = sticker;
        // Only touches on the body reach the sticker's detector; touches on the handle do not.
        if (view == s) s.detector.onTouchEvent(event);
        // Raw screen coordinates stay fixed while the sticker moves under the finger, unlike
        // view-local ones.
        float x = event.getRawX();
        float y = event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                s.disableScrollScrolling();
                s.downX = x;
                s.downY = y;
                int[] loc = new int[2];
                ((View) s.getParent()).getLocationOnScreen(loc);
                // The centre on screen is the parent's screen position plus the sticker's x and y
                // plus half its size.
                s.centerX = loc[0] + s.getX() + s.getWidth() / 2.0;
                s.centerY = loc[1] + s.getY() + s.getHeight() / 2.0;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (view == s) {
                    // The stored point is reset after every move, so each event applies only its
                    // own increment.
                    s.setX(s.getX() + x - s.downX);
                    s.setY(s.getY() + y - s.downY);
                } else if ("iv_scale".equals(view.getTag())) {
                    // If the finger moves from 100 px to 120 px away from the centre, a 200 px
                    // width becomes 240 and x moves left by 20, so the centre recorded at down
                    // stays valid. Neither side goes below 60 px, and a previous point exactly on
                    // the centre skips scaling instead of dividing by zero.
                    double before = s.getLength(s.centerX, s.centerY, s.downX, s.downY);
                    double after = s.getLength(s.centerX, s.centerY, x, y);
                    if (before > 0) {
                        ViewGroup.LayoutParams lp = s.getLayoutParams();
                        int w = Math.max(60, (int) (s.getWidth() * after / before));
                        int h = Math.max(60, (int) (s.getHeight() * after / before));
                        s.setX(s.getX() - (w - s.getWidth()) / 2f);
                        s.setY(s.getY() - (h - s.getHeight()) / 2f);
                        lp.width = w;
                        lp.height = h;
                        s.setLayoutParams(lp);
                    }
                    // The change in angle about the centre, in degrees. Screen y grows downward,
                    // so a move from right of the centre to directly below it adds 90, which turns
                    // the sticker clockwise.
                    double turn = Math.toDegrees(Math.atan2(y - s.centerY, x - s.centerX) - Math.atan2(s.downY - s.centerY, s.downX - s.centerX));
                    s.setRotation((float) (s.getRotation() + turn));
                }
                s.downX = x;
                s.downY = y;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                s.enableScrollScrolling();
                return true;
            default:
                // Other actions, such as a second finger, are not consumed.
                return false;
        }
    }
}
