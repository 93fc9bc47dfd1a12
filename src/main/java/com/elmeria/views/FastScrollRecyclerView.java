/*
 * Draws a thumb whose top follows the scroll offset. When a touch starts near the right edge of a
 * list taller than the view, it takes over the gesture: each move maps the touch height to an item
 * position, scrolls there and shows that position's one-based number in the popup. The dragging
 * flag, set in onInterceptTouchEvent and cleared on up or cancel, sends every later event to the
 * jump logic.
 */
package com.elmeria.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import utils.DisplayUtil;

/**
 * A RecyclerView with a scroll thumb along its right edge: dragging the thumb jumps through the
 * list, and the popup beside it shows the number of the item reached.
 */
public class FastScrollRecyclerView extends RecyclerView {
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final FastScrollPopup popup;
    private final int barWidth, thumbHeight;
    /**
     * True from a qualifying down event until up, cancel or a missing adapter; while it is true,
     * every touch event is consumed here.
     */
    private boolean dragging;

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barWidth = DisplayUtil.dpToPx(getResources(), 6);
        thumbHeight = DisplayUtil.dpToPx(getResources(), 48);
        thumbPaint.setColor(0xFF607D8B);
        popup = new FastScrollPopup(getResources(), this);
        popup.setBgColor(0xFF607D8B);
        popup.setTextColor(0xFFFFFFFF);
    }

    public int getScrollBarWidth() {
        return barWidth;
    }

    public int getScrollBarThumbHeight() {
        return thumbHeight;
    }

    private int thumbTop() {
        int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        // The offset is scaled into the free track height and widened to long so the product
        // cannot overflow; e.g. height 1000, thumb 100, offset 450 and range 900 give 900*450/900
        // = 450.
        return range <= 0 ? 0 : (int) ((getHeight() - thumbHeight) * (long) computeVerticalScrollOffset() / range);
    }

    @Override
    public void draw(@NonNull Canvas c) {
        super.draw(c);
        // The thumb appears only when the content is taller than the view; popup.draw below runs
        // on every frame either way.
        if (computeVerticalScrollRange() > getHeight()) {
            int top = thumbTop();
            c.drawRect(getWidth() - barWidth, top, getWidth(), top + thumbHeight, thumbPaint);
        }
        popup.draw(c);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // The grab zone reaches four bar widths in from the right edge, wider than the drawn bar.
        if (e.getAction() == MotionEvent.ACTION_DOWN && e.getX() > getWidth() - barWidth * 4
                && computeVerticalScrollRange() > getHeight()) {
            dragging = true;
        }
        return dragging || super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!dragging) return super.onTouchEvent(e);
        Adapter<?> adapter = getAdapter();
        if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL || adapter == null) {
            dragging = false;
            popup.animateVisibility(false);
        } else {
            // Example: 101 items and a touch at half the height give round(0.5 * 100) = 50, and
            // the popup shows 51; touches above or below the view clamp to the first or last item.
            float fraction = Math.max(0f, Math.min(1f, e.getY() / getHeight()));
            int position = Math.round(fraction * (adapter.getItemCount() - 1));
            scrollToPosition(position);
            popup.setText(String.valueOf(position + 1));
            popup.animateVisibility(true);
            // Only the popup's bounds are redrawn for this step.
            invalidate(popup.computeBounds(this, (int) e.getY()));
        }
        return true;
    }
}
