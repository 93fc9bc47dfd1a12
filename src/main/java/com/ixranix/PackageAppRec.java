/*
 * Handles package broadcasts. When this app itself is updated, it restores the lock state,
 * restarts CurrentAppDetectServ and repairs stored theme and sound resource IDs. For other
 * packages, if instaLock is on, fresh installs are passed to NewAppServ. If instaLock is off,
 * uninstalled packages are removed from AppLockStore and the app list is reloaded.
 */
package com.ixranix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.services.CurrentAppDetectServ;
import com.services.NewAppServ;

import data.AppLockStore;

import java.io.File;

import helper.ActionConstants;

import ws.teltaza.videoDownloader.Utility;
import ws.teltaza.R;

public class PackageAppRec extends BroadcastReceiver {
    /**
     * Stored resource IDs are checked by resolving their names, and invalid ones are reset to
     * defaults.
     */
    private void fixThemeDefaults(Context ctx) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor ed = sp.edit();
        int defaultLayoutId = R.layout.lock_themepolygon;
        String resName = null;
        try {
            int layoutIdFromPrefs = sp.getInt("layoutId", defaultLayoutId);
            // getResourceName returns "package:type/entry", and File.getName keeps the part after
            // the last slash, so only the entry name is tested.
            String resourceName = ctx.getResources().getResourceName(layoutIdFromPrefs);
            File file = new File(resourceName);
            if (file.getName().contains("lock_theme")) {
                resName = resourceName;
            }
        } catch (Resources.NotFoundException e) {
        }

        // A missing or wrong-kind layout ID is rebuilt from themeName, or replaced by the polygon
        // theme.
        if (resName == null) {
            String themeName = sp.getString("themeName", null);

            // A name that no layout has (getIdentifier gives 0) is reset like a missing one.
            int themeLayoutId = themeName == null ? 0 : ctx.getResources().getIdentifier(themeName, "layout", ctx.getPackageName());
            if (themeLayoutId != 0) {
                defaultLayoutId = themeLayoutId;
            } else {
                ed.putString("themeName", "lock_themepolygon");
                ed.putInt("themePos", 0);
            }

            ed.putInt("layoutId", defaultLayoutId);
            ed.apply();
        }

        String tapResName = null;
        // The sound ID passes only if it resolves to a resource whose entry name contains "tap";
        // otherwise it is reset to tap7.
        int keypadSoundId = sp.getInt("keypad_sound", R.raw.tap7);

        try {
            String soundName = ctx.getResources().getResourceName(keypadSoundId);
            if (new File(soundName).getName().contains("tap")) {
                tapResName = soundName;
            }
        } catch (Resources.NotFoundException ex) {
        }


        if (tapResName == null) {
            ed.putInt("keypad_sound", R.raw.tap7);
            ed.apply();
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        String action = intent.getAction();
        Uri packageData = intent.getData();
        // Both the action and the package URI are required before anything is checked.
        if (action == null || packageData == null) {
            return;
        }

        // For "package:" URIs the scheme-specific part is the package name, so this branch runs
        // only for this app's own update.
        if ((Intent.ACTION_MY_PACKAGE_REPLACED.equals(action) ||
                Intent.ACTION_PACKAGE_REPLACED.equals(action)) &&
                packageData.getSchemeSpecificPart().equals(ctx.getPackageName())) {
            SharedPreferences.Editor ed = sp.edit();
            // Called on app upgrade only
            if (sp.getBoolean("tempDisabled", false)) {
                ed.putBoolean("startApplock", true).putBoolean("tempDisabled", false).apply();
            }
            // An unset flag counts as disabled here.
            if (sp.getBoolean("startApplock", false)) {
                try {
                    if (Utility.isSdkAtLeast(Build.VERSION_CODES.O)) {
                        ctx.startForegroundService(new Intent(ctx, CurrentAppDetectServ.class));
                    } else {
                        ctx.startService(new Intent(ctx, CurrentAppDetectServ.class));
                    }

                } catch (Exception ex) {
                }
                ctx.sendBroadcast(new Intent(ActionConstants.ACTION_RELOAD_APPS));
            }

            // Preferences are repaired whether or not locking is enabled, and the return keeps the
            // upgrade out of the install and removal handling below.
            fixThemeDefaults(ctx);
            return;
        }
        //if user enables this feature then start NewAppServ
        boolean instaLockEnabled = sp.getBoolean("instaLock", false);
        if (instaLockEnabled) {
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {


                boolean lockEnabled = sp.getBoolean("startApplock", false);
                if (lockEnabled) {
                    Bundle extras = intent.getExtras();
                    // Updates of an installed app arrive with EXTRA_REPLACING set and are skipped,
                    // so only fresh installs reach NewAppServ.
                    if (extras != null && extras.containsKey(Intent.EXTRA_REPLACING)) {
                        if (extras.getBoolean(Intent.EXTRA_REPLACING)) {

                            return;
                        }
                    }
                    String packName = intent.getData().getEncodedSchemeSpecificPart();
                    // Names of one character or fewer are ignored.
                    if (packName != null && packName.length() > 1) {
                        Intent servIntent = new Intent(ctx, NewAppServ.class);
                        servIntent.putExtra("packName", packName);
                        try {
                            ctx.startService(servIntent);
                        } catch (IllegalStateException ignored) {
                        }
                    }
                }
            }
        } else {
            //otherwise just remove the package from the lock store
            // An update sends PACKAGE_REMOVED with EXTRA_REPLACING before PACKAGE_ADDED: the app stays locked
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                String packName = intent.getData().getEncodedSchemeSpecificPart();
                AppLockStore store = AppLockStore.getInstance(ctx);
                store.removeLockedPackage(packName);
                ctx.sendBroadcast(new Intent(ActionConstants.ACTION_RELOAD_APPS));

            }
        }
    }

}
