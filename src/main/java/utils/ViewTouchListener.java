/*
 * Animates a pressed view: a press shrinks it to 85% over 80 ms, and lifting or cancelling the
 * touch scales it back to full size over the same time.
 */
package utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Bubble-theme keys: a key shrinks while pressed and springs back; the click still goes through.
 */
public class ViewTouchListener implements View.OnTouchListener {

    private final View view;

    public ViewTouchListener(Context context, View view) {
        this.view = view;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            view.animate().scaleX(0.85f).scaleY(0.85f).setDuration(80).start();
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            view.animate().scaleX(1f).scaleY(1f).setDuration(80).start();
        }
        // Returning false leaves the event unconsumed, so the view's own click handling still
        // runs.
        return false;
    }
}
