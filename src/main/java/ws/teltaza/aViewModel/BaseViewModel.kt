/*
 * Reads a fromFake flag from saved state, defaulting to false, for subclasses to share.
 */
package ws.teltaza.aViewModel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

open class BaseViewModel(
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    val fromFake = savedStateHandle.get<Boolean >("fromFake") ?: false
}
