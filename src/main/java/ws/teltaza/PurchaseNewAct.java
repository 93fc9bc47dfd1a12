/*
 * Reuses the whole paywall of PurchaseAct and only swaps the restore request, so the restore
 * button goes through PurchaseHelperNew while buying works as before.
 */
package ws.teltaza;

import androidx.lifecycle.MutableLiveData;

import ws.teltaza.purchase.PurchaseLoadingStatus;
import ws.teltaza.purchase.PurchaseHelperNew;

/**
 * The paywall chosen by the remote flag {@code isNewPurchaseAct}; in its plainest form it is the
 * same screen as {@link PurchaseAct}, restoring through {@link PurchaseHelperNew}.
 */
public class PurchaseNewAct extends PurchaseAct {

    @Override
    protected MutableLiveData<PurchaseLoadingStatus> restore() {
        return PurchaseHelperNew.restoreInAppPurchase(this);
    }
}
