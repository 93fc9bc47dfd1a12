package sb;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

/**
 * Permission checks for the screens that ask for them.
 */
public final class PermissionDialogs {

    private PermissionDialogs() {
    }

    /** The user let this app read usage stats, which the app-lock detector needs. */
    public static boolean hasUsageAccess(Context context) {
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }
}
