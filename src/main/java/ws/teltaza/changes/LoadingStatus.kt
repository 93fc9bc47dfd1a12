/*
 * A closed set of load states that a when can cover exhaustively; Success stays generic per
 * instance.
 */
package ws.teltaza.changes

/** The state of a load: Success carries what was loaded. */
sealed class LoadingStatus {
    object Loading : LoadingStatus()
    data class Success<T>(val data: T) : LoadingStatus()
    data class Error(val error: Throwable) : LoadingStatus()
}
