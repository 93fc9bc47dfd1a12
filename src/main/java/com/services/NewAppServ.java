/*
 * Asks the user, in a full-screen overlay dialog, whether to lock the package named in the
 * "packName" extra. Confirming stores the package with lock state 1 in AppLockStore and broadcasts
 * ACTION_RELOAD_APPS so the detector reloads its set. onStartCommand inflates the view, shows the
 * dialog and then binds the app label, icon and buttons. Without overlay permission it opens
 * LockNewAct with the same package instead. Every exit ends in stopSelf, and onDestroy dismisses
 * the dialog.
 */
package com.services;

import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import data.AppLockStore;

import utils.AppLockUtil;
import helper.ActionConstants;

import ws.teltaza.LockNewAct;
import ws.teltaza.R;
import ws.teltaza.videoDownloader.Utility;

public class NewAppServ extends Service {
    /**
     * Set to true on the first overlay request and never reset, so later start commands are
     * ignored until the service is destroyed.
     */
    boolean handling = false;
    Intent requestIntent;
    View lockView;

    Dialog lockDialog;

    private void onCancelClicked(View v) {
        stopSelf();
    }

    /**
     * Saves lock state 1, asks the detector to reload its set, and sends a local
     * "update_notification_list" broadcast before closing.
     */
    private void lockApp(String pack, View v) {

        AppLockStore store = AppLockStore.getInstance(getApplicationContext());
        store.setLockState(pack, 1);

        sendBroadcast(new Intent(ActionConstants.ACTION_RELOAD_APPS));
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("update_notification_list"));

        stopSelf();
    }

    private void onDialogCancel(DialogInterface d) {
        stopSelf();
    }

    /**
     * Needs requestIntent and lockView set by onStartCommand; an unknown package gives the label
     * "(unknown)" and a null icon.
     */
    public void bindAppInfo() {
        String pack = requestIntent.getStringExtra("packName");
        Drawable icon = null;
        PackageManager pm = getApplicationContext().getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(pack, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        final String applicationName = String.valueOf(ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
        try {
            // If ai is null, the icon view just gets no drawable. If the package disappears
            // between the two lookups, the NameNotFoundException hides the icon view.
            icon = ai != null ? pm.getApplicationIcon(pack) : null;
            ((ImageView) lockView.findViewById(R.id.ivAppIcon)).setImageDrawable(icon);
        } catch (final PackageManager.NameNotFoundException ex) {
            lockView.findViewById(R.id.ivAppIcon).setVisibility(View.GONE);
        }

        ((TextView) lockView.findViewById(R.id.tvAppName)).setText(applicationName + "");

        lockView.findViewById(R.id.rlCancel).setOnClickListener((v) -> {
            onCancelClicked(v);
        });

        lockView.findViewById(R.id.rlLock).setOnClickListener((v) -> {
            lockApp(pack, v);
        });
    }


    void showLockDialog() {
        // Prevents stacking a second overlay over one already showing.
        if (lockDialog != null && lockDialog.isShowing()) {
            return;
        }
        lockDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        lockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Overlays need TYPE_APPLICATION_OVERLAY on API 26+; older releases use TYPE_PHONE.
        lockDialog.getWindow().setType(
                Utility.isSdkAtLeast(Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
        lockDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        lockDialog.setContentView(lockView);
        lockDialog.getWindow().setGravity(Gravity.CENTER);
        lockDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        lockDialog.show();
        // Closing the dialog with back cancels it, and cancelling stops the service.
        lockDialog.setOnCancelListener((d) -> {
            onDialogCancel(d);
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (lockDialog != null && lockDialog.isShowing()) {
            lockDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no package name, so the service just stops.
        if (intent == null) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
        if (!handling) {
            if (AppLockUtil.canDrawOverlays(this)) {
                handling = true;
                requestIntent = intent;
                lockView = LayoutInflater.from(this).inflate(R.layout.d_new_app, null);
                // The dialog is shown first, then bindAppInfo fills in the same lockView with
                // label, icon and click listeners.
                showLockDialog();
                bindAppInfo();
            } else {
                // Without overlay permission the request goes to LockNewAct in a new task, because
                // a service has no task of its own.
                Intent i = new Intent(this, LockNewAct.class);
                i.putExtra("packName", intent.getStringExtra("packName"));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
