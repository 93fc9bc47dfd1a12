/*
 * Runs as a foreground service that checks the foreground app every 250 ms while the screen is on,
 * and shows the lock screen through AppLockUtil when a package in the shared locked set comes to
 * the front. reloadLockedApps loads that set from AppLockStore, and actionReceiver refreshes it
 * when app-internal action broadcasts arrive; an empty set stops the service. The static fields
 * paused, isLockShown, lockedPackages and currentLockedApp are shared with other code. isLockShown
 * is cleared when the default launcher comes to the front, so the next launch of a locked app
 * locks again. onDestroy schedules a restart alarm four seconds later unless stopMonitoring ran or
 * locking is disabled.
 */
package com.services;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ixranix.PackageAppRec;
import com.solvefen.PendingIntentFlags;

import data.AppLockStore;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import utils.AppLockUtil;
import helper.ActionConstants;

import ws.teltaza.ClockAct;
import ws.teltaza.MyApplication;
import ws.teltaza.R;
import ws.teltaza.DeviceUtil;
import ws.teltaza.videoDownloader.Utility;

public class CurrentAppDetectServ extends Service {

    public boolean enabled = true;

    public static int sdkInt = Build.VERSION.SDK_INT;

    ActivityManager activityManager;

    PowerManager powerManager;

    UsageStatsManager usageStatsManager;

    /**
     * Set only by stopMonitoring; onDestroy reads it to skip the restart alarm.
     */
    boolean stopped;

    /**
     * Resolved once in onCreate from the HOME intent; the poll treats this package in front as the
     * user having left the locked app.
     */
    String defaultLauncherPackage;

    /**
     * Plain HashSet snapshot of lockedPackages, replaced at each reload.
     */
    HashSet<String> cachedLockedApps;

    /**
     * Mirrors the "immediately" preference; when true, the locked set is reloaded each time the
     * launcher comes back after a lock was shown.
     */
    private boolean immediately;

    BroadcastReceiver actionReceiver;

    final BroadcastReceiver packageReceiver = new PackageAppRec();

    SharedPreferences prefs;

    /**
     * Each screen-on tick clears this and reloadLockedApps sets it. So the first screen-off tick
     * after screen-on ticks reloads the set once, and later screen-off ticks skip the reload.
     */
    private boolean appsLoaded;

    public static boolean paused = false;

    public static boolean isLockShown = false;

    /**
     * Concurrent set because the Timer thread reads it while broadcasts on the main thread remove
     * from it; reloadLockedApps swaps in a new set rather than mutating this one.
     */
    public static Set<String> lockedPackages = ConcurrentHashMap.newKeySet();

    TimerTask timerTask;
    Timer timer;

    public static String currentLockedApp;

    /**
     * stopped is set before stopSelf so that the resulting onDestroy schedules no restart alarm; a
     * failure to unregister is swallowed.
     */
    private void stopMonitoring() {
        stopped = true;
        try {
            unregisterReceiver(actionReceiver);
        } catch (Exception ex) {
        }
        stopForeground(true);
        stopSelf();
    }

    /**
     * Drops one package from the live set, so later ticks stop locking it until the next reload
     * brings back the stored list.
     */
    private void removeLockedPackage(String packName) {
        lockedPackages.remove(packName);
    }

