/*
 * Dims a pressed key to half opacity and restores it on release or cancel. Returning false leaves
 * the event to the view, so its click still fires.
 */
package ws.teltaza;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Keys of the lock themes: a key dims while pressed; the click still goes through.
 */
public class ThemeTouchListener implements View.OnTouchListener {

    public ThemeTouchListener(Context context, int layoutId) {
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_MOVE and any other action leave the alpha as it is.
        if (event.getAction() == MotionEvent.ACTION_DOWN) v.setAlpha(0.5f);
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) v.setAlpha(1f);
        return false;
    }
}
