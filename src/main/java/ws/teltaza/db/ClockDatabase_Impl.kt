/*
 * Defines the concrete schema for ClockDatabase: the SQL that creates and drops its six tables,
 * the setup done on each open, and a validator that compares each table in an existing file
 * against the expected columns, foreign keys and indices. Room drives these through the delegate
 * returned by createOpenDelegate, calling createAllTables for a new file, onOpen on every open and
 * the migrate hooks around upgrades. The same six table names are passed to the invalidation
 * tracker and to clearAllTables, so adding a table means updating every list here. The DAO is
 * created lazily, once per database instance.
 */
package ws.teltaza.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Column
import androidx.room.util.TableInfo.ForeignKey
import androidx.room.util.TableInfo.Index
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

class ClockDatabase_Impl : ClockDatabase() {
    /**
     * Built on the first clockDao call and kept for this database's lifetime; Kotlin's default
     * lazy is synchronized, so concurrent first calls still share one ClockDb_Impl.
     */
    private val lazyClockDb: Lazy<ClockDb> = lazy {
        ClockDb_Impl(this)
    }

    protected override fun createOpenDelegate(): RoomOpenDelegate {
        // Arguments are the schema version and two identity hashes; on open Room compares the hash
        // stored in room_master_table with these and refuses a file whose schema hash differs.
        val openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "82ae928b25f5ba333ff812e5f461f9f2", "874ab4a44df749339e383aae57bdb983") {
            public override fun createAllTables(connection: SQLiteConnection) {
                // AUTOINCREMENT keeps SQLite from reusing ids of deleted rows, so an id seen
                // earlier never names a different folder later.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `table_folders` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `date` INTEGER NOT NULL)")
                // folderId here has no foreign key, so deleting a folder neither removes nor
                // blocks its file rows; realPath and driveId are the only nullable columns.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `table_files` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `realName` TEXT NOT NULL, `uuidName` TEXT NOT NULL, `folderId` INTEGER NOT NULL, `type` INTEGER NOT NULL, `size` INTEGER NOT NULL, `path` TEXT NOT NULL, `realPath` TEXT, `date` INTEGER NOT NULL, `driveId` TEXT)")
                // Carries the file columns plus recycleId as its own key and deleteTime; id here
                // is a plain NOT NULL column, not unique, so the same value may appear in several
                // rows.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `table_recycle_bin` (`recycleId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `deleteTime` INTEGER NOT NULL, `id` INTEGER NOT NULL, `realName` TEXT NOT NULL, `uuidName` TEXT NOT NULL, `folderId` INTEGER NOT NULL, `type` INTEGER NOT NULL, `size` INTEGER NOT NULL, `path` TEXT NOT NULL, `realPath` TEXT, `date` INTEGER NOT NULL, `driveId` TEXT)")
                // Both foreign keys cascade on delete: removing a folder or a file also removes
                // the cover rows that point to it, provided foreign keys are switched on as onOpen
                // does.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `table_cover` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `folderId` INTEGER NOT NULL, `fileId` INTEGER NOT NULL, `fileType` INTEGER NOT NULL, FOREIGN KEY(`folderId`) REFERENCES `table_folders`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`fileId`) REFERENCES `table_files`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
                // Unique on folderId, so a folder has at most one cover row; the fileId index
                // below is not unique, so one file may cover several folders.
                connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_table_cover_folderId` ON `table_cover` (`folderId`)")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_table_cover_fileId` ON `table_cover` (`fileId`)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `table_sync_operation` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fileId` INTEGER NOT NULL, `driveId` TEXT, `operationType` INTEGER NOT NULL)")
                // Blocks duplicate operations for the same file, drive and type; SQLite treats
                // NULLs as distinct in unique indexes, so two rows (5, NULL, 1) both insert.
                connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_table_sync_operation_fileId_driveId_operationType` ON `table_sync_operation` (`fileId`, `driveId`, `operationType`)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `table_migration` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fromPath` TEXT NOT NULL, `toPath` TEXT NOT NULL)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // Fixed id 42 with INSERT OR REPLACE keeps a single row holding the identity hash,
                // equal to the first hash given to the delegate.
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '82ae928b25f5ba333ff812e5f461f9f2')")
            }

            // Drops the six entity tables but leaves room_master_table, whose row createAllTables
            // later replaces.
            public override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `table_folders`")
                connection.execSQL("DROP TABLE IF EXISTS `table_files`")
                connection.execSQL("DROP TABLE IF EXISTS `table_recycle_bin`")
                connection.execSQL("DROP TABLE IF EXISTS `table_cover`")
                connection.execSQL("DROP TABLE IF EXISTS `table_sync_operation`")
                connection.execSQL("DROP TABLE IF EXISTS `table_migration`")
            }

            // Empty; the default folders are inserted by the callback registered in
            // ClockDatabase.openDatabase instead.
            public override fun onCreate(connection: SQLiteConnection) {
            }

            public override fun onOpen(connection: SQLiteConnection) {
                connection.execSQL("PRAGMA foreign_keys = ON")
                // Sets up Room's invalidation tracking on this connection so observers hear of
                // writes to the tracked tables.
                this@ClockDatabase_Impl.internalInitInvalidationTracker(connection)
            }

            public override fun onPostMigrate(connection: SQLiteConnection) {
            }

            public override fun onPreMigrate(connection: SQLiteConnection) {
                // Removes any FTS sync triggers before migrations alter tables; this schema
                // declares no FTS tables.
                dropFtsSyncTriggers(connection)
            }

            // Checks tables in a fixed order and returns on the first mismatch, so each failure
            // reports one table only.
            public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
                val _columnsTableFolders: MutableMap<String, Column> = LinkedHashMap()
                // Column arguments are name, SQL type, not-null flag, primary key position (1 for
                // the key, 0 otherwise), default value and origin.
                _columnsTableFolders.put("id", Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTableFolders.put("name", Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTableFolders.put("date", Column("date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysTableFolders: MutableSet<ForeignKey> = LinkedHashSet()
                val _indicesTableFolders: MutableSet<Index> = LinkedHashSet()
                val _infoTableFolders = TableInfo("table_folders", _columnsTableFolders, _foreignKeysTableFolders, _indicesTableFolders)
                // Reads the live table's columns, foreign keys and indices; equals compares them
                // with the expected description, and a missing table reads as empty and fails too.
                val _existingTableFolders = TableInfo.read(connection, "table_folders")
                if (!_infoTableFolders.equals(_existingTableFolders)) {
                    return ValidationResult(false, "table_folders(ws.teltaza.db.FolderItem).\n Expected:\n" + _infoTableFolders + "\n Found:\n" + _existingTableFolders)
                }
                val _columnsTableFiles: MutableMap<String, Column> = LinkedHashMap()
                _columnsTableFiles.put("id", Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTableFiles.put("realName", Column("realName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTableFiles.put("uuidName", Column("uuidName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTableFiles.put("folderId", Column("folderId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTableFiles.put("type", Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTableFiles.put("size", Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTableFiles.put("path", Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // notNull false matches the nullable realPath created above; the same holds for
                // driveId below.
                _columnsTableFiles.put("realPath", Column("realPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTableFiles.put("date", Column("date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTableFiles.put("driveId", Column("driveId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysTableFiles: MutableSet<ForeignKey> = LinkedHashSet()
                val _indicesTableFiles: MutableSet<Index> = LinkedHashSet()
                val _infoTableFiles = TableInfo("table_files", _columnsTableFiles, _foreignKeysTableFiles, _indicesTableFiles)
                val _existingTableFiles = TableInfo.read(connection, "table_files")
                if (!_infoTableFiles.equals(_existingTableFiles)) {
                    return ValidationResult(false, "table_files(ws.teltaza.db.FileItem).\n Expected:\n" + _infoTableFiles + "\n Found:\n" + _existingTableFiles)
                }
                val _columnsTableRecycleBin: MutableMap<String, Column> = LinkedHashMap()
                _columnsTableRecycleBin.put("recycleId", Column("recycleId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTableRecycleBin.put("deleteTime", Column("deleteTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // Primary key position 0, because recycleId is this table's key and id is an
                // ordinary column.
                _columnsTableRecycleBin.put("id", Column("id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTableRecycleBin.put("realName", Column("realName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTableRecycleBin.put("uuidName", Column("uuidName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTableRecycleBin.put("folderId", Column("folderId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTableRecycleBin.put("type", Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTableRecycleBin.put("size", Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTableRecycleBin.put("path", Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTableRecycleBin.put("realPath", Column("realPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTableRecycleBin.put("date", Column("date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTableRecycleBin.put("driveId", Column("driveId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysTableRecycleBin: MutableSet<ForeignKey> = LinkedHashSet()
                val _indicesTableRecycleBin: MutableSet<Index> = LinkedHashSet()
                val _infoTableRecycleBin = TableInfo("table_recycle_bin", _columnsTableRecycleBin, _foreignKeysTableRecycleBin, _indicesTableRecycleBin)
                val _existingTableRecycleBin = TableInfo.read(connection, "table_recycle_bin")
                if (!_infoTableRecycleBin.equals(_existingTableRecycleBin)) {
                    return ValidationResult(false, "table_recycle_bin(ws.teltaza.db.RecycleBinItem).\n Expected:\n" + _infoTableRecycleBin + "\n Found:\n" + _existingTableRecycleBin)
                }
                val _columnsTableCover: MutableMap<String, Column> = LinkedHashMap()
                _columnsTableCover.put("id", Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTableCover.put("folderId", Column("folderId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTableCover.put("fileId", Column("fileId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTableCover.put("fileType", Column("fileType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysTableCover: MutableSet<ForeignKey> = LinkedHashSet()
                // ForeignKey arguments are referenced table, on-delete action, on-update action,
                // local columns and referenced columns, and must match the clauses in
                // createAllTables.
                _foreignKeysTableCover.add(ForeignKey("table_folders", "CASCADE", "NO ACTION", listOf("folderId"), listOf("id")))
                _foreignKeysTableCover.add(ForeignKey("table_files", "CASCADE", "NO ACTION", listOf("fileId"), listOf("id")))
                val _indicesTableCover: MutableSet<Index> = LinkedHashSet()
                // The true flag expects the folderId index to be unique; a file whose index lacks
                // uniqueness fails validation here.
                _indicesTableCover.add(Index("index_table_cover_folderId", true, listOf("folderId"), listOf("ASC")))
                _indicesTableCover.add(Index("index_table_cover_fileId", false, listOf("fileId"), listOf("ASC")))
                val _infoTableCover = TableInfo("table_cover", _columnsTableCover, _foreignKeysTableCover, _indicesTableCover)
                val _existingTableCover = TableInfo.read(connection, "table_cover")
                if (!_infoTableCover.equals(_existingTableCover)) {
                    return ValidationResult(false, "table_cover(ws.teltaza.db.CoverItem).\n Expected:\n" + _infoTableCover + "\n Found:\n" + _existingTableCover)
                }
                val _columnsTableSyncOperation: MutableMap<String, Column> = LinkedHashMap()
                _columnsTableSyncOperation.put("id", Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTableSyncOperation.put("fileId", Column("fileId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTableSyncOperation.put("driveId", Column("driveId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTableSyncOperation.put("operationType", Column("operationType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysTableSyncOperation: MutableSet<ForeignKey> = LinkedHashSet()
                val _indicesTableSyncOperation: MutableSet<Index> = LinkedHashSet()
                // Column order fileId, driveId, operationType must match the CREATE INDEX
                // statement above.
                _indicesTableSyncOperation.add(Index("index_table_sync_operation_fileId_driveId_operationType", true, listOf("fileId", "driveId", "operationType"), listOf("ASC", "ASC", "ASC")))
                val _infoTableSyncOperation = TableInfo("table_sync_operation", _columnsTableSyncOperation, _foreignKeysTableSyncOperation, _indicesTableSyncOperation)
                val _existingTableSyncOperation = TableInfo.read(connection, "table_sync_operation")
                if (!_infoTableSyncOperation.equals(_existingTableSyncOperation)) {
                    return ValidationResult(false, "table_sync_operation(ws.teltaza.db.SyncOperationItem).\n Expected:\n" + _infoTableSyncOperation + "\n Found:\n" + _existingTableSyncOperation)
                }
                val _columnsTableMigration: MutableMap<String, Column> = LinkedHashMap()
                _columnsTableMigration.put("id", Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTableMigration.put("fromPath", Column("fromPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsTableMigration.put("toPath", Column("toPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysTableMigration: MutableSet<ForeignKey> = LinkedHashSet()
                val _indicesTableMigration: MutableSet<Index> = LinkedHashSet()
                val _infoTableMigration = TableInfo("table_migration", _columnsTableMigration, _foreignKeysTableMigration, _indicesTableMigration)
                val _existingTableMigration = TableInfo.read(connection, "table_migration")
                if (!_infoTableMigration.equals(_existingTableMigration)) {
                    return ValidationResult(false, "table_migration(ws.teltaza.db.DbMigrationItem).\n Expected:\n" + _infoTableMigration + "\n Found:\n" + _existingTableMigration)
                }
                // Reached only when all six tables match.
                return ValidationResult(true, null)
            }
        }
        return openDelegate
    }

    protected override fun createInvalidationTracker(): InvalidationTracker {
        val shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val viewTables: MutableMap<String, Set<String>> = mutableMapOf()
        // Shadow tables and views are empty because the schema has no FTS tables or views; the six
        // names are the tables whose writes notify observers.
        return InvalidationTracker(this, shadowTablesMap, viewTables, "table_folders", "table_files", "table_recycle_bin", "table_cover", "table_sync_operation", "table_migration")
    }

    public override fun clearAllTables() {
        // true tells Room the schema has foreign keys, matching table_cover's two, while it
        // deletes the rows of all six listed tables.
        super.performClear(true, "table_folders", "table_files", "table_recycle_bin", "table_cover", "table_sync_operation", "table_migration")
    }

    public override fun clockDao(): ClockDb = lazyClockDb.value

    /**
     * Maps the DAO class to whatever converters ClockDb_Impl.getRequiredConverters reports, for
     * Room to match against converters given to the builder.
     */
    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> = mutableMapOf(ClockDb::class to ClockDb_Impl.getRequiredConverters())

    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = mutableSetOf()

    /**
     * No auto-migrations or specs exist, in line with the single schema version.
     */
    public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> = mutableListOf()
}
