/*
 * Maps a uri to a file system path when one can be found.
 */
package com.ImportExportTask

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object RealPathUtil {

    /** The file path behind a file path, file uri or media content uri; null when it has none. */
    @JvmStatic
    fun getRealPath(context: Context, uri: Uri): String? {
        // A bare path such as /sdcard/a.jpg parses with no scheme, so its path comes back
        // unchanged.
        if (uri.scheme == null || uri.scheme == "file") return uri.path
        return try {
            // No row, no cursor or any exception gives null. use closes the cursor either way.
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        } catch (e: Exception) {
            null
        }
    }
}
