package ws.teltaza.db

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A deleted file in the recycle bin (table_recycle_bin); id is the bin's own key, recycleId. */
@Entity(tableName = "table_recycle_bin")
data class RecycleBinItem(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "recycleId") val id: Long = 0,
    @ColumnInfo(name = "deleteTime") val deletedAt: Long,
    @Embedded val media: FileItem
)
