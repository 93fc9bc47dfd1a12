/*
 * A sealed result of a purchase check, so a when over it must cover Loading, Success and Error.
 */
package ws.teltaza.purchase

/** The state of a purchase check: Success carries whether the user is premium. */
sealed class PurchaseLoadingStatus {
    object Loading : PurchaseLoadingStatus()
    data class Success(val isPremium: Boolean) : PurchaseLoadingStatus()
    data class Error(val exception: Exception) : PurchaseLoadingStatus()
}
