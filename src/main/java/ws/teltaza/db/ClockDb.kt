/*
 * Declares the vault's Room queries. There are live lists built from raw SQL over folders, files
 * and the recycle bin; blocking lookups and inserts for folders, files and migration rows; Drive
 * bookkeeping on files; and the queue of sync operations. ClockDb_Impl supplies every abstract
 * method, and the two default methods are built from the others.
 */
package ws.teltaza.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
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
    /**
     * Raw SQL hides its tables from Room, so observedEntities names the tables whose changes rerun
     * the query. The folder rows also carry count and thumb columns, so changes to files rerun the
     * query as well.
     */
    @RawQuery(observedEntities = [FolderItem::class, FileItem::class])
    fun observeFolders(query: RoomRawQuery): Flow<List<FolderWithThumb>>

    @RawQuery(observedEntities = [FileItem::class])
    fun observeFiles(query: RoomRawQuery): Flow<List<FileItem>>

    @RawQuery(observedEntities = [RecycleBinItem::class])
    fun getRecycleBinItems(query: RoomRawQuery): Flow<List<RecycleBinItem>>

    /**
     * The comparison is strict: an item deleted exactly at time is kept.
     */
    @Query("SELECT * FROM table_recycle_bin WHERE deleteTime < :time")
    fun getItemsDeletedBefore(time: Long): List<RecycleBinItem>

    /** The recycle-bin items kept longer than Utils.RECYCLE_BIN_DAYS. */
    fun getItemsToDelete(): List<RecycleBinItem> =
        getItemsDeletedBefore(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(Utils.RECYCLE_BIN_DAYS.toLong()))

    /**
     * Rows are matched by primary key, and items not in the table are passed over.
     */
    @Delete
    fun delete(items: List<RecycleBinItem>)

    /**
     * Nothing here makes names unique; LIMIT 1 takes whichever match SQLite returns first.
     */
    @Query("SELECT * FROM table_folders WHERE name = :name LIMIT 1")
    fun getFolderByName(name: String): FolderItem?

    @Insert
    fun insertFolder(folder: FolderItem): Long

    /**
     * The lookup and the insert run in one transaction. For example, an existing "Trips" folder
     * with id 4 is returned as stored with its own date; otherwise a new row is inserted and its
     * generated id is copied in.
     */
    @Transaction
    fun getOrCreateFolder(name: String, date: Long): FolderItem =
        getFolderByName(name) ?: FolderItem(name = name, date = date).let { it.copy(id = insertFolder(it)) }

    @Insert
    fun insertFile(file: FileItem): Long

    @Insert
    fun insertMigration(item: DbMigrationItem): Long

    @Query("SELECT * FROM table_files WHERE id = :id")
    fun getFile(id: Long): FileItem?

    @Query("SELECT * FROM table_files WHERE driveId = :driveId LIMIT 1")
    fun getFileByDriveId(driveId: String): FileItem?

    /** The next file after afterId that is not on Drive yet, of one of the types and at most maxSize. */
    @Query("SELECT * FROM table_files WHERE driveId IS NULL AND type IN (:types) AND size <= :maxSize AND id > :afterId ORDER BY id LIMIT 1")
    fun getPendingUpload(types: List<Int>, maxSize: Long, afterId: Long): FileItem?

    @Query("UPDATE table_files SET driveId = :driveId WHERE id = :id")
    fun setDriveId(id: Long, driveId: String)

    @Query("UPDATE table_files SET date = :date, size = :size WHERE id = :id")
    fun updateFileInfo(id: Long, date: Long, size: Long)

    @Query("SELECT * FROM table_folders WHERE id = :id")
    fun getFolder(id: Long): FolderItem?

    @Query("SELECT * FROM table_folders ORDER BY id")
    fun getFolders(): List<FolderItem>

    /**
     * Rows come back in id order, so one operation type is worked through in queue order.
     */
    @Query("SELECT * FROM table_sync_operation WHERE operationType = :type ORDER BY id")
    fun getTasks(type: Int): List<SyncOperationItem>

    /**
     * Uses the same order as getTasks and returns only its head, or null when nothing of that type
     * is queued.
     */
    @Query("SELECT * FROM table_sync_operation WHERE operationType = :type ORDER BY id LIMIT 1")
    fun getFirstTask(type: Int): SyncOperationItem?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertTask(task: SyncOperationItem): Long

    /**
     * Removes the row by id alone; the task's other fields are not compared.
     */
    @Delete
    fun deleteTask(task: SyncOperationItem)

    /** Drops the queued operations of a Drive file once it is deleted from Drive. */
    @Query("DELETE FROM table_sync_operation WHERE driveId = :driveId")
    fun deleteByDriveId(driveId: String)
}
