/*
 * Lists the recycle bin's items from the view model and applies menu actions to the adapter's
 * selection. The database, real or fake by the fromFake extra, is chosen on each menu tap. Restore
 * reinserts each item's file and removes the bin rows in one transaction. Delete removes the files
 * from storage, queues Drive deletions, removes the rows and schedules the backup. The selection
 * is cleared after either action.
 */
package ws.teltaza;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import custom.adapters.RecycleBinAdapter;
import ws.teltaza.aViewModel.RecycleBinActivityViewModel;
import ws.teltaza.cloudSync.CloudBackupService;
import ws.teltaza.db.ClockDatabase;
import ws.teltaza.db.ClockDb;
import ws.teltaza.db.FileItem;
import ws.teltaza.db.RecycleBinItem;
import ws.teltaza.db.SyncOperationItem;

/**
 * The recycle bin (of the fake vault with "fromFake"): its files, selectable by a long press; the
 * view model purges the expired ones first. The menu restores the selection into its albums or
 * deletes it for good.
 */
public class RecycleBinAct extends AppCompatActivity {

    private RecycleBinAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_recycle_bin);
        adapter = new RecycleBinAdapter();
        RecyclerView list = findViewById(R.id.recycle_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        // Each emission replaces the shown items with the new list.
        new ViewModelProvider(this).get(RecycleBinActivityViewModel.class).getItems().observe(this, adapter::submitList);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_recycle_bin, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Read before the switch; the sort and select-all items don't use it.
        List<RecycleBinItem> selected = adapter.getSelectedItems();
        ClockDatabase db = ClockDatabase.getDatabase(getIntent().getBooleanExtra("fromFake", false));
        ClockDb dao = db.clockDao();
        switch (item.getItemId()) {
            // Maps the file_sorts names in order to codes 1, 2, 4, 3, so the third name stores 4
            // and the fourth stores 3.
            case R.id.menu_sort: Utils.chooseSort(this, "recycleBinFileSort", R.array.file_sorts, 1, 2, 4, 3); return true;
            case R.id.menu_select_all: adapter.selectAll(); return true;
            case R.id.menu_restore:
                // Back into its album, under the id it had there.
                db.runInTransaction(() -> {
                    for (RecycleBinItem bin : selected) dao.insertFile(bin.getMedia());
                    dao.delete(selected);
                });
                break;
            case R.id.menu_delete:
                // A file that is on Drive is deleted there too, by the backup's delete task (type 1).
                for (RecycleBinItem bin : selected) {
                    FileItem file = bin.getMedia();
                    // The result is not checked, so a file already gone from storage still leaves
                    // the bin.
                    new File(file.getPath()).delete();
                    // A file with no Drive id needs only the local delete.
                    if (file.getDriveId() != null) dao.insertTask(new SyncOperationItem(0, file.getId(), file.getDriveId(), 1));
                }
                dao.delete(selected);
                // Runs after the delete tasks are inserted, so the scheduled backup run can find
                // them.
                CloudBackupService.schedule(false, false);
                break;
            default: return super.onOptionsItemSelected(item);
        }
        // Only restore and delete reach this line; sort and select-all return earlier and keep the
        // selection.
        adapter.clearSelection();
        return true;
    }
}
