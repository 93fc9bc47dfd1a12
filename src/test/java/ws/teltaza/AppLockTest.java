/*
 * Robolectric tests of the app lock, from detection to unlock. setUp stores the passcode 1234 and
 * marks CHAT as locked. A usage event then puts CHAT in front, and CurrentAppDetectServ opens a
 * lock: the FPHelperAct and LockService overlay when drawing over apps is allowed, LockAct
 * otherwise. The helpers press keypad digits by their textView ids and draw patterns with touch
 * events. The tests then read the shared preferences, LockedItemStore and AppLockStore to see what
 * unlocks, wrong tries, settings, themes, the app list and intruder photos left behind.
 */
package ws.teltaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.andrognito.patternlockview.PatternLockView;
import com.ixranix.PackageAppRec;
import com.services.AccessServ;
import com.services.CurrentAppDetectServ;
import com.services.LockService;
import com.services.PreviewSelfieServ;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import data.AppLockStore;
import storage.LockedItemStore;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    /**
     * This package is never installed; the tests give it only a lock entry and a usage event.
     */
    private static final String CHAT = "com.example.chat";
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes before it returns, so the passcode is stored before any service or
        // activity reads it.
        prefs.edit().putString("passcode", "1234").commit();
        // State 1 locks CHAT; the app list tests set it back to 0 so they start with nothing
        // locked.
        AppLockStore.getInstance(app).setLockState(CHAT, 1);
    }

    /** Starts the detector with CHAT in front and returns the lock screen it opens. */
    private Intent detectLockedAppInFront() throws InterruptedException {
        // A MOVE_TO_FOREGROUND event stamped now is what marks CHAT as the app in front.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(CHAT, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        CurrentAppDetectServ detector = Robolectric.buildService(CurrentAppDetectServ.class).create().get();
        Intent lock = null;
        // The loop sleeps without idling the main looper. It polls for up to about 10 s, in 200
        // rounds of 50 ms, for the first activity the detector starts.
        for (int i = 0; i < 200 && lock == null; i++) {
            Thread.sleep(50);
            lock = shadowOf(app).getNextStartedActivity();
        }
        // Stops the detector before its lock intent is handed back.
        detector.onDestroy();
        assertNotNull(lock);
        return lock;
    }

    private static void type(View root, String digits) {
        for (char c : digits.toCharArray()) {
            // Each digit is pressed through the view id named textView plus that digit, looked up
            // by name, so any theme layout with those ids works. For example, "1234" clicks
            // textView1 through textView4.
            root.findViewById(root.getResources().getIdentifier("textView" + c, "id", "ws.teltaza")).performClick();
        }
    }

    @Test
    public void detectorShowsOverlayLockAndRightPinUnlocks() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Intent helper = detectLockedAppInFront();
        // With overlays allowed, the detector first opens FPHelperAct, which then starts
        // LockService.
        assertEquals(FPHelperAct.class.getName(), helper.getComponent().getClassName());
        Robolectric.buildActivity(FPHelperAct.class, helper).setup();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LockService.class.getName(), service.getComponent().getClassName());
        // startCommand(0, 1) delivers the start with no flags and start id 1. Idling afterwards
        // lets the service show its dialog.
        Robolectric.buildService(LockService.class, service).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog lockDialog = ShadowDialog.getLatestDialog();
        assertTrue(lockDialog.isShowing());
        // lockedPackages holds CHAT while it is locked. The right PIN removes it and closes the
        // dialog.
        assertTrue(CurrentAppDetectServ.lockedPackages.contains(CHAT));

        type(lockDialog.getWindow().getDecorView(), "1234");
        assertFalse(CurrentAppDetectServ.lockedPackages.contains(CHAT));
        assertFalse(lockDialog.isShowing());
    }

    @Test
    public void lockActivityWhenOverlaysAreNotAllowedAndWrongPinsTakeASelfie() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        // tryCount is the number of wrong entries before a selfie is taken: five here, matching
        // the loop, and one in the intruder alert test.
        prefs.edit().putInt("tryCount", 5).commit();
        Camera.CameraInfo front = new Camera.CameraInfo();
        // Two cameras are registered, and the check below expects id 1 to be the one opened.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        Intent lock = detectLockedAppInFront();
        assertEquals(LockAct.class.getName(), lock.getComponent().getClassName());
        LockAct act = Robolectric.buildActivity(LockAct.class, lock).setup().get();

        for (int i = 0; i < 5; i++) {
            type(act.getWindow().getDecorView(), "99999");
            // "99999" is a wrong code. The 1.1 s idle after each entry lets the lock screen's
            // delayed handling of a miss run before the next try.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
        assertNotNull(act.camera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // Reports a successful autofocus on the opened camera, after which the picture is taken
        // and saved.
        shadowOf(act.camera).invokeAutoFocusCallback(true, act.camera);
        long rows = 0;
        // The selfie row is written off the main thread, so the table is polled for up to about 10
        // s.
        for (int i = 0; i < 200 && rows == 0; i++) {
            Thread.sleep(50);
            rows = DatabaseUtils.queryNumEntries(LockedItemStore.getInstance(app).getReadableDatabase(), "selfies");
        }
        assertEquals(1, rows);
        // showSelfie and appPackage record a pending intruder alert for CHAT, which the alert test
        // later shows.
        assertTrue(prefs.getBoolean("showSelfie", false));
        assertEquals(CHAT, prefs.getString("appPackage", null));
    }

    @Test
    public void overlayLockWithTheKeypadSoundOffPlaysNoTap() throws Exception {
        prefs.edit().putBoolean("sound_flag", false).commit();
        // Started with no packageName extra; only the keypad sound is under test here.
        LockService lock = Robolectric.buildService(LockService.class, new Intent(app, LockService.class)).create().startCommand(0, 1).get();
        // soundPool is private, so it is read through reflection.
        Field pool = LockService.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        SoundPool sounds = (SoundPool) pool.get(lock);
        // Marking tap7 as loaded means any play of it would be recorded, so the check below passes
        // only when no play is made.
        shadowOf(sounds).notifyResourceLoaded(R.raw.tap7, true);
        type(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "1");
        assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.tap7));
    }

    @Test
    public void savedThemeThatNoLongerExistsFallsBackToThePolygonTheme() {
        // OR-ing 0xffff into the layout's id keeps its resource type but gives an id that no
        // layout has.
        int stale = R.layout.lock_themepolygon | 0xffff;
        prefs.edit().putInt("layoutId", stale).putString("themeName", "lock_themegone").commit();
        // The package-replaced broadcast resets a stale saved layout to the polygon theme.
        new PackageAppRec().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED, Uri.parse("package:ws.teltaza")));
        assertEquals(R.layout.lock_themepolygon, prefs.getInt("layoutId", 0));

        // an id that no longer inflates, and a layout that inflates but has no keypad
        for (int layout : new int[] {stale, R.layout.custom_forgraund_notification}) {
            prefs.edit().putInt("layoutId", layout).putString("themeName", "lock_themegone").commit();
            // The stale theme is saved again for each case, so each start has to make LockService
            // fall back on its own.
            Robolectric.buildService(LockService.class, new Intent(app, LockService.class).putExtra("packageName", CHAT)).create().startCommand(0, 1);
            Dialog lockDialog = ShadowDialog.getLatestDialog();
            type(lockDialog.getWindow().getDecorView(), "1234");
            // The right PIN still unlocks on the fallback keypad, and the polygon layout is saved
            // back to layoutId.
            assertFalse(lockDialog.isShowing());
            assertEquals(R.layout.lock_themepolygon, prefs.getInt("layoutId", 0));
        }
    }

    /** Draws the dots (row * 3 + column, e.g. "0124") on a 300 x 300 pattern view. */
    private static void draw(PatternLockView view, String dots) {
        // The 300 x 300 layout gives each dot a 100 px cell; the view needs a size before it
        // accepts touches.
        view.layout(0, 0, 300, 300);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length(); i++) {
            int dot = dots.charAt(i) - '0';
            // The first event goes down and the rest move, each at its dot's cell centre. For
            // example, dot 5 is column 2, row 1, so it is touched at x 250, y 150.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, dot % 3 * 100 + 50, dot / 3 * 100 + 50, 0));
        }
        // All events share one timestamp, and the lift at the centre ends the pattern.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 150, 150, 0));
    }

    @Test
    public void patternSetInSettingsUnlocksTheLockActivity() throws Exception {
        // The screen first takes the current passcode, then the pattern option.
        ManageSpAct manage = Robolectric.buildActivity(ManageSpAct.class, new Intent(app, ManageSpAct.class)
                .putExtra("CHANGE", true).putExtra("FromChangeWay", true)).setup().get();
        ((TextView) manage.findViewById(R.id.manage_passcode)).setText("1234");
        manage.findViewById(R.id.manage_ok).performClick();
        manage.findViewById(R.id.manage_pattern).performClick();
        PatternLockView setter = manage.findViewById(R.id.manage_pattern_view);
        draw(setter, "0124");
        // The confirming pattern differs, so the setter stays open. The next two matching draws
        // set the pattern and close the screen.
        draw(setter, "0125");
        assertFalse(manage.isFinishing());
        draw(setter, "0124");
        draw(setter, "0124");
        assertTrue(manage.isFinishing());
        // Setting a pattern leaves the stored passcode as it was.
        assertEquals("1234", prefs.getString("passcode", null));

        ShadowSettings.setCanDrawOverlays(false);
        LockAct act = Robolectric.buildActivity(LockAct.class, detectLockedAppInFront()).setup().get();
        act.findViewById(R.id.btnPattern).performClick();
        // The pattern button opens a dialog whose pattern view accepts the pattern just set.
        draw(ShadowDialog.getLatestDialog().findViewById(R.id.pattern_lockview), "0124");
        assertFalse(CurrentAppDetectServ.lockedPackages.contains(CHAT));
        assertTrue(act.isFinishing());
    }

    @Test
    @Config(instrumentedPackages = "com.services") // a sandbox of its own: the classes load afresh, as in a process the system starts for AccessServ
    public void accessibilityLockUnlocksWithThePinWhereTheDetectorNeverRan() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        // onServiceConnected is protected, so reflection calls it, as the system does once the
        // service connects.
        AccessServ access = Robolectric.buildService(AccessServ.class).create().get();
        Method connected = AccessServ.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(access);
        AccessibilityEvent opened = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        opened.setPackageName(CHAT);
        // A window-state change for CHAT is enough to start LockAct here, with no detector
        // running.
        access.onAccessibilityEvent(opened);
        LockAct act = Robolectric.buildActivity(LockAct.class, shadowOf(app).getNextStartedActivity()).setup().get();
        type(act.getWindow().getDecorView(), "1234");
        assertTrue(act.isFinishing());
    }

    @Test
    public void appListLocksAndUnlocksAnAppAndStartsAndStopsTheDetector() {
        // Unlocks CHAT, which is not in the launcher list, so one app is listed and nothing starts
        // locked.
        AppLockStore.getInstance(app).setLockState(CHAT, 0);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.mail";
        info.activityInfo.name = "com.example.mail.Main";
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "com.example.mail";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
        ApplistAct act = Robolectric.buildActivity(ApplistAct.class).setup().get();
        RecyclerView list = act.findViewById(R.id.recycler_view);
        // Row 0 is the lock-all row, as the next test shows, so two rows mean the one app has
        // loaded. Each round sleeps and idles the main looper, up to 200 rounds.
        for (int i = 0; i < 200 && act.adapter.getItemCount() < 2; i++) {
            SystemClock.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // measure(0, 0) passes an unspecified spec. The layout then sizes the list so its rows
        // bind and findViewHolderForAdapterPosition can find them.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(AppLockStore.getInstance(app).getLockedApps().contains("com.example.mail"));
        // Clears earlier starts, so the next check sees only the start that onPause makes.
        shadowOf(app).clearStartedServices();
        act.onPause();
        // With an app locked, onPause starts the detector. Once nothing is locked, it stops the
        // detector and stores startApplock as false.
        assertEquals(new ComponentName(app, CurrentAppDetectServ.class), shadowOf(app).getNextStartedService().getComponent());

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(AppLockStore.getInstance(app).getLockedApps().isEmpty());
        act.onPause();
        assertEquals(new ComponentName(app, CurrentAppDetectServ.class), shadowOf(app).getNextStoppedService().getComponent());
        // Because the default is true, this passes only when false was actually stored.
        assertFalse(prefs.getBoolean("startApplock", true));
    }

    @Test
    public void lockAllShowsAndStoresEveryAppLocked() throws Exception {
        AppLockStore.getInstance(app).setLockState(CHAT, 0);
        for (String pkg : new String[]{"com.example.mail", "com.example.maps"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            info.activityInfo.name = pkg + ".Main";
            info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = pkg;
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
        }
        ApplistAct act = Robolectric.buildActivity(ApplistAct.class).setup().get();
        RecyclerView list = act.findViewById(R.id.recycler_view);
        // Three rows: the lock-all row and the two apps.
        VaultTest.waitFor(() -> act.adapter.getItemCount() == 3);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(2, AppLockStore.getInstance(app).getLockedApps().size());
        // Laid out again so the rows rebind with their new lock state.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        for (int row = 1; row <= 2; row++) {
            View icon = list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.applist_item_image);
            // Each app row's icon background must come from the lock drawable.
            assertEquals(R.drawable.lock, shadowOf(icon.getBackground()).getCreatedFromResId());
        }
        // A second click on the lock-all row unlocks everything.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(AppLockStore.getInstance(app).getLockedApps().isEmpty());
    }

    @Test
    public void chosenThemeIsWhatTheLockScreenInflates() throws Exception {
        LockThemeAct picker = Robolectric.buildActivity(LockThemeAct.class, new Intent(app, LockThemeAct.class).putExtra("fromLock", true)).setup().get();
        int bubble = -1;
        // Finds the theme whose thumbnail is the bubble one; its index is used as the grid
        // position below.
        for (int i = 0; i < picker.themes.size(); i++) {
            if (picker.themes.get(i).path.endsWith("c_bubble_thumb.png")) bubble = i;
        }
        RecyclerView grid = picker.findViewById(R.id.recycler_view);
        grid.measure(0, 0);
        // The tall layout binds every theme row, so the bubble's position has a holder.
        grid.layout(0, 0, 1000, 4000);
        grid.findViewHolderForAdapterPosition(bubble).itemView.performClick();
        assertTrue(picker.isFinishing());

        ShadowSettings.setCanDrawOverlays(false);
        LockAct act = Robolectric.buildActivity(LockAct.class, detectLockedAppInFront()).setup().get();
        // LockAct inflates the theme just picked, and that layout's rll_main view is present.
        assertEquals(R.layout.lock_themebubble, act.layoutId);
        assertNotNull(act.findViewById(R.id.rll_main));
    }

    @Test
    public void afterAnUnlockTheAlertShowsTheIntrudersPhoto() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        // One wrong entry triggers the selfie here, and only camera 0 exists.
        prefs.edit().putInt("tryCount", 1).commit();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ActivityController<LockAct> lock = Robolectric.buildActivity(LockAct.class, detectLockedAppInFront()).setup();
        LockAct act = lock.get();
        type(act.getWindow().getDecorView(), "99999");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        shadowOf(act.camera).invokeAutoFocusCallback(true, act.camera);
        // Polls for up to about 10 s, idling each round, until the selfie is recorded.
        for (int i = 0; i < 200 && !prefs.getBoolean("showSelfie", false); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Keeps the photo's path to check that the file still exists after the alert.
        String photo = prefs.getString("filePath", null);
        // the user allowed drawing over apps from the lock screen's prompt, then unlocks
        ShadowSettings.setCanDrawOverlays(true);
        type(act.getWindow().getDecorView(), "1234");
        lock.destroy();

        Intent started;
        // Skips the other started services until it reaches PreviewSelfieServ.
        do started = shadowOf(app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(PreviewSelfieServ.class.getName()));
        Robolectric.buildService(PreviewSelfieServ.class, started).create().startCommand(0, 1);
        // The 600 ms idle lets the service's delayed alert appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        ImageView selfie = alert.findViewById(R.id.iv_selfie);
        // The photo loads into iv_selfie asynchronously, so it is polled while the looper is
        // idled.
        for (int i = 0; i < 200 && selfie.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(selfie.getDrawable());
        assertTrue(new File(photo).exists());
        // Because the default is true, this passes only if the alert stored showSelfie as false.
        assertFalse(prefs.getBoolean("showSelfie", true));
    }

    @Test
    public void intruderPhotosListTheSelfiesAndDeletingOneRemovesItsFileAndRow() throws Exception {
        // Both photo files live in the app's selfieVault directory; only the newer one is deleted
        // below.
        File older = new File(app.getFilesDir(), "selfieVault/older.jpg");
        File newer = new File(app.getFilesDir(), "selfieVault/newer.jpg");
        older.getParentFile().mkdirs();
        older.createNewFile();
        newer.createNewFile();
        LockedItemStore store = LockedItemStore.getInstance(app);
        store.setListener(null);
        store.insertSelfie(older.getPath(), "2024-01-01 10_00_00", "Chat");
        // The second selfie has the later time and belongs to the Mail app.
        store.insertSelfie(newer.getPath(), "2024-01-02 10_00_00", "Mail");
        // The count is read from the store, so any rows it already holds are allowed for.
        int rows = store.getItems().size();

        SnooperAct list = Robolectric.buildActivity(SnooperAct.class).setup().get();
        RecyclerView recycler = list.findViewById(R.id.recyclerview);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        assertEquals(rows, recycler.getAdapter().getItemCount());
        View first = recycler.findViewHolderForAdapterPosition(0).itemView;
        // The newest selfie is listed first.
        assertEquals("Mail", ((TextView) first.findViewById(R.id.tv_app)).getText().toString());

        first.performClick();
        IntruderPhotoAct photo = Robolectric.buildActivity(IntruderPhotoAct.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Opens the delete menu item and confirms it with the dialog's positive button.
        shadowOf(photo).clickMenuItem(R.id.action_delete);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(newer.exists());
        assertTrue(older.exists());
        assertEquals(rows - 1, store.getItems().size());
        // The open list drops the row too, not just the store.
        assertEquals(rows - 1, recycler.getAdapter().getItemCount());
        for (model.ThemeItem.Entry e : store.getItems()) assertFalse(e.path.equals(newer.getPath()));
        // The photo screen closes after the delete.
        assertTrue(photo.isFinishing());
    }
}
