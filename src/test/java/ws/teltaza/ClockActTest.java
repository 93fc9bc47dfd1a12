/*
 * Checks the passcode screen that looks like a clock: which screen the launcher opens, how the
 * first passcode is set and stored, how wrong entries are counted, and when a return to the app
 * asks for the passcode again. Every test works through `ClockAct` the way a user would. It types
 * into the passcode field, clicks OK and reads the message view that the click leaves behind. The
 * passcode is kept in `DataStore` under "passcode", so a test can seed it directly or read back
 * what the screen stored. The relock scenario needs the startup provider's process lifecycle, and
 * that starts only once per run, so its steps stay in one ordered test.
 */
package ws.teltaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import androidx.startup.InitializationProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ws.teltaza.changes.DelayLockHelper;

@RunWith(RobolectricTestRunner.class)
public class ClockActTest {

    /**
     * The click handler runs synchronously here, so the message read right after the click is the
     * screen's answer to this entry.
     */
    private static String enter(ClockAct act, String code) {
        ((EditText) act.findViewById(R.id.clock_passcode)).setText(code);
        act.findViewById(R.id.clock_ok).performClick();
        return ((TextView) act.findViewById(R.id.clock_message)).getText().toString();
    }

    @After
    public void closeDatabases() throws Exception {
        // Closes the databases that each test opened through the app, so no handle carries over
        // into the next test.
        VaultTest.closeAll();
    }

    @Test
    public void launcherIntentStartsClockAct() throws Exception {
        Activity act = Start.launch();
        assertEquals(ClockAct.class, act.getClass());
        // The activity is launched through an alias component whose class name differs from
        // `ClockAct`, so the intent names the alias while the running class is `ClockAct`.
        assertEquals("ws.teltaza.ClockActivityMain", act.getIntent().getComponent().getClassName());
        assertEquals(act.getString(R.string.set_passcode),
                ((TextView) act.findViewById(R.id.clock_message)).getText().toString());
    }

    @Test
    public void firstPasscodeIsStoredAndThenOpensTheGate() throws Exception {
        ClockAct act = Robolectric.buildActivity(ClockAct.class).setup().get();
        // A one-digit entry is not taken as a passcode: the prompt stays the same and nothing is
        // stored.
        assertEquals(act.getString(R.string.set_passcode), enter(act, "7"));
        assertNull(DataStore.getString("passcode", null));
        // A four-digit entry is stored as given and the message changes to the confirmation text.
        assertEquals(act.getString(R.string.your_app_lock_password_same_clock), enter(act, "4321"));
        assertEquals("4321", DataStore.getString("passcode", null));
        // A fresh screen now finds the stored passcode, so the same entry opens the vault instead
        // of setting a new passcode.
        act = Robolectric.buildActivity(ClockAct.class).setup().get();
        enter(act, "4321");
        MainAct home = VaultTest.openedHome(act, false);
        // The album list fills asynchronously, so this waits for all three rows before comparing
        // their order.
        VaultTest.waitFor(() -> VaultTest.shown(home, R.id.albums_list).size() == 3);
        assertEquals(List.of("Photos", "Videos", "Others"), VaultTest.shown(home, R.id.albums_list));
    }

    @Test
    public void wrongPasscodeIsRefusedAndCounted() {
        DataStore.setString("passcode", "4321");
        ClockAct act = Robolectric.buildActivity(ClockAct.class).setup().get();
        // The count in the message rises with each refusal, from 1 to 2, and the stored passcode
        // stays unchanged.
        assertEquals(act.getString(R.string.wrong_passcode, 1), enter(act, "1234"));
        assertEquals(act.getString(R.string.wrong_passcode, 2), enter(act, "0000"));
        assertEquals("4321", DataStore.getString("passcode", null));
    }

    /** Home, then back to the app after the process left the foreground. */
    private static void leaveAndReturn(ActivityController<?> screen) {
        // The one-second idle runs the main-looper tasks that were posted with a delay, so the
        // process is seen as backgrounded before the restart.
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.restart().resume();
    }

    /** The screen goes off once the delay lock's listener hears it; the delay is over. */
    private static void screenOff() throws InterruptedException {
        Intent off = new Intent(Intent.ACTION_SCREEN_OFF);
        // The screen-off receiver is registered asynchronously; sending before it exists would
        // lose the broadcast.
        VaultTest.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(off));
        RuntimeEnvironment.getApplication().sendBroadcast(off);
        // Returns only once `DelayLockHelper` reports the lock released, so the next return is
        // judged with the delay over.
        VaultTest.waitFor(() -> !DelayLockHelper.isLocked());
    }

    /** One test: the process lifecycle starts once a run (its start-up provider runs once), so later tests can't follow it. */
    @Test
    public void returningToTheVaultAsksThePasscodeUnlessTheAppLeftItselfOrTheDelayLockHolds() throws Exception {
        // As the system does at the start: the manifest's startup provider runs the process lifecycle.
        Robolectric.setupContentProvider(InitializationProvider.class, "ws.teltaza.androidx-startup");
        DataStore.setString("passcode", "4321");
        ActivityController<MainAct> home = Robolectric.buildActivity(MainAct.class).setup();
        // Drops the activities started during setup, so the next started activity read after
        // `leaveAndReturn` can only be the relock.
        shadowOf(home.get()).clearNextStartedActivities();
        leaveAndReturn(home);
        // Builds the lock screen from the exact intent the home screen started, so it behaves as
        // it does when relocking.
        ActivityController<ClockAct> relock = Robolectric.buildActivity(ClockAct.class, shadowOf(home.get()).getNextStartedActivity()).setup();
        ClockAct clock = relock.get();
        assertEquals(clock.getString(R.string.wrong_passcode, 1), enter(clock, "1111"));
        // A wrong entry keeps the relock screen open; only the right passcode finishes it and
        // returns to home.
        assertFalse(clock.isFinishing());
        enter(clock, "4321");
        assertTrue(clock.isFinishing());
        // Destroys the relock screen so it doesn't stay in the lifecycle that the later returns
        // are measured against.
        relock.pause().stop().destroy();

        MyApplication.skipLock = true;
        leaveAndReturn(home);
        assertNull(shadowOf(home.get()).getNextStartedActivity());
        // `skipLock` covers a single return: it skips one relock and is reset to false after that.
        assertFalse(MyApplication.skipLock);

        // A Pro user's delay lock, on from before a restart, holds until the screen goes off,
        // and the right passcode sets it again
        Utils.setPremium(true);
        DataStore.setBoolean("isDelayLock", true);
        // Runs the application's `onCreate` again, so it reads the delay-lock setting as it would
        // after a restart.
        MyApplication.getInstance().onCreate();
        leaveAndReturn(home);
        assertNull(shadowOf(home.get()).getNextStartedActivity());
        // The first screen-off ends the delay, so the following return asks for the passcode.
        screenOff();
        leaveAndReturn(home);
        relock = Robolectric.buildActivity(ClockAct.class, shadowOf(home.get()).getNextStartedActivity()).setup();
        // The right passcode here turns the delay lock on again, which is why the next return
        // shows no lock.
        enter(relock.get(), "4321");
        relock.pause().stop().destroy();
        leaveAndReturn(home);
        assertNull(shadowOf(home.get()).getNextStartedActivity());
        // A second screen-off ends the delay again, and the return after it starts `ClockAct`.
        screenOff();
        leaveAndReturn(home);
        assertEquals(ClockAct.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
