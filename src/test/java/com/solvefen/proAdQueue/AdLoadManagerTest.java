/*
 * Robolectric tests of the ad flow. Each test loads a fixed JSON config, waits until AdLoadManager
 * reports it is initialized, and opens ClockAct as the host. The tests check three things: an
 * interstitial placement falls back to the local house ad, inline placements with nothing to show
 * are hidden, and a premium user gets no ad at all.
 */
package com.solvefen.proAdQueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ws.teltaza.ClockAct;
import ws.teltaza.MyApplication;
import ws.teltaza.R;
import ws.teltaza.Utils;

@RunWith(RobolectricTestRunner.class)
public class AdLoadManagerTest {

    /**
     * ExploreAlbBack lists inter and then myNative1, the house ad from myAds whose headline the
     * first test reads. clockBottom and settingsNew are the inline placements.
     */
    private static final String CONFIG = "{\"keys\": {\"appId\": \"app\", \"interAdKey\": \"inter\", \"nativeAdKey\": \"native\"},"
            + " \"ads\": {\"ExploreAlbBack\": \"inter,myNative1\", \"clockBottom\": \"large\", \"settingsNew\": \"banner\"},"
            + " \"myAds\": {\"myNative1\": {\"headline\": \"House ad\", \"mediaView\": \"\"}},"
            + " \"interLogicCount\": 1}";

    private final List<Boolean> results = new ArrayList<>();
    private ClockAct activity;

    /**
     * Polls up to 500 times about 10 ms apart, roughly 5 s in all, idling the main looper each
     * round so posted callbacks run. The final assert fails the test on a timeout.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void startAds() throws InterruptedException {
        // Idling first lets that start-up settle before the test sets its own config.
        shadowOf(Looper.getMainLooper()).idle(); // the app's own start reads the (empty) remote config first
        AdBaseConfig.initialize(CONFIG);
        AdLoadManager.initializeAds(MyApplication.getInstance());
        await(() -> Boolean.TRUE.equals(AdLoadManager.initialized.getValue()));
        // The activity is built only after initialization, so the placements below see the loaded
        // config.
        activity = Robolectric.buildActivity(ClockAct.class).setup().get();
    }

    @Test
    public void placementShowsLocalHouseAdWhenTheSdkHasNoFill() throws InterruptedException {
        AdLoadManager.showAd(activity, "ExploreAlbBack", results::add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("House ad", ((TextView) dialog.findViewById(R.id.tv_headline)).getText().toString());
        dialog.dismiss();
        // Dismissing the house ad is what delivers the result, true here.
        await(() -> !results.isEmpty());
        assertEquals(List.of(true), results);
    }

    @Test
    public void inlinePlacementWithNothingToShowHidesItsContainer() throws InterruptedException {
        FrameLayout container = new FrameLayout(activity);
        FrameLayout banner = new FrameLayout(activity);
        AdLoadManager.loadNativeAd(activity, activity, container, "clockBottom");
        AdLoadManager.loadNativeAd(activity, activity, banner, "settingsNew");
        await(() -> container.getVisibility() == View.GONE && banner.getVisibility() == View.GONE);
    }

    @Test
    public void adFreeUserGetsNoAd() {
        Utils.setPremium(true);
        FrameLayout container = new FrameLayout(activity);
        AdLoadManager.showAd(activity, "ExploreAlbBack", results::add);
        AdLoadManager.loadNativeAd(activity, activity, container, "clockBottom");
        // The premium checks act at once: no await is needed, the callback already holds false,
        // and no dialog is showing.
        assertEquals(List.of(false), results);
        assertEquals(View.GONE, container.getVisibility());
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }
}
