/*
 * Builds MediaStore queries that list images and videos from the shared files table. Results are
 * filtered by media type and by either one bucket or every bucket, and sorted by a numeric field
 * code and direction code. queryMediaFiles sends every query to the same files URI whatever the
 * type, while getUriForType only maps a type to its own collection URI. The bucket ids "-1" and
 * "-2" match the summary rows that MediaFolderLoader places before its real folders.
 */
package com.welrevo

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore

import filetypes.FileType as MediaType

import timber.log.Timber

object MediaFileLoader {
    /**
     * The external-volume files table holds images and videos together, so one query can return
     * both.
     */
    private val filesContentUri: Uri = MediaStore.Files.getContentUri("external")

    /**
     * PHOTO, VIDEO and AUDIO get their own collection URI; any other type falls back to the
     * external files table.
     */
    fun getUriForType(type: MediaType): Uri {
        return when (type) {
            MediaType.PHOTO -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            MediaType.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            MediaType.AUDIO -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Files.getContentUri("external")
        }
    }

    /**
     * Returns the provider's cursor, or null when the provider gives none; the projection is null,
     * so all columns come back.
     */
    fun queryMediaFiles(context: Context, bucketId: String, type: MediaType, sortField: Int, sortOrder: Int): Cursor? {
        // Build WHERE clause
        val whereClause: String
        val whereArgs: Array<String>

        // Both virtual ids produce the same selection for a given type, since neither adds a
        // bucket or path condition.
        if (bucketId != "-1" && bucketId != "-2") {
            // Regular album — use type + bucket_id
            when (type) {
                MediaType.PHOTO -> {
                    whereClause = MediaStore.Files.FileColumns.MEDIA_TYPE + "=? AND " +
                            MediaStore.MediaColumns.BUCKET_ID + "=?"
                    whereArgs = arrayOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(), bucketId)
                }
                MediaType.VIDEO -> {
                    whereClause = MediaStore.Files.FileColumns.MEDIA_TYPE + "=? AND " +
                            MediaStore.MediaColumns.BUCKET_ID + "=?"
                    whereArgs = arrayOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString(), bucketId)
                }
                else -> {
                    // Any other type — both images and videos in this bucket
                    whereClause = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=? OR " +
                            MediaStore.Files.FileColumns.MEDIA_TYPE + "=?) AND " +
                            MediaStore.MediaColumns.BUCKET_ID + "=?"
                    whereArgs = arrayOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
                            MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString(), bucketId)
                }
            }
        } else {
            // Virtual album — media of the type from every bucket (a photo or video type fills
            // both placeholders with its one media type)
            whereClause = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=? OR " +
                    MediaStore.Files.FileColumns.MEDIA_TYPE + "=?)"
            whereArgs = when (type) {
                MediaType.PHOTO -> arrayOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
                        MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString())
                MediaType.VIDEO -> arrayOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString(),
                        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString())
                else -> arrayOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
                        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString())
            }
        }

        // Codes 1, 2 and 4 pick date modified, size and display name; any other code, such as 0 or
        // 3, sorts by row id. For example, sortField 2 with sortOrder 1 gives the size column
        // followed by ASC.
        val sortColumn = when (sortField) {
            1 -> MediaStore.MediaColumns.DATE_MODIFIED
            2 -> MediaStore.MediaColumns.SIZE
            4 -> MediaStore.MediaColumns.DISPLAY_NAME
            else -> MediaStore.Files.FileColumns._ID
        }

        val sortDir = if (sortOrder == 1) "ASC" else "DESC"
        val sortOrderStr = "$sortColumn $sortDir"

        Timber.d("Sort order -> %s", sortOrderStr)
        // If the query throws, it is retried once with the same selection, sorted by row id
        // descending; an exception from that retry reaches the caller.
        try {
            return context.contentResolver.query(filesContentUri, null, whereClause, whereArgs, sortOrderStr)
        } catch (e: Exception) {
            return context.contentResolver.query(filesContentUri, null, whereClause, whereArgs,
                MediaStore.Files.FileColumns._ID + " DESC")
        }
    }
}
