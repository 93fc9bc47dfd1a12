/*
 * Wraps Google Play Billing to work out and publish whether the user holds an active purchase.
 * restoreInAppPurchase launches a coroutine that calls isUserAlreadyPurchaseCheckBlocking. That
 * function connects a new BillingClient, queries subscription and one-time purchases, acknowledges
 * any that are unacknowledged, and reduces them to one Boolean. The Boolean is saved through
 * Utils.setPremium and posted to both the shared premiumStatus LiveData and a per-call status
 * LiveData. fetchPriceDetails separately turns a product's subscription offers into callback
 * values, using calculateDiscountPercent and getCurrencySymbol.
 */
package ws.teltaza

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StrikethroughSpan

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryPurchasesAsync
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.Currency
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

import ws.teltaza.purchase.PurchaseLoadingStatus

object PurchaseHelper {
    /**
     * Lazy, so the LiveData is created and Utils.isPro() is read on the first access of
     * premiumStatus, not when the object is initialized.
     */
    private val premiumStatusLazy = lazy {
        MutableLiveData<Boolean>(Utils.isPro())
    }

    @JvmStatic
    val premiumStatus: MutableLiveData<Boolean>
        get() = premiumStatusLazy.value

    /**
     * Only logs the list size; the restore flow reads purchase state by querying, not through this
     * listener.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { _, purchases ->

        Timber.d("Found purchase list : %s", purchases?.size)

    }

    /**
     * Any exception is recorded to Crashlytics and swallowed, so the caller's loop carries on. The
     * BillingResult of the acknowledgement is not checked, and a null client sends nothing.
     */
    private suspend fun acknowledgedPurchases(
        billingClient: BillingClient?,
        purchase: Purchase
    ) {
        try {
            val acknowledgeParams =
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
            withContext(Dispatchers.IO) {
                billingClient?.acknowledgePurchase(acknowledgeParams.build())
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    @JvmStatic
    fun fetchPriceDetails(
        product: ProductDetails,
        callBack: (Boolean, Boolean, String, Any, Int, String) -> Unit
    ) {
        val offers = product.subscriptionOfferDetails

        // Requires subscription offer details: a null list throws through the non-null assertion.
        // With one offer or none, the callback gets the empty "no discount" result.
        if (offers!!.size > 1) {

            var formattedPrice = ""
            var discountFormattedPrice = ""
            var basePrice = 0
            var discountPrice = 0
            var priceCurrencyCode = ""
            var period = ""

            offers.forEach {
                // The offer with no offer id (the base plan) is read as the base price and any other as the
                // discount. Later offers overwrite earlier ones, so with several discounted offers
                // the last one wins.
                if (it.offerId == null) {
                    //  Base Price
                    formattedPrice = it.pricingPhases.pricingPhaseList[0].formattedPrice
                    // Micros are divided with integer truncation, so 4,990,000 micros becomes 4
                    // and fractional units are lost before the percentage is computed.
                    basePrice =
                        (it.pricingPhases.pricingPhaseList[0].priceAmountMicros / 1_000_000).toInt()
                    priceCurrencyCode =
                        it.pricingPhases.pricingPhaseList[0].priceCurrencyCode
                } else {
                    //   Discount Price
                    discountFormattedPrice = it.pricingPhases.pricingPhaseList[0].formattedPrice
                    discountPrice =
                        (it.pricingPhases.pricingPhaseList[0].priceAmountMicros / 1_000_000).toInt()
                    period = it.pricingPhases.pricingPhaseList[0].billingPeriod
                    priceCurrencyCode =
                        it.pricingPhases.pricingPhaseList[0].priceCurrencyCode
                }
            }

            // The discount offer's first phase costing 0 is read as a free trial. The same result
            // occurs when no offer has an id, since discountPrice keeps its initial 0.
            val isFreeTrial = (discountPrice == 0)

            // Strike through the base price, keeping the currency symbol readable
            val currencyPrefix =
                if (!isFreeTrial && !formattedPrice.isNullOrBlank()) {
                    val spannableString = SpannableString(formattedPrice)
                    // The strike starts after as many characters as the locale's currency symbol
                    // has, which assumes formattedPrice begins with that symbol. If the symbol
                    // lookup returns "", the whole price is struck.
                    spannableString.setSpan(
                        StrikethroughSpan(), getCurrencySymbol(priceCurrencyCode).length,
                        formattedPrice.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    spannableString
                } else {
                    formattedPrice
                }

            // Base 10 and discount 7 give 30; a free trial against base 10 gives 100.
            val discountPercentage = calculateDiscountPercent(discountPrice, basePrice)
                // A percentage of 0 or below, including a discount priced at or above the base, is
                // reported as no offer.
                if (discountPercentage > 0) {
                    callBack.invoke(
                        true,
                        isFreeTrial,
                        discountFormattedPrice,
                        currencyPrefix,
                        discountPercentage,
                        period
                    )
                } else {
                    callBack.invoke(false, false, "", "", 0, "")
                }

        } else {
            callBack.invoke(false, false, "", "", 0, "")
        }


    }

    /**
     * Declared as a member extension, so it is callable only within the scope of PurchaseHelper.
     */
    fun BillingResult.isSuccessfulResult(): Boolean {
        return this.responseCode == BillingClient.BillingResponseCode.OK
    }

    /**
     * Bridges the connection callback into a suspend call. The AtomicBoolean makes sure the
     * continuation is resumed at most once, since resuming twice throws. A disconnect does not
     * resume, so the caller stays suspended until setup finishes.
     */
    private suspend fun ensureClientConnection(
        billingClient: BillingClient
    ): Boolean = suspendCoroutine { continuation ->
        val onDoneCalled = AtomicBoolean()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (onDoneCalled.getAndSet(true) == false) {
                    continuation.resume(result.isSuccessfulResult())
                }
            }

            override fun onBillingServiceDisconnected() {
                // no-op
            }
        })
    }

    /**
     * Suspends on the IO dispatcher rather than blocking, and builds a new client on every call. A
     * failed connection throws, and restoreInAppPurchase turns that into an Error status.
     */
    suspend fun isUserAlreadyPurchaseCheckBlocking(context: Context): Boolean = withContext(Dispatchers.IO) {

        val pendingPurchasesParams =
            PendingPurchasesParams.newBuilder().enableOneTimeProducts().enablePrepaidPlans().build()

        val billingClient =
            BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(pendingPurchasesParams)
                .build()

        // Must finish before any query, because queries need a connected client.
        val isSuccessFullConnection = ensureClientConnection(billingClient)
        if (!isSuccessFullConnection) {
            throw Exception("Connection failed")
        }

        val queryParamsSub =
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS)
                .build()

        val queryParamsInApp =
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP)
                .build()

