/*
 * Shows, in a RecyclerView, a copy of the static images or videos list that
 * BrowMainAct.beforeOpenMediaList fills, and asks KtHelper to fill in the items' sizes. Save turns
 * every listed item into a DetectedPicture of address and name, makes sure the vault's Downloads
 * folder exists, shows a progress dialog and starts DownloadPicturesServ. The static instance and
 * downloadEnabled, together with updateProgress, let code outside this activity drive the dialog
 * and see a cancel.
 */
package ellanex.surfer.Acts;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvefen.KtHelper;
import com.solvefen.proAdQueue.AdLoadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ellanex.surfer.Itemss.DownloadItem;
import ellanex.surfer.adaps.SavedPicturesAdapter;
import ellanex.surfer.service.DownloadPicturesServ;
import model.DetectedPicture;
import ws.teltaza.MainAct;
import ws.teltaza.R;

/**
 * The pictures (with "isFromVideo" the videos) the browser found on the current tab, which it
 * hands over in images/videos before opening this screen; Save downloads them into the vault
 * through DownloadPicturesServ.
 */
public class ListDetectedPicsAct extends AppCompatActivity {
    /**
     * Published so that code outside the activity can reach its dialog and its progress.
     */
    public static ListDetectedPicsAct instance;
    /**
     * Set true when a save starts and false by the dialog's Cancel button; as a static flag, it is
     * shared across the whole process.
     */
    public static boolean downloadEnabled;
    public static List<DownloadItem> images = new ArrayList<>(), videos = new ArrayList<>();
    public ProgressDialog progressDialog;
    public SavedPicturesAdapter detectedList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.act_list_detected_pics);
        // Copied, so later changes to the static lists do not change the rows shown.
        List<DownloadItem> items = new ArrayList<>(getIntent().getBooleanExtra("isFromVideo", false) ? videos : images);
        RecyclerView list = findViewById(R.id.detected_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        detectedList = new SavedPicturesAdapter(items);
        list.setAdapter(detectedList);
        KtHelper.fetchFileSize(this, items, detectedList);
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getString(R.string.downloading_photos));
        // Back presses and outside taps do not close the dialog; only its Cancel button does,
        // which also clears downloadEnabled.
        progressDialog.setCancelable(false);
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel), (d, w) -> downloadEnabled = false);
        findViewById(R.id.save_pictures).setOnClickListener(v -> {
            ArrayList<DetectedPicture> pictures = new ArrayList<>();
            // Every listed item is saved, not just a chosen subset.
            for (DownloadItem item : items) pictures.add(new DetectedPicture(item.getFilePath(), item.getName()));
            // With nothing found, Save does nothing and no dialog appears.
            if (pictures.isEmpty()) return;
            // The service makes the folder on the UI thread while its download goes on, so it is made first.
            String folder = getFilesDir().getAbsolutePath() + "/lockerVault/Downloads/";
            if (new File(folder).mkdirs() && MainAct.instance != null) MainAct.instance.onFolderCreated(folder);
            downloadEnabled = true;
            // The maximum is the picture count, so for example 5 pictures give a bar that starts
            // at 0 of 5.
            progressDialog.setMax(pictures.size());
            progressDialog.setProgress(0);
            progressDialog.show();
            ContextCompat.startForegroundService(this, new Intent(this, DownloadPicturesServ.class).putParcelableArrayListExtra("DownloadInfo", pictures));
        });
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                AdLoadManager.showAd(ListDetectedPicsAct.this, "ListDetectedPicsBack", proceed -> finish());
            }
        });
    }

    public void updateProgress(int done, int total) {
        // The maximum is reset on every call, so total can differ from the count set when Save was
        // tapped.
        progressDialog.setMax(total);
        progressDialog.setProgress(done);
    }
}
