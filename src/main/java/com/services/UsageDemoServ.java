/*
 * Shows a temporary bar overlay at the bottom of the screen, with styled text and an icon, for
 * three seconds and then stops itself. onCreate gets the WindowManager and adds the view.
 * onStartCommand picks the icon from the "showIcon" extra and posts it to the view. A background
 * thread sleeps 3000 ms and then posts stopService to the view, and onDestroy removes the view.
 */
package com.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import helper.ActionConstants;

import ws.teltaza.R;
import ws.teltaza.videoDownloader.Utility;

public class UsageDemoServ extends Service {

    public WindowManager windowManager;
    public View navbarView;

    public int barSize;
    WindowManager.LayoutParams layoutParams;
    DisplayMetrics metrics;

    int screenWidth;
    int screenHeight;
    ImageView iconView;

    private void showNavbar() {
        try {
            metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
            barSize = getResources().getDimensionPixelSize(R.dimen.bar_size);
            layoutParams = new WindowManager.LayoutParams();

            navbarView = LayoutInflater.from(UsageDemoServ.this).inflate(R.layout.temp_navbar, null);
            iconView = navbarView.findViewById(R.id.imageView1);
            TextView textView = navbarView.findViewById(R.id.textView1);

            textView.setText(ActionConstants.toStyledText(getResources().getString(R.string.tempvalue)));
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.x = 0;
            layoutParams.y = 0;

            // API 26+ requires TYPE_APPLICATION_OVERLAY; older releases use TYPE_SYSTEM_OVERLAY.
            layoutParams.type = Utility.isSdkAtLeast(Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            // Not focusable and not touch modal, so key input and touches outside the bar go to
            // the window beneath.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            layoutParams.format = PixelFormat.TRANSPARENT;
            layoutParams.gravity = Gravity.BOTTOM;
            windowManager.addView(navbarView, layoutParams);

        } catch (Exception ex) {
            // Nothing is shown, and a post to the unattached view would never run to stop the demo
            stopSelf();
        }

        // Stops the demo after three seconds
        new Thread() {
            private void stopThisService() {
                stopService(new Intent(getApplicationContext(), UsageDemoServ.class));
            }

            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                } finally {
                    // finally runs even if the sleep is interrupted. Posting through the view runs
                    // the stop on the main thread once the view is attached.
                    if (navbarView != null) {
                        navbarView.post(() -> {
                            stopThisService();
                        });
                    }
                }
            }
        }.start();
    }

    private void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    private void removeNavbar() {
        try {
            windowManager.removeView(navbarView);
        } catch (Exception e) {
        }
    }

    public void initWindow() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        showNavbar();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers must start the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initWindow();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeNavbar();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The app icon is used only with no intent or with "showIcon" set to true; an intent
        // without that extra selects scroll_find.
        boolean showAppIcon = true;

        if (intent != null) {
            if (!intent.getBooleanExtra("showIcon", false))
                showAppIcon = false;
        }
        Drawable icon = ContextCompat.getDrawable(this, showAppIcon ? R.drawable.ic_appicon : R.drawable.scroll_find);
        iconView.post(() -> {
            setIcon(icon);
        });
        // A killed demo is not recreated.
        return Service.START_NOT_STICKY;
    }
}
