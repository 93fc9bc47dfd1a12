/*
 * Reads the saved unlock pattern from the default preferences under the key "pattern", giving null
 * when none has been saved.
 */
package utils;

import android.preference.PreferenceManager;

import ws.teltaza.MyApplication;

/**
 * The saved unlock pattern, as PatternLockUtils.patternToString writes it.
 */
public final class PatternStore {

    private PatternStore() {
    }

    public static String getPattern() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance()).getString("pattern", null);
    }
}
