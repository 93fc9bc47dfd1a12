/*
 * Shows the device's launchable apps, except this app, behind a fixed first row that locks or
 * unlocks all of them. The constructor scans packages on a background thread, then hands the
 * sorted result to the main thread, where it replaces items and rebinds. The load listener hears
 * the start and the end of that load. Every position after 0 is shifted down by one into items
 * through getItem. Lock state comes from AppLockStore at load time and later only through
 * updateItems; taps are passed on to the listeners.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;

import data.AppLockStore;
import models.AppItem;
import ws.teltaza.R;

/**
 * The launchable apps, loaded in the background, under a "lock all" row.
 */
public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    public interface OnToggleAllListener {
        void onToggleAll(View v, int position, ArrayList<AppItem> apps);
    }

    public interface OnLoadListener {
        void onLoadStart();

        void onLoadComplete();

        void onLockStateChanged(boolean isLocked);
    }

    /**
     * Empty until the background load finishes. It is then replaced as a whole on the main thread,
     * so binding never sees a half-filled list.
     */
    public List<AppItem> items = new ArrayList<>();
    private OnItemClickListener itemClickListener;
    private OnToggleAllListener toggleAllListener;
    private OnLoadListener loadListener;

    public AppListAdapter(Context context) {
        Context app = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        // Posted rather than called directly. When the adapter is built on the main thread, a load
        // listener set right after the constructor still hears the start.
        main.post(() -> {
            if (loadListener != null) loadListener.onLoadStart();
        });
        // PackageManager queries and icon loading run off the main thread; only the list swap and
        // the callbacks go back to it.
        Executors.newSingleThreadExecutor().execute(() -> {
            ArrayList<AppItem> apps = loadApps(app);
            main.post(() -> {
                items = apps;
                notifyDataSetChanged();
                if (loadListener != null) loadListener.onLoadComplete();
            });
        });
    }

    private static ArrayList<AppItem> loadApps(Context context) {
        PackageManager pm = context.getPackageManager();
        HashSet<String> locked = AppLockStore.getInstance(context).getLockedApps();
        ArrayList<AppItem> apps = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            String pkg = info.activityInfo.packageName;
            // An app with several launcher activities appears once, since seen.add returns false
            // for a repeated package. This app's own package is always skipped.
            if (pkg.equals(context.getPackageName()) || !seen.add(pkg)) continue;
            apps.add(new AppItem(pkg, String.valueOf(info.loadLabel(pm)), info.loadIcon(pm), locked.contains(pkg)));
        }
        // Sorts by label without regard to case: "calendar" comes before "Maps".
        apps.sort((a, b) -> a.label.compareToIgnoreCase(b.label));
        return apps;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnToggleAllListener(OnToggleAllListener listener) {
        toggleAllListener = listener;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        loadListener = listener;
    }

    /**
     * Adapter positions count the header row, so position 1 is items[0]; position 0 must never
     * reach here.
     */
    public AppItem getItem(int position) {
        return items.get(position - 1);
    }

    /**
     * Matches apps by package name and copies only the locked flag, and only from incoming apps
     * that are lockable. Other items and other fields keep their values. Each incoming app is
     * compared with every item.
     */
    public void updateItems(ArrayList<AppItem> apps) {
        for (AppItem app : apps) {
            for (AppItem item : items) {
                if (app.isLockable() && app.packageName.equals(item.packageName)) item.locked = app.locked;
            }
        }
        notifyDataSetChanged();
    }

    public void refreshList() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the lock-all header and type 1 an app row; onCreateViewHolder picks the layout
        // from this.
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // One more than the number of apps, so the lock-all row shows even while the list is
        // empty. With 3 apps the count is 4.
        return items.size() + 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType == 0 ? R.layout.item_lock_all : R.layout.item_app, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        View view = holder.itemView;
        if (position == 0) {
            view.setOnClickListener(v -> {
                ArrayList<AppItem> apps = new ArrayList<>();
                // Built at click time from the current items, leaving out apps that are not
                // lockable.
                for (AppItem item : items) if (item.isLockable()) apps.add(item);
                if (toggleAllListener != null) toggleAllListener.onToggleAll(v, holder.getAdapterPosition(), apps);
            });
            return;
        }
        AppItem item = getItem(position);
        ((ImageView) view.findViewById(R.id.app_icon)).setImageDrawable(item.icon);
        ((TextView) view.findViewById(R.id.app_name)).setText(item.label);
        view.findViewById(R.id.applist_item_image).setBackgroundResource(item.locked ? R.drawable.lock : R.drawable.unlock);
        view.setOnClickListener(v -> {
            // Reads the adapter position at click time. The listener gets the shifted position and
            // maps it back through getItem.
            if (itemClickListener != null) itemClickListener.onItemClick(v, holder.getAdapterPosition());
        });
    }
}
