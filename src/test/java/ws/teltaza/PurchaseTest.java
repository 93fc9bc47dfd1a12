package ws.teltaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import androidx.lifecycle.MutableLiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.solvefen.proAdQueue.AdLoadManagerTest;

import ws.teltaza.purchase.PurchaseLoadingStatus;
import ws.teltaza.videoDownloader.Utility;
import ws.teltaza.ws.teltaza.purchase.PurchaseHelperNew;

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
        AdLoadManagerTest.await(() -> products.getChildCount() == 2);
        products.getChildAt(0).performClick();
        int[] rounds = {0};
        AdLoadManagerTest.await(() -> ++rounds[0] > 50);
        assertFalse(paywall.isFinishing());
        assertFalse(Utils.isPro());
        assertEquals(false, PurchaseHelper.getPremiumStatus().getValue());
    }

    @Test
    public void restoreWithNoPurchaseReportsNotPremium() throws InterruptedException {
        Utils.setPremium(true);
        ClockAct clock = Robolectric.buildActivity(ClockAct.class).setup().get();
        MutableLiveData<PurchaseLoadingStatus> restoredNew = PurchaseHelperNew.restoreInAppPurchase(clock);
        AdLoadManagerTest.await(() -> restoredNew.getValue() instanceof PurchaseLoadingStatus.Success);
        assertEquals(new PurchaseLoadingStatus.Success(false), restoredNew.getValue());
        assertFalse(Utils.isPro());

        Utils.setPremium(true);
        MutableLiveData<PurchaseLoadingStatus> restored = PurchaseHelper.INSTANCE.restoreInAppPurchase(clock);
        AdLoadManagerTest.await(() -> restored.getValue() instanceof PurchaseLoadingStatus.Success);
        assertEquals(new PurchaseLoadingStatus.Success(false), restored.getValue());
        assertFalse(Utils.isPro());
        assertEquals(false, PurchaseHelper.getPremiumStatus().getValue());
    }
}
