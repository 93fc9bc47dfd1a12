/*
 * Moves a picked file into the vault's files directory and records it in the real or decoy vault
 * database. Only the real vault gets a backup scheduled.
 */
package ws.teltaza.importTask

import com.solvefen.KtHelper
import org.apache.commons.io.FileUtils
import ws.teltaza.Utils
import ws.teltaza.cloudSync.CloudBackupService
import ws.teltaza.db.ClockDatabase
import ws.teltaza.db.FileItem
import ws.teltaza.videoDownloader.Utility
import java.io.File

object ImportTaskViewModel {

    /**
     * Moves the file at path into the vault's files under a unique stored name and adds it to the
     * album folderId, in the decoy vault's database when fake is set. Runs on the caller's thread.
     */
    @JvmStatic
    fun importFile(path: String, name: String, folderId: Long, fake: Boolean) {
        val file = File(KtHelper.getVaultFilesDir(), Utility.makeUuid(name))
        // Commons IO moveFile renames the file, or copies it and deletes the source, and throws on
        // failure. So no row is inserted for a file that did not move.
        FileUtils.moveFile(File(path), file)
        // The size comes from file.length() after the move, so it is measured on the vault copy.
        ClockDatabase.getDao(fake).insertFile(
            FileItem(0L, name, file.name, folderId, Utils.getMediaType(name).ordinal, file.length(), file.path, null, System.currentTimeMillis(), null)
        )
        // The fake vault has no backup.
        if (!fake) CloudBackupService.schedule(false, true)
    }
}
