/*
 * A single shared SQLite helper over the selfies table. insertSelfie stores a row and then reports
 * to the registered listener: success with the stored values, or an error when the insert failed.
 * getItems reads every row into ThemeItem.Entry values, and deleteByPath removes rows by their
 * path.
 */
package storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import model.ThemeItem;
import selfie.SelfieListener;

/**
 * The intruder selfies the lock screens took: file path, time and the locked app's name.
 */
public class LockedItemStore extends SQLiteOpenHelper {

    private static LockedItemStore instance;
    /**
     * One listener at a time: setting another replaces it, and null stops the reports. The
     * singleton keeps it for the life of the process.
     */
    private SelfieListener listener;

    private LockedItemStore(Context context) {
        super(context, "selfies.db", null, 1);
    }

    public static synchronized LockedItemStore getInstance(Context context) {
        if (instance == null) {
            instance = new LockedItemStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // path is NOT NULL, so inserting a null path fails and reaches onSelfieError.
        db.execSQL("CREATE TABLE selfies (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT NOT NULL, time TEXT, app_name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void setListener(SelfieListener listener) {
        this.listener = listener;
    }

    public void insertSelfie(String path, String time, String appName) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("time", time);
        values.put("app_name", appName);
        // insert returns -1 on failure, such as a null path breaking the NOT NULL rule.
        long id = getWritableDatabase().insert("selfies", null, values);
        // With no listener the insert still happens, but nothing is reported.
        if (listener == null) return;
        if (id == -1) listener.onSelfieError();
        else listener.onSelfieSaved(path, time, appName);
    }

    /** Every selfie, oldest first. */
    public ArrayList<ThemeItem.Entry> getItems() {
        ArrayList<ThemeItem.Entry> items = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("selfies", new String[]{"path", "time", "app_name"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) items.add(new ThemeItem.Entry(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
        }
        return items;
    }

    public void deleteByPath(String path) {
        // Deletes every row with this exact path, duplicates included, and leaves the image file
        // itself alone.
        getWritableDatabase().delete("selfies", "path = ?", new String[]{path});
    }
}
