/*
 * Checks cloud backup of vault files against a local `DriveServer`, whose root URL is stored in
 * `DataStore` before any work runs. WorkManager is set up for tests with a synchronous executor.
 * `runQueuedBackup` marks the unique "CloudBackupService" work's constraints as met and polls
 * until it finishes. A test seeds vault rows through the DAO, with or without files on disk, or
 * seeds server files through `DriveSync`. It then schedules the backup and checks drive ids, the
 * server folder and the sync task table. `GoogleSignIn.signIn` sets the signed-in account, or
 * clears it with null, and `tearDown` clears it so no test inherits an account.
 */
package ws.teltaza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import driveserver.DriveServer;
import filetypes.FileType;
import ws.teltaza.cloudSync.CloudBackupService;
import ws.teltaza.cloudSync.DriveSync;
import ws.teltaza.cloudSync.ManageDriveActivity;
import ws.teltaza.db.ClockDatabase;
import ws.teltaza.db.ClockDb;
import ws.teltaza.db.FileItem;
import ws.teltaza.db.SyncOperationItem;

/** Cloud backup against the replacement Drive server, run by WorkManager's test driver. */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {

    /**
     * The same address is used both as the signed-in account and as the stored "cloudEmail".
     */
    private static final String EMAIL = "owner@example.com";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private DriveServer server;
    private ClockDb dao;

    @Before
    public void setUp() throws Exception {
        // The server keeps each uploaded file under tmp/drive, named by its Drive id, and the
        // assertions read it back through that path.
        server = new DriveServer(tmp.newFolder("drive"));
        DataStore.setString("driveRootUrl", server.rootUrl());
        // The synchronous executor runs WorkManager's own bookkeeping on the calling thread. The
        // backup itself still finishes asynchronously, so `runQueuedBackup` polls.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        dao = ClockDatabase.getDao(false);
    }

    @After
    public void tearDown() throws Exception {
        GoogleSignIn.signIn(null);
        server.stop();
        // Closes the databases the app opened, as `VaultTest` does after each of its own tests.
        new VaultTest().closeDatabases();
    }

    /** A vault file in the Photos album (or none on disk when content is null). */
    private FileItem addFile(String name, byte[] content) throws Exception {
        // The path is recorded even when no file is written, so a null content gives a row whose
        // file is missing from disk.
        java.io.File stored = new java.io.File(app.getFilesDir(), "vaultFiles/" + name);
        if (content != null) {
            stored.getParentFile().mkdirs();
            Files.write(stored.toPath(), content);
        }
        long folderId = dao.getFolderByName("Photos").id;
        // The media type comes from the file name, so "clip.mp4" becomes a video and the ".jpg"
        // names become photos. The size is the content length, or 10 when the content is null.
        FileItem item = new FileItem(0, name, name, folderId, Utils.getMediaType(name).ordinal(),
                content == null ? 10 : content.length, stored.getPath(), null, 1000, null);
        // `insertFile` returns the new id, and reading the row back gives the values as stored.
        return dao.getFile(dao.insertFile(item));
    }

    /** Lets the enqueued backup run to its end. */
    private WorkInfo runQueuedBackup() throws Exception {
        WorkManager wm = WorkManager.getInstance(app);
        // Takes the first entry of the unique work, so the backup must already be enqueued; an
        // empty list makes `get(0)` throw.
        WorkInfo info = wm.getWorkInfosForUniqueWork("CloudBackupService").get().get(0);
        // The work won't start until the test driver marks its constraints as met.
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(info.getId());
        // Polls up to 200 times at 50 ms, about ten seconds, idling the main looper each time so
        // work the backup posts there can run.
        for (int i = 0; i < 200 && !info.getState().isFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            info = wm.getWorkInfoById(info.getId()).get();
        }
        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        return info;
    }

    /**
     * Signs in, stores the account and the enabled flag, and then schedules and runs the backup to
     * success.
     */
    private WorkInfo backup() throws Exception {
        GoogleSignIn.signIn(EMAIL);
        DataStore.setString("cloudEmail", EMAIL);
        DataStore.setBoolean("isBackupEnabled", true);
        CloudBackupService.schedule(false, true);
        return runQueuedBackup();
    }

    @Test
    public void signInAndStartFromManageDriveUploadsVaultFilesAndStoresTheirDriveIds() throws Exception {
        FileItem gone = addFile("gone.jpg", null);
        FileItem a = addFile("a.jpg", "first".getBytes(StandardCharsets.UTF_8));
        FileItem clip = addFile("clip.mp4", "video".getBytes(StandardCharsets.UTF_8));
        FileItem b = addFile("b.jpg", "second".getBytes(StandardCharsets.UTF_8));
        ManageDriveActivity screen = Robolectric.buildActivity(ManageDriveActivity.class).setup().get();
        TextView account = screen.findViewById(R.id.drive_account);
        // The start button stays disabled until an account is signed in.
        assertFalse(screen.findViewById(R.id.drive_start).isEnabled());
        screen.findViewById(R.id.drive_sign_in).performClick();
        // The sign-in button starts the sign-in screen for a result; that same intent builds
        // `SignInActivity` and later carries the result back.
        Intent signIn = shadowOf(screen).getNextStartedActivityForResult().intent;
        SignInActivity signInScreen = Robolectric.buildActivity(SignInActivity.class, signIn).setup().get();
        // The sign-in form's first child is the email field and its second is the confirm button.
        ViewGroup form = (ViewGroup) ((ViewGroup) signInScreen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(EMAIL);
        form.getChildAt(1).performClick();
        shadowOf(screen).receiveResult(signIn, shadowOf(signInScreen).getResultCode(), shadowOf(signInScreen).getResultIntent());
        assertEquals(EMAIL, account.getText().toString());
        screen.findViewById(R.id.drive_start).performClick();
        runQueuedBackup();

        // Only the photos that exist on disk get a Drive id, and the server copy must match the
        // local file byte for byte.
        for (FileItem item : new FileItem[]{a, b}) {
            String driveId = dao.getFile(item.getId()).getDriveId();
            assertNotNull(driveId);
            assertArrayEquals(Files.readAllBytes(new java.io.File(item.getPath()).toPath()),
                    Files.readAllBytes(tmp.getRoot().toPath().resolve("drive/" + driveId)));
        }
        // videos are not uploaded by default, and a vault file missing on disk is passed over
        assertNull(dao.getFile(clip.getId()).getDriveId());
        assertNull(dao.getFile(gone.getId()).getDriveId());
        // The server lists exactly the two uploaded photos.
        assertEquals(2, DriveSync.INSTANCE.fetchFiles(DriveSync.INSTANCE.getDrive(EMAIL), true).size());

        // after a disconnect, the status leaves the last run's, and a new vault file's backup request starts no work
        TextView status = screen.findViewById(R.id.drive_status);
        // Waits for the finished run's status first, so the "CANCELLED" read later can only come
        // from the disconnect.
        VaultTest.waitFor(() -> status.getText().toString().equals("SUCCEEDED"));
        screen.findViewById(R.id.drive_disconnect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(DataStore.getString("cloudEmail", null));
        assertEquals(screen.getString(R.string.drive_no_account), account.getText().toString());
        assertEquals("CANCELLED", status.getText().toString());
        assertNull(GoogleSignIn.getLastSignedInAccount(screen));
        // Rescheduling after the disconnect leaves the unique work's state at the earlier
        // SUCCEEDED, which shows no new work was enqueued.
        CloudBackupService.schedule(false, true);
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork("CloudBackupService").get().get(0).getState());
    }

    /** A file that another device backed up: on the server only. */
    private File putOnServer(String name, String album, byte[] content) throws Exception {
        // `getDrive` needs a signed-in account, so this signs in before talking to the server.
        GoogleSignIn.signIn(EMAIL);
        FileItem entry = new FileItem(0, name, "x_" + name, 0, FileType.PHOTO.ordinal(), content.length,
                "", null, 2000, null);
        // The file goes into "appDataFolder", and its description is built from the entry and the
        // album. The resync reads the name, album and date 2000 back from that description.
        File meta = new File().setName(name).setParents(Collections.singletonList("appDataFolder"))
                .setDescription(DriveSync.INSTANCE.buildDescription(entry, album));
        Drive drive = DriveSync.INSTANCE.getDrive(EMAIL);
        return drive.files().create(meta, new ByteArrayContent("*/*", content)).execute();
    }

    @Test
    public void resyncDownloadsAFileThatIsOnlyOnTheServer() throws Exception {
        byte[] content = "from another phone".getBytes(StandardCharsets.UTF_8);
        File remote = putOnServer("beach.jpg", "Trips", content);
        backup();

        FileItem local = dao.getFileByDriveId(remote.getId());
        assertNotNull(local);
        assertEquals("beach.jpg", local.getName());
        // The download recreates the file in an album named by the description, "Trips" here, not
        // in the default Photos album.
        assertEquals("Trips", dao.getFolder(local.getFolderId()).getName());
        assertEquals(2000, local.getDate());
        assertArrayEquals(content, Files.readAllBytes(new java.io.File(local.getPath()).toPath()));
        // No sync tasks of kind 3 are left once the resync ends.
        assertTrue(dao.getTasks(3).isEmpty());
    }

    @Test
    public void aDeletedFileIsDeletedOnTheServer() throws Exception {
        File remote = putOnServer("old.jpg", "Photos", new byte[]{1, 2, 3});
        // Queues a sync task that points at the server file's id. After the run the file is gone
        // from the server, and no kind-1 tasks remain.
        dao.insertTask(new SyncOperationItem(0, 99, remote.getId(), 1));
        backup();

        Drive drive = DriveSync.INSTANCE.getDrive(EMAIL);
        assertTrue(DriveSync.INSTANCE.fetchFiles(drive, true).isEmpty());
        assertTrue(dao.getTasks(1).isEmpty());
        assertNull(dao.getFileByDriveId(remote.getId()));
    }

    @Test
    public void noSignedInAccountMeansNoUpload() throws Exception {
        FileItem a = addFile("a.jpg", "first".getBytes(StandardCharsets.UTF_8));
        DataStore.setString("cloudEmail", EMAIL);
        DataStore.setBoolean("isBackupEnabled", true);
        // Sets the email and the enabled flag but never signs in.
        CloudBackupService.schedule(false, true);

        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("CloudBackupService").get();
        // Without a signed-in account the work is either never enqueued or already finished.
        assertTrue(work.isEmpty() || work.get(0).getState().isFinished());
        assertNull(dao.getFile(a.getId()).getDriveId());
        // The server's storage folder stays empty, so nothing reached the server.
        assertEquals(0, new java.io.File(tmp.getRoot(), "drive").list().length);
    }
}