    /**
     * Builds a minimal-priority notification from the custom RemoteViews layout with a transparent
     * small icon. If building it or startForeground throws, it retries with a standard title, text
     * and a tap intent that opens ClockAct. Both attempts use the same notification id, so the
     * second replaces the first.
     */
    private void startForegroundNotification() {
        Notification notification;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        DeviceUtil.createNotificationChannel(notificationManager, "App lock Service");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"65854");
        builder.setPriority(android.app.Notification.PRIORITY_MIN);
        RemoteViews layout = new RemoteViews(getPackageName(), R.layout.custom_forgraund_notification);
        builder.setContent(layout);
        builder.setSmallIcon(R.drawable.ic_transparent);
        builder.setShowWhen(false);
        try {
            builder.setOngoing(true);
            notification = builder.build();
            startForeground(15639874, notification);
        } catch (Exception ex) {
            Intent clockIntent = new Intent(this, ClockAct.class);
            PendingIntent clockPendingIntent =
                    PendingIntent.getActivity(this, 0, clockIntent, PendingIntentFlags.immutableFlags(0));
            builder.setContentTitle(getString(R.string.app_lock));
            builder.setContentText(getString(R.string.your_apps_are_protected));
            builder.setWhen(System.currentTimeMillis());
            builder.setContentIntent(clockPendingIntent);
            builder.setOngoing(true);
            notification = builder.build();
            startForeground(15639874, notification);
        }
    }

    private void startForegroundCompat() {
        startForegroundNotification();
        // Below API 25 the helper service is also started; it posts a notification with the same
        // channel and id and then leaves foreground with removal.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            HelpNotifServ.startHelp(this);
        }
    }

    /**
     * Fills a fresh concurrent set from the store and then swaps the shared reference, so the
     * Timer thread never reads a half-filled set. An empty store stops the whole service, and
     * appsLoaded is still set to true afterwards.
     */
    public void reloadLockedApps() {
        AppLockStore store = AppLockStore.getInstance(getApplicationContext());
        Set<String> apps = ConcurrentHashMap.newKeySet();
        apps.addAll(store.getLockedApps());
        lockedPackages = apps;
        cachedLockedApps = new HashSet<>(lockedPackages);
        if (lockedPackages.size() == 0) {
            stopMonitoring();
        }
        appsLoaded = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        cachedLockedApps = new HashSet<>();
        activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        // Only fetched on API 22 and above; below that the field stays null and is passed as null
        // to getForegroundPackage.
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP_MR1)
            usageStatsManager = (UsageStatsManager) getApplicationContext().getSystemService(Context.USAGE_STATS_SERVICE);

        startForegroundCompat();

        PackageManager packageManager;
        ActivityInfo homeInfo;
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        packageManager = getPackageManager();
        // Finds the default HOME activity; when nothing resolves, a fixed package name is used as
        // the launcher instead.
        ResolveInfo resolveInfo = packageManager.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo != null) {
            homeInfo = resolveInfo.activityInfo;
            defaultLauncherPackage = homeInfo.packageName;
        } else {
            defaultLauncherPackage = "com.galaxy.launchers6";
        }

        // Handles app-internal actions: reload the locked set, re-read the immediately preference,
        // stop the service, or remove one package taken from the "packName" extra.
        actionReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (ActionConstants.ACTION_RELOAD_APPS.equals(intent.getAction())) {

                    CurrentAppDetectServ.this.reloadLockedApps();

                } else if (ActionConstants.ACTION_UPDATE_IMMEDIATELY.equals(intent.getAction())) {
                    if (prefs != null)
                        immediately = prefs.getBoolean("immediately", false);

                } else if (ActionConstants.ACTION_STOP_SERVICE.equals(intent.getAction())) {

                    CurrentAppDetectServ.this.stopMonitoring();

                } else if (ActionConstants.ACTION_REMOVE_APP.equals(intent.getAction())) {

                    CurrentAppDetectServ.this.removeLockedPackage(intent.getStringExtra("packName"));

                }
            }
        };
        IntentFilter filter = new IntentFilter(ActionConstants.ACTION_RELOAD_APPS);
        filter.addAction(ActionConstants.ACTION_UPDATE_IMMEDIATELY);
        filter.addAction(ActionConstants.ACTION_STOP_SERVICE);
        filter.addAction(ActionConstants.ACTION_REMOVE_APP);

        // Registered as not exported so that other apps cannot deliver these actions; API 33+
        // passes the platform flag directly, and older releases go through ContextCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, actionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        // from targetSdk 26 the manifest's PackageAppRec hears no PACKAGE_ADDED: it listens while the detector runs
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package added and removed broadcasts carry a package: data URI, so without this scheme
        // the filter would match nothing.
        packageFilter.addDataScheme("package");
        ContextCompat.registerReceiver(this, packageReceiver, packageFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Runs after both receivers are registered; if the set is empty, stopMonitoring
        // unregisters actionReceiver and stops the service straight away.
        reloadLockedApps();

        immediately = prefs.getBoolean("immediately", false);

        // Each creation of the service clears the shared pause flag.
        paused = false;

        // Polls the foreground app while the screen is on
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (ActionConstants.isScreenOn(powerManager)) {
                    // Starts empty, so if the lookup throws the tick goes on with "", which is not
                    // null and matches no resolved launcher.
                    String currentApp = "";

                    appsLoaded = false;

                    try {
                        currentApp = ActionConstants.getForegroundPackage(usageStatsManager, getApplicationContext());
                    } catch (Exception ex) {
                    }

                    if (currentApp == null)
                        return;

                    // Ticks while this app is in front change nothing, so isLockShown keeps its
                    // value.
                    if (currentApp.equals(getPackageName()))
                        return;

                    boolean isLauncher = currentApp.equals(defaultLauncherPackage);

                    // The launcher in front after a lock was shown ends that lock episode. The
                    // state is reset, and MyApplication.appUnlocked is cleared, so the next launch
                    // of a locked app locks again.
                    if (isLockShown && isLauncher) {
                        isLockShown = false;
                        MyApplication.appUnlocked = false;
                        if (immediately)
                            reloadLockedApps();
                        return;
                    }

                    // This branch does not read isLockShown, so it runs on every tick the locked
                    // package stays in front, about four times a second.
                    if (!isLauncher && lockedPackages.contains(currentApp)) {

                        currentLockedApp = currentApp;

                        AppLockUtil.showLockScreen(getApplicationContext(), prefs, currentApp, false);

                        isLockShown = true;
                    }
                } else {
                    // Screen off: the set is reloaded once after screen-on ticks cleared
                    // appsLoaded.
                    if (!appsLoaded)
                        reloadLockedApps();
                }
            }
        };
        timer = new Timer();
        // First run after 250 ms, then every 250 ms on the Timer's own background thread, not the
        // main thread.
        timer.schedule(timerTask, 250, 250);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        try {
            // All steps share one try block, so an exception from any step skips the ones after
            // it. For example, actionReceiver was already unregistered by stopMonitoring.
            timer.cancel();
            timerTask.cancel();
            unregisterReceiver(packageReceiver);
            unregisterReceiver(actionReceiver);
        } catch (Exception ex) {
        }
        // Schedules a restart unless the service was stopped on purpose or the app lock is off
        if (!stopped && !ActionConstants.isLockingDisabled(this)) {
            try {
                MyApplication context = MyApplication.getInstance();
                AlarmManager alarmManager =
                        ContextCompat.getSystemService(context, AlarmManager.class);
                if (alarmManager == null) {
                    return;
                }
                Intent restartServiceTask = new Intent(context, CurrentAppDetectServ.class);
                // Marks the restarted start so that onStartCommand turns locking back on in
                // preferences.
                restartServiceTask.putExtra("fromAlarm", true);
                PendingIntent restartPendingIntent = PendingIntent.getService(context, 4555, restartServiceTask,
                        Utility.isSdkAtLeast(Build.VERSION_CODES.M)
                                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                                : PendingIntent.FLAG_UPDATE_CURRENT);
                // Fires about 4000 ms from now and may wake the device while idle. Request code
                // 4555 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
                // repeated destroys replace one pending restart instead of stacking several.
                AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 4 * 1000, restartPendingIntent);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start from the restart alarm sets startApplock to true and tempDisabled to false.
        if (intent != null && intent.getBooleanExtra("fromAlarm", false)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            prefs.edit().putBoolean("startApplock", true).putBoolean("tempDisabled", false).apply();
        }
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent, which the check above tolerates.
        return START_STICKY;
    }
}
