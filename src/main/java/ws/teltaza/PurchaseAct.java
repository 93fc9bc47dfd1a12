/*
 * Builds the subscription buttons from the purchase data's loading LiveData and handles what
 * buying and restoring return. showProducts rebuilds the buttons on each Success emission and
 * ignores every other state; each button buys its product's first offer. A finished purchase and a
 * restore that reports premium both end in onPurchased, which stores premium, posts the new state
 * and closes the screen. restore is the hook a subclass overrides to use a different restore
 * helper.
 */
package ws.teltaza;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.ProductDetails;
import com.google.android.material.button.MaterialButton;

import java.util.List;

import kotlin.Unit;
import ws.teltaza.changes.LoadingStatus;
import ws.teltaza.purchase.PurchaseLoadingStatus;
import ws.teltaza.videoDownloader.Utility;
import ws.teltaza.purchase.PurchaseHelperNew;

/**
 * The paywall: one buy button per subscription of {@code MyApplication.purchaseData} (loaded by
 * {@code Utility.startPurchase}), with its price and period, a restore button and a close button.
 */
public class PurchaseAct extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_purchase);
        findViewById(R.id.purchase_close).setOnClickListener(v -> finish());
        // Each tap makes a new restore request and observes its result for as long as this screen
        // lives.
        findViewById(R.id.purchase_restore).setOnClickListener(v -> restore().observe(this, this::showRestored));
        MyApplication.getInstance().purchaseData.getLoadingLiveData().observe(this, this::showProducts);
    }

    @SuppressWarnings("unchecked")
    private void showProducts(LoadingStatus status) {
        if (!(status instanceof LoadingStatus.Success)) return;
        LinearLayout list = findViewById(R.id.purchase_products);
        // Emptied first, so a second Success replaces the buttons instead of adding more.
        list.removeAllViews();
        for (ProductDetails product : (List<ProductDetails>) ((LoadingStatus.Success<?>) status).getData()) {
            // Only the first offer and its first pricing phase are used. The button shows that
            // phase's price with the decimals removed and its billing period, and buying uses that
            // offer's token.
            ProductDetails.SubscriptionOfferDetails offer = product.getSubscriptionOfferDetails().get(0);
            ProductDetails.PricingPhase phase = offer.getPricingPhases().getPricingPhaseList().get(0);
            Button buy = new MaterialButton(this);
            buy.setText(getString(R.string.buy_product, product.getName(),
                    PurchaseHelperNew.removePriceDecimals(phase.getFormattedPrice()),
                    PurchaseHelperNew.formatSubscriptionPeriod(this, phase.getBillingPeriod(), true)));
            buy.setOnClickListener(v -> PurchaseHelperNew.purchaseSelectedItem(this, product, offer.getOfferToken(), this::onPurchased));
            list.addView(buy);
        }
    }

    protected MutableLiveData<PurchaseLoadingStatus> restore() {
        return PurchaseHelper.INSTANCE.restoreInAppPurchase(this);
    }

    private void showRestored(PurchaseLoadingStatus status) {
        // Loading is ignored. Premium success shows restore_premium, Error shows restore_fail, and
        // any other final state, such as a success without premium, shows restore_none.
        if (status instanceof PurchaseLoadingStatus.Loading) return;
        boolean premium = status instanceof PurchaseLoadingStatus.Success && ((PurchaseLoadingStatus.Success) status).isPremium();
        Utility.showToast(this, premium ? R.string.restore_premium
                : status instanceof PurchaseLoadingStatus.Error ? R.string.restore_fail : R.string.restore_none);
        if (premium) onPurchased();
    }

    /**
     * Returns Unit so it can be passed as the Kotlin callback of purchaseSelectedItem.
     */
    private Unit onPurchased() {
        Utils.setPremium(true);
        MyApplication.getInstance().updateProState();
        finish();
        return Unit.INSTANCE;
    }
}
