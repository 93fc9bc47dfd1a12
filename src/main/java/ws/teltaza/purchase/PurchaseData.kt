/*
 * Keeps the latest subscription products and a LiveData of the load state. loadPurchases sets
 * Loading, then observes the LiveData from fetchItems until it leaves Loading. It then stores a
 * Success list and passes the final state on to both the LiveData and onLoaded.
 */
package ws.teltaza.purchase

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.android.billingclient.api.ProductDetails
import ws.teltaza.changes.LoadingStatus
import ws.teltaza.changes.OnEvent

/** The subscriptions offered, loaded from billing through PurchaseHelperNew.fetchItems. */
class PurchaseData(private val context: Context) {
    var purchaseList: List<ProductDetails> = emptyList()
    val loadingLiveData = MutableLiveData<LoadingStatus>()

    /** Loads the list (a load under way is not started twice unless reload) and hands its end to onLoaded. */
    fun loadPurchases(reload: Boolean, onLoaded: OnEvent<LoadingStatus>?) {
        if (!reload && loadingLiveData.value == LoadingStatus.Loading) return
        // Must run on the main thread, because it sets LiveData.value and calls observeForever.
        loadingLiveData.value = LoadingStatus.Loading
        val items = PurchaseHelperNew.fetchItems(context)
        items.observeForever(object : Observer<LoadingStatus> {
            override fun onChanged(value: LoadingStatus) {
                if (value == LoadingStatus.Loading) return
                // The observer removes itself at the first non-Loading value, so each load reports
                // once and the forever observer does not stay attached.
                items.removeObserver(this)
                // On Error, purchaseList keeps the list from the previous successful load.
                @Suppress("UNCHECKED_CAST")
                if (value is LoadingStatus.Success<*>) purchaseList = value.data as List<ProductDetails>
                loadingLiveData.value = value
                onLoaded?.invoke(value)
            }
        })
    }
}
