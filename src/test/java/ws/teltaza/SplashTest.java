/*
 * Robolectric tests of the launch flow. ClockAct starts SplashAct for a result, and on RESULT_OK
 * starts the intro on the first run, or the paywall over it when the remote config asks.
 * ServedConfigApp runs a local HTTP server that returns JSON. It points the remoteConfigUrl
 * preference at that server before MyApplication.onCreate, so the app's own fetch reads the JSON.
 * Subclasses change the JSON by overriding config. The tests that use it wait for
 * configUpdateLiveData and stop the server in finally.
 */
package ws.teltaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.solvefen.proAdQueue.AdLoadManagerTest;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /** The clock opens the splash, which finishes OK once the remote config is in and no ad comes; the intro follows on the first run. */
    @Test
    public void splashFinishesOkAndTheIntroFollowsOnTheFirstRun() throws Exception {
        ClockAct clock = Robolectric.buildActivity(ClockAct.class).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(clock).getNextStartedActivityForResult();
        assertEquals(SplashAct.class.getName(), started.intent.getComponent().getClassName());

        SplashAct splash = Robolectric.buildActivity(SplashAct.class, started.intent).setup().get();
        // Each round advances the main looper's clock by 500 ms and sleeps 20 ms so background
        // threads can progress. It gives up after 100 rounds, and the assert below then fails.
        for (int i = 0; i < 100 && !splash.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        assertTrue(splash.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());

        // The splash's result is delivered to the clock by hand, the way the system would return
        // it.
        shadowOf(clock).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(IntroActivity.class.getName(), shadowOf(clock).getNextStartedActivity().getComponent().getClassName());
    }

    /** The app, started with the setting remoteConfigUrl pointing at a remote config served from this machine. */
    public static class ServedConfigApp extends MyApplication {
        static HttpServer server;

        @Override public void onCreate() {
            try {
                // Port 0 lets the system choose a free port. The chosen port is read back below
                // for the url.
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            byte[] json = config().getBytes();
            server.createContext("/config.json", exchange -> {
                // The length is known in advance, so the response is sent with that fixed length.
                exchange.sendResponseHeaders(200, json.length);
                exchange.getResponseBody().write(json);
                exchange.close();
            });
            server.start();
            // commit writes the url synchronously, so it is stored before super.onCreate runs.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("remoteConfigUrl",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/config.json").commit();
            super.onCreate();
        }

        /** The served remote config. */
        String config() {
            return "{\"isShowPurchaseBeforeIntro\": true}";
        }
    }

    /** With a served isShowPurchaseBeforeIntro: once the app's own fetch is in, the first run opens the paywall over the intro. */
    @Test
    @Config(application = ServedConfigApp.class)
    public void servedRemoteConfigOpensThePaywallOverTheIntroOnTheFirstRun() throws Exception {
        try {
            // Waits until the app's fetch of the served config has completed.
            AdLoadManagerTest.await(() -> Boolean.TRUE.equals(MyApplication.configUpdateLiveData.getValue()));
            ClockAct clock = Robolectric.buildActivity(ClockAct.class).setup().get();
            ShadowActivity.IntentForResult started = shadowOf(clock).getNextStartedActivityForResult();
            shadowOf(clock).receiveResult(started.intent, Activity.RESULT_OK, null);
            // The latest start comes first: the paywall, then the intro under it.
            assertEquals(PurchaseAct.class.getName(), shadowOf(clock).getNextStartedActivity().getComponent().getClassName());
            assertEquals(IntroActivity.class.getName(), shadowOf(clock).getNextStartedActivity().getComponent().getClassName());
        } finally {
            ServedConfigApp.server.stop(0);
        }
    }
}
