/*
 * Drives the vault video player with Robolectric's media player shadow. video writes a tiny file
 * into the vault folder and registers media info so the player can prepare it. open starts
 * MoviePlayerAct with a play list, a start index and the vault path. The tests cover next and
 * previous over a list with a missing file, a seek while paused, and unhiding a video in a player
 * opened from an album, after which the album list is checked. Databases are closed after each
 * test.
 */
package ws.teltaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ZenlaVex.MyVideoPlayer;
import com.ZenlaVex.PlayerManager;
import com.media.model.VideoItem;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ws.teltaza.db.ClockDb;
import ws.teltaza.db.FileItem;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The vault folder under the app's files; video writes into it and open passes its path as
     * "currentPath".
     */
    private final File vault = new File(app.getFilesDir(), "vaultFiles");

    @After
    public void closeDatabases() throws Exception {
        VaultTest.closeAll();
    }

    /** A tiny vault video that the media player can open (ShadowMediaPlayer needs its info). */
    private VideoItem video(String name) throws Exception {
        File file = new File(vault, name);
        // The folder is created first because Files.write does not create missing parent folders.
        vault.mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay; without registered
        // info the shadow player cannot prepare this data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return new VideoItem(file.getPath());
    }

    private ActivityController<MoviePlayerAct> open(ArrayList<VideoItem> list, int index) {
        Intent intent = new Intent(app, MoviePlayerAct.class).putParcelableArrayListExtra("list", list)
                .putExtra("index", index).putExtra("currentPath", vault.getPath());
        // setup runs the activity through create, start and resume, so the player is already
        // showing the item at index when this returns.
        return Robolectric.buildActivity(MoviePlayerAct.class, intent).setup();
    }

    @Test
    public void playListSkipsMissingFilesAndNextWrapsWhilePreviousStops() throws Exception {
        ArrayList<VideoItem> list = new ArrayList<>();
        list.add(video("a.mp4"));
        // This entry names a file that is never written, so it is the missing file the player must
        // skip.
        list.add(new VideoItem(new File(vault, "gone.mp4").getPath()));
        list.add(video("b.mp4"));
        list.add(video("c.mp4"));
        // Index 2 of the list [a, gone, b, c] is b.mp4, which the title shows.
        ActivityController<MoviePlayerAct> controller = open(list, 2);
        MoviePlayerAct act = controller.get();
        TextView title = act.findViewById(R.id.tvTitle);
        assertEquals("b.mp4", title.getText().toString());

        act.findViewById(R.id.bt_next).performClick();
        // Advances the main looper 50 ms so work queued by the click runs before the title and the
        // media player's data source are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals("c.mp4", title.getText().toString());
        assertEquals(DataSource.toDataSource(new File(vault, "c.mp4").getPath()),
                shadowOf(PlayerManager.getInstance().mediaPlayer).getDataSource());
        // Next from c.mp4, the last entry, wraps around to index 0, a.mp4.
        act.findViewById(R.id.bt_next).performClick();
        assertEquals("a.mp4", title.getText().toString());
        // Previous from a.mp4, the first entry, does not wrap, so the title stays a.mp4.
        act.findViewById(R.id.bt_previous).performClick();
        assertEquals("a.mp4", title.getText().toString());
        // Runs the rest of the lifecycle so the activity's pause, stop and destroy handling runs
        // before the next test.
        controller.pause().stop().destroy();
    }

    /** A seek bar drag while paused resumes the video as playing: the next play/pause tap pauses it. */
    @Test
    public void seekWhilePausedResumesPlaying() throws Exception {
        ArrayList<VideoItem> list = new ArrayList<>();
        list.add(video("a.mp4"));
        ActivityController<MoviePlayerAct> controller = open(list, 0);
        MyVideoPlayer player = controller.get().findViewById(R.id.videoView1);
        // Waits until playback has started after setup; the first start tap then pauses it.
        VaultTest.waitFor(player::isPlaying);
        player.findViewById(R.id.start).performClick();
        SeekBar bar = player.findViewById(R.id.progress);
        // The seek listener is called directly around setProgress to act out a drag: start
        // tracking, move to 50, stop tracking.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(50);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertTrue(player.isPlaying());
        // Because the seek left the video playing, this tap pauses it, and the shared media player
        // reports that it is not playing.
        player.findViewById(R.id.start).performClick();
        assertFalse(PlayerManager.getInstance().mediaPlayer.isPlaying());
        controller.pause().stop().destroy();
    }

    /** Unhide: the video leaves the vault under its real name, and the album drops it, not the row at its play-list index. */
    @Test
    public void unhideMovesTheVideoToItsOriginalFolderAndOutOfTheAlbum() throws Exception {
        ClockDb dao = ws.teltaza.db.ClockDatabase.getDao(false);
        long folder = dao.getOrCreateFolder("Videos", 0).id;
        File original = new File(Environment.getExternalStorageDirectory(), "DCIM/Trip");
        // A non-video row in the same album makes the album positions differ from the play-list
        // indexes.
        dao.insertFile(new FileItem(0, "photo.jpg", "photo.jpg", folder, 0, 3, video("photo.jpg").path, null, 9, null));
        ArrayList<VideoItem> list = new ArrayList<>();
        for (String name : new String[]{"a.mp4", "b.mp4", "c.mp4"}) {
            // Each video is stored in the vault as "id_" plus its name. Its row keeps the plain
            // name for display and DCIM/Trip/name as the original path.
            VideoItem item = video("id_" + name);
            list.add(item);
            dao.insertFile(new FileItem(0, name, "id_" + name, folder, 1, 3, item.path, new File(original, name).getPath(), list.size(), null));
        }
        ExploreAlbAct album = Robolectric.buildActivity(ExploreAlbAct.class,
                new Intent(app, ExploreAlbAct.class).putExtra("folderId", folder)).setup().get();
        // Four rows are expected: the photo and the three videos.
        VaultTest.waitFor(() -> VaultTest.shown(album, R.id.files_list).size() == 4);

        ((ListView) album.findViewById(R.id.files_list)).performItemClick(null, 2, 2);
        MoviePlayerAct act = Robolectric.buildActivity(MoviePlayerAct.class,
                shadowOf(album).getNextStartedActivity()).setup().get();
        assertEquals("b.mp4", ((TextView) act.findViewById(R.id.tvTitle)).getText().toString());
        act.findViewById(R.id.btnUnhide).performClick();
        // The first dialog's rlDelete row opens a second dialog, whose path1 shows the stored
        // original folder.
        ShadowDialog.getLatestDialog().findViewById(R.id.rlDelete).performClick();
        TextView choice = ShadowDialog.getLatestDialog().findViewById(R.id.path1);
        assertEquals(original.getPath(), choice.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.rlUnhide).performClick();

        VaultTest.waitFor(act::isFinishing);
        // The vault copy id_b.mp4 is gone and b.mp4 now exists under its original folder, with its
        // display name restored.
        assertFalse(new File(vault, "id_b.mp4").exists());
        assertTrue(new File(original, "b.mp4").exists());
        VaultTest.waitFor(() -> !VaultTest.shown(album, R.id.files_list).contains("b.mp4"));
        // The other rows keep their order. If the row at play-list index 1 had been dropped
        // instead, c.mp4 would be missing here.
        assertEquals(java.util.List.of("photo.jpg", "c.mp4", "a.mp4"), VaultTest.shown(album, R.id.files_list));
    }
}
