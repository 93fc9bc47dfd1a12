/*
 * Wraps Google Play Billing for the subscription screens: it loads subscription product details,
 * launches a purchase flow, restores owned purchases and acknowledges unacknowledged ones. Each
 * billing entry point builds its own BillingClient, suspends in ensureClientConnection until setup
 * finishes, and reports through LiveData or a callback. Product IDs come from the remote config
 * key "subscriptions", with a fallback list, and another remote config flag picks which purchase
 * activity to open. The remaining helpers format subscription periods and prices for display.
 */
package ws.teltaza.purchase

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber
import ws.teltaza.PurchaseAct
import ws.teltaza.PurchaseHelper
import ws.teltaza.PurchaseHelper.isSuccessfulResult
import ws.teltaza.PurchaseNewAct
import ws.teltaza.R
import ws.teltaza.Utils
import ws.teltaza.changes.LoadingStatus
import ws.teltaza.videoDownloader.Utility
import ws.teltaza.purchase.PurchaseLoadingStatus
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object PurchaseHelperNew {
    /**
     * Returns a LiveData that runs on the IO dispatcher while observed. It emits Loading, then
     * either Success with the product details in the same order as the keys, or Error with
     * whatever was thrown.
     */
    @JvmStatic
    fun fetchItems(context: Context) = liveData(Dispatchers.IO) {
        // runCatching turns a failed connection, an unsuccessful query or a null product list (the
        // !! below) into an Error emission instead of failing the coroutine.
        kotlin.runCatching {
            emit(LoadingStatus.Loading)

            // Pending purchases are enabled for one-time products and prepaid plans; every client
            // in this object is built with these same params.
            val pendingParam = PendingPurchasesParams.newBuilder().enableOneTimeProducts().enablePrepaidPlans().build()

            // This client only queries, so its purchase listener just logs.
            val billingClient = BillingClient.newBuilder(context).setListener { _, purchases ->
                Timber.d("Found purchase list : %s", purchases?.size)
            }.enablePendingPurchases(pendingParam).build()

            if (!ensureClientConnection(billingClient)) throw IllegalStateException("Connection failed")

            // getSubscriptionKeys never throws and never returns an empty list, so the query
            // always has at least one product.
            val keys = getSubscriptionKeys()
            val products = keys.map {
                QueryProductDetailsParams.Product.newBuilder().setProductType("subs")
                    .setProductId(it).build()
            }.toList()

            val query = QueryProductDetailsParams.newBuilder().setProductList(products).build()
            val response = billingClient.queryProductDetails(query)
            if (response.billingResult.isSuccessfulResult()) {
                billingClient.endConnection()
                // Sorting by keys.indexOf keeps the remote config order. With keys [yearly,
                // weekly], yearly comes first whatever order the store returns. An ID missing from
                // keys gets -1 and sorts to the front.
                return@runCatching response.productDetailsList!!.sortedBy { keys.indexOf(it.productId) }
            } else throw IllegalStateException("No items")
        }.onSuccess {
            emit(LoadingStatus.Success(it))
        }.onFailure {
            emit(LoadingStatus.Error(it))
        }
    }

    @JvmStatic
    fun formatSubscriptionPeriod(
        context: Context, p: String, short: Boolean
    ): String {
        // Takes the first number-unit pair in the period string, so "P1W" gives 1 and W, and
        // "P1Y2M" uses only 1Y. Without a match the result is an empty string.
        val matcher = "(\\d+)([DWMY])".toRegex()
        val m = matcher.find(p) ?: return ""
        val (number, unit) = m.destructured
        val amount = number.toInt()

        // The short form ignores the amount and picks a resource by unit alone.
        if (short) {
            return when (unit) {
                "D" -> context.getString(R.string.format_1h)
                "W" -> context.getString(R.string.format_1w)
                "M" -> context.getString(R.string.format_1m)
                "Y" -> context.getString(R.string.format_1y)
                else -> ""
            }
        } else {
            // The long form picks the singular resource when the amount is 1 and the plural one
            // otherwise, passing the amount as the format argument. For example, "P3M" gives
            // format_months_s with 3.
            return when (unit) {
                "D" -> context.getString(
                    when (amount) {
                        1 -> R.string.format_days_a
                        else -> R.string.format_days_s
                    }, amount
                )

                "W" -> context.getString(
                    when (amount) {
                        1 -> R.string.format_weeks_a
                        else -> R.string.format_weeks_s
                    }, amount
                )

                "M" -> context.getString(
                    when (amount) {
                        1 -> R.string.format_months_a
                        else -> R.string.format_months_s
                    }, amount
                )

                "Y" -> context.getString(
                    when (amount) {
                        1 -> R.string.format_years_a
                        else -> R.string.format_years_s
                    }, amount
                )

                else -> ""
            }
        }
    }

    @JvmStatic
    fun removePriceDecimals(formattedPrice: String): String {
        // Only a literal ".00" suffix is dropped: "$4.00" becomes "$4", while "$4.50" or "4,00 €"
        // stay unchanged.
        if (formattedPrice.endsWith(".00")) {
            return formattedPrice.dropLast(3)
        }
        return formattedPrice
    }

    @JvmStatic
    fun createPurchaseIntent(
        context: Context, isShowIntro: Boolean, isFromClock: Boolean
    ): Intent {
        // The remote config flag "isNewPurchaseAct" chooses the screen. When the flag is unset,
        // getBoolean returns false and PurchaseAct opens.
        val intent = if (FirebaseRemoteConfig.getInstance().getBoolean("isNewPurchaseAct")) {
            Intent(context, PurchaseNewAct::class.java)
        } else Intent(context, PurchaseAct::class.java)
        intent.putExtra("isShowIntro", isShowIntro)
        intent.putExtra("isFromClock", isFromClock)
        return intent
    }

    /**
     * Returns the LiveData at once; a coroutine bound to the activity lifecycle then sets Loading,
     * followed by Success(purchased) or Error.
     */
    @JvmStatic
    fun restoreInAppPurchase(context: AppCompatActivity): MutableLiveData<PurchaseLoadingStatus> {
        val liveData = MutableLiveData<PurchaseLoadingStatus>()
        context.lifecycleScope.launch(Dispatchers.Main) {
            try {
                liveData.setValue(PurchaseLoadingStatus.Loading)
                val purchased = isUserAlreadyPurchaseCheckBlocking(context)
                // The premium flag is written to Utils and to PurchaseHelper.premiumStatus before
                // Success is posted, so observers of any of them see the same value.
                Utils.setPremium(purchased)
                PurchaseHelper.premiumStatus.setValue(purchased)
                liveData.setValue(PurchaseLoadingStatus.Success(purchased))
            } catch (e: Exception) {
                Timber.d("Restore purchase failed : %s", e.message)
                liveData.value = PurchaseLoadingStatus.Error(e)
            }
        }
        return liveData
    }

    /**
     * Opens the Play purchase UI for one product and offer token. The outcome arrives later in the
     * client's purchase listener, not in this coroutine, and onPurchaseSuccess is called from
     * there.
     */
    @JvmStatic
    fun purchaseSelectedItem(
        activity: FragmentActivity, details: ProductDetails, selectedOffer: String, onPurchaseSuccess: () -> Unit
    ) {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            kotlin.runCatching {
                // lateinit lets the listener lambda refer to the client it is registered on,
                // because the lambda is created before build() returns that client.
                lateinit var billingClient: BillingClient
                val pendingParam =
                    PendingPurchasesParams.newBuilder().enableOneTimeProducts().enablePrepaidPlans().build()

                billingClient =
                    BillingClient.newBuilder(activity).setListener { billingResult, purchases ->
                        Timber.d("Found purchase list : %s", purchases?.size)
                        // ITEM_ALREADY_OWNED is treated as success and shows the success toast.
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                            Utility.showToast(activity, R.string.purchase_success_msg)
                            onPurchaseSuccess()
                            return@setListener
                        } else if (purchases != null) {
                            // Only unacknowledged purchases trigger handling; when every purchase
                            // is already acknowledged, no toast or callback follows.
                            val notAcknowledgedList = purchases.filter { !it.isAcknowledged }
                            if (notAcknowledgedList.isNotEmpty()) {
                                Timber.d("Purchase success")
                                // Acknowledgement runs in a standalone IO scope that is not tied
                                // to the activity, so closing the activity does not cancel it.
                                // Each failure is swallowed inside acknowledgedPurchases.
                                CoroutineScope(Dispatchers.IO).launch {
                                    notAcknowledgedList.forEach { acknowledgedPurchases(billingClient, it) }
                                }
                                // Any PURCHASED entry counts as success; otherwise the purchases
                                // are still pending, for example awaiting payment, and the pending
                                // toast is shown.
                                if (purchases.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }) {
                                    onPurchaseSuccess()
                                    Utility.showToast(activity, R.string.purchase_success_msg)
                                } else {
                                    Utility.showToast(activity, R.string.purchase_pending_msg)
                                }
                            }
                        }
                    }.enablePendingPurchases(pendingParam).build()
                // The connection is made on IO, then the flow is launched back on Main, since
                // launchBillingFlow needs the activity.
                withContext(Dispatchers.IO) {
                    if (!ensureClientConnection(billingClient)) throw IllegalStateException("Connection failed")
                }

                val productDetailsParamsList =
                    listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).setOfferToken(selectedOffer).build())

                val billingFlowParams =
                    BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build()

                // A successful result only means the purchase UI opened, not that the purchase
                // completed.
                val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)
                if (!billingResult.isSuccessfulResult()) {
                    throw IllegalStateException(billingResult.debugMessage)
                }
            }.onFailure {
                // Connection and launch failures show the fail toast. Listener results other than
                // ITEM_ALREADY_OWNED that carry no purchases, such as a user cancel, show nothing.
                Timber.d("Purchase failed : %s", it.message)
                Utility.showToast(activity, R.string.purchase_fail_msg)
            }
        }
    }

    /**
     * Connects a fresh client, queries subscriptions and then one-time purchases, and acknowledges
     * the purchased but unacknowledged ones. It returns true when either query succeeded and found
     * at least one PURCHASED item.
     */
    private suspend fun isUserAlreadyPurchaseCheckBlocking(context: Context) =
        withContext(Dispatchers.IO) {
            val pendingParam = PendingPurchasesParams.newBuilder().enableOneTimeProducts().enablePrepaidPlans().build()

            val billingClient = BillingClient.newBuilder(context).setListener { _, purchases ->
                Timber.d("Found purchase list : %s", purchases?.size)
            }.enablePendingPurchases(pendingParam).build()

            // This exception reaches the catch in restoreInAppPurchase, which reports it as Error.
            if (!ensureClientConnection(billingClient)) throw Exception("Connection failed")

            val subsPurchaseResult = billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
            )

            // Pending purchases are filtered out, so they neither grant premium nor get
            // acknowledged here.
            val alreadyPurchasedList =
                subsPurchaseResult.purchasesList.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            alreadyPurchasedList.forEach {
                if (!it.isAcknowledged) acknowledgedPurchases(
                    billingClient, it
                )
            }

            val inAppPurchaseResult = billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
            )

            val inAppPurchasedList =
                inAppPurchaseResult.purchasesList.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            inAppPurchasedList.forEach {
                if (!it.isAcknowledged) acknowledgedPurchases(
                    billingClient, it
                )
            }

            // The connection ends only after both queries and all acknowledgements, which run one
            // after another, have completed.
            billingClient.endConnection()

            (subsPurchaseResult.billingResult.isSuccessfulResult() && alreadyPurchasedList.isNotEmpty()) || (inAppPurchaseResult.billingResult.isSuccessfulResult() && inAppPurchasedList.isNotEmpty())
        }

    /**
     * Acknowledges one purchase by its token. A thrown exception is recorded to Crashlytics and
     * not rethrown, so one failure does not stop the others. An unsuccessful result is only
     * logged.
     */
    private suspend fun acknowledgedPurchases(billingClient: BillingClient, it: Purchase) {
        try {
            val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(it.purchaseToken)
            val result = withContext(Dispatchers.IO) {
                billingClient.acknowledgePurchase(params.build())
            }
            Timber.d(
                "acknowledged success : %s,%s", it.orderId, result.isSuccessfulResult()
            )
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Turns the callback-based startConnection into a suspend call that yields true only when
     * setup reports success.
     */
    private suspend fun ensureClientConnection(billingClient: BillingClient) = suspendCoroutine<Boolean> {
        // The flag makes sure the continuation is resumed at most once, because resuming a
        // continuation twice throws IllegalStateException.
        val atomicBoolean = AtomicBoolean()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (!atomicBoolean.getAndSet(true)) it.resume(billingResult.isSuccessfulResult())
            }

            // A disconnect never resumes the continuation, so the caller waits only for
            // onBillingSetupFinished.
            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * Reads comma-separated IDs, trimming them and dropping blanks, so " a, ,b" becomes [a, b]. An
     * empty result or any Throwable falls back to the two default IDs.
     */
    fun getSubscriptionKeys() = try {
        val keys = FirebaseRemoteConfig.getInstance().getString("subscriptions")
            .split(",").map { it.trim() }.filter { it.isNotEmpty() }
        if (keys.isEmpty()) throw IllegalStateException("Keys list is empty")
        keys
    } catch (e: Throwable) {
        // Return default values
        listOf("clockvault_yearly", "clockvault_weekly")
    }
}
