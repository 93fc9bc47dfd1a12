/*
 * Keeps one row per package in a one-table SQLite database, shared through a lazily created
 * singleton. addApp only inserts packages that are not yet listed, and setLockState overwrites any
 * existing state. removeLockedPackage deletes the row, and getLockedApps reads back only the
 * packages whose state is 1.
 */
package data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;

/**
 * The apps the app lock knows, each with its state: 1 locked, 0 listed but not locked.
 */
public class AppLockStore extends SQLiteOpenHelper {

    private static AppLockStore instance;

    private AppLockStore(Context context) {
        super(context, "app_lock.db", null, 1);
    }

    public static synchronized AppLockStore getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the process-wide singleton does not hold on to
            // an activity.
            instance = new AppLockStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The package name is the primary key, so each app has exactly one row.
        db.execSQL("CREATE TABLE apps (package TEXT PRIMARY KEY, state INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Lists the app with the given state unless it is listed already. */
    public void addApp(String packageName, int state) {
        ContentValues values = new ContentValues();
        values.put("package", packageName);
        values.put("state", state);
        // CONFLICT_IGNORE leaves an existing row unchanged, so a state set earlier by setLockState
        // survives a later addApp.
        getWritableDatabase().insertWithOnConflict("apps", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void setLockState(String packageName, int state) {
        ContentValues values = new ContentValues();
        values.put("package", packageName);
        values.put("state", state);
        // CONFLICT_REPLACE inserts the row or replaces the package's existing one; for example,
        // setLockState("x", 0) on a locked x unlocks it while x stays listed.
        getWritableDatabase().insertWithOnConflict("apps", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Forgets the app, as when it is uninstalled. */
    public void removeLockedPackage(String packageName) {
        getWritableDatabase().delete("apps", "package = ?", new String[]{packageName});
    }

    public HashSet<String> getLockedApps() {
        HashSet<String> apps = new HashSet<>();
        // Only rows with state 1 are returned, and an empty table gives an empty set;
        // try-with-resources closes the cursor even if reading fails.
        try (Cursor cursor = getReadableDatabase().query("apps", new String[]{"package"}, "state = ?", new String[]{"1"}, null, null, null)) {
            while (cursor.moveToNext()) {
                apps.add(cursor.getString(0));
            }
        }
        return apps;
    }
}
