package ws.teltaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /** S3: the clock opens the splash, which finishes OK once the remote config is in and no ad comes; the intro follows on the first run. */
    @Test
    public void splashFinishesOkAndTheIntroFollowsOnTheFirstRun() throws Exception {
        ClockAct clock = Robolectric.buildActivity(ClockAct.class).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(clock).getNextStartedActivityForResult();
        assertEquals(SplashAct.class.getName(), started.intent.getComponent().getClassName());

        SplashAct splash = Robolectric.buildActivity(SplashAct.class, started.intent).setup().get();
        for (int i = 0; i < 100 && !splash.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        assertTrue(splash.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());

        shadowOf(clock).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(IntroActivity.class.getName(), shadowOf(clock).getNextStartedActivity().getComponent().getClassName());
    }
}
