/*
 * Robolectric tests of the vault's storage and screens: the default folders, album listing and
 * sorting, the recycle bin's purge, restore and delete, the decoy vault, purchase revocation,
 * migration of an older file layout, and importing a file. Tests seed rows through ClockDb or raw
 * SQL, open activities, and poll with waitFor until the lists reflect background work. closeAll,
 * waitFor, shown and openedHome are also used by the other test classes. closeAll has to run after
 * every test because ClockDatabase keeps its databases in the static fields INSTANCE and
 * FAKE_INSTANCE.
 */
package ws.teltaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ws.teltaza.db.ClockDatabase;
import ws.teltaza.db.ClockDb;
import ws.teltaza.db.FileItem;
import ws.teltaza.importTask.ImportTaskViewModel;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** The databases are app-wide singletons; each test starts on new files. */
    @After
    public void closeDatabases() throws Exception {
        closeAll();
    }

    /**
     * Each field is closed if it is set and then cleared, so no open database carries over into
     * the next test.
     */
    static void closeAll() throws Exception {
        for (String name : new String[]{"INSTANCE", "FAKE_INSTANCE"}) {
            Field field = ClockDatabase.class.getDeclaredField(name);
            field.setAccessible(true);
            ClockDatabase db = (ClockDatabase) field.get(null);
            if (db != null) db.close();
            field.set(null, null);
        }
    }

    /**
     * Each round idles the main looper and then sleeps 50 ms for background threads. After 100
     * rounds, about five seconds, the final check fails the test if the condition is still false.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns the first column of every row, in the query's order.
     */
    private static List<String> strings(ClockDatabase db, String sql) {
        List<String> out = new ArrayList<>();
        try (Cursor c = db.query(sql, null)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    private static long addFile(ClockDb dao, long folderId, String name, long date, long size) {
        // The name is passed as both name arguments, and the path is "/vault/" plus the name. No
        // file is created at that path.
        return dao.insertFile(new FileItem(0, name, name, folderId, 0, size, "/vault/" + name, null, date, null));
    }

    static List<String> shown(Activity act, int listId) {
        ListAdapter adapter = ((ListView) act.findViewById(listId)).getAdapter();
        List<String> out = new ArrayList<>();
        // Items are cast to String, so this works only for lists whose adapters hold strings.
        for (int i = 0; i < adapter.getCount(); i++) out.add((String) adapter.getItem(i));
        return out;
    }

    /** The vault home that the clock opened, after the clock's interstitial placement. */
    static MainAct openedHome(ClockAct clock, boolean fake) {
        // Idling runs the clock's pending work before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(clock).getNextStartedActivity();
        assertEquals(MainAct.class.getName(), next.getComponent().getClassName());
        // The default is the opposite of fake, so a missing extra fails the check in both cases.
        assertEquals(fake, next.getBooleanExtra("fromFake", !fake));
        return Robolectric.buildActivity(MainAct.class, next).setup().get();
    }

    private ExploreAlbAct openAlbum(long folderId, boolean fake) {
        Intent intent = new Intent(app, ExploreAlbAct.class).putExtra("folderId", folderId).putExtra("fromFake", fake);
        return Robolectric.buildActivity(ExploreAlbAct.class, intent).setup().get();
    }

    @Test
    public void newDatabaseHasTheDefaultFolders() {
        // Sorting by the date column returns the three default folders in this order.
        assertEquals(List.of("Photos", "Videos", "Others"),
                strings(ClockDatabase.getDatabase(false), "SELECT name FROM table_folders ORDER BY date"));
    }

    @Test
    public void albumListsItsFilesSortedByFileSort() throws Exception {
        ClockDb dao = ClockDatabase.getDao(false);
        long photos = dao.getOrCreateFolder("Photos", 0).id;
        addFile(dao, photos, "b.jpg", 1, 500);
        addFile(dao, photos, "a.jpg", 2, 100);
        addFile(dao, dao.getOrCreateFolder("Videos", 0).id, "c.mp4", 3, 900);
        // With fileSort 4, a.jpg comes first. With 2, b.jpg comes first, and b.jpg has the earlier
        // date (1 against 2) and the larger size (500 against 100).
        DataStore.setInt("fileSort", 4);
        ExploreAlbAct act = openAlbum(photos, false);
        // c.mp4 belongs to Videos, so the Photos list settles at two files.
        waitFor(() -> shown(act, R.id.files_list).size() == 2);
        assertEquals(List.of("a.jpg", "b.jpg"), shown(act, R.id.files_list));
        DataStore.setInt("fileSort", 2);
        // The open album re-sorts after the setting changes, without being rebuilt.
        waitFor(() -> shown(act, R.id.files_list).get(0).equals("b.jpg"));
        assertEquals(List.of("b.jpg", "a.jpg"), shown(act, R.id.files_list));
    }

    @Test
    public void recycleBinListsItemsAndPurgesExpiredOnes() throws Exception {
        File fresh = new File(app.getFilesDir(), "fresh.jpg");
        File expired = new File(app.getFilesDir(), "expired.jpg");
        assertTrue(fresh.createNewFile() && expired.createNewFile());
        long now = System.currentTimeMillis();
        // Each row points at a real file so that the purge can be checked on disk.
        String sql = "INSERT INTO table_recycle_bin (deleteTime, id, realName, uuidName, folderId, type, size, path, date) VALUES (?, 1, ?, ?, 1, 0, 0, ?, 0)";
        ClockDatabase db = ClockDatabase.getDatabase(false);
        db.getOpenHelper().getWritableDatabase().execSQL(sql, new Object[]{now, "fresh.jpg", "fresh.jpg", fresh.getPath()});
        // This entry was deleted 31 days before now. The bin is expected to drop it, row and file,
        // and keep the fresh one.
        db.getOpenHelper().getWritableDatabase().execSQL(sql, new Object[]{now - TimeUnit.DAYS.toMillis(31), "expired.jpg", "expired.jpg", expired.getPath()});

        RecycleBinAct act = Robolectric.buildActivity(RecycleBinAct.class).setup().get();
        RecyclerView list = act.findViewById(R.id.recycle_list);
        // Waits for both the adapter's count and the laid-out child, since the checks below read
        // the child view.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        assertFalse(expired.exists());
        assertTrue(fresh.exists());
        assertEquals(List.of("fresh.jpg"), strings(db, "SELECT realName FROM table_recycle_bin"));
        assertEquals("fresh.jpg", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

        // A long click starts selection and checks the row's checkbox.
        list.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((android.widget.CheckBox) list.getChildAt(0).findViewById(R.id.checkbox)).isChecked());
    }

    /** A selection in an album goes to the bin, which restores it into the album or deletes it for good, on Drive too. */
    @Test
    public void albumSelectionGoesToTheBinWhichRestoresOrDeletesIt() throws Exception {
        ClockDb dao = ClockDatabase.getDao(false);
        long photos = dao.getOrCreateFolder("Photos", 0).id;
        File kept = new File(app.getFilesDir(), "kept.jpg");
        File gone = new File(app.getFilesDir(), "gone.jpg");
        assertTrue(kept.createNewFile() && gone.createNewFile());
        dao.insertFile(new FileItem(0, "kept.jpg", "kept.jpg", photos, 0, 1, kept.getPath(), null, 2, null));
        // Only gone.jpg has a drive id, "drive1", so only its final delete should queue a sync
        // operation.
        dao.insertFile(new FileItem(0, "gone.jpg", "gone.jpg", photos, 0, 1, gone.getPath(), null, 1, "drive1"));
        ExploreAlbAct album = openAlbum(photos, false);
        ListView files = album.findViewById(R.id.files_list);
        waitFor(() -> files.getChildCount() == 2);
        // The long click starts selection on the first row, and the click adds the second, so both
        // files go to the bin.
        files.getChildAt(0).performLongClick();
        files.performItemClick(files.getChildAt(1), 1, 0);
        shadowOf(album).clickMenuItem(R.id.menu_delete);
        waitFor(() -> shown(album, R.id.files_list).isEmpty());

        RecycleBinAct bin = Robolectric.buildActivity(RecycleBinAct.class).setup().get();
        RecyclerView list = bin.findViewById(R.id.recycle_list);
        waitFor(() -> list.getChildCount() == 2);
        // The first bin row is the one restored, which the album then shows as kept.jpg.
        list.getChildAt(0).performLongClick();
        shadowOf(bin).clickMenuItem(R.id.menu_restore);
        // The album activity is still open and picks up the restored file.
        waitFor(() -> shown(album, R.id.files_list).size() == 1);
        assertEquals(List.of("kept.jpg"), shown(album, R.id.files_list));
        waitFor(() -> list.getChildCount() == 1);
        // The only row left is gone.jpg, which is deleted for good.
        list.getChildAt(0).performLongClick();
        shadowOf(bin).clickMenuItem(R.id.menu_delete);
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertTrue(kept.exists());
        assertFalse(gone.exists());
        // Deleting a file that has a drive id records the driveId with operationType 1.
        assertEquals(List.of("drive1 1"), strings(ClockDatabase.getDatabase(false),
                "SELECT driveId || ' ' || operationType FROM table_sync_operation"));
    }

    /** The vault home's Sort item stores the albums' order, and the list follows it. */
    @Test
    public void sortItemOrdersTheAlbumsByName() throws Exception {
        MainAct home = Robolectric.buildActivity(MainAct.class).setup().get();
        waitFor(() -> shown(home, R.id.albums_list).size() == 3);
        shadowOf(home).clickMenuItem(R.id.menu_sort);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        waitFor(() -> shown(home, R.id.albums_list).get(0).equals("Others"));
        assertEquals(List.of("Others", "Photos", "Videos"), shown(home, R.id.albums_list));
    }

    /** An album has an action bar, so its Sort is reachable without a menu key. */
    @Test
    public void albumsSortIsInItsActionBar() {
        // Built without a folderId extra; only the action bar is checked.
        ExploreAlbAct album = Robolectric.buildActivity(ExploreAlbAct.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Menu bar = ((Toolbar) album.findViewById(R.id.action_bar)).getMenu();
        // performIdentifierAction is true only when the bar has the item and it handles the
        // action.
        assertTrue(bar.performIdentifierAction(R.id.menu_sort, 0));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void decoyPasscodeIsSetAndItsVaultIsApart() throws Exception {
        DataStore.setString("passcode", "1234");
        DecoyLockerAct decoy = Robolectric.buildActivity(DecoyLockerAct.class).setup().get();
        ((EditText) decoy.findViewById(R.id.decoy_passcode)).setText("1234");
        // A decoy passcode equal to the real passcode is refused, and nothing is stored.
        decoy.findViewById(R.id.decoy_ok).performClick();
        assertEquals(null, DataStore.getString("decoyPasscode", null));
        ((EditText) decoy.findViewById(R.id.decoy_passcode)).setText("77");
        decoy.findViewById(R.id.decoy_ok).performClick();
        assertEquals("77", DataStore.getString("decoyPasscode", null));

        ClockDb real = ClockDatabase.getDao(false);
        ClockDb fake = ClockDatabase.getDao(true);
        // Trip exists only in the real database, so the decoy home showing just the defaults
        // proves the two are apart.
        addFile(real, real.getOrCreateFolder("Trip", 0).id, "real.jpg", 1, 1);
        long fakePhotos = fake.getOrCreateFolder("Photos", 0).id;
        addFile(fake, fakePhotos, "decoy.jpg", 1, 1);
        ClockAct clock = Robolectric.buildActivity(ClockAct.class).setup().get();
        ((EditText) clock.findViewById(R.id.clock_passcode)).setText("77");
        // Entering the decoy passcode at the clock opens the home with fromFake set to true.
        clock.findViewById(R.id.clock_ok).performClick();
        MainAct home = openedHome(clock, true);
        waitFor(() -> shown(home, R.id.albums_list).size() == 3);
        assertEquals(List.of("Photos", "Videos", "Others"), shown(home, R.id.albums_list));

        ((ListView) home.findViewById(R.id.albums_list)).performItemClick(null, 0, 0);
        Intent album = shadowOf(home).getNextStartedActivity();
        assertEquals(fakePhotos, album.getLongExtra("folderId", -1));
        ExploreAlbAct act = Robolectric.buildActivity(ExploreAlbAct.class, album).setup().get();
        waitFor(() -> !shown(act, R.id.files_list).isEmpty());
        assertEquals(List.of("decoy.jpg"), shown(act, R.id.files_list));

        shadowOf(home).clickMenuItem(R.id.menu_recycle_bin);
        Intent bin = shadowOf(home).getNextStartedActivity();
        assertEquals(RecycleBinAct.class.getName(), bin.getComponent().getClassName());
        // The recycle bin opened from the decoy home also gets fromFake.
        assertTrue(bin.getBooleanExtra("fromFake", false));
    }

    @Test
    public void vaultHomeRevokesAPurchaseThatIsGone() throws Exception {
        // Premium is switched on with isDelayLock set. The home's check is expected to revoke
        // premium and turn isDelayLock off with it.
        Utils.setPremium(true);
        DataStore.setBoolean("isDelayLock", true);
        Robolectric.buildActivity(MainAct.class).setup();
        waitFor(() -> !Utils.isPro());
        // The default is true, so false means the value was written.
        assertFalse(DataStore.getBoolean("isDelayLock", true));
    }

    @Test
    public void newDatabaseTakesInTheOlderVaultLayout() throws Exception {
        File album = new File(app.getFilesDir(), "lockerVault/Trip");
        File old = new File(album, "beach.jpg");
        // In the older layout, files live under lockerVault/<album>/. Opening the database moves
        // them into the vault.
        assertTrue(album.mkdirs() && old.createNewFile());
        ClockDatabase db = ClockDatabase.getDatabase(false);
        // The migration runs in the background and records each new path in table_migration, so
        // the test polls for the row.
        waitFor(() -> strings(db, "SELECT toPath FROM table_migration").size() == 1);
        String stored = strings(db, "SELECT toPath FROM table_migration").get(0);
        assertFalse(old.exists());
        assertTrue(new File(stored).exists());
        assertEquals(List.of("beach.jpg"), strings(db,
                "SELECT realName FROM table_files f JOIN table_folders d ON d.id = f.folderId WHERE d.name = 'Trip'"));
    }

    @Test
    public void importedFileMovesIntoTheVaultAndItsAlbum() throws Exception {
        long folderId = ClockDatabase.getDao(false).getOrCreateFolder("Screenshot", 1L).id;
        File shot = new File(app.getCacheDir(), "Screenshot_1.png");
        java.nio.file.Files.write(shot.toPath(), new byte[]{1, 2, 3});
        // Called with no screen. The file is checked as soon as the call returns.
        ImportTaskViewModel.importFile(shot.getPath(), shot.getName(), folderId, false);

        assertFalse(shot.exists());
        ClockDatabase db = ClockDatabase.getDatabase(false);
        // The row holds realName, type and size: the PNG is stored with type 0 and a size of 3
        // bytes.
        assertEquals(List.of("Screenshot_1.png 0 3"), strings(db,
                "SELECT realName || ' ' || type || ' ' || size FROM table_files WHERE folderId = " + folderId));
        File stored = new File(strings(db, "SELECT path FROM table_files").get(0));
        // The stored copy sits directly in filesDir/vaultFiles and has all 3 bytes.
        assertEquals(new File(app.getFilesDir(), "vaultFiles"), stored.getParentFile());
        assertEquals(3, stored.length());
    }
}
