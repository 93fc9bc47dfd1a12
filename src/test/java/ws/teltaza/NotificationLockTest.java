/*
 * Covers NLService holding back notifications from locked apps. A locked package's post is removed
 * from the shade, kept in the static pendingNotifications and followed by a notification with id
 * 6545. The NOTIFICATION_LOCK broadcast leads through LockAct and the passcode to
 * NotificationListActivity, which shows the held rows and cancels that notification. The second
 * test posts twenty notifications and compares the size of the id-6545 notification's content view
 * after the tenth and after the twentieth.
 */
package ws.teltaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.text.Html;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.RecyclerView;

import bellatro.lockapps.NLService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import data.AppLockStore;

@RunWith(RobolectricTestRunner.class)
public class NotificationLockTest {

    private static final String CHAT = "com.example.chat";

    @After
    public void tearDown() {
        NLService.pendingNotifications.clear(); // held for the process's life
    }

    @Test
    public void lockedAppsNotificationIsHeldAndShownAfterTheLockScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // The digits entered on the lock screen later must match this stored passcode.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("passcode", "1234").commit();
        AppLockStore.getInstance(app).setLockState(CHAT, 1);
        NLService service = Robolectric.buildService(NLService.class).create().get();
        Notification message = new NotificationCompat.Builder(app, "chat").setSmallIcon(R.drawable.lock)
                .setContentTitle(Html.fromHtml("<b>Ann</b>", 0)).setContentText("See you at six").build();
        shadowOf(service).addActiveNotification(CHAT, 3, message);
        service.onNotificationPosted(service.getActiveNotifications()[0]);

        // The post is gone from the active set, is held once, and a notification with id 6545 is
        // posted.
        assertEquals(0, service.getActiveNotifications().length);
        assertEquals(1, NLService.pendingNotifications.size());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(manager).getNotification(6545));

        // tapping the summary asks for the app lock first
        ShadowSettings.setCanDrawOverlays(false);
        // With overlays not allowed, the NOTIFICATION_LOCK broadcast starts LockAct flagged
        // fromNotification.
        app.sendBroadcast(new Intent("NOTIFICATION_LOCK"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(LockAct.class.getName(), lock.getComponent().getClassName());
        assertTrue(lock.getBooleanExtra("fromNotification", false));
        ActivityController<LockAct> lockScreen = Robolectric.buildActivity(LockAct.class, lock).setup();
        for (char c : "1234".toCharArray()) {
            // Each digit's key is looked up by the name "textView" plus the digit, so "1234"
            // presses textView1 through textView4.
            lockScreen.get().findViewById(app.getResources().getIdentifier("textView" + c, "id", app.getPackageName())).performClick();
        }
        // The lock screen is torn down before the next started activity is read, and that activity
        // must be NotificationListActivity.
        lockScreen.pause().stop().destroy();

        Intent list = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationListActivity.class.getName(), list.getComponent().getClassName());
        NotificationListActivity screen = Robolectric.buildActivity(NotificationListActivity.class, list).setup().get();
        // Opening the list cancels notification 6545.
        assertNull(shadowOf(manager).getNotification(6545));
        RecyclerView rows = screen.findViewById(R.id.recyclerView);
        // A manual measure and layout makes the RecyclerView bind its rows; without it
        // getChildAt(0) would be null.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        assertEquals("Ann", ((TextView) rows.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());

        // "Unlock all notifications"
        shadowOf(screen).clickMenuItem(R.id.action_setting);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the options dialog unlocks all notifications, which empties both NLService's
        // locked packages and the store.
        shadowOf(options.getListView()).performItemClick(0);
        assertTrue(NLService.lockedPackages.isEmpty());
        assertTrue(AppLockStore.getInstance(app).getLockedApps().isEmpty());
    }

    @Test
    public void heldNotificationsSummaryKeepsItsSizeAsPostsArrive() {
        Application app = RuntimeEnvironment.getApplication();
        AppLockStore.getInstance(app).setLockState(CHAT, 1);
        NLService service = Robolectric.buildService(NLService.class).create().get();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // id / 10 - 1 maps ids 10 to 19 to slot 0 and ids 20 to 29 to slot 1, so the slots end
        // with the sizes after ids 19 and 29.
        int[] sizes = new int[2];
        for (int id = 10; id < 30; id++) {
            shadowOf(service).addActiveNotification(CHAT, id, new NotificationCompat.Builder(app, "chat").setSmallIcon(R.drawable.lock).build());
            // Each earlier post is removed once held, so index 0 is the notification just added.
            service.onNotificationPosted(service.getActiveNotifications()[0]);
            Parcel parcel = Parcel.obtain();
            // The content view is written to a parcel to measure its serialized size; if the
            // content view grew with each held notification, the size after the twentieth post
            // would be larger.
            shadowOf(manager).getNotification(6545).contentView.writeToParcel(parcel, 0);
            sizes[id / 10 - 1] = parcel.dataSize(); // after the 10th and the 20th post
            parcel.recycle();
        }
        assertEquals(sizes[0], sizes[1]);
    }
}
