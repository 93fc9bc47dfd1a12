/*
 * Lists an album's files by name and acts on them. The view model's LiveData fills two parallel
 * lists, the files and the adapter's names. They must stay index-aligned, because clicks,
 * selections and refreshAt turn list positions into FileItems. A tap outside selection mode opens
 * a video, and a long press switches the list to multiple choice. The menu picks the sort order,
 * or acts on the checked files after an interstitial.
 */
package ws.teltaza;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.media.model.VideoItem;
import com.mover.MoveTask;
import com.solvefen.proAdQueue.AdLoadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import filetypes.FileType;

import com.mover.MoveListener;
import com.mover.MoveResult;
import ws.teltaza.aViewModel.ExploreAlbumViewModel;
import ws.teltaza.db.ClockDatabase;
import ws.teltaza.db.FileItem;
import ws.teltaza.videoDownloader.Utility;

/**
 * An album's files (extra "folderId", in the fake vault with "fromFake"), in the order of the
 * "fileSort" setting. A video opens in the player with the album's videos as its play list. A long
 * press starts a selection, which the menu moves to the recycle bin or unhides.
 */
public class ExploreAlbAct extends AppCompatActivity {

    /**
     * A static handle so that the player can call refreshAt on the live screen.
     */
    public static ExploreAlbAct instance;
    private ArrayAdapter<String> adapter;
    private ListView list;
    /**
     * Same order as the adapter's names: index i here is row i of the list.
     */
    private final List<FileItem> files = new ArrayList<>();
    private boolean fake;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_explore_alb);
        instance = this;
        fake = getIntent().getBooleanExtra("fromFake", false);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1);
        list = findViewById(R.id.files_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // In selection mode a tap only toggles the row's check, so no video opens.
            if (list.getChoiceMode() == ListView.CHOICE_MODE_NONE) openVideo(files.get(position));
        });
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            list.setItemChecked(position, true);
            return true;
        });
        new ViewModelProvider(this).get(ExploreAlbumViewModel.class).getFileLiveData().observe(this, items -> {
            // Each emission rebuilds both lists from scratch, keeping them the same length and
            // order.
            files.clear();
            files.addAll(items);
            adapter.clear();
            for (FileItem file : items) {
                adapter.add(file.getName());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_explore_alb, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean delete = item.getItemId() == R.id.menu_delete;
        if (item.getItemId() == R.id.menu_sort) {
            Utils.chooseSort(this, "fileSort", R.array.file_sorts, 1, 2, 4, 3);
        } else if (!delete && item.getItemId() != R.id.menu_restore) {
            // Any item other than sort, delete and restore goes to the superclass, whose result is
            // returned.
            return super.onOptionsItemSelected(item);
        } else if (list.getCheckedItemCount() == 0) {
            // Delete and restore with nothing checked only show a hint to long-press.
            Utility.showToast(this, R.string.long_press_to_select);
        } else {
            List<FileItem> selected = new ArrayList<>();
            SparseBooleanArray checked = list.getCheckedItemPositions();
            // Checked positions are mapped to FileItems before clearChoices, which empties the
            // array returned by getCheckedItemPositions.
            for (int i = 0; i < files.size(); i++) {
                if (checked.get(i)) selected.add(files.get(i));
            }
            list.clearChoices();
            list.setChoiceMode(ListView.CHOICE_MODE_NONE);
            // The selection is held in a local list, so the action runs on the files chosen now
            // even though the ad's callback comes later.
            AdLoadManager.showAd(this, delete ? "ExploreAlbDelete" : "ExploreAlbRestore", shown -> {
                if (delete) moveToBin(selected); else unhide(selected);
            });
        }
        return true;
    }

    /** The files leave the album for the recycle bin, with the time they were deleted. */
    private void moveToBin(List<FileItem> selected) {
        ClockDatabase db = ClockDatabase.getDatabase(fake);
        // All the files go in one transaction: each row is copied into the recycle bin with the
        // current time as deleteTime and then removed from table_files. An exception rolls back
        // the whole batch.
        db.runInTransaction(() -> {
            for (FileItem file : selected) {
                // The copy runs before the delete, because INSERT ... SELECT reads the very row
                // that the DELETE then removes.
                db.getOpenHelper().getWritableDatabase().execSQL("INSERT INTO table_recycle_bin (deleteTime, id, realName, uuidName,"
                        + " folderId, type, size, path, realPath, date, driveId) SELECT ?, id, realName, uuidName, folderId, type, size,"
                        + " path, realPath, date, driveId FROM table_files WHERE id = ?", new Object[]{System.currentTimeMillis(), file.getId()});
                db.getOpenHelper().getWritableDatabase().execSQL("DELETE FROM table_files WHERE id = ?", new Object[]{file.getId()});
            }
        });
    }

    /** Each file goes back to the folder it came from (else the Vault folder), as the player's unhide does. */
    private void unhide(List<FileItem> selected) {
        for (FileItem file : selected) {
            // Sets the target folder per file: a realPath of /sdcard/DCIM/a.jpg gives
            // /sdcard/DCIM, and a file with no realPath goes to the Vault folder on external
            // storage.
            AppLauncher.vaultPath = file.getRealPath() != null ? new File(file.getRealPath()).getParent()
                    : Environment.getExternalStorageDirectory() + "/Vault";
            new File(AppLauncher.vaultPath).mkdirs();
            new MoveTask(this, new ArrayList<>(List.of(file.getPath())), false, new MoveListener() {
                @Override public void onMessage(String msg) {}
                @Override public void onStarted() {}
                @Override public void onListReady(ArrayList list) {}
                @Override public void onComplete(MoveResult result, int total, int failed, ArrayList<String> done, ArrayList<String> notDone) {
                    // When a move ends, the Room invalidation tracker is refreshed so that
                    // observers of the changed tables, this list among them, are notified.
                    ClockDatabase.getDatabase(fake).getInvalidationTracker().refreshAsync();
                }
            }, null, "", false, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        AppLauncher.vaultPath = null;
    }

    private void openVideo(FileItem file) {
        if (file.getType() != FileType.VIDEO.ordinal()) {
            return;
        }
        ArrayList<VideoItem> videos = new ArrayList<>();
        // Finds the tapped file's position among the videos only: for files [photo, video A,
        // photo, video B] with B tapped, the index is 1 and the list holds A and B.
        int index = 0;
        for (FileItem item : files) {
            if (item == file) {
                index = videos.size();
            }
            if (item.getType() == FileType.VIDEO.ordinal()) {
                videos.add(new VideoItem(item.getPath()));
            }
        }
        startActivity(new Intent(this, MoviePlayerAct.class).putParcelableArrayListExtra("list", videos)
                .putExtra("index", index).putExtra("currentPath", file.getPath()));
    }

    /** The idx-th video (MoviePlayerAct's play list counts videos only) has left the album. */
    public void refreshAt(int idx) {
        for (int i = 0; i < files.size(); i++) {
            // idx counts down on videos only: for files [video A, photo, video B] and idx 1, B at
            // position 2 is removed from both lists.
            if (files.get(i).getType() == FileType.VIDEO.ordinal() && idx-- == 0) {
                files.remove(i);
                adapter.remove(adapter.getItem(i));
                return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points to this screen, so destroying an older screen does not
        // clear the handle to a newer one.
        if (instance == this) {
            instance = null;
        }
    }
}
