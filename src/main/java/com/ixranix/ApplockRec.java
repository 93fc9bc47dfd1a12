/*
 * On any broadcast it receives, turns app lock on and clears its temporary disable. It then starts
 * CurrentAppDetectServ and broadcasts a request to reload the app list.
 */
package com.ixranix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.services.CurrentAppDetectServ;

import helper.ActionConstants;

import ws.teltaza.videoDownloader.Utility;

public class ApplockRec extends BroadcastReceiver{
    @Override
    public void onReceive(Context ctx, Intent intent) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("startApplock", true);
        // Both values are written by the single apply, because they share one editor.
        ed.putBoolean("tempDisabled", false).apply();
        try {
            ctx.startService(new Intent(ctx, CurrentAppDetectServ.class));
        } catch (IllegalStateException e) {

            // If a plain start is refused, the service is retried as a foreground service on
            // Android O and later; below O it is simply not started.
            if (Utility.isSdkAtLeast(Build.VERSION_CODES.O)) {
                ctx.startForegroundService(new Intent(ctx, CurrentAppDetectServ.class));
            }

        }
        ctx.sendBroadcast(new Intent(ActionConstants.ACTION_RELOAD_APPS));
    }
}
