/*
 * Shows, as an overlay, a photo file saved in default SharedPreferences, along with its time text
 * and an app's name and icon. It then clears those keys so the same data is shown only once.
 * onCreate checks overlay permission and the showSelfie flag. After 500 ms on the main thread, it
 * reads filePath, fileTime, appName and appPackage, builds the view and shows a full-screen
 * dialog; tapping the photo opens a second full-screen dialog. Screen off, Home, Recents, any key,
 * Close or a failure calls stopSelf. onDestroy dismisses both dialogs, stops the HomeWatcher and
 * unregisters the screen-off receiver.
 */
package com.services;

import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.bumptech.glide.Glide;
import com.lorletec.PhotoView;

import java.io.File;

import components.HomeWatcher;

import utils.AppLockUtil;

import ws.teltaza.R;
import ws.teltaza.videoDownloader.Utility;

import imaging.ImageOptions;

public class PreviewSelfieServ extends Service {
    /**
     * API 24+ uses the overload that takes a mode, with legacy mode; older releases use the
     * one-argument form.
     */
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    SharedPreferences prefs;

    String filePath, fileTime, appName, appPackage;

    private HomeWatcher homeWatcher;

    /**
     * Registered in onStartCommand; turning the screen off ends the preview.
     */
    BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                stopSelf();
            }
        }
    };

    Dialog photoDialog;

    private View selfieView;
    private Dialog selfieDialog;

    private void showSelfieDelayed() {
        showSelfie();
    }

    private void closeSelfie(View v) {
        stopSelf();
    }

    /**
     * If the fixed package has no launch intent, the call returns null. The resulting exception is
     * caught, and the service still stops.
     */
    private void openLockedApp(View v) {
        try {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage("ws.teltaza");
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);
            stopSelf();
        } catch (Exception ex) {
            stopSelf();
        }
    }

    private void showFullImage(View v) {
        showPhotoDialog();
    }

    /**
     * A key press first closes the full photo if it is open, and otherwise ends the service; the
     * event is always reported as handled.
     */
    private boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (photoDialog != null && photoDialog.isShowing()) {
            photoDialog.dismiss();
            return true;
        }
        stopSelf();
        return true;
    }

    private void dismissPhoto(View v) {
        photoDialog.dismiss();
    }

    /**
     * Writes empty strings rather than removing the keys; showSelfie treats empty values as
     * absent, and showSelfie false keeps onCreate from showing the data again.
     */
    public void clearPreferences() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("filePath", "");
        editor.putString("fileTime", "");
        editor.putString("appName", "");
        editor.putString("appPackage", "");
        editor.putBoolean("showSelfie", false);
        editor.apply();
    }

    void showSelfie() {

        filePath = prefs.getString("filePath", "");
        fileTime = prefs.getString("fileTime", "");
        appName = prefs.getString("appName", "");
        appPackage = prefs.getString("appPackage", "");

        // Every value must be non-empty; for example, a stored time with an empty file path stops
        // the service without showing anything.
        if (fileTime.equals("") || filePath.equals("") || appName.equals("") || appPackage.equals("")) {
            stopSelf();
        } else {
            Drawable icon = null;
            try {
                // If the package is missing, the exception is swallowed and icon stays null, so
                // the icon view stays empty.
                icon = getPackageManager().getApplicationInfo(appPackage, 0).loadIcon(getPackageManager());
            } catch (Exception ex) {
            }

            selfieView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.show_selfie_layout, null);
            ImageView imageSelfie = selfieView.findViewById(R.id.iv_selfie);
            View layoutImage = selfieView.findViewById(R.id.setting);
            TextView tvText = selfieView.findViewById(R.id.tv_text);
            TextView tvTime = selfieView.findViewById(R.id.tv_time);
            AppCompatButton btnClose = selfieView.findViewById(R.id.btnClose);
            ImageView ivIcon = selfieView.findViewById(R.id.iv_icon);
            // Glide loads the file asynchronously into the small preview.
            Glide.with(this).load(new File(filePath)).apply(ImageOptions.create()).into(imageSelfie);
            ivIcon.setImageDrawable(icon);
            tvTime.setText(("") + fileTime);
            // The app name is wrapped in a green font tag and the whole string is parsed as HTML
            // by fromHtml.
            tvText.setText(fromHtml(getString(R.string.this_person_snooped_on_your) + " <font color='#00A000'>" + appName + "</font>"));

            btnClose.setOnClickListener((v) -> {
                closeSelfie(v);
            });

            layoutImage.setOnClickListener((v) -> {
                openLockedApp(v);
            });
            showSelfieDialog();

            imageSelfie.setOnClickListener((v) -> {
                showFullImage(v);
            });
            // Clearing happens only after the dialog was requested, so the stored data is used
            // once.
            clearPreferences();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        prefs = PreferenceManager
                .getDefaultSharedPreferences(PreviewSelfieServ.this);

        // apply updates the in-memory values at once, so after this clear the showSelfie read
        // below sees false and takes the stopSelf branch again.
        if (!AppLockUtil.canDrawOverlays(this)) {
            clearPreferences();
            stopSelf();
        }

        boolean showSelfie = prefs.getBoolean("showSelfie", false);

        if (showSelfie) {
            // This Handler is created in onCreate on the main thread, so the delayed display also
            // runs on the main thread.
            new Handler().postDelayed(() -> {
                showSelfieDelayed();
            }, 500);
        } else {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A failure at any step, such as unregistering a receiver that was never registered, skips
        // the steps after it.
        try {
            if (selfieDialog != null && selfieDialog.isShowing())
                selfieDialog.dismiss();
            if (photoDialog != null && photoDialog.isShowing())
                photoDialog.dismiss();
            if (homeWatcher != null) {
                homeWatcher.stopWatch();
            }
            unregisterReceiver(screenOffReceiver);
        } catch (Exception ex) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Registration happens on each start command rather than in onCreate.
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        return super.onStartCommand(intent, flags, startId);
    }


    void showSelfieDialog() {
        try {
            if (selfieDialog != null && selfieDialog.isShowing()) {
                return;
            }

            selfieDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            selfieDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            selfieDialog.getWindow().setType(
                    Utility.isSdkAtLeast(Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
            // Fills the whole screen, unlike the new-app dialog, which wraps its height.
            selfieDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            selfieDialog.setContentView(selfieView);
            selfieDialog.getWindow().setGravity(Gravity.CENTER);
            selfieDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            selfieDialog.getWindow().setWindowAnimations(android.R.style.Animation_Toast);
            selfieDialog.setOnKeyListener((dialog, keyCode, event) -> {
                return onDialogKey(dialog, keyCode, event);
            });
            selfieDialog.show();
        } catch (Exception ex) {
            stopSelf();
            return;
        }

        // The HomeWatcher is started only after the dialog shows successfully, because the failure
        // path returns earlier.
        homeWatcher = new HomeWatcher(getApplicationContext());
        homeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                stopSelf();
            }

            @Override
            public void onRecentAppsPressed() {
                stopSelf();
            }
        });
        homeWatcher.startWatch();

        // The view takes focus so that key presses reach the dialog's key listener.
        selfieView.setFocusable(true);
        selfieView.setFocusableInTouchMode(true);
        selfieView.requestFocus();
    }

    /**
     * Inflates and shows a fresh dialog on each call, loading the same filePath that showSelfie
     * read.
     */
    public void showPhotoDialog() {
        View photoView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.show_image_view, null);
        Glide.with(this).load(new File(filePath)).apply(ImageOptions.create()).into((PhotoView) photoView.findViewById(R.id.image));
        photoDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        photoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        photoDialog.getWindow().setType(
                Utility.isSdkAtLeast(Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
        photoDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        photoDialog.setContentView(photoView);
        photoDialog.getWindow().setGravity(Gravity.CENTER);
        photoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        photoDialog.getWindow().setWindowAnimations(android.R.style.Animation_Toast);
        photoDialog.show();

        photoView.findViewById(R.id.close).setOnClickListener((v) -> {
            dismissPhoto(v);
        });
    }

}
