/*
 * Clears the temporary disable flag and turns locking back on. When locking is enabled, it starts
 * CurrentAppDetectServ as a foreground service, but only below Android 12.
 */
package com.ixranix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.services.CurrentAppDetectServ;

public class ClockBootRec extends BroadcastReceiver{
    @Override
    public void onReceive(Context ctx, Intent intent) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor ed = sp.edit();
        if(sp.getBoolean("tempDisabled", false)){
            ed.putBoolean("tempDisabled", false).putBoolean("startApplock", true).apply();
        }
        // Here an unset flag counts as enabled, unlike in PackageAppRec.
        if (sp.getBoolean("startApplock", true)) {
            try {

                // On Android 12 (S) and later the receiver returns without starting anything.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    return;
                ContextCompat.startForegroundService(ctx, new Intent(ctx, CurrentAppDetectServ.class));

            } catch (Exception ignored) {
            }
        }
    }
}
