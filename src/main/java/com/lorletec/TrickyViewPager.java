/*
 * A ViewPager whose swiping can be switched off. While locked, it neither intercepts nor handles
 * touch events, so dragging no longer changes pages.
 */
package com.lorletec;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class TrickyViewPager extends ViewPager {
    private boolean locked;
    public TrickyViewPager(Context context, AttributeSet attr) {
        super(context, attr);
        locked = false;
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        if (!locked) {
            try {
                return super.onInterceptTouchEvent(motionEvent);
            } catch (Exception e) {
                return false;
            }
        }else{
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        return !locked && super.onTouchEvent(motionEvent);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
