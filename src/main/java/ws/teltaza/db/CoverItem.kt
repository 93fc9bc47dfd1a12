/*
 * Links an album to the file used as its cover. The unique folderId index allows at most one cover
 * row per album. The CASCADE keys delete that row when either the album or the file is deleted.
 */
package ws.teltaza.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** The cover file of an album (table_cover), at most one per folder. */
@Entity(
    tableName = "table_cover",
    foreignKeys = [
        ForeignKey(entity = FolderItem::class, parentColumns = ["id"], childColumns = ["folderId"], onDelete = ForeignKey.CASCADE),
        ForeignKey(entity = FileItem::class, parentColumns = ["id"], childColumns = ["fileId"], onDelete = ForeignKey.CASCADE)
    ],
    indices = [Index(value = ["folderId"], unique = true), Index(value = ["fileId"])]
)
data class CoverItem(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val folderId: Long,
    val fileId: Long,
    val fileType: Int
)
