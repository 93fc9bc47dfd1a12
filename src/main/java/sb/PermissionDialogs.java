package sb;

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
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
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
            if (which == 1) {
                File gallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "IntruderSelfie");
                gallery.mkdirs();
                listener.onSaveToFolder(gallery.getPath());
                return;
            }
            File cache = activity.getCacheDir();
            listener.onCopyToFolder(cache.getPath());
            long folderId = ClockDatabase.getDao(false).getOrCreateFolder(activity.getString(R.string.default_folder_photos_name), System.currentTimeMillis()).id;
            for (String path : paths) {
                File copy = new File(cache, new File(path).getName());
                if (copy.exists()) ImportTaskViewModel.importFile(copy.getPath(), copy.getName(), folderId, false);
            }
        }).show();
    }
}
