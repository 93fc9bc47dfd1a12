/*
 * Handles home-screen shortcut launches by reading the shortcut key from the intent data and
 * routing it to a capture, import, voice recording or uninstall flow. Each of these flows finishes
 * the activity without an animation when it ends. Camera flows write into a vault file held in
 * pendingFile and, on success, record it in the database under a default album and schedule a
 * cloud backup. Picker flows gather media URIs, either from the system photo picker or from an
 * in-app album screen through CacheManager, then ask for a target folder and run the import
 * dialog.
 */
package ws.teltaza;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import filetypes.FileType;
import com.google.common.collect.Lists;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welrevo.MediaAlbAct;
import com.solvefen.KtHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import bellatro.lockapps.DUtils;

import org.apache.commons.io.FileUtils;

import ws.teltaza.changes.CacheManager;
import ws.teltaza.cloudSync.CloudBackupService;
import ws.teltaza.db.ClockDatabase;
import ws.teltaza.db.FileItem;
import ws.teltaza.db.FolderItem;
import ws.teltaza.importTask.ImportTaskDialog;
import ws.teltaza.videoDownloader.Utility;

public class ShortCutActivity extends VaultBaseActivity {

    /**
     * Each launcher is created in registerActivityLaunchers and stays null when onCreate returns
     * early before that call.
     */
    private ActivityResultLauncher takePictureLauncher;
    private ActivityResultLauncher captureVideoLauncher;
    private ActivityResultLauncher mediaAlbumLauncher;
    private ActivityResultLauncher pickMultipleMediaLauncher;
    /**
     * Target file for the camera app. It is set before launch and cleared after a successful save,
     * and both camera callbacks check it for null so that a result without a pending file just
     * closes the activity.
     */
    private File pendingFile;

    /**
     * Must run during onCreate, since activity-result launchers have to be registered before the
     * activity is started. The camera contracts report a Boolean for whether the given URI was
     * written, and the multi-pick contract returns a possibly empty URI list.
     */
    private void registerActivityLaunchers() {
        takePictureLauncher = registerForActivityResult(
                new ActivityResultContracts.TakePicture(),
                this::onPhotoTaken
        );

        captureVideoLauncher = registerForActivityResult(
                new ActivityResultContracts.CaptureVideo(),
                this::onVideoCaptured
        );

        mediaAlbumLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onMediaPickerResult
        );

