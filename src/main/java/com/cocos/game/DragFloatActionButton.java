/*
 * Moves the view with the finger by keeping, from the down event, the offset between the view's
 * position and the raw screen touch, then clamping every new position to the parent's bounds.
 */
package com.cocos.game;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * A floating button that a finger drags within its parent. A touch that barely moves (under 10 px,
 * as in GameBackFrameLayout) is a click and reaches the OnClickListener.
 */
public class DragFloatActionButton extends ImageView {
    private float downX;
    private float downY;
    private float offsetX;
    private float offsetY;

    public DragFloatActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = getX();
                downY = getY();
                // The offset keeps the grab point under the finger: with the view at x=100 and the
                // touch at raw x=130, offsetX is -30, so moving to raw x=180 places the view at
                // 150.
                offsetX = getX() - event.getRawX();
                offsetY = getY() - event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                View parent = (View) getParent();
                // The position is clamped to 0..(parent width - width); for example, a 1080 px
                // parent and a 120 px button give 0..960. If the button is wider than its parent,
                // the position is 0.
                setX(Math.max(0, Math.min(event.getRawX() + offsetX, parent.getWidth() - getWidth())));
                setY(Math.max(0, Math.min(event.getRawY() + offsetY, parent.getHeight() - getHeight())));
                return true;
            case MotionEvent.ACTION_UP:
                // This measures the distance between the positions at down and at up, so a drag
                // that ends within 10 px of where it started also counts as a click.
                if (Math.hypot(getX() - downX, getY() - downY) < 10) {
                    performClick();
                }
                return true;
        }
        // Other actions, such as cancel, fall through to ImageView's handling.
        return super.onTouchEvent(event);
    }
}
