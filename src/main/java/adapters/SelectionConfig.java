/*
 * Carries the selection callbacks from the screen to SelectionTracker, which reads and changes the
 * selection only through them.
 */
package adapters;

import java.util.HashSet;

/** How a drag selects: the callbacks that read and change the selection, and the mode. */
public class SelectionConfig {
    public interface SelectionCallbacks {
        /**
         * The range is inclusive at both ends. fromStart is true only for the first call, on the
         * start item.
         */
        void updateSelection(int first, int last, boolean selected, boolean fromStart);

        boolean isSelected(int position);

        HashSet<Integer> getSelection();
    }

    /** Simple: every item dragged over takes the state opposite to the first one's. */
    public enum SelectionMode { Simple }

    /**
     * Package-private: SelectionTracker reads it directly.
     */
    final SelectionCallbacks callbacks;

    public SelectionConfig(SelectionCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public SelectionConfig setMode(SelectionMode mode) {
        return this;
    }
}
