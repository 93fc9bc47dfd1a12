/*
 * startDragSelection must come after setSelectListener, because it reads the config. While a drag
 * is active, onInterceptTouchEvent claims the touch stream. Each move finds the item under the
 * finger and widens or narrows the range from start, and lifting or cancelling ends the drag.
 */
package adapters;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag selection on a RecyclerView: after startDragSelection(position), the items the finger
 * moves over, from that position on, take the state opposite to the start item's.
 */
public class SelectionTracker implements RecyclerView.OnItemTouchListener {
    private SelectionConfig config;
    /**
     * NO_POSITION means no drag is in progress.
     */
    private int start = RecyclerView.NO_POSITION;
    private int last;
    private boolean selecting;

    public SelectionTracker setSelectListener(SelectionConfig config) {
        this.config = config;
        return this;
    }

    public void startDragSelection(int position) {
        start = last = position;
        selecting = !config.callbacks.isSelected(position);
        config.callbacks.updateSelection(position, position, selecting, true);
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        return start != RecyclerView.NO_POSITION;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
            start = RecyclerView.NO_POSITION;
            return;
        }
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        int position = child == null ? RecyclerView.NO_POSITION : rv.getChildAdapterPosition(child);
        // A move over a gap, or within the same item, changes nothing.
        if (position == RecyclerView.NO_POSITION || position == last) return;
        // Example of narrowing: start 5, last 8, finger now on 6. Range 6..8 first takes the
        // opposite state, then 5..6 is set again. Item 6 ends with the drag's state, while 7 and 8
        // keep the opposite one.
        if (Math.abs(position - start) < Math.abs(last - start)) {
            config.callbacks.updateSelection(Math.min(position, last), Math.max(position, last), !selecting, false);
        }
        config.callbacks.updateSelection(Math.min(start, position), Math.max(start, position), selecting, false);
        last = position;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallow) {
    }
}
