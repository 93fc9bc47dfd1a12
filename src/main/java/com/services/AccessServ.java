/*
 * Shows a lock screen whenever a window from a package in the locked set comes to the foreground,
 * and tracks that package so the lock is shown once rather than on every later window change. The
 * locked set is loaded from AppLockStore when the service connects. It is reloaded when the screen
 * turns off, on a reload broadcast, and, if the immediate-lock preference is on, when the default
 * home app comes to the front. Connecting sets "isAccess" to true and stops CurrentAppDetectServ.
 * Destruction sets "isAccess" to false and starts that service again unless locking is disabled.
 * prefs is assigned in onServiceConnected, which must run before events arrive.
 */
package com.services;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.content.ContextCompat;

import utils.AppLockUtil;
import helper.ActionConstants;

import java.util.HashSet;

import data.AppLockStore;
import ws.teltaza.videoDownloader.Utility;

public class AccessServ extends AccessibilityService {

    /**
     * Static and shared, and replaced as a whole by each reload rather than edited, except for the
     * removal in onServiceConnected.
     */
    public static HashSet<String> lockedPackages = new HashSet<>();
    public static String lastLockedPackage;
    /**
     * An empty string means no lock is pending, so the next locked package to appear shows the
     * lock screen.
     */
    public static String currentPackage = "";
    Handler handler = new Handler();
    SharedPreferences prefs;
    /**
     * Posted with a 500 ms delay from the home-screen branch instead of reloading at once.
     */
    Runnable resetRunnable = () -> reloadLockedPackages();
    ScreenReceiver screenReceiver;
    private boolean immediateLock;

    /**
     * Clearing currentPackage along with the reload makes an app that was already unlocked lock
     * again on its next appearance.
     */
    public void reloadLockedPackages() {
        lockedPackages = AppLockStore
                .getInstance(getApplicationContext())
                .getLockedApps();
        currentPackage = "";
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // The concatenation turns a null package name into the text "null" instead of
            // throwing.
            String packageName = event.getPackageName() + "";
            // Skips this app's own windows, so the lock screen it opens cannot trigger another
            // lock.
            if (packageName.equals(getPackageName())) return;

            if (prefs.getBoolean("isFrozen", false)) return;
            if (prefs.getBoolean("isQuickUnlocked", false)) return;

            // For this package, only its recents windows show the lock. Any other window of it
            // returns without locking, and if it is not locked, tracking is cleared and the checks
            // below continue.
            if (packageName.equals("com.android.systemui")) {
                if (lockedPackages.contains(packageName)) {
                    String className = String.valueOf(event.getClassName());
                    if (className.equals("com.android.internal.policy.impl.RecentApplicationsDialog") || className.equals("com.android.systemui.recent.RecentsActivity") || className.equals("com.android.systemui.recents.RecentsActivity")) {
                        if (!currentPackage.equals(packageName)) {
                            lastLockedPackage = packageName;
                            currentPackage = packageName;
                            AppLockUtil.showLockScreen(
                                    getApplicationContext(),
                                    prefs,
                                    packageName,
                                    true,
                                    false,
                                    false,
                                    false
                            );
                        }
                    }
                    return;
                } else {
                    currentPackage = "";
                }
            }

            if (lockedPackages.contains(packageName)) {
                // Opening locked app A shows the lock once and sets currentPackage to A. Later
                // window changes inside A do nothing until currentPackage is cleared.
                if (!currentPackage.equals(packageName)) {
                    lastLockedPackage = packageName;
                    currentPackage = packageName;
                    AppLockUtil.showLockScreen(
                            getApplicationContext(),
                            prefs,
                            packageName,
                            true,
                            false,
                            false,
                            false
                    );
                }
                return;
            }

            // Returning to the home screen resets the lock state
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo resolveInfo = getPackageManager().resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // The fixed package name is used only when no home activity resolves.
            String launcherPackage = (resolveInfo != null) ? resolveInfo.activityInfo.packageName : "com.sec.android.app.launcher";

            if (packageName.equals(launcherPackage)) {
                // With immediate lock off, returning home only clears currentPackage and the
                // locked set is not refreshed.
                if (immediateLock) {
                    if (currentPackage != null && currentPackage.equals("com.facebook.katana")) {
                        handler.postDelayed(resetRunnable, 500);
                    } else {
                        reloadLockedPackages();
                    }
                }
                currentPackage = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        if (getApplicationContext() == null) return;

        // Hands package detection back to CurrentAppDetectServ while locking is enabled.
        if (!ActionConstants.isLockingDisabled(getApplicationContext())) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("isAccess", false);
            editor.apply();
            try {
                startService(new Intent(getApplicationContext(), CurrentAppDetectServ.class));
            } catch (Exception e) {
                // If the plain start throws, as Android 8.0 and later can for services started
                // from the background, it retries as a foreground service.
                if (Utility.isSdkAtLeast(Build.VERSION_CODES.O)) {
                    startForegroundService(new Intent(getApplicationContext(), CurrentAppDetectServ.class));
                }
            }
        }
        try {
            // Unregistering fails if the receiver was never registered, and that failure is
            // ignored.
            unregisterReceiver(screenReceiver);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.edit().putBoolean("isAccess", true).apply();
        reloadLockedPackages();
        immediateLock = prefs.getBoolean("immediately", false);
        // The settings package is removed only from the set loaded here, after loading.
        lockedPackages.remove("com.android.settings");
        sendBroadcast(new Intent(ActionConstants.ACTION_ACCESS_CONNECTED));
        // Stops the other detector while this service receives window events.
        stopService(new Intent(getApplicationContext(), CurrentAppDetectServ.class));

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(ActionConstants.ACTION_RELOAD_APPS);
        filter.addAction(ActionConstants.ACTION_UPDATE_IMMEDIATELY);

        screenReceiver = new ScreenReceiver();
        // Not exported, so app broadcasts reach it only from this app, while the system still
        // delivers screen-off.
        ContextCompat.registerReceiver(this, screenReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloading on screen off clears currentPackage, so every locked app asks for unlock
            // again after the screen is turned back on.
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                reloadLockedPackages();
            } else if (ActionConstants.ACTION_UPDATE_IMMEDIATELY.equals(intent.getAction())) {
                // Guards against a broadcast arriving before onServiceConnected has assigned
                // prefs.
                if (prefs != null) {
                    immediateLock = prefs.getBoolean("immediately", false);
                }
            } else if (ActionConstants.ACTION_RELOAD_APPS.equals(intent.getAction())) {
                reloadLockedPackages();
            }
        }
    }
}
