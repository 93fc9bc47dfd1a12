/*
 * Hides notifications from packages the user has locked and replaces them with one summary
 * notification. onNotificationPosted runs a series of checks, cancels the original notification
 * from a locked package, appends it to pendingNotifications and posts a summary under id 6545. The
 * summary's custom view shows up to four app icons and the pending count. Tapping it sends the
 * "NOTIFICATION_LOCK" broadcast, which lockReceiver answers by showing the lock screen and
 * collapsing the status bar. The locked set is loaded in onCreate and refilled whenever a local
 * "update_notification_list" broadcast arrives.
 */
package bellatro.lockapps;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.solvefen.PendingIntentFlags;

import store.LockedAppsStore;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;

import org.joda.time.DateTime;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import utils.AppLockUtil;

import ws.teltaza.R;
import ws.teltaza.DeviceUtil;

public class NLService extends NotificationListenerService {

    /**
     * Package names whose notifications are intercepted. onCreate replaces the whole set object,
     * while listReceiver clears and refills whichever set is current.
     */
    public static HashSet<String> lockedPackages = new HashSet<String>();
    /**
     * Epoch milliseconds. While this moment is in the future, onNotificationPosted lets every
     * notification through. The default of 0 is in the past, so interception is on.
     */
    public static long tempDisabledUntil;
    public static NLService instance;
    /**
     * Every intercepted notification, appended in buildLockNotification and never removed here.
     * Its size is the count shown in the summary, and clearLockNotification reads it to rebuild
     * shownPackages.
     */
    public static ArrayList<StatusBarNotification> pendingNotifications = new ArrayList<>();
    Notification lockNotification;
    public RemoteViews remoteViews;
    public NotificationManager notificationManager;
    /**
     * Packages whose icons are drawn in the summary. Being a HashSet, each app appears once and
     * icons follow the set's iteration order, not arrival order.
     */
    HashSet<String> shownPackages = new HashSet<>();
    IntentFilter lockFilter = new IntentFilter("NOTIFICATION_LOCK");
    public SharedPreferences prefs;
    /**
     * Refills the existing static set in place rather than assigning a new one, so other holders
     * of the same set reference see the change.
     */
    private final BroadcastReceiver listReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent != null)
                if (intent.getAction() != null) {
                    if (intent.getAction().equals("update_notification_list")) {
                        HashSet<String> list = LockedAppsStore.getInstance(context).getLockedPackages();
                        lockedPackages.clear();
                        lockedPackages.addAll(list);
                    }
                }
        }
    };
    /**
     * Reached when the summary's btClick view is tapped, because buildLockNotification attaches a
     * "NOTIFICATION_LOCK" broadcast to it.
     */
    BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLockUtil.showLockScreen(getApplicationContext(), prefs, getPackageName(), true);
            collapseStatusBar(getApplicationContext());
        }
    };

    /**
     * Looks up StatusBarManager by reflection and invokes collapsePanels on the "statusbar" system
     * service. Any failure of the lookup or the call is printed and otherwise ignored, so callers
     * get no signal about whether the shade closed.
     */
    @SuppressLint({"PrivateApi", "WrongConstant"})
    public static void collapseStatusBar(Context context) {

        try {
            Object statusBarService = context.getSystemService("statusbar");

            try {
                Class<?> statusBarManagerClass = Class.forName("android.app.StatusBarManager");
                Method collapsePanels = statusBarManagerClass.getMethod("collapsePanels");
                collapsePanels.invoke(statusBarService);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate() {

        // Set before super.onCreate, so instance is non-null for the rest of startup.
        instance = this;
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        LocalBroadcastManager.getInstance(this).registerReceiver(listReceiver, new IntentFilter("update_notification_list"));

        // Initial load. From here on, listReceiver keeps this same set object current.
        lockedPackages = LockedAppsStore.getInstance(this).getLockedPackages();

        DeviceUtil.createNotificationChannel(notificationManager, "Notifications Safe");
        // Registered as not exported, so only broadcasts allowed to reach a non-exported receiver
        // trigger the lock screen.
        ContextCompat.registerReceiver(this, lockReceiver, lockFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        // instance is cleared first, and the unregister calls sit inside the try, so a failed
        // unregister still lets super.onDestroy run.
        try {
            instance = null;
            unregisterReceiver(lockReceiver);
             LocalBroadcastManager.getInstance(this).unregisterReceiver(listReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }


    /**
     * Cancels the summary but rebuilds shownPackages from every notification intercepted so far.
     * The next summary therefore still shows those apps' icons. pendingNotifications is left as
     * is, so the count keeps growing.
     */
    public void clearLockNotification() {

        shownPackages.clear();

        try {

            for (StatusBarNotification notification : pendingNotifications) {
                shownPackages.add(notification.getPackageName());
            }

            notificationManager.cancel(6545);

        } catch (Exception e) {
        }

    }

    /**
     * Side effects: adds the package to shownPackages, appends the notification to
     * pendingNotifications, and replaces remoteViews and lockNotification. Example: three
     * intercepted posts from two apps leave shownPackages with 2 entries and pendingNotifications
     * with 3, so tvCount shows "3".
     */
    public Notification buildLockNotification(StatusBarNotification statusBarNotification) {

        // New views for each post: a RemoteViews keeps every action set on it, so one reused for
        // every post grew until the notification could no longer be posted.
        remoteViews = new RemoteViews(getPackageName(), R.layout.layout_notification_lock_content);

        String packageName = statusBarNotification.getPackageName();

        // The icons are drawn into the new views each time.
        shownPackages.add(packageName);

        int index = 0;

        // With six packages, the first four in set order fill img1 to img4, and the loop stops
        // when index reaches 4. A package whose icon is null still uses up its slot, leaving that
        // image view unchanged.
        for (String pack : shownPackages) {

            // Indices 0 to 3 pass this check, one for each of img1 to img4.
            if (index > 3) break;

            Bitmap icon = getAppIcon(pack);

            if (icon != null)
                remoteViews.setImageViewBitmap(index == 0 ? R.id.img1 : index == 1 ? R.id.img2 : index == 2 ? R.id.img3 : R.id.img4, icon);

            index++;
        }

        pendingNotifications.add(statusBarNotification);

        remoteViews.setTextViewText(R.id.tvCount, String.valueOf(pendingNotifications.size()));
        // The same request code and intent are used on every build, so each summary shares one
        // broadcast PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(NLService.this, 0, new Intent("NOTIFICATION_LOCK"), PendingIntentFlags.immutableFlags(0));
        remoteViews.setOnClickPendingIntent(R.id.btClick, pendingIntent);

        // Built again around the new remoteViews.
        lockNotification = new NotificationCompat.Builder(this, "7485"
            )
                    .setTicker(getString(R.string.vault))
                    .setContentTitle(getString(R.string.new_notification_received))
                    .setContentText(getString(R.string.vault))
                    .setCustomContentView(remoteViews)

                    .setSmallIcon(R.drawable.ic_notifications_off_black_24dp)
                    .build();


        return lockNotification;

    }


    /**
     * Draws the app's Drawable at its intrinsic size into an ARGB_8888 bitmap. Any failure returns
     * null: an unknown package, or a drawable with no intrinsic size (-1), which makes
     * createBitmap throw.
     */
    public Bitmap getAppIcon(String packageName) {

        try {

            Drawable icon = getPackageManager().getApplicationIcon(packageName);

            Bitmap bitmap = null;
            bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

            icon.draw(canvas);

            return bitmap;

        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Checks run in order. Non-clearable notifications pass through, as do all notifications
     * during a timed or preference-based disable. This app's own notifications pass, so the
     * summary is never intercepted. Only locked packages are cancelled and counted.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification) {

        try {

            if (statusBarNotification != null) {

                if (statusBarNotification.isClearable()) {

                    if ((new DateTime(tempDisabledUntil)).isAfterNow())
                        return;

                    if (prefs.getBoolean("tempDisabled", false) || prefs.getBoolean("isQuickUnlocked", false))
                        return;

                    if (statusBarNotification.getPackageName().equals(getPackageName()))
                        return;

                    if (lockedPackages.contains(statusBarNotification.getPackageName())) {

                        cancelNotification(statusBarNotification.getKey());

                        // Only the id is compared, not the package. Example: an app posts id 12
                        // twice within 300 ms; the second copy is cancelled but not added to the
                        // count.
                        if (lastNotificationId == statusBarNotification.getId())
                            return;

                        lastNotificationId = statusBarNotification.getId();
                        // Dropping pending callbacks restarts the 500 ms window, so
                        // lastNotificationId resets 500 ms after the most recent accepted post.
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(resetRunnable, 500);
                        Notification notification = buildLockNotification(statusBarNotification);

                        // Reusing id 6545 replaces the previous summary in place instead of
                        // stacking new ones.
                        notificationManager.notify(6545, notification);

                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * -1 means no recent id. resetRunnable returns it here.
     */
    int lastNotificationId = -1;
    /**
     * Created while the service is constructed, so it uses the main thread's looper, the same
     * thread that runs onNotificationPosted.
     */
    Handler handler = new Handler();
    Runnable resetRunnable = () -> resetLastNotificationId();

    /**
     * Removing an original notification does not change pendingNotifications or the summary.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification statusBarNotification) {

    }

    private void resetLastNotificationId() {
        lastNotificationId = -1;
    }

}
