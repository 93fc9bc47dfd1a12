/*
 * Finishes one upload step. It records the uploaded Drive file id against the current sync item
 * and adds the file to the manager's pending uploads. It then moves the shared item reference on
 * to the next pending item and signals the upload channel.
 */
package ws.teltaza.cloudSync

import com.google.api.services.drive.model.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import logging.AppLog
import model.SyncItem
import ws.teltaza.db.SyncItemDao

internal class FileUploadCoroutine(
    private val dao: SyncItemDao,
    private val itemRef: Ref.ObjectRef<SyncItem?>,
    private val fileRef: Ref.ObjectRef<File>,
    private val service: CloudBackupService
) {
    suspend fun CoroutineScope.runUpload(): Boolean {
        // The caller must have stored an item in itemRef first, or the !! throws.
        val item = itemRef.element!!
        with(dao.markUploaded(item.id, fileRef.element.id)) {
            AppLog.log(
                "File uploaded : %s -> %s : %s",
                item.name,
                fileRef.element.id,
                this
            )
        }

        return with(CloudSyncManager.instance) {
            // If pendingUploads() returns null, the file is not recorded.
            this.pendingUploads()?.add(fileRef.element)
            // A stopped service leaves itemRef null, so readers of the reference see no next item.
            itemRef.element = if (service.isStopped) null else dao.nextPendingItem()
            // The result of tryEmit becomes the Boolean this method returns.
            this.uploadChannel().tryEmit(Unit)
        }
    }
}
