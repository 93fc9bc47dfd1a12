package bellatro.lockapps;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

public final class DUtils {

    private DUtils() {
    }

    /** A modal dialog that shows only a spinner while something loads; the caller shows and dismisses it. */
    public static Dialog createLoadingDialog(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(new ProgressBar(activity));
        dialog.setCancelable(false);
        return dialog;
    }
}
