/*
 * Decides how the lock screen is shown and checks the device abilities it depends on.
 * showLockScreen records the package to unlock in CurrentAppDetectServ, then picks FPHelperAct
 * when overlay drawing is allowed and LockAct otherwise. The caller's flags travel as intent
 * extras. The overlay and fingerprint checks depend on the running Android version: older versions
 * count overlay drawing as granted and fingerprint as absent.
 */
package utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.services.CurrentAppDetectServ;

import ws.teltaza.FPHelperAct;
import ws.teltaza.LockAct;

/**
 * Opens the lock screen over a locked app, and the permission and fingerprint checks around it.
 */
public final class AppLockUtil {

    private AppLockUtil() {
    }

    public static boolean canDrawOverlays(Context context) {
        // Below Android 6.0 the overlay permission is granted at install, so only newer versions
        // ask Settings.canDrawOverlays.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /** Opens the system screen for drawing over other apps; the result comes back as request 147. */
    public static void requestOverlayPermission(Activity activity) {
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())), 147);
    }

    public static boolean isFingerprintSupported(Context context) {
        // FingerprintManager exists only from Android 6.0; on older versions the manager stays
        // null and the check returns false.
        FingerprintManager manager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getSystemService(FingerprintManager.class) : null;
        return manager != null && manager.isHardwareDetected();
    }

    /** Starts the fingerprint helper activity alone, as the context a renewed authentication runs in. */
    public static void prepareFingerprint(Context context) {
        context.startActivity(new Intent(context, FPHelperAct.class).putExtra("forContext", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void showLockScreen(Context context, SharedPreferences prefs, String packageName, boolean fromNotification) {
        // Passes fromAccess, forContext and the last flag as false.
        showLockScreen(context, prefs, packageName, false, fromNotification, false, false);
    }

    /**
     * Shows the overlay lock (FPHelperAct, which starts LockService) when the app may draw over
     * others, else the lock activity. The lock screens unlock CurrentAppDetectServ.currentLockedApp.
     * The last flag, false from its only caller, changes nothing.
     */
    public static void showLockScreen(Context context, SharedPreferences prefs, String packageName, boolean fromAccess,
                                      boolean fromNotification, boolean forContext, boolean unused) {
        CurrentAppDetectServ.currentLockedApp = packageName;
        // The package is written before startActivity, so it is in place when the chosen screen
        // starts. NEW_TASK lets a context that is not an activity, such as a service, start the
        // screen; NO_ANIMATION opens it without a transition.
        Intent intent = new Intent(context, canDrawOverlays(context) ? FPHelperAct.class : LockAct.class)
                .putExtra("fromAccess", fromAccess)
                .putExtra("fromNotification", fromNotification)
                .putExtra("forContext", forContext)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }
}
