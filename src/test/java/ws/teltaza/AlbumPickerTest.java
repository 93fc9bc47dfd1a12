/*
 * Robolectric tests of picking gallery media into the vault. A ContentProvider registered under
 * the media authority answers the activities' MediaStore queries with rows built from static
 * files. The tests drive the album list, the picture grid and the video grid through clicks. They
 * then check the vault database, the results passed back and whether the cursor was closed.
 */
package ws.teltaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.welrevo.ImageAlbAct;
import com.welrevo.ImageGridAct;
import com.welrevo.VideoGridAct;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ws.teltaza.db.ClockDatabase;

@RunWith(RobolectricTestRunner.class)
public class AlbumPickerTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** The device's MediaStore, holding the pictures (or .mp4 videos) of {@link #pictures} in one album. */
    public static class Gallery extends ContentProvider {
        /**
         * These are static, so a test sets them before registering the provider; each file becomes
         * one row.
         */
        static File[] pictures;
        /**
         * Holds the cursor from the latest query, so a test can check that it was closed.
         */
        static Cursor last;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < pictures.length; i++) {
                // All rows share bucket 42, named Camera, so they form one album. _id starts at 7
                // and rises by one per file.
                Map<String, Object> row = Map.of("_id", 7L + i, "bucket_id", "42", "bucket_display_name", "Camera",
                        "_data", pictures[i].getPath(), "title", pictures[i].getName());
                // A file appears only in its own kind's query: video for .mp4, images otherwise.
                // It also needs either no selection argument or a first argument of bucket 42.
                if (uri.getPath().contains(pictures[i].getName().endsWith(".mp4") ? "video" : "images") && (args == null || args[0].equals("42"))) {
                    // Values follow the requested projection order, and a column the row lacks
                    // gets null.
                    cursor.addRow(java.util.Arrays.stream(projection).map(row::get).toArray());
                }
            }
            return last = cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @After
    public void closeDatabases() throws Exception {
        VaultTest.closeAll();
    }

    /**
     * Lays the list out at a fixed 720 x 1280 so its rows exist as children that getChildAt and
     * clicks can reach. Calling it again picks up rows whose state changed.
     */
    private static RecyclerView laidOut(Activity act) {
        RecyclerView list = act.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list;
    }

    /**
     * Lists an album's files from the real vault database, sorted by name, as name, space, size
     * and semicolon. For example, two files of 4 and 3 bytes give "beach.jpg 4;dune.jpg 3;".
     */
    private static String inVault(String album) {
        StringBuilder files = new StringBuilder();
        try (Cursor c = ClockDatabase.getDatabase(false).query("SELECT realName, size FROM table_files f"
                + " JOIN table_folders d ON d.id = f.folderId WHERE d.name = ? ORDER BY realName", new Object[]{album})) {
            while (c.moveToNext()) files.append(c.getString(0)).append(' ').append(c.getLong(1)).append(';');
        }
        return files.toString();
    }

    @Test
    public void albumListsThePicturesAndTheGridMovesEverySelectedOneIntoTheVault() throws Exception {
        MainAct home = Robolectric.buildActivity(MainAct.class).setup().get();
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        Gallery.pictures = new File[]{new File(camera, "beach.jpg"), new File(camera, "dune.jpg")};
        camera.mkdirs();
        // The files get 4 and 3 bytes, so their sizes in the vault tell them apart.
        Files.write(Gallery.pictures[0].toPath(), new byte[]{1, 2, 3, 4});
        Files.write(Gallery.pictures[1].toPath(), new byte[]{5, 6, 7});
        // Registers Gallery under the media authority, so the activities' MediaStore queries reach
        // it.
        Robolectric.buildContentProvider(Gallery.class).create("media");

        File photos = new File(app.getFilesDir(), "lockerVault/Photos");
        photos.mkdirs();
        Intent start = new Intent(app, ImageAlbAct.class).putExtra("currentPath", photos.getPath());
        ImageAlbAct albums = Robolectric.buildActivity(ImageAlbAct.class, start).setup().get();
        // Waits because the adapter is set only once the album load has completed.
        VaultTest.waitFor(() -> ((RecyclerView) albums.findViewById(R.id.recyclerView)).getAdapter() != null);
        RecyclerView albumList = laidOut(albums);
        // Both pictures share one bucket, so the list shows a single album row.
        assertEquals(1, albumList.getAdapter().getItemCount());
        albumList.getChildAt(0).performClick();

        Intent open = shadowOf(albums).getNextStartedActivityForResult().intent;
        assertEquals("Camera", open.getStringExtra("albumName"));
        // The grid is built from the intent that the album list started for a result.
        ImageGridAct grid = Robolectric.buildActivity(ImageGridAct.class, open).setup().get();
        VaultTest.waitFor(() -> ((RecyclerView) grid.findViewById(R.id.recyclerView)).getAdapter() != null);
        RecyclerView pictures = laidOut(grid);
        pictures.getChildAt(0).performClick();
        pictures.getChildAt(1).performClick();
        // The second layout shows the selection state that the two clicks set.
        assertEquals(View.VISIBLE, laidOut(grid).getChildAt(1).findViewById(R.id.iv_check).getVisibility());
        grid.findViewById(R.id.viewLockSelected).performClick();
        VaultTest.waitFor(grid::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(grid).getResultCode());
        // The originals are gone, because the pictures were moved rather than copied.
        assertFalse(Gallery.pictures[0].exists() || Gallery.pictures[1].exists());

        VaultTest.waitFor(() -> "beach.jpg 4;dune.jpg 3;".equals(inVault("Photos")));
        // Feeds the grid's result back to the album list, which passes RESULT_OK on to its own
        // caller.
        shadowOf(albums).receiveResult(open, Activity.RESULT_OK, shadowOf(grid).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(albums).getResultCode());
    }

    /** A video album's grid lists its video and closes the gallery's cursor it read it from. */
    @Test
    public void videoGridListsTheAlbumAndClosesTheGalleryCursor() throws Exception {
        // The .mp4 file is never written to disk; the grid lists it from the cursor row alone.
        Gallery.pictures = new File[]{new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/clip.mp4")};
        Robolectric.buildContentProvider(Gallery.class).create("media");
        Intent open = new Intent(app, VideoGridAct.class).putExtra("albumName", "Camera").putExtra("bucketId", "42");
        VideoGridAct grid = Robolectric.buildActivity(VideoGridAct.class, open).setup().get();
        VaultTest.waitFor(() -> ((RecyclerView) grid.findViewById(R.id.recyclerView)).getAdapter() != null);
        assertEquals(1, laidOut(grid).getAdapter().getItemCount());
        // This is checked after the adapter is set, so the grid has already closed the cursor it
        // read.
        assertTrue(Gallery.last.isClosed());
    }
}
