/*
 * Handles the result of one request in a batched Drive delete. Success, or a failure with code
 * 404, passes the stored Drive id to onDeleted. Any other failure, including a null error, is only
 * logged.
 */
package ws.teltaza.cloudSync

import com.google.api.client.googleapis.batch.json.JsonBatchCallback
import com.google.api.client.googleapis.json.GoogleJsonError
import com.google.api.client.http.HttpHeaders
import timber.log.Timber

/**
 * driveId is fixed for each instance, so every queued delete request needs its own callback to
 * report the right id.
 */
class DeleteCallback(
    private val onDeleted: (String) -> Unit,
    private val driveId: String
) : JsonBatchCallback<Void>() {
    /**
     * Both overrides hand off to public handlers, which can also be called directly.
     */
    override fun onFailure(e: GoogleJsonError?, responseHeaders: HttpHeaders) =
        handleFailure(e, responseHeaders)

    override fun onSuccess(v: Void?, responseHeaders: HttpHeaders) =
        handleSuccess(v, responseHeaders)

    fun handleFailure(e: GoogleJsonError?, responseHeaders: HttpHeaders) {
        // A file already missing on Drive counts as deleted
        if (e != null && e.code == 404) {
            onDeleted(driveId)
            Timber.d("Delete sync item due to not found", e.code, e.message)
        } else {
            Timber.d("Delete failed : %s : %s", e?.code, e?.message)
        }
    }

    fun handleSuccess(v: Void?, responseHeaders: HttpHeaders) {
        onDeleted(driveId)
    }

}
