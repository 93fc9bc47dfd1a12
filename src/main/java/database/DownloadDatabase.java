/*
 * Stores each DownloadInfo as a Java-serialized blob, next to its id and status, in a SQLite
 * singleton. saveDownload inserts or replaces by id, so saving the same download again updates its
 * row. The status column is copied out only so that getDownloads can filter without deserializing.
 * Reading turns each blob back into a DownloadInfo, in id order.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import model.DownloadInfo;

/** The browser's downloads, one row per download id, the DownloadInfo kept whole. */
public class DownloadDatabase extends SQLiteOpenHelper {
    private static DownloadDatabase instance;

    private DownloadDatabase(Context context) {
        super(context, "downloads.db", null, 1);
    }

    public static synchronized DownloadDatabase getInstance(Context context) {
        if (instance == null) instance = new DownloadDatabase(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE downloads (id INTEGER PRIMARY KEY, status INTEGER, info BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void saveDownload(DownloadInfo info) {
        ContentValues values = new ContentValues();
        // The id is the primary key, so the id alone decides which row a save replaces.
        values.put("id", info.getId());
        values.put("status", info.getStatus());
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new ObjectOutputStream(bytes).writeObject(info);
            values.put("info", bytes.toByteArray());
        } catch (Exception e) {
            // A serialization failure is rethrown as an unchecked exception before anything is
            // written to the database.
            throw new IllegalStateException(e);
        }
        getWritableDatabase().insertWithOnConflict("downloads", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteDownload(int id) {
        getWritableDatabase().delete("downloads", "id = ?", new String[]{String.valueOf(id)});
    }

    /** All downloads, or with running only those queued (7) or downloading (2). */
    public List<DownloadInfo> getDownloads(boolean running) {
        List<DownloadInfo> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("downloads", new String[]{"info"},
                running ? "status IN (7, 2)" : null, null, null, null, "id")) {
            while (c.moveToNext())
                list.add((DownloadInfo) new ObjectInputStream(new ByteArrayInputStream(c.getBlob(0))).readObject());
        } catch (Exception e) {
            // A failure on any row is rethrown unchecked, so one unreadable row fails the whole
            // list instead of being skipped.
            throw new IllegalStateException(e);
        }
        return list;
    }
}
