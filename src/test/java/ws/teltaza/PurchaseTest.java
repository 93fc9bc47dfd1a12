/*
 * Checks the paywalls when no purchase goes through. startPurchase from ClockAct opens
 * PurchaseAct, and after its two product rows appear, clicking one leaves the user unpaid and the
 * paywall open. Restore on both PurchaseAct and PurchaseNewAct shows restore_none and clears a
 * premium flag set just before.
 */
package ws.teltaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.solvefen.proAdQueue.AdLoadManagerTest;

import ws.teltaza.videoDownloader.Utility;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Test
    public void paywallOpensAndItsPurchaseFlowLeavesTheUserUnpaid() throws InterruptedException {
        ClockAct clock = Robolectric.buildActivity(ClockAct.class).setup().get();
        Utility.startPurchase(clock, false);
        Intent started = shadowOf(clock).getNextStartedActivity();
        assertEquals(PurchaseAct.class.getName(), started.getComponent().getClassName());

        PurchaseAct paywall = Robolectric.buildActivity(PurchaseAct.class, started).setup().get();
        ViewGroup products = paywall.findViewById(R.id.purchase_products);
        // Waits until both product rows have been added to the container.
        AdLoadManagerTest.await(() -> products.getChildCount() == 2);
        products.getChildAt(0).performClick();
        int[] rounds = {0};
        // The wait is used only as a delay: its condition is first true on the 51st check, which
        // gives the purchase flow time to run before the user is checked to be still unpaid.
        AdLoadManagerTest.await(() -> ++rounds[0] > 50);
        assertFalse(paywall.isFinishing());
        assertFalse(Utils.isPro());
        assertEquals(false, PurchaseHelper.getPremiumStatus().getValue());
    }

    @Test
    public void restoreOnBothPaywallsReportsNotPremium() throws InterruptedException {
        for (Class<? extends PurchaseAct> screen : List.of(PurchaseAct.class, PurchaseNewAct.class)) {
            // Premium is set first so restore has a flag to clear; afterward both Utils.isPro and
            // the helper's premium status must read false.
            Utils.setPremium(true);
            PurchaseAct paywall = Robolectric.buildActivity(screen).setup().get();
            paywall.findViewById(R.id.purchase_restore).performClick();
            AdLoadManagerTest.await(() -> ShadowToast.getLatestToast() != null);
            assertEquals(paywall.getString(R.string.restore_none), ShadowToast.getTextOfLatestToast());
            assertFalse(Utils.isPro());
            assertEquals(false, PurchaseHelper.getPremiumStatus().getValue());
            // Resets the recorded toasts so the next screen's wait sees only its own toast.
            ShadowToast.reset();
        }
    }
}
