/*
 * Build staging only: src/main/java/com/solvefen/KtHelper.kt is not in the build yet (it needs the
 * browser, vault database, import and Fetch parts). This holds, unchanged, the members of it that
 * files already in the build call. Delete this file when KtHelper.kt comes in.
 */
package com.solvefen

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import java.io.File
import java.util.UUID
import kotlin.random.Random
import ws.teltaza.MyApplication
import ws.teltaza.changes.ContentItem

object KtHelper {
    inline fun <T> List<T>.pickRandomFrom(startIndex: Int): T {
        if (startIndex < 0 || startIndex >= size) {
            throw IllegalArgumentException("startIndex out of bounds")
        }

        val from = subList(startIndex, size)
        return from.random(Random)
    }

    @JvmStatic
    fun getVaultFilesDir(): File {
        // App-private internal storage, removed with the app.
        val file = File(MyApplication.getInstance().filesDir, "vaultFiles")
        if (!file.exists()) {
            file.mkdirs()
        }

        return file
    }

    fun getContentItem(resolver: ContentResolver, path: String): ContentItem {
        if (!URLUtil.isContentUrl(path)) {
            return File(path).run { ContentItem(name, length(), false) }
        }

        val uri = Uri.parse(path)
        // use closes the cursor, and it accepts a null cursor. Size stays -1 when there is no row
        // or no SIZE column.
        val (name, size) = resolver.query(uri, null, null, null, null).use {
            var fileName: String? = null
            var fileSize = -1L
            if (it != null) {
                val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                if (it.moveToFirst()) {
                    fileName = it.getString(nameIndex)
                    if (sizeIndex != -1) {
                        fileSize = it.getLong(sizeIndex)
                    }
                }
            }

            fileName to fileSize
        }

        // With no display name, a random UUID plus the MIME extension is used, e.g. "<uuid>.jpg"
        // for image/jpeg.
        if (name == null) {
            val type = resolver.getType(uri)
            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type)
            val randomName = UUID.randomUUID().toString() + "." + ext
            return ContentItem(randomName, size, true)
        }

        return ContentItem(name, size, true)
    }
}
