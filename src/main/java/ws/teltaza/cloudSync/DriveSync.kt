/*
 * Builds a Drive client limited to the app's data folder for a given account. It lists that folder
 * into a cache shared by all callers and formats the JSON description stored with each uploaded
 * vault file. fetchFiles fills cachedFiles, which other steps can read or reset. Sign-in state
 * comes from Google Sign-In, and the backup switch comes from DataStore.
 */
package ws.teltaza.cloudSync

import android.accounts.Account
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import com.google.api.services.drive.model.File
import kotlinx.coroutines.flow.MutableSharedFlow
import org.json.JSONObject
import ws.teltaza.DataStore
import ws.teltaza.MyApplication
import ws.teltaza.R
import ws.teltaza.db.FileItem

/**
 * The Google Drive side of the cloud backup: the signed-in account, the Drive client (its root URL
 * is the setting "driveRootUrl", Drive's own by default) and the listing of the app's hidden
 * appDataFolder, kept in cachedFiles for the steps of a backup pass.
 */
object DriveSync {

    @JvmStatic
    var cachedFiles: MutableList<File>? = null

    /** Fires when the Drive listing changed. */
    val fileEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /**
     * The credential asks only for the app-data scope, so this client reaches the app's hidden
     * folder and nothing else in the user's Drive.
     */
    fun getDrive(email: String): Drive {
        val context = MyApplication.getInstance()
        val credential = GoogleAccountCredential.usingOAuth2(context, listOf(DriveScopes.DRIVE_APPDATA))
            .setSelectedAccount(Account(email, "com.google"))
        return Drive.Builder(NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
            .setRootUrl(DataStore.getString("driveRootUrl", Drive.DEFAULT_ROOT_URL))
            .setApplicationName(context.getString(R.string.app_name))
            .build()
    }

    /** Every file in appDataFolder, listed page by page when refresh is set or nothing is cached. */
    fun fetchFiles(drive: Drive, refresh: Boolean): List<File> {
        // A cache hit returns a copy, so callers cannot change the cache through the result.
        cachedFiles?.takeIf { !refresh }?.let { return it.toList() }
        val files = ArrayList<File>()
        var pageToken: String? = null
        // The first request sends no token, and each page's nextPageToken fetches the next one;
        // for example, two pages mean two requests, and the loop ends when the token comes back
        // null.
        do {
            val page = drive.files().list()
                .setSpaces("appDataFolder")
                .setFields("nextPageToken, files(id, name, size, description)")
                .setPageToken(pageToken)
                .execute()
            files += page.files
            pageToken = page.nextPageToken
        } while (pageToken != null)
        // The cache is replaced only after every page has loaded; a failing request throws out of
        // the loop and leaves the old cache in place.
        cachedFiles = files
        return files.toList()
    }

    /** The Drive description of a vault file: what a download needs to restore it. */
    fun buildDescription(entry: FileItem, folderName: String?): String = JSONObject()
        .put("date_modified", entry.date)
        .put("NEW_PATH", folderName)
        .put("FILE_NAME", entry.name)
        .put("TYPE", entry.type)
        .put("uuid", entry.uuidName)
        .toString()

    /**
     * This only checks that Google Sign-In remembers an account; it does not check Drive access.
     */
    fun isLoggedIn(): Boolean = GoogleSignIn.getLastSignedInAccount(MyApplication.getInstance()) != null

    /** The backup is switched on (ManageDriveActivity). */
    fun isServiceRunning(): Boolean = DataStore.getBoolean("isBackupEnabled", false)
}
