/*
 * A single shared SQLite helper over one table of saved-selfie records, written only through
 * insert. Each call adds a row with the three values as given, keeping the time as text, with no
 * check for duplicates.
 */
package gc;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The intruder selfies saved out to a folder: file name, folder and time of each.
 */
public class IntruderStore extends SQLiteOpenHelper {

    /**
     * Made on the first getInstance call with the application context, so no activity is held.
     */
    private static IntruderStore instance;

    private IntruderStore(Context context) {
        super(context, "intruders.db", null, 1);
    }

    public static synchronized IntruderStore getInstance(Context context) {
        if (instance == null) {
            instance = new IntruderStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column is plain TEXT with no constraints, so null values and repeated names are
        // accepted.
        db.execSQL("CREATE TABLE saved (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, folder TEXT, time TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insert(String name, String folder, String time) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("folder", folder);
        values.put("time", time);
        // A failed insert returns -1 here and is not reported to the caller.
        getWritableDatabase().insert("saved", null, values);
    }
}
