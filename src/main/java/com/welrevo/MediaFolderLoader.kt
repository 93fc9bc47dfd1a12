/*
 * Builds a cursor of media folders for one media type: one row per MediaStore bucket with its item
 * count, a cover item URI and that item's path. These rows are preceded by up to two summary rows
 * that total the buckets whose path contains the string from Utils.getStoragePath() ("-1") and all
 * other buckets ("-2"). Before Android Q the provider groups rows by bucket through a GROUP BY
 * placed inside the selection; from Q on, every item row is fetched and counted in code. Both
 * branches copy data into MatrixCursors in folderProjection order, close the source cursor and
 * return a MergeCursor with the summaries first.
 */
package com.welrevo

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.database.MergeCursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import filetypes.FileType as MediaType
import com.google.common.collect.HashMultiset
import com.google.common.collect.Multiset

import org.apache.commons.io.IOUtils

import ws.teltaza.R
import ws.teltaza.Utils

object MediaFolderLoader {

    private val filesContentUri: Uri = MediaStore.Files.getContentUri("external")

    /**
     * Column names of every output MatrixCursor; each row array added later must list id, bucket
     * id, bucket name, MIME type, URI string, data path and count in this order.
     */
    private val folderProjection = arrayOf(
        MediaStore.Files.FileColumns._ID,
        MediaStore.MediaColumns.BUCKET_ID,
        MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
        MediaStore.MediaColumns.MIME_TYPE,
        "uri",
        MediaStore.Files.FileColumns.DATA,
        "count"
    )

    /**
     * Used before Q, where COUNT(*) AS count pairs with the GROUP BY in the selection to give one
     * row per bucket with its item count.
     */
    private val groupedFolderProjection = arrayOf(
        MediaStore.Files.FileColumns._ID,
        MediaStore.MediaColumns.BUCKET_ID,
        MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
        MediaStore.MediaColumns.MIME_TYPE,
        MediaStore.MediaColumns.DATA,
        "COUNT(*) AS count"
    )

    /**
     * Used from Q on and has no count column; bucket sizes are counted from the returned item rows
     * instead.
     */
    private val basicProjection = arrayOf(
        MediaStore.Files.FileColumns._ID,
        MediaStore.MediaColumns.BUCKET_ID,
        MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
        MediaStore.MediaColumns.MIME_TYPE,
        MediaStore.MediaColumns.DATA
    )

    /**
     * The image value, then the video value, filling the two placeholders of the mixed selection.
     */
    private val mediaTypeArgs = arrayOf(
        MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString()
    )

