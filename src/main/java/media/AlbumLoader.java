/*
 * Builds album rows in memory. It reads every picture or video once, newest first, and groups them
 * by bucket_id in a LinkedHashMap. The first row seen for a bucket is therefore its newest item,
 * and albums come out in the order of their newest items.
 */
package media;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

import filetypes.FileType;

/**
 * The gallery's albums of one media type, one row per MediaStore bucket (newest first) with the
 * columns bucket_id, bucket_display_name, count, and _data and uri of its newest item.
 */
public final class AlbumLoader {
    private AlbumLoader() {
    }

    public static Cursor getAlbumsCursor(Context context, FileType type) {
        Uri contentUri = MediaStoreQuery.getContentUri(type);
        Map<String, Object[]> albums = new LinkedHashMap<>();
        try (Cursor c = context.getContentResolver().query(contentUri,
                new String[]{"_id", "bucket_id", "bucket_display_name", "_data"}, null, null, "date_modified DESC")) {
            // query may return null, in which case the loop is skipped and an empty cursor is
            // returned.
            while (c != null && c.moveToNext()) {
                Object[] row = albums.get(c.getString(1));
                if (row == null) {
                    // First sight of a bucket: count 1, plus the _data and content uri of this
                    // item, which is its newest.
                    albums.put(c.getString(1), new Object[]{c.getString(1), c.getString(2), 1, c.getString(3),
                            ContentUris.withAppendedId(contentUri, c.getLong(0)).toString()});
                } else {
                    // Later rows of the same bucket only raise the count. Example: three pictures
                    // in one bucket give one row with count 3 and the newest picture's path.
                    row[2] = (int) row[2] + 1;
                }
            }
        }
        // A MatrixCursor over the collected rows, so callers read it like any other cursor.
        MatrixCursor cursor = new MatrixCursor(new String[]{"bucket_id", "bucket_display_name", "count", "_data", "uri"});
        for (Object[] row : albums.values()) cursor.addRow(row);
        return cursor;
    }
}
