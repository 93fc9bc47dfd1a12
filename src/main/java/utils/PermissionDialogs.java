/*
 * Holds the dialogs and checks that the permission screens use. The three SD-card dialogs share
 * ask, which builds a dialog that cannot be cancelled and whose buttons report true or false to a
 * PermissionCallback. show offers Vault or Gallery for photos. Gallery creates the DCIM folder and
 * hands it to the listener. Vault hands the cache folder to the listener, then imports each copied
 * file into the Photos album of the database.
 */
package utils;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Environment;
import android.os.Process;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;

import ws.teltaza.R;
import ws.teltaza.db.ClockDatabase;
import ws.teltaza.importTask.ImportTaskViewModel;

/**
 * Permission checks for the screens that ask for them, and the choice of where a photo is copied.
 */
public final class PermissionDialogs {

    private PermissionDialogs() {
    }

    /** The user let this app read usage stats, which the app-lock detector needs. */
    public static boolean hasUsageAccess(Context context) {
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        // checkOpNoThrow returns a mode instead of throwing; only MODE_ALLOWED counts, so
        // MODE_DEFAULT and MODE_IGNORED both give false.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /** The user's answer to a dialog: true for yes. */
    public interface PermissionCallback {
        void onConfirm(boolean confirmed);
    }

    /** Asks for write access to the SD card, where the files moved into the vault stay behind. */
    public static void showSdCardPermissionDialog(Activity activity, PermissionCallback callback, boolean unused) {
        ask(activity, R.string.descr_select_sdcard, R.string.grant, R.string.skip, callback);
    }

    /** Asks whether to leave the files on the SD card. */
    public static void showSkipConfirmDialog(Activity activity, PermissionCallback callback) {
        ask(activity, R.string.descr_skip_sdcard, R.string.skip, R.string.cancel, callback);
    }

    /** Tells that the files left on the SD card are to be deleted by hand. */
    public static void showManualDeleteDialog(Activity activity, PermissionCallback callback) {
        ask(activity, R.string.descr_delete_files_manually, android.R.string.ok, 0, callback);
    }

    private static void ask(Activity activity, int message, int yes, int no, PermissionCallback callback) {
        // The dialog cannot be cancelled, so Back and taps outside do not dismiss it; the callback
        // gets its answer only from a button.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
                .setPositiveButton(yes, (d, w) -> callback.onConfirm(true));
        // A "no" of 0 leaves out the negative button, as in the manual-delete dialog, which then
        // shows only OK.
        if (no != 0) builder.setNegativeButton(no, (d, w) -> callback.onConfirm(false));
        builder.show();
    }

    /** Receives the folder that a photo is to be copied into. */
    public interface ShareListener {
        void onCopyToFolder(String path);

        void onSaveToFolder(String path);
    }

    /**
     * Asks where the files at paths go. Vault: the listener copies them into the cache, from where
     * they move into the vault's Photos album. Gallery: the listener copies them into
     * DCIM/IntruderSelfie. The other arguments, false and null from the only caller, change nothing.
     */
    public static void show(Activity activity, ArrayList<String> paths, boolean unused1, ShareListener listener,
                            Object unused2, boolean unused3, boolean unused4) {
        String[] choices = {activity.getString(R.string.vault), activity.getString(R.string.gallery)};
        new AlertDialog.Builder(activity).setItems(choices, (dialog, which) -> {
            // Index 1 is the second choice, Gallery; index 0, Vault, runs the rest of the lambda.
            if (which == 1) {
                File gallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "IntruderSelfie");
                // The folder is created when missing; an existing one is reused.
                gallery.mkdirs();
                listener.onSaveToFolder(gallery.getPath());
                return;
            }
            File cache = activity.getCacheDir();
            // The copies are looked for right after this call returns, so only files already in
            // the cache by then are imported.
            listener.onCopyToFolder(cache.getPath());
            // The album id is resolved once, from the Photos folder's localized name and the
            // current time, and used for every file below.
            long folderId = ClockDatabase.getDao(false).getOrCreateFolder(activity.getString(R.string.default_folder_photos_name), System.currentTimeMillis()).id;
            for (String path : paths) {
                File copy = new File(cache, new File(path).getName());
                // A copy is found by the source file's name alone, so /a/x.jpg is looked for as
                // cache/x.jpg; a path whose copy is missing is skipped.
                if (copy.exists()) ImportTaskViewModel.importFile(copy.getPath(), copy.getName(), folderId, false);
            }
        }).show();
    }
}
