/*
 * Builds the raw Room queries for the album, file and recycle-bin lists. It reads the sort codes
 * from DataStore each time, so a changed setting applies to the next query built.
 */
package ws.teltaza.db

import androidx.room.RoomRawQuery
import ws.teltaza.DataStore

/**
 * The list queries in the order the user's sort setting picks. The codes are the ones of
 * MediaFileLoader: 1 date (newest first), 2 size (largest first), 4 name, else the order added.
 */
object SqlHelper {
    private fun order(key: String): String = when (DataStore.getInt(key, 1)) {
        1 -> "date DESC"
        2 -> "size DESC"
        // For the recycle bin these columns come from the embedded FileItem, so date sorts by the
        // file's own date, not by deleteTime.
        4 -> "realName COLLATE NOCASE ASC"
        else -> "rowid ASC"
    }

    /** Albums with their file count and newest file; "sortAlbumsBy" 4 sorts them by name, else by date. */
    fun foldersQuery(): RoomRawQuery {
        val order = if (DataStore.getInt("sortAlbumsBy", 1) == 4) "f.name COLLATE NOCASE ASC" else "f.date ASC"
        // The LEFT JOIN keeps empty albums in the list. For them, COUNT(fi.id) skips the null row
        // and gives 0, and the thumb subquery finds nothing and gives null.
        return RoomRawQuery(
            "SELECT f.*, COUNT(fi.id) AS count, (SELECT path FROM table_files WHERE folderId = f.id ORDER BY date DESC LIMIT 1) AS thumb" +
                " FROM table_folders f LEFT JOIN table_files fi ON fi.folderId = f.id GROUP BY f.id ORDER BY $order"
        )
    }

    fun filesQuery(folderId: Long): RoomRawQuery =
        RoomRawQuery("SELECT * FROM table_files WHERE folderId = ? ORDER BY ${order("fileSort")}") { it.bindLong(1, folderId) }

    fun recycleBinQuery(): RoomRawQuery =
        RoomRawQuery("SELECT * FROM table_recycle_bin ORDER BY ${order("recycleBinFileSort")}")
}
