/*
 * Shows the vault's albums as a list of names and opens an album's files when one is tapped. The
 * view model's folder LiveData fills two things: the folders list, which the click handler reads
 * by position, and the adapter's names. Both are refilled together, so they stay in the same
 * order. The static instance lets other screens report changes in the older folder layout.
 * refreshList runs the migration on a new thread, and the database's updates come back through the
 * same LiveData. Most menu items open a screen and pass it the current fromFake flag. The two fake
 * cover items start a practice screen whose result turns the fake cover on.
 */
package ws.teltaza;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ellanex.surfer.Acts.BrowMainAct;
import ws.teltaza.aViewModel.MainActivityViewModel;
import ws.teltaza.changes.ClockMigration;
import ws.teltaza.db.ClockDatabase;
import ws.teltaza.db.FolderWithThumb;

/**
 * The vault home: the albums of the real vault, or of the fake one with "fromFake" (the decoy
 * passcode); an album opens its files. Screens that still write the older layout (one folder per
 * album under files/lockerVault) tell it through {@link #instance}. Its menu opens the screens that
 * nothing else in the app starts.
 */
public class MainAct extends AppCompatActivity {

    /**
     * Set in onCreate. onDestroy clears it only when it still points at this screen, so a newer
     * MainAct created before an older one is destroyed keeps its reference.
     */
    public static MainAct instance;
    public ArrayAdapter<String> adapter;
    /**
     * Holds the same items, in the same order, as the adapter's rows, so the tapped position
     * indexes straight into it.
     */
    private final List<FolderWithThumb> folders = new ArrayList<>();
    private MainActivityViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);
        instance = this;
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.albums_list);
        list.setAdapter(adapter);
        // viewModel is read only when an album is tapped, which is after the assignment below has
        // run.
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(new Intent(this, ExploreAlbAct.class)
                .putExtra("folderId", folders.get(position).getFolder().id)
                .putExtra("fromFake", viewModel.getFromFake())));
        viewModel = new ViewModelProvider(this).get(MainActivityViewModel.class);
        // Each emission replaces the whole list: both folders and the adapter are cleared and
        // refilled, so an empty emission leaves both empty.
        viewModel.getFolderLiveData().observe(this, items -> {
            folders.clear();
            folders.addAll(items);
            adapter.clear();
            for (FolderWithThumb item : items) {
                adapter.add(item.getFolder().getName());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_sort) {
            // The album_sorts names map in order to the codes 1 and 4; the chosen code is stored
            // under sortAlbumsBy.
            Utils.chooseSort(this, "sortAlbumsBy", R.array.album_sorts, 1, 4);
            return true;
        }
        Class<?> screen;
        switch (item.getItemId()) {
            case R.id.menu_app_lock: screen = ApplistAct.class; break;
            case R.id.menu_intruders: screen = SnooperAct.class; break;
            case R.id.menu_recycle_bin: screen = RecycleBinAct.class; break;
            case R.id.menu_settings: screen = SettingsNewActivity.class; break;
            case R.id.menu_icon: screen = ReplaceAppIcAct.class; break;
            case R.id.menu_uninstall: screen = UninstallProtAct.class; break;
            case R.id.menu_sound: screen = SoundsListActivity.class; break;
            // Request codes 0 and 1 tell onActivityResult which cover was practised. These items
            // return at once and start their screen without the fromFake extra.
            case R.id.menu_fake_cover: startActivityForResult(new Intent(this, FakeScreenTrialAct.class), 0); return true;
            case R.id.menu_fake_fingerprint: startActivityForResult(new Intent(this, FakeScreeFPTrailAct.class), 1); return true;
            case R.id.menu_slideshow: screen = ImageViewSetAct.class; break;
            case R.id.menu_browser: screen = BrowMainAct.class; break;
            default: return super.onOptionsItemSelected(item);
        }
        startActivity(new Intent(this, screen).putExtra("fromFake", viewModel.getFromFake()));
        return true;
    }

    /** "Activate" in a fake cover's practice puts that cover on the lock screens: 0 force close, 1 fingerprint. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the two practice requests count. Code 1 sets the fingerprint flag and code 0 clears
        // it, so the cover activated last decides which one the lock screens use.
        if (resultCode == RESULT_OK && requestCode <= 1) {
            DataStore.setBoolean("isFakeCover", true);
            DataStore.setBoolean("isFakeCoverFinger", requestCode == 1);
        }
    }

    /** Files came into the older layout: they move into the database, which updates the list. */
    public void refreshList() {
        // Each call starts its own thread and returns at once; the list refreshes later, when the
        // migrated data reaches the folder LiveData.
        new Thread(ClockMigration::migrate).start();
    }

    /** A folder made in the older layout is an album of the real vault. */
    public void onFolderCreated(String path) {
        // Runs on the caller's thread. The album is named after the folder's last path segment,
        // e.g. "Trips" for ".../lockerVault/Trips", and is stamped with the current time.
        ClockDatabase.getDao(false).getOrCreateFolder(new File(path).getName(), System.currentTimeMillis());
    }

    /** A file was copied into the folder at path of the older layout. */
    public void onCopyToFolder(String path) {
        refreshList();
    }

    /** Browser downloads and saved pictures reach the older layout while the vault is in the background. */
    @Override
    protected void onResume() {
        super.onResume();
        refreshList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }
}
