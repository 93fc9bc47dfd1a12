/*
 * Binds a list of Album entries to tiles. Glide loads each album's path into a center-cropped
 * thumbnail, and the name and count fill the labels. The list is the caller's own and is read at
 * bind time. A tile tap is forwarded to the listener, if one is set, with the tile's current
 * adapter position.
 */
package adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import listeners.OnItemClickListener;
import models.Album;
import ws.teltaza.R;

/** The gallery's albums as tiles: newest item, name and count; a tap goes to the listener. */
public class ImageAlbumAdapter extends RecyclerView.Adapter<ImageAlbumAdapter.Holder> {
    private final Activity activity;
    private final ArrayList<Album> albums;
    /**
     * Optional; taps made before it is set are ignored.
     */
    private OnItemClickListener listener;

    public ImageAlbumAdapter(Activity activity, ArrayList<Album> albums) {
        this.activity = activity;
        this.albums = albums;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(activity).inflate(R.layout.item_movie_alb, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Album album = albums.get(position);
        // Glide ties the load to the activity and drops the older request when the view is reused
        // for another album.
        Glide.with(activity).load(album.getPath()).centerCrop().into(holder.thumb);
        holder.name.setText(album.getName());
        holder.count.setText(String.valueOf(album.getCount()));
        holder.itemView.setOnClickListener(v -> {
            // Read on click, not at bind time, so the position stays correct after the list moves.
            // It can be NO_POSITION while the row is being removed.
            if (listener != null) listener.onItemClick(v, holder.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView name, count;

        Holder(View view) {
            super(view);
            thumb = view.findViewById(R.id.iv_thumb);
            name = view.findViewById(R.id.tv_name);
            count = view.findViewById(R.id.tv_count);
        }
    }
}