        val purchaseSub = billingClient.queryPurchasesAsync(queryParamsSub)
        // Only PURCHASED entries count; pending purchases neither grant premium nor get
        // acknowledged.
        val activeSubscriptions =
            purchaseSub.purchasesList.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }

        activeSubscriptions.forEach {
            if (!it.isAcknowledged) {
                acknowledgedPurchases(billingClient, it)
            }
        }

        // The final result is true when either query succeeded and returned at least one purchased
        // item. For example, a failed subscription query plus one purchased in-app item still
        // yields true.
        val purchaseInApp = billingClient.queryPurchasesAsync(queryParamsInApp)
        val inApp =
            purchaseInApp.purchasesList.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }

        inApp.forEach { purchase ->
            if (!purchase.isAcknowledged) {
                acknowledgedPurchases(billingClient, purchase)
            }
        }

        (purchaseSub.billingResult.isSuccessfulResult() && activeSubscriptions.isNotEmpty()) || (purchaseInApp.billingResult.isSuccessfulResult() && inApp.isNotEmpty())

    }


    /**
     * Returns the LiveData at once and fills it later: Loading first, then either Success with the
     * Boolean or Error.
     */
    fun restoreInAppPurchase(context: AppCompatActivity): MutableLiveData<PurchaseLoadingStatus> {
        val isUserPremium = MutableLiveData<PurchaseLoadingStatus>()

        // Tied to the activity's lifecycle, so destroying the activity cancels the check midway.
        context.lifecycleScope.launch(Dispatchers.Main) {
            try {

                isUserPremium.postValue(PurchaseLoadingStatus.Loading)
                val isSubscriptionActive = isUserAlreadyPurchaseCheckBlocking(context)
                // The flag is saved before either LiveData is posted, so observers reacting to the
                // posts see the stored value already updated.
                Utils.setPremium(isSubscriptionActive)

                premiumStatus.postValue(isSubscriptionActive)
                isUserPremium.postValue(
                    PurchaseLoadingStatus.Success(
                        isSubscriptionActive
                    )
                )
                MyApplication.getInstance().updateProState()


            } catch (e: Exception) {
                Timber.d("Restore purchase failed : %s", e.message)
                // Error carries the exception, such as the "Connection failed" one thrown when
                // setup does not succeed.
                isUserPremium.postValue(PurchaseLoadingStatus.Error(e))

            }
        }

        return isUserPremium
    }

    private fun calculateDiscountPercent(
        discountedPrice: Int,
        originalPrice: Int
    ): Int {
        // Guards against division by zero when there is no base price or it truncated to 0.
        if (originalPrice == 0) return 0
        return ((originalPrice - discountedPrice) * 100) / originalPrice
    }

    @JvmStatic
    fun formatBillingPeriod(offerBillingPeriod: String): String {
        // Removes every 'P', so "P1M" becomes "1M". An empty result makes last() below throw
        // NoSuchElementException. Mixed periods keep their other parts, so "P1Y2M" gives "1Y2
        // month".
        val period = offerBillingPeriod.replace("P", "")  // Remove 'P' from ISO 8601 format

        return when {
            period.last().toString() == "D" -> {
                val value = period.dropLast(1)  // Get number part, e.g., "7" from "P7D"
                "$value days"
            }

            period.last().toString() == "W" -> {
                // Only days get a plural; "P2W" gives "2 week".
                val value = period.dropLast(1)  // Get number part, e.g., "2" from "P2W"
                "$value week"
            }

            period.last().toString() == "M" -> {
                val value = period.dropLast(1)  // Get number part, e.g., "1" from "P1M"
                "$value month"
            }

            period.last().toString() == "Y" -> {
                val value = period.dropLast(1)  // Get number part, e.g., "1" from "P1Y"
                "$value year"
            }

            else -> period
        }
    }


    /**
     * The symbol depends on the device's default locale, so "USD" may come out as "$" or "US$".
     * Codes that Currency rejects yield "".
     */
    fun getCurrencySymbol(currencyCode: String): String {
        return try {
            val currency = Currency.getInstance(currencyCode)
            currency.getSymbol(Locale.getDefault())
        } catch (e: IllegalArgumentException) {
            ""
        }
    }

}
