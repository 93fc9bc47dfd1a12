/*
 * Holds the intent action strings the app lock's parts send each other, along with static helpers.
 * These are a screen-state check, a foreground-app lookup from usage events, HTML to styled text,
 * a bitmap sample-size calculation and the lock-enabled check. The private constructor keeps the
 * class from being instantiated.
 */
package helper;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.Html;

/**
 * The app lock's broadcast actions and the small helpers the detectors and lock screens share.
 */
public final class ActionConstants {

    /** Reload the locked-app set. */
    public static final String ACTION_RELOAD_APPS = "ws.teltaza.action.RELOAD_APPS";
    /** The "lock again immediately" setting changed. */
    public static final String ACTION_UPDATE_IMMEDIATELY = "ws.teltaza.action.UPDATE_IMMEDIATELY";
    /** Stop the detector for good. */
    public static final String ACTION_STOP_SERVICE = "ws.teltaza.action.STOP_SERVICE";
    public static final String ACTION_START_LOCK = "ws.teltaza.action.START_LOCK";
    /** Drop one package (extra "packName") from the detector's locked set. */
    public static final String ACTION_REMOVE_APP = "ws.teltaza.action.REMOVE_APP";
    public static final String ACTION_ACCESS_CONNECTED = "ws.teltaza.action.ACCESS_CONNECTED";

    private ActionConstants() {
    }

    public static boolean isScreenOn(PowerManager powerManager) {
        return powerManager.isInteractive();
    }

    /** The package of the last activity that came to the front in the past minute, or null. */
    public static String getForegroundPackage(UsageStatsManager usageStatsManager, Context context) {
        long now = System.currentTimeMillis();
        // Only the last 60 seconds of events are read, so an app that came to the front earlier
        // and stayed there gives no event and the result is null.
        UsageEvents events = usageStatsManager.queryEvents(now - 60_000, now);
        UsageEvents.Event event = new UsageEvents.Event();
        String foreground = null;
        // Events are read in time order, so the last MOVE_TO_FOREGROUND seen wins.
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            // Other event types, such as an app moving to the background, are skipped.
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                foreground = event.getPackageName();
            }
        }
        return foreground;
    }

    public static CharSequence toStyledText(String html) {
        // The overload with flags exists from API 24 (N), and older releases use the one-argument
        // form.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);
    }

    /** The largest power of two that keeps the decoded image at least the requested size. */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Doubling stops once halving again would take either side below the request. Example: a
        // 4000x3000 image and a 1000x1000 request: 2 gives 2000x1500, but 4 would give a height of
        // 750, so 2 is returned.
        while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /** The app lock is off: switched off, or disabled for a while. */
    public static boolean isLockingDisabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Locking counts as off when "startApplock" is false or "tempDisabled" is true. With
        // neither key stored, the defaults are true and false, so locking is on.
        return !prefs.getBoolean("startApplock", true) || prefs.getBoolean("tempDisabled", false);
    }
}
