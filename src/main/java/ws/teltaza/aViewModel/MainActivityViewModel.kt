/*
 * Backs the main screen in two ways. It exposes the folder list with thumbnails as LiveData that
 * re-runs its query whenever either sort preference changes. On creation it also launches
 * background work. That work schedules a cloud backup unless fromFake is set. Then, when a
 * purchase check is due, it verifies the purchase; if none is found, it clears the stored premium
 * flag and the shared premium status and notifies the application. Any exception in this work is
 * only logged.
 */
package ws.teltaza.aViewModel

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import timber.log.Timber
import ws.teltaza.DataStore
import ws.teltaza.MyApplication
import ws.teltaza.PurchaseHelper
import ws.teltaza.Utils
import ws.teltaza.cloudSync.CloudBackupService
import ws.teltaza.db.ClockDatabase
import ws.teltaza.db.FolderWithThumb
import ws.teltaza.db.SqlHelper

class MainActivityViewModel(
    savedStateHandle: SavedStateHandle
): BaseViewModel(savedStateHandle) {

    private fun onSortChanged(
        scope: ProducerScope<Unit>,
        prefs: SharedPreferences,
        key: String?
    ) {
        // Either sort key signals the flow to restart the folder query; other keys are ignored.
        when (key) {
            "sortAlbumsBy",
            "fileSort" -> scope.trySend(Unit)
        }
    }

    private fun unregisterListener(listener: SharedPreferences.OnSharedPreferenceChangeListener){
        DataStore.getPreferences().unregisterOnSharedPreferenceChangeListener(listener)

    }


    // 👇 Flow watches DataStore (for sorting)
    val folderLiveData: LiveData<List<FolderWithThumb>> = callbackFlow<Unit> {

        val listener =
            SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
                onSortChanged(this, prefs, key)
            }

        // initial trigger
        trySend(Unit)

        DataStore.getPreferences()
            .registerOnSharedPreferenceChangeListener(listener)

        awaitClose {
            unregisterListener(listener)
        }
    }.transformLatest {

        // The DAO is opened and the query rebuilt on every signal, so each sort change starts a
        // fresh observation in place of the previous one.
        val dao = ClockDatabase.openDao(fromFake)
        emitAll(dao.observeFolders(SqlHelper.foldersQuery()))
    }.asLiveData()



    init {
        // Launched in viewModelScope, so the work is cancelled if the view model is cleared first.
        viewModelScope.launch {
            try {
                // Cloud backup (fake does not backup)
                if (!fromFake) {
                    CloudBackupService.schedule(
                        false,
                        false
                    )
                }

                // Purchase validation
                if (Utils.isPurchaseCheckNeeded()) {
                    Timber.d(  "Checking for purchase")

                    val result = PurchaseHelper.isUserAlreadyPurchaseCheckBlocking(
                        MyApplication.getInstance()
                    )
                    Timber.d("Purchase result : %s", result)

                    // A false result downgrades premium in three places: the stored flag, the
                    // observable status and application-level handling.
                    if (!result) {
                        Timber.d( "Purchase expired")
                        Utils.setPremium(false)
                        PurchaseHelper.premiumStatus.value = false
                        MyApplication.getInstance().onPremiumExpired()
                    }
                }

            } catch (ex: Throwable) {
                // The exception is only logged, so premium state stays as it was when the check
                // throws.
                Timber.d( "Purchase check failed : %s", ex.message)
            }
        }
    }



}
