/*
 * Loads media folders and the media files inside them from cursors on an IO thread, then hands the
 * list to a callback on the main thread. Each loader runs in the owner's lifecycleScope, gets a
 * cursor from MediaFolderLoader or MediaFileLoader, maps each row to a model object and closes the
 * cursor through use. A failure in the whole query delivers an empty list instead, while a failure
 * on one row drops only that row. Internal versus external storage is decided by whether a row's
 * path contains Utils.getStoragePath().
 */
package com.welrevo

import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import filetypes.FileType as MediaType
import com.model.MediaFile
import com.model.MediaFolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.io.FilenameUtils
import ws.teltaza.MyApplication
import ws.teltaza.Utils
import ws.teltaza.changes.OnEvent

object MediaHelper {



    /**
     * Builds one MediaFolder per cursor row and delivers the list through onEvent.
     */
    fun loadAlbums(owner: LifecycleOwner, mediaType: MediaType, onEvent: OnEvent<List<MediaFolder>>) {

        // The coroutine starts on Main, so onEvent always runs on the main thread, and it is
        // cancelled with the owner's lifecycle.
        owner.lifecycleScope.launch(Dispatchers.Main) {

            kotlin.runCatching {

                withContext(Dispatchers.IO) {


                    val folders = mutableListOf<MediaFolder>()


                    val context = MyApplication.getInstance()

                    // A null cursor throws here, and runCatching turns that into an empty list for
                    // the callback.
                    checkNotNull(
                        MediaFolderLoader.queryFolders(
                            context,
                            mediaType
                        )
                    ) { "cursor cannot be null" }.use { cursor ->

                        val storagePath = Utils.getStoragePath()

                        // An empty cursor skips the loop and yields an empty list.
                        if (cursor.moveToFirst()) {
                            val bucketColumn =
                                cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID)
                            val displayColumn =
                                cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME)
                            // "count" and "uri" are read by name rather than through MediaStore
                            // constants, so they must be columns in the cursor that
                            // MediaFolderLoader returns.
                            val countColumn = cursor.getColumnIndex("count")
                            val pathColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)
                            val uriColumn = cursor.getColumnIndex("uri")

                            do {
                                // Any exception in a row is swallowed, so a bad row is left out
                                // and the loop moves on.
                                try {
                                    val id = cursor.getString(bucketColumn)
                                    val count = cursor.getInt(countColumn)
                                    val path = cursor.getString(pathColumn)
                                    val uriString = cursor.getString(uriColumn)
                                    val uri = uriString?.let { Uri.parse(it) }
                                    // For example, a path under the storage path gives visible
                                    // true and the fallback name "Internal", and any other path
                                    // gives "Sdcard" and visible false. The fallback is used only
                                    // when the bucket display name is null or blank.
                                    val hasStorage = path.contains(storagePath)
                                    val folder = MediaFolder(
                                        bucketId = id,
                                        bucketDisplayName = cursor.getString(displayColumn)?.takeIf { it.isNotBlank()}?: if (!hasStorage) "Sdcard" else "Internal",
                                        uri = uri,
                                        path = path,
                                        count = count,
                                        visible =hasStorage
                                    )
                                    folders.add(folder)
                                } catch (_: Exception) {}
                            } while (cursor.moveToNext())
                        }
                    }
                    return@withContext folders
                }
            }.apply {
                // A Result is either a success or a failure, so exactly one of these two calls
                // runs.
                if (isSuccess) onEvent.invoke(getOrThrow())
                if (exceptionOrNull() != null) onEvent.invoke(arrayListOf())
            }

        }
    }


    /**
     * A parentId of "-1" or "-2" selects by storage instead of by a single folder. A null parentId
     * or type throws at the !! below, and the callback then receives an empty list.
     */
    fun loadMedia(owner: LifecycleOwner, parentId: String?, type: MediaType?, onEvent: OnEvent<List<MediaFile>>) {
        owner.lifecycleScope.launch(Dispatchers.Main) {

            runCatching {

                withContext(Dispatchers.IO) {

                    val context = MyApplication.getInstance()

                    val mediaFiles = mutableListOf<MediaFile>()

                    checkNotNull(
                        MediaFileLoader.queryMediaFiles(
                            context,
                            parentId!!, type!!,
                            5, 2
                        )
                    ) { "cursor cannot be null" }.use { cursor ->

                        val pathColumn =
                            cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)
                        val idColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID)

                        // "-1" keeps only paths that contain the storage path, and "-2" keeps only
                        // paths that do not.
                        val bucket = parentId == "-1" || parentId == "-2"

                        val storagePath = Utils.getStoragePath()

                        do {
                            try {

                                val path = cursor.getString(pathColumn)


                                if (bucket) {

                                    if (parentId == "-1") {
                                        if (!path.contains(storagePath)) {
                                            // Inside do-while, continue jumps to the moveToNext
                                            // condition, so the cursor still advances past the
                                            // skipped row.
                                            continue
                                        }
                                    } else {
                                        if (path.contains(storagePath)) {
                                            continue
                                        }
                                    }
                                }

                                // The name is the last path segment, so "/a/b/c.jpg" gives
                                // "c.jpg".
                                val file = MediaFile(
                                    id = cursor.getLong(idColumn),
                                    name = FilenameUtils.getName(path),
                                    path =  path,
                                    title = null
                                )
                                mediaFiles.add(file)

                            } catch (e: java.lang.Exception) {
                            }
                        } while (cursor.moveToNext())
                    }

                    return@withContext mediaFiles
                }
            }.apply {
                if (isSuccess) onEvent.invoke(getOrThrow())
                if (exceptionOrNull() != null) onEvent.invoke(arrayListOf())
            }
        }
    }



    /**
     * MediaHelper is an object, so this one map is shared by every caller in the process.
     */
    val cache = mutableMapOf<Any, Any>()

}
