/*
 * Keeps bookmarks and history in one SQLite database reached through a single shared helper, so
 * every caller works on the same connection. Bookmarks are matched by url in updates, lookups and
 * removal, so every row with that url is touched at once. Rows are listed in id order, which is
 * the order they were added. removeBookmark reads the icon path before deleting, so the caller can
 * still remove the icon file. History rows are only ever appended, each stamped with the current
 * wall-clock time in milliseconds.
 */
package ellanex.surfer.Helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import ellanex.surfer.Itemss.Bookmarklist;

/** The browser's bookmarks (with their saved icon and colour) and its history. */
public class BrowserDbHelper extends SQLiteOpenHelper {
    /**
     * The one helper, made on the first getInstance call and kept for the life of the process.
     */
    private static BrowserDbHelper instance;

    private BrowserDbHelper(Context context) {
        super(context, "browser.db", null, 1);
    }

    public static synchronized BrowserDbHelper getInstance(Context context) {
        // The helper keeps the application context rather than the caller's, so an activity passed
        // in is not held. synchronized keeps two threads from each making a helper.
        if (instance == null) instance = new BrowserDbHelper(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is AUTOINCREMENT, so ids of removed bookmarks are not reused and id order stays
        // insertion order.
        db.execSQL("CREATE TABLE bookmarks (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, iconPath TEXT, color INTEGER)");
        db.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The new bookmark's row id, 0 when it could not be stored. */
    public int addBookmark(String title, String url, String iconPath, int color) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        values.put("iconPath", iconPath);
        values.put("color", color);
        // insert returns -1 on failure, and Math.max turns that into the documented 0. Ids beyond
        // int range would be cut by the cast.
        return (int) Math.max(0, getWritableDatabase().insert("bookmarks", null, values));
    }

    public void updateBookmarkColor(String url, int color) {
        ContentValues values = new ContentValues();
        values.put("color", color);
        getWritableDatabase().update("bookmarks", values, "url = ?", new String[]{url});
    }

    /** Removes the bookmark of url; its icon's path, or null when there was none. */
    public String removeBookmark(String url) {
        String iconPath = null;
        // This read must come before the delete below, which removes the row and its path.
        try (Cursor c = getReadableDatabase().query("bookmarks", new String[]{"iconPath"}, "url = ?", new String[]{url}, null, null, null)) {
            // Only the first match is read; with duplicate urls, all rows are deleted but only one
            // icon path is returned.
            if (c.moveToFirst()) iconPath = c.getString(0);
        }
        getWritableDatabase().delete("bookmarks", "url = ?", new String[]{url});
        return iconPath;
    }

    public boolean isBookmarked(String url) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "bookmarks", "url = ?", new String[]{url}) > 0;
    }

    public List<Bookmarklist> getBookmarks() {
        List<Bookmarklist> list = new ArrayList<>();
        // The colour column is not read, so the items carry no colour.
        try (Cursor c = getReadableDatabase().query("bookmarks", new String[]{"id", "title", "url", "iconPath"}, null, null, null, null, "id")) {
            while (c.moveToNext()) {
                Bookmarklist item = new Bookmarklist();
                item.setId(c.getInt(0));
                item.setTitle(c.getString(1));
                item.setUrl(c.getString(2));
                item.setIconPath(c.getString(3));
                list.add(item);
            }
        }
        return list;
    }

    public void addHistory(String title, String url) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        values.put("time", System.currentTimeMillis());
        getWritableDatabase().insert("history", null, values);
    }
}
