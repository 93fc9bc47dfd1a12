package ws.teltaza;

/**
 * The paywall chosen by the remote flag {@code isNewPurchaseAct}; in its plainest form it is the
 * same screen as {@link PurchaseAct}.
 */
public class PurchaseNewAct extends PurchaseAct {
}