    /**
     * Reads the _ID of the cursor's current row and appends it to the collection URI for the type;
     * for example, id 42 with PHOTO gives the external images URI ending in /42.
     */
    fun getItemUri(cursor: Cursor, type: MediaType): Uri {
        val id = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID))
        val contentUri = when (type) {
            MediaType.PHOTO -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            MediaType.VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Files.getContentUri("external")
        }
        return ContentUris.withAppendedId(contentUri, id)
    }

    fun queryFolders(context: Context, type: MediaType): Cursor? {
        // Before Q the selection carries a GROUP BY so the provider returns one row per bucket
        val preQ = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
        var selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=?"
        var selectionArgs: Array<String>
        when (type) {
            MediaType.PHOTO -> {
                // The unbalanced parentheses rely on the provider wrapping the selection in
                // parentheses, so the final text reads (media_type=?) GROUP BY (bucket_id).
                if (preQ) selection += ") GROUP BY (" + MediaStore.MediaColumns.BUCKET_ID
                selectionArgs = arrayOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString())
            }

            MediaType.VIDEO -> {
                if (preQ) selection += ") GROUP BY (" + MediaStore.MediaColumns.BUCKET_ID
                selectionArgs = arrayOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString())
            }

            else -> {
                // The extra closing parenthesis after the OR group plays the same role for the
                // two-placeholder form.
                selection = if (preQ) {
                    "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=? OR " +
                    MediaStore.Files.FileColumns.MEDIA_TYPE + "=?)) GROUP BY (" +
                        MediaStore.MediaColumns.BUCKET_ID
                } else {
                    "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=? OR " +
                    MediaStore.Files.FileColumns.MEDIA_TYPE + "=?)"
                }
                selectionArgs = mediaTypeArgs
            }
        }

        val sql = if (preQ) groupedFolderProjection else basicProjection
        // Rows come highest id first, so in the Q branch the first row met for a bucket is the one
        // with its highest id.
        val cursor = context.contentResolver.query(
            filesContentUri,
            sql,
            selection,
            selectionArgs,
            MediaStore.Files.FileColumns._ID + " DESC"
        )
        // A null cursor is passed on, and an empty one is returned unchanged, with the query's own
        // columns and no summary rows.
        if (cursor == null) return null
        val count = cursor.count
        if (count <= 0) return cursor

        val dummyCursor = MatrixCursor(folderProjection)
        // A row counts toward the "-1" summary when its data path contains this string anywhere,
        // not only at the start.
        val privateStoragePrefix = Utils.getStoragePath()

        return if (preQ) {
            val mainCursor = MatrixCursor(folderProjection)

            var privateCount = 0
            var privateUri: Uri? = null
            var privatePath: String? = null
            var standardCount = 0
            var standardUri: Uri? = null
            var standardPath: String? = null

            val idColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID)
            val bucketIdColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_ID)
            val bucketNameColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
            val mimeColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE)
            val dataColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)
            val countColumnIndex = cursor.getColumnIndex("count")

            // The earlier count check guarantees a first row, so the loop reads at least one.
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val id = cursor.getLong(idColumnIndex)
                val bucketId = cursor.getLong(bucketIdColumnIndex)
                val bucketName = cursor.getString(bucketNameColumnIndex)
                val mimeType = cursor.getString(mimeColumnIndex)
                val data = cursor.getString(dataColumnIndex)
                val uri = getItemUri(cursor, type)
                val localCount = cursor.getInt(countColumnIndex)

                // Each grouped row's whole count goes to one summary, chosen by its own path; the
                // first row on each side supplies that summary's URI and path.
                if (data.contains(privateStoragePrefix)) {
                    privateCount += localCount
                    if (privateUri == null) {
                        privateUri = uri
                        privatePath = data
                    }
                } else {
                    standardCount += localCount
                    if (standardUri == null) {
                        standardUri = uri
                        standardPath = data
                    }
                }

                mainCursor.addRow(arrayOf(id, bucketId, bucketName, mimeType, uri.toString(), data, localCount))
                cursor.moveToNext()
            }

            // Summary ids are the strings "-1" and "-2" that MediaFileLoader treats as every
            // bucket; the MIME type is null and the count is a string. For example, buckets of 3
            // and 5 under the storage path and one of 2 elsewhere give a "-1" row counting 8 and a
            // "-2" row counting 2.
            if (privateCount > 0) {
                dummyCursor.addRow(arrayOf(
                    "-1",
                    "-1",
                    context.getString(R.string.storage_internal),
                    null,
                    privateUri.toString(),
                    privatePath,
                    privateCount.toString()
                ))
            }
            if (standardCount > 0) {
                dummyCursor.addRow(arrayOf(
                    "-2",
                    "-2",
                    context.getString(R.string.storage_other),
                    null,
                    standardUri.toString(),
                    standardPath,
                    standardCount.toString()
                ))
            }
            // All values now live in MatrixCursors, so the provider cursor can be closed before
            // returning.
            IOUtils.closeQuietly(cursor)

            MergeCursor(arrayOf(dummyCursor, mainCursor))
        } else {
            // From Q on, the provider returns one row per item, so this pass counts rows per
            // bucket id; a bucket holding 3 items gets count 3.
            val counts: Multiset<Long> = HashMultiset.create()

            cursor.moveToFirst()
            val bucketIdIndex = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_ID)
            while (!cursor.isAfterLast) {
                val bucketId = cursor.getLong(bucketIdIndex)
                counts.add(bucketId)
                cursor.moveToNext()
            }

            val mainCursor = MatrixCursor(folderProjection)
            var privateCount = 0
            var privateUri: Uri? = null
            var privatePath: String? = null
            var standardCount = 0
            var standardUri: Uri? = null
            var standardPath: String? = null

            val idColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID)
            val bucketIdColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_ID)
            val bucketNameColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
            val mimeColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE)
            val dataColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)
            // Only the first row of each bucket is emitted, and that row, the one with the highest
            // id, gives the folder its URI and path.
            val seen = HashSet<Long>()

            cursor.moveToFirst()
            while (true) {
                val bucketId = cursor.getLong(bucketIdColumnIndex)
                if (!seen.contains(bucketId)) {
                    val id = cursor.getLong(idColumnIndex)
                    val bucketName = cursor.getString(bucketNameColumnIndex)
                    val mimeType = cursor.getString(mimeColumnIndex)
                    val uri = getItemUri(cursor, type)
                    val data = cursor.getString(dataColumnIndex)
                    val localCount = counts.count(bucketId).toLong()

                    mainCursor.addRow(arrayOf(id, bucketId, bucketName, mimeType, uri.toString(), data, localCount))
                    seen.add(bucketId)

                    // The bucket's full count goes to one summary, chosen by the path of its first
                    // row, so a bucket is never split between "-1" and "-2".
                    if (data.contains(privateStoragePrefix)) {
                        privateCount += localCount.toInt()
                        if (privateUri == null) {
                            privateUri = uri
                            privatePath = data
                        }
                    } else {
                        standardCount += localCount.toInt()
                        if (standardUri == null) {
                            standardUri = uri
                            standardPath = data
                        }
                    }
                }
                if (!cursor.moveToNext()) {
                    break
                }
            }

            if (privateCount > 0) {
                dummyCursor.addRow(arrayOf(
                    "-1",
                    "-1",
                    context.getString(R.string.storage_internal),
                    null,
                    privateUri.toString(),
                    privatePath,
                    privateCount.toString()
                ))
            }
            if (standardCount > 0) {
                dummyCursor.addRow(arrayOf(
                    "-2",
                    "-2",
                    context.getString(R.string.storage_other),
                    null,
                    standardUri.toString(),
                    standardPath,
                    standardCount.toString()
                ))
            }
            IOUtils.closeQuietly(cursor)

            MergeCursor(arrayOf(dummyCursor, mainCursor))
        }
    }
}
