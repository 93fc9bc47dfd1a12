/*
 * Robolectric tests for two flows. A file shared to GallerShareAct through an intent moves into
 * the vault and shows up in the Instagram album on the vault home. The slideshow settings screen
 * stores the interval and transition the user picks in its dialogs. Both tests touch the app's
 * database singletons, so the @After hook resets them through VaultTest.closeAll.
 */
package ws.teltaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ws.teltaza.db.ClockDatabase;

@RunWith(RobolectricTestRunner.class)
public class ShareAndSlideshowTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void closeDatabases() throws Exception {
        // The database singletons outlive a single test, so closing and clearing them lets the
        // next test start on new files.
        VaultTest.closeAll();
    }

    @Test
    public void sharedFileMovesIntoTheVaultAndListsInItsAlbum() throws Exception {
        MainAct home = Robolectric.buildActivity(MainAct.class).setup().get();
        File shared = new File(app.getCacheDir(), "reel.mp4");
        Files.write(shared.toPath(), new byte[]{1, 2, 3});
        // The "type" extra "insta_vids" goes with the Instagram album that the home list is
        // expected to show below.
        Intent intent = new Intent("ACTION_CLOCK_THE_VAULT_SHARE").setClassName(app, GallerShareAct.class.getName())
                .putExtra("type", "insta_vids")
                .putStringArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(shared.getPath())));
        GallerShareAct act = Robolectric.buildActivity(GallerShareAct.class, intent).setup().get();
        // waitFor idles the main looper for up to 100 rounds of 50 ms until the share activity
        // finishes, and fails the test if it never does.
        VaultTest.waitFor(act::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertFalse(shared.exists());

        // Home was built before the share, so the test waits for its existing album list to come
        // to include Instagram.
        VaultTest.waitFor(() -> VaultTest.shown(home, R.id.albums_list).contains("Instagram"));
        try (Cursor c = ClockDatabase.getDatabase(false).query("SELECT realName, size FROM table_files f"
                + " JOIN table_folders d ON d.id = f.folderId WHERE d.name = 'Instagram'", null)) {
            c.moveToFirst();
            // The query joins each file to its folder by folderId. "reel.mp4 3" shows that the
            // original name was kept and that all three written bytes were counted.
            assertEquals("reel.mp4 3", c.getString(0) + " " + c.getLong(1));
        }
    }

    @Test
    public void chosenIntervalAndTransitionAreWhatTheSlideshowReads() {
        ImageViewSetAct act = Robolectric.buildActivity(ImageViewSetAct.class).setup().get();
        act.findViewById(R.id.rl_interval).performClick();
        // Item 4 of the interval dialog is read back below as 20 seconds. Item 4 of the transition
        // dialog is stored as 4 itself.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        act.findViewById(R.id.rlTrans).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);

        // The defaults passed to getInt differ from the expected values, so these asserts fail if
        // nothing was stored.
        assertEquals(20, DataStore.getInt("interval", 2));
        assertEquals(4, DataStore.getInt("trans", 0));
        assertEquals("20 sec", ((TextView) act.findViewById(R.id.tvIntervalTime)).getText().toString());
    }
}
