/* Stand-in for Firebase Crashlytics (not served here): a recorded exception goes to the log. */
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        // Nothing is uploaded, unlike Crashlytics' non-fatal reports.
        Log.e("FirebaseCrashlytics", "Recorded exception", throwable);
    }
}
