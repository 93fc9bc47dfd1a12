/*
 * Reads two browser flags as booleans from DataStore under fixed keys, with false given as the
 * default for each.
 */
package ellanex.surfer.Helper;

import android.content.Context;

import ws.teltaza.DataStore;

/** The browser's settings: dark mode (the one Settings switches) and incognito, which keeps no history. */
public class Constants {

    public static boolean isDarkMode(Context context) {
        return DataStore.getBoolean("isDarkMode", false);
    }

    public static boolean isIncognito(Context context) {
        return DataStore.getBoolean("isIncognito", false);
    }
}
