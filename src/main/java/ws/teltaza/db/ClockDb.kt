package ws.teltaza.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.RoomRawQuery
import androidx.room.Transaction
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import ws.teltaza.Utils

/** The vault's DAO. List queries come from SqlHelper and follow the user's sort settings. */
@Dao
interface ClockDb {
    @RawQuery(observedEntities = [FolderItem::class, FileItem::class])
    fun observeFolders(query: RoomRawQuery): Flow<List<FolderWithThumb>>

    @RawQuery(observedEntities = [FileItem::class])
    fun observeFiles(query: RoomRawQuery): Flow<List<FileItem>>

    @RawQuery(observedEntities = [RecycleBinItem::class])
    fun getRecycleBinItems(query: RoomRawQuery): Flow<List<RecycleBinItem>>

    @Query("SELECT * FROM table_recycle_bin WHERE deleteTime < :time")
    fun getItemsDeletedBefore(time: Long): List<RecycleBinItem>

    /** The recycle-bin items kept longer than Utils.RECYCLE_BIN_DAYS. */
    fun getItemsToDelete(): List<RecycleBinItem> =
        getItemsDeletedBefore(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(Utils.RECYCLE_BIN_DAYS.toLong()))

    @Delete
    fun delete(items: List<RecycleBinItem>)

    @Query("SELECT * FROM table_folders WHERE name = :name LIMIT 1")
    fun getFolderByName(name: String): FolderItem?

    @Insert
    fun insertFolder(folder: FolderItem): Long

    @Transaction
    fun getOrCreateFolder(name: String, date: Long): FolderItem =
        getFolderByName(name) ?: FolderItem(name = name, date = date).let { it.copy(id = insertFolder(it)) }

    @Insert
    fun insertFile(file: FileItem): Long

    @Insert
    fun insertMigration(item: DbMigrationItem): Long
}
