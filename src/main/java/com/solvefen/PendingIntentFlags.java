/*
 * A static-only utility; the private constructor stops instances.
 */
package com.solvefen;

import android.app.PendingIntent;
import android.os.Build;

/**
 * Flags for PendingIntents the system may not change.
 */
public final class PendingIntentFlags {

    private PendingIntentFlags() {
    }

    /** The given flags with FLAG_IMMUTABLE added from API 23, where it exists. */
    public static int immutableFlags(int flags) {
        // Example: FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE from API 23
        // on, and stays unchanged below it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }
}
