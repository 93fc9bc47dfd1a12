/*
 * A device admin receiver that tracks uninstall protection. Enabling or disabling the admin shows
 * a short toast and stores the new state under the "uninstall" preference key. A disable request
 * returns a warning text for the system's confirmation dialog.
 */
package com.velraria;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Toast;

import ws.teltaza.R;

public class Administator extends DeviceAdminReceiver {
    void setProtectionStatus(Context context, CharSequence message, boolean protectionOn) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("uninstall",protectionOn).apply();
    }

    @Override
     public CharSequence onDisableRequested(Context context, Intent intent) {
    return context.getResources().getString(R.string.deactivation_uninstall_protecions);
    }
    @Override
    public void onDisabled(Context context, Intent intent) {
        setProtectionStatus(context, context.getResources().getString(R.string.app_uninstall_protection_disabled),false);
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        setProtectionStatus(context, context.getResources().getString(R.string.app_uninstall_protection_enabled),true);
    }
}
