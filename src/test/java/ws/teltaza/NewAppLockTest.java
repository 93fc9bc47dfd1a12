/*
 * Tests how installed and removed packages reach the app lock. setUp sets the instaLock and
 * startApplock preferences, locks a chat package, clears any lock left on the game package,
 * installs that package in the shadow package manager and creates CurrentAppDetectServ. Each test
 * sends a package broadcast, and for installs drives NewAppServ and then LockNewAct or the overlay
 * dialog. It then checks AppLockStore and the detector's static lockedPackages. The detector is
 * destroyed after each test.
 */
package ws.teltaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import bellatro.lockapps.NLService;

import com.services.CurrentAppDetectServ;
import com.services.NewAppServ;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import data.AppLockStore;

@RunWith(RobolectricTestRunner.class)
public class NewAppLockTest {

    private static final String GAME = "com.example.game";
    private Application app;
    private SharedPreferences prefs;
    private CurrentAppDetectServ detector;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the values are stored before the detector and screens
        // below read them.
        prefs.edit().putBoolean("instaLock", true).putBoolean("startApplock", true).commit();
        AppLockStore.getInstance(app).setLockState("com.example.chat", 1);
        AppLockStore.getInstance(app).removeLockedPackage(GAME); // the store outlives a test
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = GAME;
        // Installs GAME in the shadow package manager so the package is known when its broadcasts
        // are handled.
        shadowOf(app.getPackageManager()).installPackage(info);
        // Only create is run on the detector; that is enough for broadcast's package intents to
        // reach it.
        detector = Robolectric.buildService(CurrentAppDetectServ.class).create().get();
    }

    @After
    public void tearDown() {
        // Ends this test's detector before setUp creates the next one.
        detector.onDestroy();
    }

    /** The system's broadcast for the package, heard by the running detector's PackageAppRec; returns NewAppServ's start. */
    private Intent broadcast(String action) {
        // The data URI carries the package name in the "package:" form that package broadcasts
        // use.
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + GAME)));
        // Idling the main looper delivers the broadcast before the started service is read;
        // getNextStartedService gives null if nothing started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void lockNewAppsSwitchAndTheRunningDetectorHearTheInstall() {
        // With instaLock removed, the click on the switch is what turns locking of new apps on.
        prefs.edit().remove("instaLock").commit();
        Robolectric.buildActivity(ApplistAct.class).setup().get().findViewById(R.id.switch_insta_lock).performClick();
        // Clears any services the activity started, so the next started service is the one the
        // broadcast caused.
        shadowOf(app).clearStartedServices();
        assertEquals(NewAppServ.class.getName(), broadcast(Intent.ACTION_PACKAGE_ADDED).getComponent().getClassName());
    }

    @Test
    public void newAppLockedFromThePromptAndTheDetectorReloads() {
        // Without overlay permission the prompt arrives as a started LockNewAct, unlike the dialog
        // in the overlay test.
        ShadowSettings.setCanDrawOverlays(false);
        Intent service = broadcast(Intent.ACTION_PACKAGE_ADDED);
        assertEquals(NewAppServ.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(NewAppServ.class, service).create().startCommand(0, 1);
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(GAME, prompt.getStringExtra("packName"));
        LockNewAct act = Robolectric.buildActivity(LockNewAct.class, prompt).setup().get();
        // Before the lock button is pressed, the detector's list does not hold GAME.
        assertFalse(CurrentAppDetectServ.lockedPackages.contains(GAME));

        act.findViewById(R.id.rlLock).performClick();
        // Idles so work queued by the click runs before both the store and the detector's list are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppLockStore.getInstance(app).getLockedApps().contains(GAME));
        assertTrue(CurrentAppDetectServ.lockedPackages.contains(GAME));
        assertTrue(act.isFinishing());
    }

    @Test
    public void overlayPromptLocksTheNewAppAndItsNotifications() {
        ShadowSettings.setCanDrawOverlays(true);
        // The notification listener is created before GAME is locked, so it exists when the lock
        // is applied.
        NLService shade = Robolectric.buildService(NLService.class).create().get();
        Intent service = broadcast(Intent.ACTION_PACKAGE_ADDED);
        Robolectric.buildService(NewAppServ.class, service).create().startCommand(0, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.rlLock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CurrentAppDetectServ.lockedPackages.contains(GAME));
        shadowOf(shade).addActiveNotification(GAME, 1, new NotificationCompat.Builder(app, "game").setSmallIcon(R.drawable.lock).build());
        // The post is delivered by hand after the shadow records it; because GAME is now locked,
        // its notification is removed from the active set.
        shade.onNotificationPosted(shade.getActiveNotifications()[0]);
        assertEquals(0, shade.getActiveNotifications().length);
    }

    @Test
    public void uninstalledAppLeavesTheLockWhenInstaLockIsOff() {
        // With instaLock off, a real removal of a locked package clears its lock.
        prefs.edit().putBoolean("instaLock", false).commit();
        AppLockStore.getInstance(app).setLockState(GAME, 1);
        // an update of the app first removes it, with EXTRA_REPLACING
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + GAME)).putExtra(Intent.EXTRA_REPLACING, true));
        shadowOf(Looper.getMainLooper()).idle();
        // A removal flagged as replacing leaves the lock in place.
        assertTrue(AppLockStore.getInstance(app).getLockedApps().contains(GAME));
        // A plain removal, without EXTRA_REPLACING, drops GAME from both the store and the
        // detector's list.
        broadcast(Intent.ACTION_PACKAGE_REMOVED);
        assertFalse(AppLockStore.getInstance(app).getLockedApps().contains(GAME));
        assertFalse(CurrentAppDetectServ.lockedPackages.contains(GAME));
    }
}