        // The system picker lets the user select as many items at once as the platform allows.
        pickMultipleMediaLauncher = registerForActivityResult(
                new ActivityResultContracts.PickMultipleVisualMedia(),
                this::onMultipleMediaPicked
        );
    }

    /**
     * When video is true a video is recorded, otherwise a photo. The name looks like
     * "Photo_<millis>.jpg" before it is made unique.
     */
    private void launchCamera(final boolean video) {
        checkPermission(new vaultPermission.PermissionCallBack() {
            @Override
            public void onGranted() {
                try {
                    // Example: a photo taken at millis 1700000000000 is first named
                    // Photo_1700000000000.jpg; makeUuid then gives the stored name, which the
                    // callbacks pass through stripUuidPrefix to get the display name.
                    String sFilename = String.format((video)?"Video_%s.mp4":"Photo_%s.jpg", System.currentTimeMillis());
                    String unique = Utility.makeUuid(sFilename);
                    pendingFile = new File(KtHelper.getVaultFilesDir(), unique);

                    // The external camera cannot write to a private path directly, so the file is
                    // exposed through FileProvider under the authority package name plus
                    // .provider, which has to match the provider declared for the app.
                    Uri uri = FileProvider.getUriForFile(
                            ShortCutActivity.this,
                            getPackageName() + ".provider",
                            pendingFile
                    );
                    // Raised before handing control to the external camera; the catch below lowers
                    // it again because no result will arrive on that path.
                    MyApplication.skipLock = true;
                    if (video) {
                        captureVideoLauncher.launch(uri);
                    } else {
                        takePictureLauncher.launch(uri);
                    }
                } catch (Exception e) {
                    MyApplication.skipLock = false;
                    Utility.showToast(ShortCutActivity.this,
                            getString(R.string.msg_camera_launching_failed));
                    closeActivity(false);
                }
            }

            @Override
            public void onDenied() {
                closeActivity(false);
            }
        }, "CAMERA_PERMISSION");
    }

    /**
     * Finishes and suppresses the exit transition, as onCreate does for the entry, so every flow
     * ends without an animation.
     */
    private void closeActivity(boolean navigate) {
        finish();
        overridePendingTransition(0, 0);
    }

    private void importSelectedMedia(List<String> uris) {
        // Asks the user for a destination folder, and the chosen album id is passed to the import
        // dialog with the same URI list.
        DUtils.showFolderPicker(this, -1L, context, albumId -> {
            showImportDialog(uris,albumId);
        });
    }

    private void showImportDialog(List<String> uris, Long albumId) {
        // Read from stored settings, false when never set, and handed to the import task
        // unchanged.
        boolean doCopy = DataStore.getBoolean("doCopy", false);
        ImportTaskDialog.newInstance(
                getSupportFragmentManager(),
                uris,
                albumId,
                doCopy,
                context
        ).setOnFinishListener(
                (Boolean importSuccess) -> {
                    // The listener runs once the import ends: the activity closes either way, a
                    // toast is shown only on success, and null is returned to satisfy the Kotlin
                    // function type.
                    if (importSuccess)
                        Utility.showToast(ShortCutActivity.this,
                                R.string.import_completed
                        );
                    closeActivity(importSuccess);
                    return null;
                }
        );
    }


    // Stores the captured photo in the default photo album
    private void onPhotoTaken(Boolean success) {
        // A null pendingFile means no camera launch in this instance set it, as after the activity
        // is recreated and the field is lost, so there is nothing to store.
        if (pendingFile == null) {
            closeActivity(false);
            return;
        }
        if (success) {
            long now = System.currentTimeMillis();

            String albumTitle = getString(R.string.DEFAULT_PHOTO_ALBUM);
            // The album is looked up by its localized title and created with the current time when
            // missing, so repeated captures land in one folder.
            FolderItem v = ClockDatabase.getDao(false).getOrCreateFolder(albumTitle, now);
            String name = Utility.stripUuidPrefix(pendingFile.getName());
            // The display name drops the unique prefix while the stored name keeps it; the type is
            // the PHOTO ordinal and the size is read from the file the camera just wrote.
            FileItem fileItem = new FileItem(0L,name,
                    pendingFile.getName(),
                    v.id,FileType.PHOTO.ordinal(),pendingFile.length(),
                    pendingFile.getPath(),null,
                    System.currentTimeMillis(),
                    null);
            ClockDatabase.getDao(false).insertFile(fileItem);
            CloudBackupService.schedule(false,true);
            // Cleared after the row is inserted, so a later callback finds null and cannot store
            // the same file again.
            pendingFile = null;
            Utility.showToast(ShortCutActivity.this,R.string.import_completed);
            closeActivity(true);
        } else {
            Utility.showToast(this, R.string.pics_not_taken);
            // On cancel or failure the camera may leave an empty or partial file, so it is
            // removed; deleteQuietly does not throw if the file was never created.
            FileUtils.deleteQuietly(pendingFile);
            closeActivity(false);
        }
    }


    // Stores the captured video in the default video album
    private void onVideoCaptured(Boolean success) {
        if (pendingFile == null) {
            closeActivity(false);
            return;
        }
        if (success) {
            long now = System.currentTimeMillis();
            String albumName = getString(R.string.DEFAULT_VIDEO_ALBUM);
            // Same steps as the photo path, but the file goes to the default video album with the
            // VIDEO type ordinal.
            FolderItem v = ClockDatabase.getDao(false).getOrCreateFolder(albumName, now);
            String name = Utility.stripUuidPrefix(pendingFile.getName());
            FileItem fileItem = new FileItem(0L,name,
                    pendingFile.getName(),
                    v.id,FileType.VIDEO.ordinal(),pendingFile.length(),
                    pendingFile.getPath(),null,
                    System.currentTimeMillis(),
                    null);
            ClockDatabase.getDao(false).insertFile(fileItem);
            CloudBackupService.schedule(false,true);
            pendingFile = null;
            Utility.showToast(ShortCutActivity.this,R.string.import_completed);
            closeActivity(true);

        } else {
            Utility.showToast(this, R.string.pics_not_taken);
            FileUtils.deleteQuietly(pendingFile);
            closeActivity(false);
        }
    }


    private void onMediaPickerResult(ActivityResult result) {
        // Any result other than RESULT_OK, including the user backing out, closes without
        // importing.
        if (result.getResultCode() != RESULT_OK) {
            closeActivity(false);
            return;
        }
        // The album screen hands its selection over through CacheManager under the selectedMedia
        // key, not through the result intent; a missing list closes the activity.
        List<String> uris = (ArrayList<String>) CacheManager.take("selectedMedia");
        if (uris != null) {
            importSelectedMedia(uris);
        } else {
            closeActivity(false);
        }
    }

    private void onMultipleMediaPicked(List<Uri> uris) {
        if (!uris.isEmpty()) {
            // Lists.transform returns a lazy view, so each Uri is turned into a string when the
            // list is read rather than copied up front.
            List<String> list = Lists.transform(uris, Uri::toString);
            importSelectedMedia(list);
        } else {
            closeActivity(false);
        }
    }

    private void pickMedia(boolean isVideo) {
        // Set for both picker paths before any external screen opens.
        MyApplication.skipLock = true;
        // The system photo picker is used only when the remote flag is on and the SDK is at least
        // S_V2; otherwise the in-app album screen opens after a storage permission check.
        if (FirebaseRemoteConfig.getInstance().getBoolean("isSystemMediaPicker") && Utility.isSdkAtLeast(Build.VERSION_CODES.S_V2)) {
            try {
                // The flag picks exactly one media type, so images and videos are never offered
                // together.
                final ActivityResultContracts.PickVisualMedia.VisualMediaType type = isVideo
                        ? ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE
                        : ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE;

                final PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                        .setMediaType(type)
                        .build();

                pickMultipleMediaLauncher.launch(request);
            } catch (Exception e) {
                Utility.showToast(this, getString(R.string.msg_gallary_opening_failed));
                closeActivity(false);
            }
            // Returning here keeps the permission-based fallback from also running after the
            // system picker is launched.
            return;
        }

        checkPermission(new vaultPermission.PermissionCallBack() {
            @Override
            public void onGranted() {
                try {
                    Intent intent2 = new Intent(ShortCutActivity.this, MediaAlbAct.class);
                    // The FileType enum is passed as a Serializable extra, VIDEO or PHOTO
                    // according to the flag.
                    intent2.putExtra("type", isVideo ? FileType.VIDEO : FileType.PHOTO);
                    mediaAlbumLauncher.launch(intent2);
                } catch (Exception e) {
                    Utility.showToast(ShortCutActivity.this, getString(R.string.msg_media_launching_failed));
                    closeActivity(false);
                }
            }

            @Override
            public void onDenied() {
                closeActivity(false);
            }
        }, "WRITE_EXTERNAL_STORAGE");
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Suppresses the enter transition so the shortcut shows no animation of its own.
        overridePendingTransition(0, 0);
        Intent intent = getIntent();
        Uri uri = intent.getData();
        // The shortcut key travels as the intent data; without it there is nothing to route.
        if (uri==null) {
            closeActivity(false);
            return;
        }

        String sPasscode = DataStore.getString("passcode", null);
        // The vault counts as set up only when a stored passcode of at least two characters
        // exists; otherwise no flow is offered.
        if (sPasscode==null || sPasscode.length()<2 ) {
            Utility.showToast(this, R.string.vault_not_setup);
            closeActivity(false);
            return;
        }

        // Registered only after both checks pass and before any launcher is used in the switch
        // below.
        registerActivityLaunchers();

        // The whole URI string is compared, so the data must be exactly one of these keys, such as
        // shortcut_image.
        switch (uri.toString()) {
            case "shortcut_image":
                pickMedia(false);
                break;
            case "shortcut_video":
                pickMedia(true);
                break;
            case "shortcut_camera_image":
                launchCamera(false);
                break;
            case "shortcut_camera_video":
                launchCamera(true);
                break;
            case "shortcut_voice":
                // The recording goes into a folder fetched or created under the fixed title Voice
                // Recordings, and the dialog's success flag is passed on to closeActivity.
                KtHelper.showStartRecordingDialog(
                        this,
                        ClockDatabase.getDao(false)
                                .getOrCreateFolder("Voice Recordings",
                                System.currentTimeMillis()).id,
                        false,
                        (Boolean success) -> {
                            closeActivity(success);
                        }
                );
                break;
            case "shortcut_uninstall":
                // The manage screen is started with isForUninstall set, and this activity finishes
                // right away.
                Intent intent1 = new Intent(this, ManageSpAct.class);
                intent1.putExtra("isForUninstall", true);
                startActivity(intent1);
                closeActivity(false);
                break;
            default:
                break;
        }
    }
}
