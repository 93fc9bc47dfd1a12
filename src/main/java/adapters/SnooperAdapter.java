/*
 * Binds the intruder photo entries: Glide loads each path with ImageOptions settings, and the app
 * name and time are shown as stored. A row tap starts IntruderPhotoAct with the entry's time, app
 * name, path and current adapter position as extras. The demo flag fires only once: the first bind
 * of row 0 while it is set plays the fade and clears it. showDemo sets the flag again and rebinds.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import imaging.ImageOptions;
import model.ThemeItem;
import ws.teltaza.IntruderPhotoAct;
import ws.teltaza.R;

/**
 * The intruder selfies, one row each (photo, app, time); a row opens the photo in
 * IntruderPhotoAct. With the demo on, the first row fades in to point at the new photo.
 */
public class SnooperAdapter extends RecyclerView.Adapter<SnooperAdapter.Holder> {

    private final Context context;
    private final ArrayList<ThemeItem.Entry> items;
    /**
     * Not final: the first bind of row 0 clears it, and showDemo sets it again.
     */
    private boolean demo;

    public SnooperAdapter(Context context, ArrayList<ThemeItem.Entry> items, boolean showDemo) {
        this.context = context;
        this.items = items;
        this.demo = showDemo;
    }

    public void showDemo() {
        demo = true;
        // Rebinding every row sends row 0 back through onBindViewHolder, where the flag is read.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_snooper, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ThemeItem.Entry item = items.get(position);
        Glide.with(context).load(item.path).apply(ImageOptions.create()).into(holder.photo);
        holder.app.setText(item.appName);
        holder.time.setText(item.time);
        // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an activity.
        holder.itemView.setOnClickListener(v -> context.startActivity(new Intent(context, IntruderPhotoAct.class)
                .putExtra("time", item.time).putExtra("appName", item.appName).putExtra("path", item.path)
                .putExtra("pos", holder.getAdapterPosition()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        // Clearing the flag first means later rebinds of row 0, such as on scroll, do not fade
        // again.
        if (demo && position == 0) {
            demo = false;
            holder.itemView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView app, time;

        Holder(View view) {
            super(view);
            photo = view.findViewById(R.id.iv_photo);
            app = view.findViewById(R.id.tv_app);
            time = view.findViewById(R.id.tv_time);
        }
    }
}
