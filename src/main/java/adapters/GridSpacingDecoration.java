/*
 * Gives every cell of a RecyclerView the same fixed margins, applied as item offsets.
 */
package adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** The same space around every cell of a grid: left, top, right, bottom. */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int left, top, right, bottom;

    public GridSpacingDecoration(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Neighbouring cells add their margins. With left and right both 8, two cells sit 16 apart
        // but only 8 from the edge.
        outRect.set(left, top, right, bottom);
    }
}
