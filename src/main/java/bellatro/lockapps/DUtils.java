/*
 * Dialog helpers for vault screens. One builds a spinner that cannot be cancelled; the other
 * builds an album picker from the vault database's folder list.
 */
package bellatro.lockapps;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Consumer;

import java.util.ArrayList;
import java.util.List;

import ws.teltaza.R;
import ws.teltaza.db.ClockDatabase;
import ws.teltaza.db.FolderItem;

public final class DUtils {

    private DUtils() {
    }

    /** A modal dialog that shows only a spinner while something loads; the caller shows and dismisses it. */
    public static Dialog createLoadingDialog(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(new ProgressBar(activity));
        // A back press or an outside tap does not dismiss it; only the caller's dismiss does.
        dialog.setCancelable(false);
        return dialog;
    }

    /** Lists the vault's albums but excludeId; a tap hands the album's id to onPicked, and cancelling closes activity. */
    public static void showFolderPicker(Activity activity, long excludeId, Context context, Consumer<Long> onPicked) {
        List<FolderItem> folders = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (FolderItem folder : ClockDatabase.getDao(false).getFolders()) {
            // folders and names are filled together, so the picker's index which selects the
            // matching folder.
            if (folder.id != excludeId) {
                folders.add(folder);
                names.add(folder.getName());
            }
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.select_album)
                .setItems(names.toArray(new String[0]), (dialog, which) -> onPicked.accept(folders.get(which).id))
                .setOnCancelListener(dialog -> activity.finish())
                .show();
    }
}
