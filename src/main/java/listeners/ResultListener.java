package listeners;

/** What a grid of selectable items tells its screen. */
public interface ResultListener {
    /** The number of selected items changed. */
    void onSelectionCountChanged(int count);

    /** The item at position was long pressed. */
    void toggleItem(int position);
}
