/*
 * Binds a list of DownloadItem to plain TextViews, each showing the name and, once known, a
 * formatted size. The adapter keeps the caller's list itself, so the caller changes items and then
 * calls updateItemSize or refresh to redraw.
 */
package ellanex.surfer.adaps;

import android.text.format.Formatter;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ellanex.surfer.Itemss.DownloadItem;

/** The list of pictures found on a page, each with its name and size once known. */
public class SavedPicturesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<DownloadItem> items;

    public SavedPicturesAdapter(List<DownloadItem> items) {
        this.items = items;
    }

    /** The size of the item at index came in. */
    public void updateItemSize(int index, int size) {
        // index must lie inside the list or get throws; only that one row is bound again.
        items.get(index).setSize(size);
        notifyItemChanged(index);
    }

    /** Shows the list again after a save ended. */
    public void refresh() {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // An anonymous ViewHolder around a bare TextView built in code, so no layout is inflated.
        return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {};
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        DownloadItem item = items.get(position);
        TextView view = (TextView) holder.itemView;
        // Only negative sizes hide the size, so -2 and -1 show the name alone while a size of 0 is
        // shown as a formatted zero.
        view.setText(item.getSize() < 0 ? item.getName() : item.getName() + " " + Formatter.formatFileSize(view.getContext(), item.getSize()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
