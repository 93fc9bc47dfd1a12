/*
 * Builds and caches two Room databases, a real one and a separate "fake" one stored under a
 * different file name, each created on first request and reused afterwards. getDatabase and getDao
 * forward to openDatabase and openDao, which share one lock and keep each instance in its own
 * volatile field. When either database file is first created, a callback seeds three default
 * folders with raw SQL, and the real one also starts ClockMigration.migrate on an IO coroutine.
 */
package ws.teltaza.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import ws.teltaza.MyApplication
import ws.teltaza.R
import ws.teltaza.changes.ClockMigration

/**
 * Six entity tables at schema version 1; raising the version without a migration makes Room drop
 * and recreate every table, because of the destructive fallback set in openDatabase.
 */
@Database(
    entities = [
        FolderItem::class,
        FileItem::class,
        RecycleBinItem::class,
        CoverItem::class,
        SyncOperationItem::class,
        DbMigrationItem::class
    ],
    version = 1
)
abstract class ClockDatabase : RoomDatabase() {
    abstract fun clockDao(): ClockDb

    companion object {
        /**
         * Read outside the lock on the fast path and written inside it, so volatile is what lets
         * other threads see a fully built instance.
         */
        @Volatile
        private var INSTANCE: ClockDatabase? = null

        @Volatile
        private var FAKE_INSTANCE: ClockDatabase? = null

        @JvmStatic
        fun getDatabase(fake: Boolean): ClockDatabase {
            return openDatabase(fake)
        }

        @JvmStatic
        fun getDao(fake: Boolean): ClockDb {
            return openDao(fake)
        }

        /**
         * Runs inside Room's create callback, so it writes through the raw connection rather than
         * the DAO. Dates are offset by 1, 2 and 3 ms so the three rows get distinct, ordered
         * values; for example ms = 1000 gives photos 1001, videos 1002 and others 1003. Any
         * exception is logged and swallowed, so creation still succeeds with whatever rows were
         * already inserted.
         */
        private fun insertDefaultFolders(db: SupportSQLiteDatabase) {
            try {
                val application = MyApplication.getInstance()
                val ms = System.currentTimeMillis()
                val photosName = application.getString(R.string.default_folder_photos_name)
                val videoName = application.getString(R.string.default_folder_videos_name)
                val othersName = application.getString(R.string.default_folder_others_name)
                db.execSQL("INSERT INTO table_folders (name, date) VALUES (?, ?)", arrayOf(photosName, 1 + ms))
                db.execSQL("INSERT INTO table_folders (name, date) VALUES (?, ?)", arrayOf(videoName, 2 + ms))
                db.execSQL("INSERT INTO table_folders (name, date) VALUES (?, ?)", arrayOf(othersName, ms + 3))
            } catch (e: Exception) {
                Timber.d("Create folder failed : %s", e.message)
            }
        }

        // fakeClock selects the separate fake database instead of the real one
        fun openDatabase(fakeClock: Boolean, appContext: Context? = null): ClockDatabase {
            // Falls back to the application; if both are null, the !! below throws.
            val context = appContext ?: MyApplication.getInstance()
            if (fakeClock) {
                // Double-checked locking: the second null check inside synchronized stops two
                // racing threads from building two instances, and both modes lock the same
                // companion object.
                return FAKE_INSTANCE ?: synchronized(this) {
                    FAKE_INSTANCE ?: Room.databaseBuilder(
                        context!!,
                        ClockDatabase::class.java,
                        "fake_clock_database"
                    )
                        .fallbackToDestructiveMigration(true)
                        .addCallback(object : Callback() {
                            override fun onCreate(db: SupportSQLiteDatabase) {
                                insertDefaultFolders(db)
                            }
                        })
                        .allowMainThreadQueries()
                        .build()
                        .also { FAKE_INSTANCE = it }
                }
            } else {
                return INSTANCE ?: synchronized(this) {
                    INSTANCE ?: Room.databaseBuilder(
                        context!!,
                        ClockDatabase::class.java,
                        "clock_database"
                    )
                        .fallbackToDestructiveMigration(true)
                        .addCallback(object : Callback() {
                            override fun onCreate(db: SupportSQLiteDatabase) {
                                insertDefaultFolders(db)
                                // Launched on a new IO scope and not awaited, so openDatabase
                                // returns before the migration finishes; only the real database
                                // starts it.
                                CoroutineScope(Dispatchers.IO).launch {
                                    ClockMigration.migrate()
                                }
                            }
                        })
                        .allowMainThreadQueries()
                        .build()
                        .also { INSTANCE = it }
                }
            }
        }

        fun openDao(fakeClock: Boolean, context: Context? = null): ClockDb {
            return openDatabase(fakeClock, context).clockDao()
        }
    }
}
