/*
 * Queues cloud-backup operations as one row per file, drive and operation type.
 */
package ws.teltaza.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A queued cloud-backup operation on a file (table_sync_operation). */
@Entity(
    tableName = "table_sync_operation",
    indices = [Index(value = ["fileId", "driveId", "operationType"], unique = true)]
)
/**
 * The unique index rejects a duplicate triple, but SQLite treats null driveIds as distinct.
 */
data class SyncOperationItem(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val fileId: Long,
    val driveId: String?,
    val operationType: Int
)
