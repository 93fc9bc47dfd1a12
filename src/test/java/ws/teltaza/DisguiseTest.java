/*
 * Checks the disguise features. Choosing an icon switches which launcher alias is enabled. The
 * force-close and fingerprint practice screens open their dialog only on the right gesture, and
 * activating a cover sets `DataStore` flags that `LockAct` reads when it shows its cover. Gestures
 * are synthetic `MotionEvent`s dispatched straight to the views. The main looper is idled for a
 * second where a gesture's outcome depends on delayed handlers.
 */
package ws.teltaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DisguiseTest {

    private static void touch(View view, int action, float x) {
        // Builds an event with down and event times of 0, the given action, the given x, a y of 10
        // and no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
    }

    /** The launcher shows only the alias of the chosen icon, and the choice is stored. */
    @Test
    public void choosingAnIconSwitchesTheLauncherAlias() {
        ReplaceAppIcAct screen = Robolectric.setupActivity(ReplaceAppIcAct.class);
        screen.findViewById(R.id.flIcon3).performClick();

        // Only enabled aliases answer a launcher query for this package, so exactly one must
        // resolve.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(screen.getPackageName());
        List<ResolveInfo> aliases = screen.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(1, aliases.size());
        assertEquals("ws.teltaza.ClockActivityNews", aliases.get(0).activityInfo.name);
        // The chosen alias's class name is also stored under "cmpName".
        assertEquals("ws.teltaza.ClockActivityNews", DataStore.getString("cmpName", null));
    }

    /** The force-close practice from the vault's menu: a tap gives only the hint; a right-to-left swipe opens the dialog, whose Activate puts the cover on the lock screen. */
    @Test
    public void forceCloseCoverOpensOnlyBySwipeAndActivatesTheCover() {
        MainAct home = Robolectric.buildActivity(MainAct.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_fake_cover);
        // The menu item starts the practice screen for a result, and its intent is reused later to
        // deliver that result to home.
        Intent practice = shadowOf(home).getNextStartedActivityForResult().intent;
        FakeScreenTrialAct screen = Robolectric.buildActivity(FakeScreenTrialAct.class, practice).setup().get();
        View button = screen.findViewById(R.id.button1);
        // Presses at the button's last pixel on the right; the move to x = 0 below makes a
        // right-to-left swipe across its full width.
        int right = button.getWidth() - 1;
        touch(button, MotionEvent.ACTION_DOWN, right);
        touch(button, MotionEvent.ACTION_UP, right);
        // A press and release in place opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        touch(button, MotionEvent.ACTION_DOWN, right);
        touch(button, MotionEvent.ACTION_MOVE, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // Home stores the cover flags only once it receives the practice screen's result.
        shadowOf(home).receiveResult(practice, shadowOf(screen).getResultCode(), null);
        assertTrue(DataStore.getBoolean("isFakeCover", false));
        assertFalse(DataStore.getBoolean("isFakeCoverFinger", true));

        LockAct lock = Robolectric.buildActivity(LockAct.class).setup().get();
        // On the lock screen the cover is the parent of `button1`, and its text must match the
        // practice screen's.
        View cover = (View) lock.findViewById(R.id.button1).getParent();
        assertEquals(((TextView) screen.findViewById(R.id.textView1)).getText().toString(),
                ((TextView) cover.findViewById(R.id.textView1)).getText().toString());
    }

    /** A quick double tap as the framework delivers it: each event is recycled once dispatched, and the next reuses it. */
    private static void doubleTap(View view) {
        // Each event is recycled right after dispatch, so the view must not keep using a
        // dispatched event once the next one is obtained.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, 0, 10, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        // The one-second idle runs any double-tap handling that was posted with a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A quick double tap opens the practice's dialog and, on the lock screen, hides the fingerprint cover. */
    @Test
    public void quickDoubleTapOpensThePracticeDialogAndHidesTheLockScreensCover() {
        FakeScreeFPTrailAct screen = Robolectric.setupActivity(FakeScreeFPTrailAct.class);
        doubleTap(screen.findViewById(R.id.ivFingerSimulator));
        assertTrue(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        DataStore.setBoolean("isFakeCover", true);
        // With both flags set, `LockAct` shows the fingerprint cover, and the double tap below
        // hides it.
        DataStore.setBoolean("isFakeCoverFinger", true);
        LockAct lock = Robolectric.buildActivity(LockAct.class).setup().get();
        View scanner = lock.findViewById(R.id.ivFingerSimulator);
        doubleTap(scanner);
        assertEquals(View.GONE, ((View) scanner.getParent()).getVisibility());
    }

    /** The fingerprint practice: one tap does nothing; a second press soon after the first opens the dialog. */
    @Test
    public void fingerprintCoverOpensOnlyBySecondPress() {
        FakeScreeFPTrailAct screen = Robolectric.setupActivity(FakeScreeFPTrailAct.class);
        View simulator = screen.findViewById(R.id.ivFingerSimulator);
        touch(simulator, MotionEvent.ACTION_DOWN, 0);
        touch(simulator, MotionEvent.ACTION_UP, 0);
        // The one-second idle lets any wait for a second tap expire, so a single tap is shown to
        // open nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ShadowDialog.getLatestDialog());

        touch(simulator, MotionEvent.ACTION_DOWN, 0);
        touch(simulator, MotionEvent.ACTION_UP, 0);
        // The dialog opens on the second press alone, without waiting for its release.
        touch(simulator, MotionEvent.ACTION_DOWN, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
