/*
 * Binds each DownloadInfo of a list to a row. The text fields and the progress bar come straight
 * from the item. The integer status picks both the status label and the action button text from
 * DownloadInfo's constants. Only a downloading row gets an enabled button, and that button asks
 * the download to stop by broadcast. The list is held by reference, so whoever changes it must
 * also notify the adapter.
 */
package adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import model.DownloadInfo;
import ws.teltaza.R;

/** Rows of DownsAct's tabs: name, sizes, speed, progress, status and its action. */
public class DownloadsAdapter extends RecyclerView.Adapter<DownloadsAdapter.DownloadViewHolder> {
    /**
     * The caller's own list, not a copy; additions or removals appear only after a notify call.
     */
    private final List<DownloadInfo> items;

    public DownloadsAdapter(List<DownloadInfo> items) {
        this.items = items;
    }

    /**
     * Looks up the six row views once per inflated row, so binding does no view lookups.
     */
    public static class DownloadViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText, progressText, speedText, statusText, actionButton;
        public ProgressBar progressBar;

        DownloadViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.download_name);
            progressText = view.findViewById(R.id.download_sizes);
            speedText = view.findViewById(R.id.download_speed);
            statusText = view.findViewById(R.id.download_status);
            actionButton = view.findViewById(R.id.download_action);
            progressBar = view.findViewById(R.id.download_progress);
        }
    }

    @NonNull
    @Override
    public DownloadViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DownloadViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull DownloadViewHolder holder, int position) {
        DownloadInfo info = items.get(position);
        int status = info.getStatus();
        holder.nameText.setText(info.getFileName());
        holder.progressText.setText(info.getProgressText());
        holder.speedText.setText(info.getSpeed());
        holder.progressBar.setProgress(info.getProgress());
        // Status codes map as 2 downloading, 3 paused, 4 completed and 6 failed. Any other value,
        // such as 0 or 5, shows as queued, for both the label and the button.
        holder.statusText.setText(status == 2 ? DownloadInfo.STATUS_DOWNLOADING : status == 3 ? DownloadInfo.STATUS_PAUSED
                : status == 4 ? DownloadInfo.STATUS_COMPLETED : status == 6 ? DownloadInfo.STATUS_FAILED : DownloadInfo.STATUS_QUEUED);
        holder.actionButton.setText(status == 2 ? DownloadInfo.ACTION_DOWNLOADING : status == 3 ? DownloadInfo.ACTION_PAUSED
                : status == 4 ? DownloadInfo.ACTION_COMPLETED : status == 6 ? DownloadInfo.ACTION_FAILED : DownloadInfo.ACTION_QUEUED);
        // Only status 2 enables the button. The click re-reads the status, so a row that was bound
        // as downloading and has since changed sends nothing.
        holder.actionButton.setEnabled(status == 2);
        // A running download is cancelled through DownloadServ's "STOP_ACTION" receiver.
        holder.actionButton.setOnClickListener(v -> { if (info.getStatus() == 2) v.getContext().sendBroadcast(new Intent("STOP_ACTION")
                .setPackage(v.getContext().getPackageName()).putExtra("Download_Id", info.getId())); });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
