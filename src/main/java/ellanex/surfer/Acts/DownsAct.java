/*
 * Opens on the Downloads tab and rebuilds downloads from DownloadDatabase; every stored download
 * with status 4 goes to the Vault tab's list instead. Both tab fragments are added up front, and
 * the TabLayout only hides and shows them. startDownload also works when this screen is closed. It
 * picks the folder and file name, reads the size off the main thread, then on the main thread
 * appends to downloads, refreshes an open DownloadsTab and starts DownloadServ.
 */
package ellanex.surfer.Acts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import database.DownloadDatabase;
import ellanex.surfer.service.DownloadRec;
import ellanex.surfer.service.DownloadServ;
import model.DownloadInfo;
import tabs.DownloadsTab;
import tabs.VaultTab;
import ws.teltaza.MainAct;
import ws.teltaza.R;

/** The browser's downloads: the running ones in the Downloads tab, the finished ones in the Vault tab. */
public class DownsAct extends AppCompatActivity {
    /**
     * Shared with DownloadsTab's adapter; it is changed only on the main thread, because onCreate
     * and the posted runnable both run there.
     */
    public static List<DownloadInfo> downloads = new ArrayList<>();
    /** The last download id given, so that downloads started together each get their own. */
    private static final AtomicInteger lastId = new AtomicInteger();

    /**
     * Looks up the file's size, then hands the download to DownloadServ: into the vault's Downloads
     * folder, or with toVault false into the device's Download folder.
     */
    public static void startDownload(Context context, String url, String name, boolean toVault) {
        String folder = toVault ? context.getFilesDir().getAbsolutePath() + "/lockerVault/Downloads/"
                : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        // mkdirs returns true only when it creates the folder, so onFolderCreated is told once,
        // and only about the vault folder.
        if (new File(folder).mkdirs() && toVault && MainAct.instance != null)
            MainAct.instance.onFolderCreated(folder);
        // DownloadServ resumes into an existing file, so a new download of a taken name gets a new one.
        String fileName = new File(folder, name).exists() ? System.currentTimeMillis() + "_" + name : name;
        new Thread(() -> {
            long size = 0;
            try {
                // If the connection fails, size stays 0; an unknown length comes back from the
                // connection as -1 and is passed on unchanged.
                size = new URL(url).openConnection().getContentLengthLong();
            } catch (Exception ignored) {
            }
            // Ids follow the clock in milliseconds, masked to a non-negative int, but within a run
            // they never repeat or go back. For example, two downloads in the same millisecond t
            // get t and t+1.
            int id = lastId.updateAndGet(last -> Math.max(last + 1, (int) (System.currentTimeMillis() & Integer.MAX_VALUE)));
            DownloadInfo info = new DownloadInfo(id, url, folder, fileName, size);
            // The list and the adapter are UI state, so they are changed on the main thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                downloads.add(info);
                // DownloadsTab exists only while this screen is open; otherwise only the list
                // grows.
                if (DownloadsTab.instance != null) {
                    DownloadsTab.instance.adapter.notifyDataSetChanged();
                    DownloadsTab.instance.rootView.findViewById(R.id.tvEmpty).setVisibility(View.GONE);
                }
                // Started as a foreground service, so the download keeps running after this screen
                // closes; the DownloadInfo travels in the intent's DownloadInfo extra.
                ContextCompat.startForegroundService(context, new Intent(context, DownloadServ.class).putExtra("DownloadInfo", info));
            });
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_downs);
        // The static list is cleared first, so rows from an earlier opening are not repeated.
        downloads.clear();
        List<DownloadInfo> done = new ArrayList<>();
        for (DownloadInfo info : DownloadDatabase.getInstance(this).getDownloads(false))
            (info.getStatus() == 4 ? done : downloads).add(info);
        Fragment downloadsTab = new DownloadsTab(), vaultTab = new VaultTab(done);
        getSupportFragmentManager().beginTransaction().add(R.id.tab_content, downloadsTab)
                .add(R.id.tab_content, vaultTab).hide(vaultTab).commitNow();
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.downloads));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.vault));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 1 is the Vault tab, which was added second.
                boolean vault = tab.getPosition() == 1;
                getSupportFragmentManager().beginTransaction().hide(vault ? downloadsTab : vaultTab)
                        .show(vault ? vaultTab : downloadsTab).commit();
            }

            public void onTabUnselected(TabLayout.Tab tab) {
            }

            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Registered here and unregistered in onDestroy, so it lives exactly as long as the
        // activity.
        DownloadRec.register(this);
    }

    @Override
    protected void onDestroy() {
        DownloadRec.unregister(this);
        super.onDestroy();
    }
}
