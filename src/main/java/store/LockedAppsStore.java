/*
 * A process-wide wrapper over AppLockStore. It reads the locked packages from it and unlocks them
 * all by setting each one's lock state to 0.
 */
package store;

import android.content.Context;

import data.AppLockStore;

import java.util.HashSet;

/**
 * The apps whose notifications the notification lock holds back: the apps locked in the app lock
 * (ApplistAct tells the notification lock to reload them when the list is left).
 */
public class LockedAppsStore {

    private static LockedAppsStore instance;
    private final AppLockStore apps;

    private LockedAppsStore(Context context) {
        apps = AppLockStore.getInstance(context);
    }

    public static synchronized LockedAppsStore getInstance(Context context) {
        if (instance == null) {
            // The caller's context goes straight to AppLockStore.getInstance, which decides what
            // to keep.
            instance = new LockedAppsStore(context);
        }
        return instance;
    }

    /** A new set each call, so callers may change it. */
    public HashSet<String> getLockedPackages() {
        return apps.getLockedApps();
    }

    public void unlockAll() {
        // Each package in the locked set gets lock state 0, and packages outside the set are left
        // alone.
        for (String packageName : apps.getLockedApps()) {
            apps.setLockState(packageName, 0);
        }
    }
}
