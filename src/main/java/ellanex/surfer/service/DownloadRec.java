/*
 * Receives local broadcasts about download state and mirrors each one into the shared
 * DownsAct.downloads list and, when that row is on screen, into its view holder in DownloadsTab.
 * register creates the single instance and subscribes it to the DownloadInfo.STATUS_DOWNLOADING
 * action; unregister removes it. onReceive finds the entry whose id matches the "object of info"
 * extra and copies in its progress text, progress and status. It then updates the visible row
 * according to the status code. A completed download is added to VaultTab's list and removed from
 * the downloads list.
 */
package ellanex.surfer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import model.DownloadInfo;

import adapter.DownloadsAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ellanex.surfer.Acts.DownsAct;

import ws.teltaza.R;

import tabs.DownloadsTab;
import tabs.VaultTab;

public class DownloadRec extends BroadcastReceiver {
    public static DownloadRec instance;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    /**
     * findViewHolderForAdapterPosition returns null when no view is bound at that position.
     * Callers here only ask after isVisible returns true.
     */
    public static DownloadsAdapter.DownloadViewHolder holderAt(int index) {
        return (DownloadsAdapter.DownloadViewHolder) DownloadsTab.instance.recyclerView.findViewHolderForAdapterPosition(index);
    }

    /**
     * Inclusive range check. On an empty list both positions are -1, so any found index of 0 or
     * more gives false.
     */
    public static boolean isVisible(int found) {
        LinearLayoutManager llm = (LinearLayoutManager) DownloadsTab.instance.recyclerView.getLayoutManager();
        int first = llm.findFirstVisibleItemPosition();
        int last = llm.findLastVisibleItemPosition();
        return first <= found && found <= last;
    }

    /**
     * Subscribes only to this one action, so every intent delivered here carries a non-null
     * action.
     */
    public static void register(Context c) {
        instance = new DownloadRec();
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadInfo.STATUS_DOWNLOADING);
        LocalBroadcastManager.getInstance(c).registerReceiver(instance, filter);
    }

    public static void unregister(Context c) {
        if (instance != null)
            LocalBroadcastManager.getInstance(c).unregisterReceiver(instance);
    }

    public void onReceive(Context context, Intent intent) {

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();

        String action = intent.getAction();
        DownloadInfo downloadInfo = (DownloadInfo) intent.getSerializableExtra("object of info");
        int found = -1;
        // If ids repeat, the last matching index wins.
        for (int index = 0; index < DownsAct.downloads.size(); index++) {

            if (downloadInfo.getId() == DownsAct.downloads.get(index).getId())
                found = index;
        }
        // An id not in the list leaves found at -1, and the broadcast is ignored.
        if (DownsAct.downloads.size() > found && found != -1) {
            DownloadInfo entry = DownsAct.downloads.get(found);

            if (action != null) {
                // The entry is updated even when its row is off screen, so the list holds the
                // latest values.
                entry.setProgressText(downloadInfo.getProgressText());
                entry.setProgress(downloadInfo.getProgress());
                entry.setStatus(downloadInfo.getStatus());
                switch (downloadInfo.getStatus()) {
                    // Code 7 gets the queued labels and a disabled action button.
                    case 7:
                        if (isVisible(found)) {
                            DownloadsAdapter.DownloadViewHolder holder = holderAt(found);
                            holder.progressText.setText(downloadInfo.getProgressText());
                            holder.progressBar.setProgress(downloadInfo.getProgress());
                            holder.statusText.setText(DownloadInfo.STATUS_QUEUED);
                            holder.actionButton.setText(DownloadInfo.ACTION_QUEUED);
                            holder.actionButton.setEnabled(false);
                        }
                        break;
                    // Code 6 gets the failed labels. Every entry sharing the id is also marked 6,
                    // including duplicates.
                    case 6:
                        if (isVisible(found)) {
                            DownloadsAdapter.DownloadViewHolder holder = holderAt(found);
                            holder.progressText.setText(downloadInfo.getProgressText());
                            holder.progressBar.setProgress(downloadInfo.getProgress());
                            holder.statusText.setText(DownloadInfo.STATUS_FAILED);
                            holder.actionButton.setText(DownloadInfo.ACTION_FAILED);
                        }
                        for (int index = 0; index < DownsAct.downloads.size(); index++) {
                            if (DownsAct.downloads.get(index).getId() == entry.getId())
                                DownsAct.downloads.get(index).setStatus(6);
                        }
                        break;
                    // Code 4 gets the completed labels, a full bar and an enabled button, then
                    // moves the entry into VaultTab. All of this runs only when the row is
                    // visible; otherwise the entry keeps status 4 from the copy above and stays in
                    // the list.
                    case 4:
                        if (isVisible(found)) {
                            DownloadsAdapter.DownloadViewHolder holder = holderAt(found);
                            holder.progressText.setText("");
                            holder.speedText.setText("");
                            holder.progressBar.setProgress(100);
                            holder.statusText.setText(DownloadInfo.STATUS_COMPLETED);
                            holder.actionButton.setText(DownloadInfo.ACTION_COMPLETED);
                            holder.actionButton.setEnabled(true);
                            try {
                                // The entry is read by the holder's adapter position. A position
                                // of -1 throws IndexOutOfBoundsException, which the catch below
                                // absorbs.
                                VaultTab.instance.items.add(DownsAct.downloads.get((holder.getAdapterPosition())));
                                VaultTab.instance.adapter.notifyDataSetChanged();
                                DownloadsTab.instance.adapter.notifyItemRemoved((holder.getAdapterPosition()));
                                VaultTab.instance.rootView.findViewById(R.id.tvEmpty).setVisibility(View.GONE);
                            } catch (IndexOutOfBoundsException ignored) {
                            }
                            for (int index = 0; index < DownsAct.downloads.size(); index++) {
                                if (DownsAct.downloads.get(index).getId() == entry.getId())
                                    DownsAct.downloads.remove(index--);
                            }
                        }
                        break;
                    // Code 3 gets the paused labels and resets the speed text to "0/kbps".
                    case 3:
                        if (isVisible(found)) {
                            DownloadsAdapter.DownloadViewHolder holder = holderAt(found);
                            holder.progressText.setText(downloadInfo.getProgressText());
                            holder.progressBar.setProgress(downloadInfo.getProgress());
                            holder.statusText.setText(DownloadInfo.STATUS_PAUSED);
                            holder.actionButton.setText(DownloadInfo.ACTION_PAUSED);
                            holder.speedText.setText("0/kbps");
                        }
                        break;
                    // Code 2 gets the downloading labels, the broadcast's speed and an enabled
                    // button.
                    case 2: {
                        if (isVisible(found)) {
                            DownloadsAdapter.DownloadViewHolder holder = holderAt(found);
                            holder.progressText.setText(downloadInfo.getProgressText());
                            holder.progressBar.setProgress(downloadInfo.getProgress());
                            holder.statusText.setText(DownloadInfo.STATUS_DOWNLOADING);
                            holder.actionButton.setText(DownloadInfo.ACTION_DOWNLOADING);
                            holder.speedText.setText(downloadInfo.getSpeed());
                            holder.actionButton.setEnabled(true);

                        }
                        break;
                    }
                }
            }
        }
    }
}
