package ws.teltaza.db

import androidx.room.Embedded

/** An album with its file count and the path of its newest file (the album list's row). */
data class FolderWithThumb(
    @Embedded val folder: FolderItem,
    val count: Int,
    val thumb: String?
)
