/*
 * Binds theme images from their path strings, which are parsed as URIs for Glide. The check mark
 * shows only on the row whose position equals selected. A tap only reports the position to the
 * listener. The check moves when setSelected is called, which rebinds every row so the old mark is
 * hidden and the new one shown.
 */
package adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import models.ThemeItem;
import ws.teltaza.R;

/**
 * The theme thumbnails; the chosen one carries a check mark.
 */
public class ThemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final ArrayList<ThemeItem> themes;
    /**
     * A position in themes; a value outside the list shows no check at all.
     */
    private int selected;
    private ThemeClickListener listener;

    public ThemeAdapter(Context context, ArrayList<ThemeItem> themes, int selected) {
        this.context = context;
        this.themes = themes;
        this.selected = selected;
    }

    public void setListener(ThemeClickListener listener) {
        this.listener = listener;
    }

    public void setSelected(int position) {
        selected = position;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return themes.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_theme, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        View view = holder.itemView;
        Glide.with(context).load(Uri.parse(themes.get(position).path)).into((ImageView) view.findViewById(R.id.iv_theme));
        view.findViewById(R.id.iv_selected).setVisibility(position == selected ? View.VISIBLE : View.GONE);
        view.setOnClickListener(v -> {
            // The position is read at click time. Nothing changes here until the listener calls
            // setSelected.
            if (listener != null) listener.onThemeClick(holder.getAdapterPosition());
        });
    }
}
