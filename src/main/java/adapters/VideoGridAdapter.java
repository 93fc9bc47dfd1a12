/*
 * Binds a list of Album entries to thumbnails and keeps the selection as a set of positions. Every
 * change to the set goes through changed: a tap, selectAll, selectRange or clearSelection. changed
 * rebinds all rows so the check marks follow, then tells the listener the new count. Positions are
 * plain list indices, not item identities.
 */
package adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashSet;

import models.Album;
import listeners.ResultListener;
import ws.teltaza.R;

/**
 * The pictures or videos of an album as thumbnails; a tap selects or unselects one, a long press
 * goes to the listener. The flag, true from VideoGridAct, changes nothing.
 */
public class VideoGridAdapter extends RecyclerView.Adapter<VideoGridAdapter.Holder> {
    private final Activity activity;
    private final ArrayList<Album> items;
    /**
     * Positions in items; getSelectedPaths turns them back into paths.
     */
    private final HashSet<Integer> selected = new HashSet<>();
    private ResultListener listener;

    public VideoGridAdapter(Activity activity, ArrayList<Album> items, boolean unused) {
        this.activity = activity;
        this.items = items;
    }

    public void setSelectionListener(ResultListener listener) {
        this.listener = listener;
    }

    public ArrayList<String> getSelectedPaths() {
        ArrayList<String> paths = new ArrayList<>();
        // Walks the list, so paths come out in list order. A selection of {3, 0} gives item 0's
        // path, then item 3's.
        for (int i = 0; i < items.size(); i++) if (selected.contains(i)) paths.add(items.get(i).getPath());
        return paths;
    }

    public void clearSelection() {
        selected.clear();
        changed();
    }

    public void selectAll() {
        for (int i = 0; i < items.size(); i++) selected.add(i);
        changed();
    }

    /**
     * Inclusive at both ends: first 2 and last 4 touch 2, 3 and 4. Adding a selected position or
     * removing an absent one does nothing, so overlapping ranges are harmless.
     */
    public void selectRange(int first, int last, boolean select) {
        for (int i = first; i <= last; i++) {
            if (select) selected.add(i);
            else selected.remove(i);
        }
        changed();
    }

    /**
     * Returns the live set itself. Changes made through it bypass changed, so neither the rows nor
     * the listener hear of them.
     */
    public HashSet<Integer> getSelectedPositions() {
        return selected;
    }

    /** Mode 0, the only one its caller sets, is the thumbnail grid. */
    public void setDisplayMode(int mode) {
    }

    /**
     * Called after each change to the set.
     */
    private void changed() {
        notifyDataSetChanged();
        if (listener != null) listener.onSelectionCountChanged(selected.size());
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(activity).inflate(R.layout.item_movie_grid, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Glide.with(activity).load(items.get(position).getPath()).centerCrop().into(holder.thumb);
        holder.check.setVisibility(selected.contains(position) ? View.VISIBLE : View.GONE);
        // The layout position: a tap before the next layout, after a change, has no adapter position.
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getLayoutPosition();
            // remove returns false when the position was not selected, so the same line both
            // unselects and selects.
            if (!selected.remove(pos)) selected.add(pos);
            changed();
        });
        holder.itemView.setOnLongClickListener(v -> {
            // The long press only reports the position; the selection set stays as it is.
            if (listener != null) listener.toggleItem(holder.getLayoutPosition());
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView thumb, check;

        Holder(View view) {
            super(view);
            thumb = view.findViewById(R.id.iv_thumb);
            check = view.findViewById(R.id.iv_check);
        }
    }
}
