/*
 * Exposes the recycle bin list as LiveData. On first collection it deletes the files of items due
 * for deletion and then their database rows. It then emits a refresh signal, once at start and
 * again whenever the recycleBinFileSort preference changes. Each signal re-runs the bin query
 * built by SqlHelper.
 */
package ws.teltaza.aViewModel

import android.content.SharedPreferences
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.asLiveData
import java.io.File
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flatMapLatest
import timber.log.Timber
import ws.teltaza.DataStore
import ws.teltaza.db.ClockDatabase
import ws.teltaza.db.SqlHelper

class RecycleBinActivityViewModel(handle: SavedStateHandle) : BaseViewModel(handle) {
    val items = callbackFlow {
        // Remove the files of recycle bin items that are due for deletion
        val files = ClockDatabase.openDao(fromFake)
            .getItemsToDelete()

        if (files.isNotEmpty()) {
            Timber.d("Found %d items to delete", files.size)

            files.forEach {
                // Failures are swallowed so that one file that can't be deleted doesn't stop the
                // rest; the rows are deleted either way.
                runCatching { File(it.media.path).delete() }
            }

            ClockDatabase.openDao(fromFake).delete(files)
        }


        val listener =
            SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                if (key == "recycleBinFileSort") {
                    trySend(Unit)
                }
            }

        // The initial signal loads the list before any preference change happens.
        trySend(Unit)

        DataStore.getPreferences().registerOnSharedPreferenceChangeListener(listener)

        awaitClose {
            DataStore.getPreferences().unregisterOnSharedPreferenceChangeListener(listener)
        }
    }.flatMapLatest {
        ClockDatabase.openDao(fromFake)
            .getRecycleBinItems(SqlHelper.recycleBinQuery())
    }.asLiveData()
}
