/*
 * Exposes one folder's file list as LiveData that re-runs its database query whenever the fileSort
 * preference changes. A callback flow sends one initial signal, then one signal per matching
 * preference change. transformLatest cancels the earlier database observation on each signal and
 * starts a new one against the fake or real database, as chosen by fromFake.
 */
package ws.teltaza.aViewModel

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.asLiveData
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.transformLatest
import ws.teltaza.DataStore
import ws.teltaza.db.ClockDatabase
import ws.teltaza.db.FileItem
import ws.teltaza.db.SqlHelper

class ExploreAlbumViewModel(
    savedStateHandle: SavedStateHandle
) : BaseViewModel(savedStateHandle) {

     /**
      * With no folderId in saved state this falls back to -1, and that value still goes into the
      * query.
      */
     val folderId = savedStateHandle.get<Long>("folderId")?: -1L


    private fun onSortChanged(
        scope: ProducerScope<Unit>,
        prefs: SharedPreferences,
        key: String?
    ) {
        // Only the fileSort key sends a signal; any other key, including null, is ignored.
        when (key) {
            "fileSort" -> scope.trySend(Unit)
        }
    }

    private fun unregisterListener(listener: SharedPreferences.OnSharedPreferenceChangeListener){
        DataStore.getPreferences().unregisterOnSharedPreferenceChangeListener(listener)

    }


    val fileLiveData: LiveData<List<FileItem>> = callbackFlow<Unit> {

        val listener =
            SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
                onSortChanged(this, prefs, key)
            }

        // initial trigger
        trySend(Unit)

        DataStore.getPreferences()
            .registerOnSharedPreferenceChangeListener(listener)

        // Runs when the collector cancels the flow and removes the listener from the preferences.
        awaitClose {
            unregisterListener(listener)
        }
    }.transformLatest {

        val dao = ClockDatabase.openDao(fromFake)
        emitAll(dao.observeFiles(SqlHelper.filesQuery(folderId)))
    }.asLiveData()


}
