/*
 * Moves the files of the older per-album folder layout into the vault directory and records each
 * one in the database. migrate does the blocking disk and database work and counts the files it
 * moved. runMigration runs migrate off the main thread and shows that count in a toast.
 */
package ws.teltaza.changes

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.solvefen.KtHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ws.teltaza.MyApplication
import ws.teltaza.R
import ws.teltaza.Utils
import ws.teltaza.db.ClockDatabase
import ws.teltaza.db.DbMigrationItem
import ws.teltaza.db.FileItem
import ws.teltaza.videoDownloader.Utility

/**
 * Moves the vault of the older layout, one folder per album under files/lockerVault, into the real
 * database: each file goes to KtHelper.getVaultFilesDir() under a unique name, gets a row in its
 * album and a row in table_migration.
 */
object ClockMigration {

    /** Returns the number of files moved. */
    @JvmStatic
    fun migrate(): Int {
        val app = MyApplication.getInstance()
        // listFiles returns null when the folder is absent or unreadable, so having no legacy
        // folder yields 0.
        val albums = File(app.filesDir, "lockerVault").listFiles { f -> f.isDirectory } ?: return 0
        val target = KtHelper.getVaultFilesDir()
        val dao = ClockDatabase.getDao(false)
        var moved = 0
        for (album in albums) {
            val files = album.listFiles { f -> f.isFile }
            // An empty album folder gets no database folder.
            if (files.isNullOrEmpty()) continue
            // An existing folder with the same name is reused, so a second run adds to it; a new
            // folder takes the album directory's modification time as its date.
            val folderId = dao.getOrCreateFolder(album.name, album.lastModified()).id
            for (file in files) {
                val stored = File(target, Utility.makeUuid(file.name))
                // A file that cannot be renamed stays where it is, gets no rows and is not
                // counted, so a later run can try it again.
                if (!file.renameTo(stored)) continue
                // Size, path and date are read from the moved file, and realPath and driveId are
                // null, so getPendingUpload treats the file as not yet on Drive.
                dao.insertFile(FileItem(0, file.name, stored.name, folderId, Utils.getMediaType(file.name).ordinal,
                    stored.length(), stored.path, null, stored.lastModified(), null))
                dao.insertMigration(DbMigrationItem(0, file.path, stored.path))
                moved++
            }
        }
        // For example, two albums, one empty and one holding three files of which one fails to
        // rename, return 2.
        return moved
    }

    /** Settings: runs the migration again, for files an earlier run left behind, and tells the count. */
    @JvmStatic
    fun runMigration(activity: ComponentActivity) {
        activity.lifecycleScope.launch {
            // migrate blocks, so it runs on the IO dispatcher. The toast is shown back in the
            // activity's main-thread scope and is skipped if the activity is destroyed first.
            val moved = withContext(Dispatchers.IO) { migrate() }
            Toast.makeText(activity, activity.getString(R.string.migration_done, moved), Toast.LENGTH_SHORT).show()
        }
    }
}
