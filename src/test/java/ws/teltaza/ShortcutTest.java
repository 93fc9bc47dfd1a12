/*
 * Robolectric tests for the launcher shortcuts handled by ShortCutActivity: uninstall behind the
 * passcode, hiding photos through the in-app album picker or the system photo picker, taking a
 * hidden camera photo, and recording a voice note. Each test sets a passcode and starts
 * ShortCutActivity with a shortcut uri as its data. It then takes the activity that was started,
 * plays its result back, and follows the files into the vault database. Gallery answers MediaStore
 * queries with one picture, and Microphone makes a chosen MediaRecorder call throw. importInto is
 * shared by the import tests. Two @After hooks reset the database singletons and FileProvider's
 * static folder cache.
 */
package ws.teltaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.solvefen.KtHelper;
import com.solvefen.proAdQueue.AdLoadManagerTest;
import com.welrevo.MediaAlbAct;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import ws.teltaza.changes.CacheManager;
import ws.teltaza.db.ClockDatabase;

@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void closeDatabases() throws Exception {
        VaultTest.closeAll();
    }

    /** FileProvider keeps each authority's folders, taken from the app of the first test that asked. */
    @After
    public void forgetFileProviderFolders() throws Exception {
        // sCache is private and static, so it is reached through reflection. Clearing it makes
        // each test's FileProvider build its folders from that test's app.
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
    }

    /** "Uninstall" opens the system's uninstall screen only after the passcode. */
    @Test
    public void uninstallNeedsThePasscode() {
        DataStore.setString("passcode", "1234");
        // The shortcut kind is carried in the intent's data uri.
        Intent shortcut = new Intent(Intent.ACTION_VIEW, Uri.parse("shortcut_uninstall")).setClass(app, ShortCutActivity.class);
        ShortCutActivity act = Robolectric.buildActivity(ShortCutActivity.class, shortcut).setup().get();
        // ShortCutActivity hands the passcode check to ManageSpAct, which the test builds from the
        // recorded started intent.
        ManageSpAct manage = Robolectric.buildActivity(ManageSpAct.class, shadowOf(act).getNextStartedActivity()).setup().get();
        EditText input = manage.findViewById(R.id.manage_passcode);
        input.setText("9999");
        manage.findViewById(R.id.manage_ok).performClick();
        // A wrong passcode starts no activity.
        assertNull(shadowOf(manage).getNextStartedActivity());
        input.setText("1234");
        manage.findViewById(R.id.manage_ok).performClick();
        // ACTION_DELETE is the system's uninstall request for a package.
        assertEquals(Intent.ACTION_DELETE, shadowOf(manage).getNextStartedActivity().getAction());
    }

    /** "Hide photos" opens the album picker; the picked file moves into the album chosen next. */
    @Test
    public void pickedPhotoIsImportedIntoTheChosenAlbum() throws Exception {
        DataStore.setString("passcode", "1234");
        // Holidays is created first so that the album dialog lists it, and its id is kept so the
        // album can be opened afterwards.
        long album = ClockDatabase.getDao(false).getOrCreateFolder("Holidays", 1L).id;
        // The media read permissions are granted up front so the flow does not stop at a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        File picked = new File(app.getCacheDir(), "beach.jpg");
        Files.write(picked.toPath(), new byte[]{1, 2, 3});

        Intent shortcut = new Intent(Intent.ACTION_VIEW, Uri.parse("shortcut_image")).setClass(app, ShortCutActivity.class);
        ShortCutActivity act = Robolectric.buildActivity(ShortCutActivity.class, shortcut).setup().get();
        Intent picker = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(MediaAlbAct.class.getName(), picker.getComponent().getClassName());

        // The in-app picker's selection is passed through CacheManager under "selectedMedia". The
        // result intent below is null.
        CacheManager.store("selectedMedia", new ArrayList<>(List.of(picked.getPath())));
        shadowOf(act).receiveResult(picker, Activity.RESULT_OK, null);
        // After the result, ShortCutActivity shows the album dialog; importInto picks Holidays and
        // opens that album.
        ExploreAlbAct shown = importInto(act, album);
        VaultTest.waitFor(() -> VaultTest.shown(shown, R.id.files_list).contains("beach.jpg"));
        // The original is gone, so the file was moved rather than copied.
        assertTrue(!picked.exists());
    }

    /** The device's MediaStore, holding one picture; as MediaProvider, it binds the arguments into the selection. */
    public static class Gallery extends ContentProvider {
        /**
         * The _data path of the single row. The test sets it before the provider is registered.
         */
        static String picture;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The bound string is discarded; only the binding of the arguments into the selection
            // runs.
            DatabaseUtils.bindSelection(selection, (Object[]) args);
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "bucket_id", "bucket_display_name", "mime_type", "_data"});
            // One JPEG row, id 7, in bucket 42 named Camera.
            cursor.addRow(new Object[]{7L, 42L, "Camera", "image/jpeg", picture});
            return cursor;
        }

        /**
         * Only query returns data; the other operations do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** In the album picker, the "Internal storage" album (all pictures there) lists its pictures. */
    @Test
    public void internalStorageAlbumListsItsPictures() throws Exception {
        DataStore.setString("passcode", "1234");
        // The path lies under external storage in DCIM/Camera, and the picker is expected to count
        // it in both "Internal storage" and the Camera bucket.
        Gallery.picture = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/beach.jpg").getPath();
        // Registering under the authority "media", which is MediaStore's, routes the picker's
        // MediaStore queries to Gallery.
        Robolectric.buildContentProvider(Gallery.class).create("media");
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        Intent shortcut = new Intent(Intent.ACTION_VIEW, Uri.parse("shortcut_image")).setClass(app, ShortCutActivity.class);
        ShortCutActivity act = Robolectric.buildActivity(ShortCutActivity.class, shortcut).setup().get();
        // The picker is built from the intent that ShortCutActivity started for a result.
        MediaAlbAct picker = Robolectric.buildActivity(MediaAlbAct.class, shadowOf(act).getNextStartedActivityForResult().intent).setup().get();
        ViewGroup root = picker.findViewById(android.R.id.content);
        // The album list is found by position: the first child of the content view's first child.
        ListView list = (ListView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        // The adapter appears only after the albums load, so the test polls for it.
        VaultTest.waitFor(() -> list.getAdapter() != null);
        // Each label carries its picture count, so one picture gives "(1)" in both albums.
        assertEquals(List.of("Internal storage (1)", "Camera (1)"), adapterItems(list));
        // Tapping the first album replaces the list's items with the names of its pictures.
        shadowOf(list).performItemClick(0);
        VaultTest.waitFor(() -> adapterItems(list).equals(List.of("beach.jpg")));
    }

    /**
     * Collects the adapter's items in order, so that a whole list can be compared in one equals.
     */
    private static List<Object> adapterItems(ListView list) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(list.getAdapter().getItem(i));
        return items;
    }

    /** The app, started with the remote flag isSystemMediaPicker served on. */
    public static class SystemPickerApp extends SplashTest.ServedConfigApp {
        @Override
        String config() {
            return "{\"isSystemMediaPicker\": true}";
        }
    }

    /** With isSystemMediaPicker on: "Hide photos" opens the system photo picker; the two pictures it returns move into the album chosen next. */
    @Test
    @Config(application = SystemPickerApp.class)
    public void systemPickerPicturesAreImportedIntoTheChosenAlbum() throws Exception {
        try {
            // Waits until the app's own fetch of the served config is in, so isSystemMediaPicker
            // is set before the shortcut runs.
            AdLoadManagerTest.await(() -> Boolean.TRUE.equals(MyApplication.configUpdateLiveData.getValue()));
            DataStore.setString("passcode", "1234");
            long album = ClockDatabase.getDao(false).getOrCreateFolder("Holidays", 1L).id;
            // The picker hands out content uris: here the app's own FileProvider's, for two files it shares
            File folder = new File(Environment.getExternalStorageDirectory(), "Vault");
            folder.mkdirs();
            Intent result = new Intent();
            for (String name : new String[]{"a.jpg", "b.jpg"}) {
                Files.write(new File(folder, name).toPath(), new byte[]{1, 2});
                Uri uri = FileProvider.getUriForFile(app, "ws.teltaza.provider", new File(folder, name));
                // The first uri creates the ClipData and later ones are added to it, giving a
                // two-item result like a multi-select picker returns.
                if (result.getClipData() == null) result.setClipData(ClipData.newRawUri(null, uri));
                else result.getClipData().addItem(new ClipData.Item(uri));
            }

            Intent shortcut = new Intent(Intent.ACTION_VIEW, Uri.parse("shortcut_image")).setClass(app, ShortCutActivity.class);
            ShortCutActivity act = Robolectric.buildActivity(ShortCutActivity.class, shortcut).setup().get();
            Intent picker = shadowOf(act).getNextStartedActivityForResult().intent;
            // With the flag on, the shortcut starts the system's ACTION_PICK_IMAGES instead of
            // MediaAlbAct.
            assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
            shadowOf(act).receiveResult(picker, Activity.RESULT_OK, result);
            ExploreAlbAct shown = importInto(act, album);
            VaultTest.waitFor(() -> VaultTest.shown(shown, R.id.files_list).containsAll(List.of("a.jpg", "b.jpg")));
            assertFalse(new File(folder, "a.jpg").exists());
        } finally {
            // The server that the app's onCreate started is stopped even when an assert fails.
            SplashTest.ServedConfigApp.server.stop(0);
        }
    }

    /** Chooses the album in the dialog the picked files lead to, waits for the import, and opens the album. */
    private ExploreAlbAct importInto(ShortCutActivity act, long album) throws Exception {
        // The album dialog that ShortCutActivity shows once the picked files arrive.
        AlertDialog albums = (AlertDialog) ShadowDialog.getLatestDialog();
        int index = -1;
        for (int i = 0; i < albums.getListView().getCount(); i++) {
            // The last entry equal to Holidays wins. If none matches, index stays -1.
            if ("Holidays".equals(albums.getListView().getItemAtPosition(i))) index = i;
        }
        shadowOf(albums.getListView()).performItemClick(index);

        // ShortCutActivity finishes when the import is done, and only then is the album opened.
        VaultTest.waitFor(act::isFinishing);
        return Robolectric.buildActivity(ExploreAlbAct.class,
                new Intent(app, ExploreAlbAct.class).putExtra("folderId", album)).setup().get();
    }

    /** "Take a hidden photo" has the camera write into the vault and lists the photo in Photos. */
    @Test
    public void cameraPhotoGoesIntoThePhotosAlbum() throws Exception {
        DataStore.setString("passcode", "1234");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent shortcut = new Intent(Intent.ACTION_VIEW, Uri.parse("shortcut_camera_image")).setClass(app, ShortCutActivity.class);
        ShortCutActivity act = Robolectric.buildActivity(ShortCutActivity.class, shortcut).setup().get();
        Intent camera = shadowOf(act).getNextStartedActivityForResult().intent;
        // The camera is told to write to the uri in EXTRA_OUTPUT. Its last path segment is used as
        // the file name in the vault files folder.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes the photo bytes itself, as the camera app would.
        Files.write(new File(KtHelper.getVaultFilesDir(), output.getLastPathSegment()).toPath(), new byte[]{4, 5});
        shadowOf(act).receiveResult(camera, Activity.RESULT_OK, null);

        // The Photos album is found by the app's default photo album name.
        long photos = ClockDatabase.getDao(false).getFolderByName(app.getString(R.string.DEFAULT_PHOTO_ALBUM)).id;
        ExploreAlbAct shown = Robolectric.buildActivity(ExploreAlbAct.class,
                new Intent(app, ExploreAlbAct.class).putExtra("folderId", photos)).setup().get();
        VaultTest.waitFor(() -> VaultTest.shown(shown, R.id.files_list).size() == 1);
        // The one stored file's name begins with "Photo_".
        assertTrue(VaultTest.shown(shown, R.id.files_list).get(0).startsWith("Photo_"));
    }

    /** The device's recorder; a test names the call that throws: start with the microphone in use, stop with nothing recorded yet. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Set by each test before recording starts. "" matches neither "start" nor "stop", so no
         * call throws.
         */
        static String failing = "";
        /**
         * The recorder whose start ran most recently. Tests read its state afterwards.
         */
        static Microphone last;

        @Override
        @Implementation
        protected void start() {
            last = this;
            // The exception comes before super.start, so the shadow never records a start.
            if (failing.equals("start")) throw new IllegalStateException("start failed");
            super.start();
        }

        @Override
        @Implementation
        protected void stop() {
            // The exception comes before super.stop. Releasing the recorder is then left to the
            // app's own handling.
            if (failing.equals("stop")) throw new RuntimeException("stop failed");
            super.stop();
        }
    }

    /** Opens "Record a voice note" and taps its start button. */
    private ActivityController<ShortCutActivity> startVoiceNote(String failing) {
        Microphone.failing = failing;
        DataStore.setString("passcode", "1234");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent shortcut = new Intent(Intent.ACTION_VIEW, Uri.parse("shortcut_voice")).setClass(app, ShortCutActivity.class);
        ActivityController<ShortCutActivity> voice = Robolectric.buildActivity(ShortCutActivity.class, shortcut).setup();
        // The voice shortcut shows a dialog, and its start button begins recording.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_start_record).performClick();
        return voice;
    }

    /** With the microphone in use: the recording fails to start; the recorder is released, and leaving the screen then shows no "Cancelled" after "Failed". */
    @Test
    @Config(shadows = Microphone.class)
    public void voiceNoteThatFailsToStartReleasesTheRecorder() throws Exception {
        ActivityController<ShortCutActivity> voice = startVoiceNote("start");
        VaultTest.waitFor(voice.get()::isFinishing);
        // The activity is paused and stopped after it has finished. The latest toast must still be
        // "Failed".
        voice.pause().stop();
        assertEquals(app.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
        // STATE_RELEASED shows that the app released the recorder even though start threw.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, Microphone.last.getState());
    }

    /** Cancel right after the start, where stop throws, still releases the recorder. */
    @Test
    @Config(shadows = Microphone.class)
    public void voiceNoteCancelledRightAwayReleasesTheRecorder() throws Exception {
        ActivityController<ShortCutActivity> voice = startVoiceNote("stop");
        // Cancelling right after the start makes the app call stop, which throws here.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        VaultTest.waitFor(voice.get()::isFinishing);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, Microphone.last.getState());
    }
}
