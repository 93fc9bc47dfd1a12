/*
 * A callback that receives the tapped view and its position.
 */
package listeners;

import android.view.View;

/** A tap on the item at pos of a list. */
public interface OnItemClickListener {
    void onItemClick(View view, int pos);
}
