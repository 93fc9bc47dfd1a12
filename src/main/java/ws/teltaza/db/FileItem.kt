package ws.teltaza.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A file in the vault (table_files): name is the shown name (column realName), uuidName the
 * stored file name, type the FileType ordinal, path the stored file.
 */
@Entity(tableName = "table_files")
data class FileItem(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "realName") val name: String,
    val uuidName: String,
    val folderId: Long,
    val type: Int,
    val size: Long,
    val path: String,
    val realPath: String?,
    val date: Long,
    val driveId: String?
)
