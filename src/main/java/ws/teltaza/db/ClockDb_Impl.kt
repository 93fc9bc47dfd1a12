/*
 * Implements ClockDb over Room's connection API. Writes go through prepared insert and delete
 * adapters or hand-written statements. Reads prepare SQL, bind arguments by position and map each
 * row with converters that find columns by name. Blocking methods wrap their work in
 * performBlocking with read-only and transaction flags; the observe methods hand a query block to
 * createFlow along with the tables to watch.
 */
package ws.teltaza.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * ClockDb in Room's generated form. Every method blocks until its database work is done, except
 * the Flow queries, which run again whenever one of their tables changes.
 */
public class ClockDb_Impl(
  db: RoomDatabase,
) : ClockDb {
  /**
   * No connection is held between calls; each method borrows one inside performBlocking or
   * createFlow.
   */
  private val __db: RoomDatabase = db

  private val __insertAdapterOfFolderItem: EntityInsertAdapter<FolderItem> =
      object : EntityInsertAdapter<FolderItem>() {
    // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns the next rowid, while any other id
    // is used as given. Because of OR ABORT, inserting an id that already exists throws instead of
    // replacing the row.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `table_folders` (`id`,`name`,`date`) VALUES (nullif(?, 0),?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: FolderItem) {
      // Indexes follow the column list: 1 is id, 2 is name, 3 is date.
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.name)
      statement.bindLong(3, entity.date)
    }
  }

  private val __insertAdapterOfFileItem: EntityInsertAdapter<FileItem> =
      object : EntityInsertAdapter<FileItem>() {
    // The id rule is the same as for folders; the column realName is filled from the entity's name
    // property.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `table_files` (`id`,`realName`,`uuidName`,`folderId`,`type`,`size`,`path`,`realPath`,`date`,`driveId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: FileItem) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.name)
      statement.bindText(3, entity.uuidName)
      statement.bindLong(4, entity.folderId)
      statement.bindLong(5, entity.type.toLong())
      statement.bindLong(6, entity.size)
      statement.bindText(7, entity.path)
      // Nullable columns get an explicit NULL, because bindText takes no null.
      val _tmpRealPath: String? = entity.realPath
      if (_tmpRealPath == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpRealPath)
      }
      statement.bindLong(9, entity.date)
      val _tmpDriveId: String? = entity.driveId
      if (_tmpDriveId == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpDriveId)
      }
    }
  }

  /**
   * Migration rows pair a file's old path with its new one, as ClockMigration writes them.
   */
  private val __insertAdapterOfDbMigrationItem: EntityInsertAdapter<DbMigrationItem> =
      object : EntityInsertAdapter<DbMigrationItem>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `table_migration` (`id`,`fromPath`,`toPath`) VALUES (nullif(?, 0),?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: DbMigrationItem) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.fromPath)
      statement.bindText(3, entity.toPath)
    }
  }

  private val __deleteAdapterOfRecycleBinItem: EntityDeleteOrUpdateAdapter<RecycleBinItem> =
      object : EntityDeleteOrUpdateAdapter<RecycleBinItem>() {
    // The recycle-bin row is matched on recycleId, which is bound from the entity's id.
    protected override fun createQuery(): String = "DELETE FROM `table_recycle_bin` WHERE `recycleId` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: RecycleBinItem) {
      statement.bindLong(1, entity.id)
    }
  }

  private val __insertAdapterOfSyncOperationItem: EntityInsertAdapter<SyncOperationItem> =
      object : EntityInsertAdapter<SyncOperationItem>() {
    // OR IGNORE skips a row that breaks a constraint instead of throwing; the nullif id rule still
    // applies.
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `table_sync_operation` (`id`,`fileId`,`driveId`,`operationType`) VALUES (nullif(?, 0),?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SyncOperationItem) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.fileId)
      val _tmpDriveId: String? = entity.driveId
      if (_tmpDriveId == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpDriveId)
      }
      statement.bindLong(4, entity.operationType.toLong())
    }
  }

  private val __deleteAdapterOfSyncOperationItem: EntityDeleteOrUpdateAdapter<SyncOperationItem> =
      object : EntityDeleteOrUpdateAdapter<SyncOperationItem>() {
    // A queued operation is deleted by its id alone.
    protected override fun createQuery(): String = "DELETE FROM `table_sync_operation` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: SyncOperationItem) {
      statement.bindLong(1, entity.id)
    }
  }

  /**
   * Writes pass isReadOnly false and inTransaction true, so each insert commits on its own or
   * rolls back when it throws; the returned Long is the new rowid.
   */
  public override fun insertFolder(folder: FolderItem): Long = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfFolderItem.insertAndReturnId(_connection, folder)
  }

  public override fun insertFile(file: FileItem): Long = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfFileItem.insertAndReturnId(_connection, file)
  }

  public override fun insertMigration(item: DbMigrationItem): Long = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfDbMigrationItem.insertAndReturnId(_connection, item)
  }

  /**
   * handleMultiple deletes each item with the same statement inside this one transaction, so a
   * failure part way through leaves none of them deleted.
   */
  public override fun delete(items: List<RecycleBinItem>) {
    performBlocking(__db, false, true) { _connection ->
      __deleteAdapterOfRecycleBinItem.handleMultiple(_connection, items)
    }
  }

  /**
   * Runs the interface's default method inside one write transaction; its calls to getFolderByName
   * and insertFolder open their own performBlocking blocks, which run nested within it.
   */
  public override fun getOrCreateFolder(name: String, date: Long): FolderItem = performBlocking(__db, false, true) { _ ->
    super.getOrCreateFolder(name, date)
  }

  public override fun getFolderByName(name: String): FolderItem? {
    val _sql: String = "SELECT * FROM table_folders WHERE name = ? LIMIT 1"
    // Reads pass isReadOnly true and open no transaction.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, name)
        // step returns false when no row matched, which gives null; only the first row is ever
        // read.
        if (_stmt.step()) __entityStatementConverter_wsTeltazaDbFolderItem(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getFolders(): List<FolderItem> {
    val _sql: String = "SELECT * FROM table_folders ORDER BY id"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<FolderItem> = mutableListOf()
        // Each step advances one row; the list stays empty when the table has no rows.
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_wsTeltazaDbFolderItem(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getItemsDeletedBefore(time: Long): List<RecycleBinItem> {
    val _sql: String = "SELECT * FROM table_recycle_bin WHERE deleteTime < ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, time)
        val _result: MutableList<RecycleBinItem> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_wsTeltazaDbRecycleBinItem(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the new rowid, or -1 when OR IGNORE skipped the row.
   */
  public override fun insertTask(task: SyncOperationItem): Long = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfSyncOperationItem.insertAndReturnId(_connection, task)
  }

  public override fun deleteTask(task: SyncOperationItem) {
    // A task whose id is no longer in the table changes nothing.
    performBlocking(__db, false, true) { _connection ->
      __deleteAdapterOfSyncOperationItem.handle(_connection, task)
    }
  }

  public override fun getFile(id: Long): FileItem? {
    val _sql: String = "SELECT * FROM table_files WHERE id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id)
        if (_stmt.step()) __entityStatementConverter_wsTeltazaDbFileItem(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getFileByDriveId(driveId: String): FileItem? {
    val _sql: String = "SELECT * FROM table_files WHERE driveId = ? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, driveId)
        if (_stmt.step()) __entityStatementConverter_wsTeltazaDbFileItem(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The length of the IN list depends on types, so the SQL is built on each call rather than kept
   * as a constant.
   */
  public override fun getPendingUpload(types: List<Int>, maxSize: Long, afterId: Long): FileItem? {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM table_files WHERE driveId IS NULL AND type IN (")
    // An empty types list yields IN (), which SQLite accepts as always false, so the result is
    // then null.
    val _inputSize: Int = types.size
    // appendPlaceholders writes one comma-separated ? per type; for example, types [1, 3] give IN
    // (?,?), so maxSize binds at index 3 and afterId at index 4.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND size <= ? AND id > ? ORDER BY id LIMIT 1")
    val _sql: String = _stringBuilder.toString()
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Int in types) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        _stmt.bindLong(_inputSize + 1, maxSize)
        _stmt.bindLong(_inputSize + 2, afterId)
        // ORDER BY id LIMIT 1 returns the lowest matching id above afterId, and a later call with
        // that id as afterId returns the next match.
        if (_stmt.step()) __entityStatementConverter_wsTeltazaDbFileItem(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun setDriveId(id: Long, driveId: String) {
    val _sql: String = "UPDATE table_files SET driveId = ? WHERE id = ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, driveId)
        _stmt.bindLong(2, id)
        // step runs the update; an id with no row changes nothing and raises no error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun updateFileInfo(id: Long, date: Long, size: Long) {
    val _sql: String = "UPDATE table_files SET date = ?, size = ? WHERE id = ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, date)
        _stmt.bindLong(2, size)
        _stmt.bindLong(3, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getFolder(id: Long): FolderItem? {
    val _sql: String = "SELECT * FROM table_folders WHERE id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id)
        if (_stmt.step()) __entityStatementConverter_wsTeltazaDbFolderItem(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getTasks(type: Int): List<SyncOperationItem> {
    val _sql: String = "SELECT * FROM table_sync_operation WHERE operationType = ? ORDER BY id"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // type is widened to Long because integers are bound only through bindLong.
        _stmt.bindLong(1, type.toLong())
        val _result: MutableList<SyncOperationItem> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_wsTeltazaDbSyncOperationItem(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getFirstTask(type: Int): SyncOperationItem? {
    val _sql: String = "SELECT * FROM table_sync_operation WHERE operationType = ? ORDER BY id LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, type.toLong())
        if (_stmt.step()) __entityStatementConverter_wsTeltazaDbSyncOperationItem(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteByDriveId(driveId: String) {
    val _sql: String = "DELETE FROM table_sync_operation WHERE driveId = ?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, driveId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeFolders(query: RoomRawQuery): Flow<List<FolderWithThumb>> {
    val _sql: String = query.sql
    // createFlow gets inTransaction false and the two tables to watch; any change to table_folders
    // or table_files reruns this block and emits a new list.
    return createFlow(__db, false, arrayOf("table_folders", "table_files")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The raw query's own arguments are bound before the row loop.
      query.getBindingFunction().invoke(_stmt)
      try {
        // The SQL must return count and thumb alongside the folder columns; if either is missing,
        // this throws.
        val _columnIndexOfCount: Int = getColumnIndexOrThrow(_stmt, "count")
        val _columnIndexOfThumb: Int = getColumnIndexOrThrow(_stmt, "thumb")
        val _result: MutableList<FolderWithThumb> = mutableListOf()
        while (_stmt.step()) {
          // A NULL thumb is kept as null, and count is read as a Long and narrowed to Int.
          val _tmpThumb: String? = if (_stmt.isNull(_columnIndexOfThumb)) null else _stmt.getText(_columnIndexOfThumb)
          _result.add(FolderWithThumb(__entityStatementConverter_wsTeltazaDbFolderItem(_stmt),
              _stmt.getLong(_columnIndexOfCount).toInt(), _tmpThumb))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeFiles(query: RoomRawQuery): Flow<List<FileItem>> {
    val _sql: String = query.sql
    // Only changes to table_files rerun this query.
    return createFlow(__db, false, arrayOf("table_files")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      query.getBindingFunction().invoke(_stmt)
      try {
        val _result: MutableList<FileItem> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_wsTeltazaDbFileItem(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Each row must carry recycleId and deleteTime as well as every file column, because the same
   * row is also read as a FileItem.
   */
  public override fun getRecycleBinItems(query: RoomRawQuery): Flow<List<RecycleBinItem>> {
    val _sql: String = query.sql
    return createFlow(__db, false, arrayOf("table_recycle_bin")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      query.getBindingFunction().invoke(_stmt)
      try {
        val _result: MutableList<RecycleBinItem> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__entityStatementConverter_wsTeltazaDbRecycleBinItem(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Converters look columns up by name on every row, so any column order in the SELECT works,
   * while a missing column throws.
   */
  private fun __entityStatementConverter_wsTeltazaDbFolderItem(statement: SQLiteStatement): FolderItem =
      FolderItem(statement.getLong(getColumnIndexOrThrow(statement, "id")),
          statement.getText(getColumnIndexOrThrow(statement, "name")),
          statement.getLong(getColumnIndexOrThrow(statement, "date")))

  private fun __entityStatementConverter_wsTeltazaDbFileItem(statement: SQLiteStatement): FileItem {
    // Nullable columns are checked with isNull first, because getText cannot return null.
    val _columnIndexOfRealPath: Int = getColumnIndexOrThrow(statement, "realPath")
    val _columnIndexOfDriveId: Int = getColumnIndexOrThrow(statement, "driveId")
    return FileItem(statement.getLong(getColumnIndexOrThrow(statement, "id")),
        statement.getText(getColumnIndexOrThrow(statement, "realName")),
        statement.getText(getColumnIndexOrThrow(statement, "uuidName")),
        statement.getLong(getColumnIndexOrThrow(statement, "folderId")),
        statement.getLong(getColumnIndexOrThrow(statement, "type")).toInt(),
        statement.getLong(getColumnIndexOrThrow(statement, "size")),
        statement.getText(getColumnIndexOrThrow(statement, "path")),
        if (statement.isNull(_columnIndexOfRealPath)) null else statement.getText(_columnIndexOfRealPath),
        statement.getLong(getColumnIndexOrThrow(statement, "date")),
        if (statement.isNull(_columnIndexOfDriveId)) null else statement.getText(_columnIndexOfDriveId))
  }

  /**
   * The bin item's id comes from the recycleId column, and its file part is built from the same
   * row.
   */
  private fun __entityStatementConverter_wsTeltazaDbRecycleBinItem(statement: SQLiteStatement): RecycleBinItem =
      RecycleBinItem(statement.getLong(getColumnIndexOrThrow(statement, "recycleId")),
          statement.getLong(getColumnIndexOrThrow(statement, "deleteTime")),
          __entityStatementConverter_wsTeltazaDbFileItem(statement))

  private fun __entityStatementConverter_wsTeltazaDbSyncOperationItem(statement: SQLiteStatement): SyncOperationItem {
    val _columnIndexOfDriveId: Int = getColumnIndexOrThrow(statement, "driveId")
    return SyncOperationItem(statement.getLong(getColumnIndexOrThrow(statement, "id")),
        statement.getLong(getColumnIndexOrThrow(statement, "fileId")),
        if (statement.isNull(_columnIndexOfDriveId)) null else statement.getText(_columnIndexOfDriveId),
        statement.getLong(getColumnIndexOrThrow(statement, "operationType")).toInt())
  }

  public companion object {
    /**
     * No type converters are needed, because every column maps to a Long, Int or String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
