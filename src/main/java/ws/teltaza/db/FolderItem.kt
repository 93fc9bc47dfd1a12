package ws.teltaza.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A vault album (table_folders). */
@Entity(tableName = "table_folders")
data class FolderItem(
    @JvmField @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val date: Long
)
