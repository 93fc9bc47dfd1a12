/*
 * A short-lived helper, started by the detector service below API 25, that posts the same minimal
 * notification, with the same channel and notification id, as a foreground service. It then leaves
 * foreground with removal and stops itself at once.
 */
package com.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.solvefen.PendingIntentFlags;

import ws.teltaza.ClockAct;
import ws.teltaza.R;

public class HelpNotifServ extends Service {

    /**
     * Started with plain startService, so the start does not itself require the service to enter
     * foreground.
     */
    public static void startHelp(Context context) {
        context.startService(new Intent(context, HelpNotifServ.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this,"65854"
        );
        builder.setPriority(android.app.Notification.PRIORITY_MIN);
        RemoteViews layout = new RemoteViews(getPackageName(), R.layout.custom_forgraund_notification);
        builder.setContent(layout);
        builder.setSmallIcon(R.drawable.ic_transparent);
        builder.setShowWhen(false);
        Notification notification;
        // Same two-step build as the detector's notification: custom layout first, then a standard
        // title, text and ClockAct tap intent if that throws.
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
        // Removing the notification here takes down the shared id that both services post; the
        // service then ends, and START_NOT_STICKY keeps it from being recreated.
        stopForeground(true);
        stopSelf();

        return START_NOT_STICKY;
    }
}
