/*
 * Creates notification channels, doing nothing below Android 8.0, where channels do not exist.
 */
package ws.teltaza;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Device-level helpers.
 */
public final class DeviceUtil {

    private DeviceUtil() {
    }

    /**
     * Creates the notification channel of the given name: "App lock Service" is channel "65854"
     * (the app-lock detector), "Notifications Safe" is "7485" (the notification lock).
     */
    public static void createNotificationChannel(NotificationManager manager, String name) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Only the exact name "Notifications Safe" selects "7485"; every other name gets "65854".
        String id = name.equals("Notifications Safe") ? "7485" : "65854";
        // IMPORTANCE_MIN makes these notifications silent and keeps them out of the status bar.
        manager.createNotificationChannel(new NotificationChannel(id, name, NotificationManager.IMPORTANCE_MIN));
    }

    /** Creates channel "7174" of the browser's downloads. */
    public static void createNotificationChannel(Context context, NotificationManager manager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Low importance shows the download notifications without sound; the channel's name comes
        // from the app's browser string.
        manager.createNotificationChannel(new NotificationChannel("7174", context.getString(R.string.browser), NotificationManager.IMPORTANCE_LOW));
    }
}
