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

    public static void startHelp(Context c) {
        c.startService(new Intent(c, HelpNotifServ.class));
    }

    @Override
    public IBinder onBind(Intent p_intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent i, int f, int d) {

        NotificationCompat.Builder bd = new NotificationCompat.Builder(
                this,"65854"
        );
        bd.setPriority(android.app.Notification.PRIORITY_MIN);
        RemoteViews layout = new RemoteViews(getPackageName(), R.layout.custom_forgraund_notification);
        bd.setContent(layout);
        bd.setSmallIcon(R.drawable.ic_transparent);
        bd.setShowWhen(false);
        Notification notification;
        try {
            bd.setOngoing(true);
            notification = bd.build();
            startForeground(15639874, notification);
        } catch (Exception ex) {
            Intent snoozeIntent = new Intent(this, ClockAct.class);
            PendingIntent snoozePendingIntent =
                    PendingIntent.getActivity(this, 0, snoozeIntent, PendingIntentFlags.immutableFlags(0));
            String contentTitle = getString(R.string.app_lock);
            String contentText = getString(R.string.your_apps_are_protected);
            bd.setContentTitle(contentTitle);
            bd.setContentText(contentText);
            bd.setWhen(System.currentTimeMillis());
            bd.setContentIntent(snoozePendingIntent);
            bd.setOngoing(true);
            notification = bd.build();
            startForeground(15639874, notification);
        }
        stopForeground(true);
        stopSelf();

        return START_NOT_STICKY;
    }
}
