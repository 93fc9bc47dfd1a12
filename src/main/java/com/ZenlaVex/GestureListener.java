/*
 * For each touch, subclasses get either onTap, or onGestureStart once, then onGestureMove on each
 * move and onGestureEnd at the end. The axis is chosen once per drag; after that only the sign can
 * change.
 */
package com.ZenlaVex;

import android.view.MotionEvent;
import android.view.View;

/**
 * Turns the touches on the player into a tap or a drag. A drag's direction follows the axis it
 * starts on; its delta is the distance from the touch-down point along that axis.
 */
public abstract class GestureListener implements View.OnTouchListener {
    /**
     * In pixels, like MotionEvent coordinates. A drag starts only once either axis has moved this
     * far.
     */
    private static final float SLOP = 20;

    /** Where the finger went down. */
    float x, y;
    private GestureDirection direction;

    public abstract void onTap();

    public abstract void onGestureStart(GestureDirection direction);

    public abstract void onGestureMove(GestureDirection direction, float delta);

    public abstract void onGestureEnd();

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Computed before the switch, so on ACTION_DOWN they use the previous touch's point and go
        // unused.
        float dx = event.getX() - x, dy = event.getY() - y;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                x = event.getX();
                y = event.getY();
                direction = null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (direction == null && Math.abs(dx) < SLOP && Math.abs(dy) < SLOP) break;
                // The axis is locked after the start, but the sign is not. Down at (100,100), a
                // move to (130,110) starts RIGHT with delta 30. A later move to (90,200) stays
                // horizontal and reports LEFT with delta 10.
                boolean horizontal = direction == null ? Math.abs(dx) > Math.abs(dy)
                        : direction == GestureDirection.LEFT || direction == GestureDirection.RIGHT;
                GestureDirection now = horizontal ? (dx > 0 ? GestureDirection.RIGHT : GestureDirection.LEFT)
                        : (dy > 0 ? GestureDirection.DOWN : GestureDirection.UP);
                if (direction == null) onGestureStart(now);
                direction = now;
                onGestureMove(now, Math.abs(horizontal ? dx : dy));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (direction != null) onGestureEnd();
                else if (event.getActionMasked() == MotionEvent.ACTION_UP) onTap();
                direction = null;
                break;
        }
        // Consuming every event keeps the later moves and the up coming to this listener.
        return true;
    }
}
