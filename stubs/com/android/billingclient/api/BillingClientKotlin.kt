/* Stand-in for Google Play Billing's Kotlin extensions (billing-ktx, not served here): no purchase is owned; every asked product is described. */
package com.android.billingclient.api

data class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

data class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

private val ok get() = BillingResult(BillingClient.BillingResponseCode.OK, "")

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams) = PurchasesResult(ok, emptyList())

/**
 * Each id becomes a product with one monthly subscription offer, even when it was asked for as
 * INAPP.
 */
suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams) =
    ProductDetailsResult(ok, params.productList.map { ProductDetails(it.productId) })

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams) = ok
