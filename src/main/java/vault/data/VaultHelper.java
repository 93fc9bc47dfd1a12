/*
 * Looks up a vault file's former folder by querying the realPath column of table_files through the
 * database's readable SQLite handle. One lazily created instance is shared.
 */
package vault.data;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

import ws.teltaza.db.ClockDatabase;

/** Where a vault file came from, as the vault's database recorded it at import. */
public class VaultHelper {
    private static VaultHelper instance;

    public static VaultHelper getInstance(Context context) {
        if (instance == null) instance = new VaultHelper();
        return instance;
    }

    /** The folder the file stood in before it was hidden, or null when it is not recorded. */
    public String getOriginalPath(String fileName) {
        try (Cursor c = ClockDatabase.getDatabase(false).getOpenHelper().getReadableDatabase()
                .query("SELECT realPath FROM table_files WHERE uuidName = ?", new Object[]{fileName})) {
            // Only the first matching row counts. A realPath of /sdcard/DCIM/a.jpg gives
            // /sdcard/DCIM; a missing row or a null column gives null. The cursor is closed by the
            // try block.
            return c.moveToFirst() && c.getString(0) != null ? new File(c.getString(0)).getParent() : null;
        }
    }
}
