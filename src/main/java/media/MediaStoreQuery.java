/*
 * Picks the video or images collection from the file type and queries it. The query is filtered to
 * one bucket unless the album id is one of the two values that stand for all.
 */
package media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import filetypes.FileType;

/** The pictures or videos of one gallery album, newest first; "-1" and "-2" stand for all of them. */
public final class MediaStoreQuery {
    private MediaStoreQuery() {
    }

    public static Uri getContentUri(FileType type) {
        // Any type other than VIDEO, AUDIO included, goes to the images collection.
        return type == FileType.VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    public static Cursor query(Context context, String albumId, FileType type) {
        boolean all = "-1".equals(albumId) || "-2".equals(albumId);
        // The caller owns the returned cursor and must close it. It can be null when the provider
        // fails.
        return context.getContentResolver().query(getContentUri(type),
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DATA},
                all ? null : "bucket_id=?", all ? null : new String[]{albumId}, MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
    }
}
