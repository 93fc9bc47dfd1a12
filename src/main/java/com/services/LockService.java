/*
 * Shows a full-screen lock over a protected app and lifts it on a correct PIN, a correct pattern
 * or a fingerprint. onCreate inflates the saved theme into a system-overlay dialog. The first
 * onStartCommand then wires the keypad, fake cover, ad, sounds, fingerprint auth and broadcast
 * receivers, once per service instance. Digit taps build enteredPin and its dot row through addDot
 * and tryUnlock; a match removes the package from CurrentAppDetectServ.lockedPackages, sets
 * unlocked and stops the service through closeLock. Failures go through onWrongAttempt, which can
 * photograph the user and sends them home after five. onDestroy releases sound, camera, receivers
 * and windows, and after an unlock may start the selfie preview or the notification list.
 */
package com.services;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleService;

import com.andrognito.patternlockview.PatternLockView;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.raltaDex.AdHelper;
import com.raltaDex.NativeAdListener;

import components.CameraPreview;
import components.HomeWatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import selfie.SelfieListener;

import storage.LockedItemStore;

import helper.ActionConstants;
import utils.AppLockUtil;
import utils.FingerprintCallback;
import utils.FingerprintHelper;
import utils.PatternStore;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import utils.ViewTouchListener;

import ws.teltaza.AppLauncher;
import ws.teltaza.FPHelperAct;
import ws.teltaza.NotificationListActivity;
import ws.teltaza.R;
import ws.teltaza.ThemeTouchListener;
import ws.teltaza.videoDownloader.Utility;

public class LockService extends LifecycleService implements FingerprintCallback, SelfieListener {

    /**
     * Holds one FrameLayout per entered digit; in addDot its child count, not the length of
     * enteredPin, decides whether the PIN is checked or rejected.
     */
    LinearLayout dotsLayout;
    SoundPool soundPool;
    boolean soundLoaded;
    int soundId;
    float volume;
    boolean vibrateOnTap;
    Vibrator vibrator;
    /**
     * Digits typed so far. It grows by one character per tap and loses its last one in
     * onDeleteClick. It is cleared on a rejected fifth digit or a long press on delete.
     */
    String enteredPin = "";
    /**
     * Read in setupLockScreen with a default of "0000" and compared by plain string equality in
     * tryUnlock.
     */
    String passcode;
    int dotSize;
    int dotMargin;
    /**
     * Background of each new dot; setupLockScreen swaps it for the Christmas and casino themes.
     */
    int dotDrawable = R.drawable.shape_circle;
    private boolean soundEnabled;
    /**
     * Set in onFingerCoverTouch when the second tap of a double tap is held for at least 1000 ms,
     * and cleared on a first tap.
     */
    boolean fakeCoverHeld;
    /**
     * Time of the last release on the scanner cover; a press more than 500 ms after it starts a
     * fresh double-tap sequence.
     */
    long lastTouchUpTime;
    long lastTouchDownTime;
    SharedPreferences prefs;
    protected int currentX;
    private WindowManager windowManager;
    private View lockView;
    private Dialog lockScreenDialog;
    private HomeWatcher homeWatcher;
    private FingerprintHelper fingerprintHelper;
    /**
     * Counts every wrong attempt, fingerprint ones included. A selfie is taken only when it equals
     * tryCount, and it returns to 0 only when the five-failure limit fires.
     */
    private int selfieCounter;
    /**
     * Intent of the first onStartCommand; setupLockScreen reads its extras, so it must be set
     * before that call.
     */
    private Intent startIntent;
    private ImageView overlayView;
    private String lockedPackage;
    private boolean fromNotification;
    /**
     * True from a rejected fifth digit until wrongPassAnimation ends, so taps made during the
     * shake are ignored.
     */
    private boolean inputBlocked;
    Animation wrongPassAnimation;
    private Dialog lockDialog;
    /**
     * Minimum leftward swipe, in pixels, on the fake crash button. It becomes 45% of the button
     * width after layout, or 80 if it is still under 50 at touch-down.
     */
    private int swipeThreshold;
    /**
     * Number of the wrong attempt that triggers the selfie, 3 by default.
     */
    int tryCount;
    String appName;
    protected int downX;
    private View patternContainer;
    private PatternLockView patternLockView;
    /**
     * Resource id of the lock theme layout, read from preferences and possibly replaced by
     * resetInvalidTheme.
     */
    int layoutId;
    boolean muted;
    TextView digit0;
    TextView digit1;
    TextView digit2;
    TextView digit3;
    TextView digit4;
    TextView digit5;
    TextView digit6;
    TextView digit7;
    TextView digit8;
    TextView digit9;

    String selfieDir;
    int screenWidth;
    int screenHeight;
    RelativeLayout rootLayout;
    ImageView backgroundView;
    private Camera camera;
    int soundResId;

    /**
     * Set only on a real unlock. onDestroy reads it to decide on the selfie preview and the
     * notification list; leaving through home keeps it false.
     */
    boolean unlocked;
    /**
     * Wrong patterns in this service instance; reaching five sends the user home from
     * patternListener.
     */
    private int patternFailures;

    public LockService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The polygon theme is used when no layout id has been saved.
        layoutId = prefs.getInt("layoutId", R.layout.lock_themepolygon);

        // A stored id that fails to inflate throws. resetInvalidTheme then picks a valid layout
        // and the second inflate uses it, with no further fallback if that one fails too.
        try {
            this.lockView = LayoutInflater.from(this).inflate(layoutId, null);
        } catch (RuntimeException e) {
            resetInvalidTheme();
            this.lockView = LayoutInflater.from(this).inflate(layoutId, null);
        }
        this.windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        try {
            // A transparent 48 dp strip is added as its own overlay window at the bottom. Any
            // failure here is swallowed, and the service carries on without it.
            this.overlayView = new ImageView(this);
            this.overlayView.setBackgroundColor(Color.parseColor("#00000000"));
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // Android O and later require TYPE_APPLICATION_OVERLAY for such windows; older
            // releases get TYPE_SYSTEM_OVERLAY.
            layoutParams.type = Utility.isSdkAtLeast(Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
            layoutParams.flags = Utility.isSdkAtLeast(Build.VERSION_CODES.O) ? WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL : WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = AppLauncher.dpToPx(this, 48);
            // With bottom gravity, a y of minus the strip's own height offsets it from the bottom
            // edge by that height; e.g. 48 dp at 3x density gives y = -144.
            layoutParams.y = -layoutParams.height;
            layoutParams.format = PixelFormat.TRANSPARENT;
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            // The view is added while GONE, laid out, and only then made visible.
            this.overlayView.setVisibility(View.GONE);
            this.windowManager.addView(this.overlayView, layoutParams);
            this.windowManager.updateViewLayout(this.overlayView, layoutParams);
            this.overlayView.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
        }
        // Screen size feeds dot sizing and selfie down-sampling. Readings under 100 px, or a
        // missing window manager, fall back to the saved width and height, 720 x 1280 by default.
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        if (this.windowManager != null) {
            this.windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            this.screenWidth = displayMetrics.widthPixels;
            this.screenHeight = displayMetrics.heightPixels;
            if (this.screenWidth < 100 || this.screenHeight < 100) {
                this.screenWidth = this.prefs.getInt("width", 720);
                this.screenHeight = this.prefs.getInt("height", 1280);
            }
        } else {
            this.screenWidth = this.prefs.getInt("width", 720);
            this.screenHeight = this.prefs.getInt("height", 1280);
        }
        // The dialog is shown here with lockView before any listener is attached; setupLockScreen
        // does that on the first onStartCommand.
        showLockScreen();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // isLockShown is set true on every non-null start and set back to false in onDestroy.
        if (intent != null) {
            CurrentAppDetectServ.isLockShown = true;
            // started makes setup and receiver registration run once per instance. Later starts
            // with a new intent keep the first intent's package and flags.
            if (!this.started) {
                this.started = true;
                this.startIntent = intent;
                setupLockScreen();
                final IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                intentFilter.addAction(Intent.ACTION_USER_PRESENT);
                this.registerReceiver(this.screenReceiver, intentFilter);
            }
            return super.onStartCommand(intent, flags, startId);
        }
        // A null intent means a system restart; the service is not restarted again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // screenOff is raised so that an error code 566 arriving during teardown does not restart
        // fingerprint authentication in onAuthError.
        this.screenOff = true;
        destroyed = true;
        CurrentAppDetectServ.isLockShown = false;
        FPHelperAct.closeHelper();
        // streamId is the last tap sound started in digitClickListener; it is stopped before the
        // pool is released.
        if (this.soundPool != null) {
            this.soundPool.autoPause();
            this.soundPool.stop(this.streamId);
            this.soundPool.release();
        }
        // Clearing the bitmap drops the background image before the view reference is let go.
        if (this.backgroundView != null) {
            this.backgroundView.setImageBitmap(null);
            this.backgroundView = null;
        }
        // Each cleanup group has its own try, so a failure in one group does not skip the groups
        // after it.
        try {
            if (this.camera != null) {
                this.camera.stopPreview();
                this.camera.release();
                this.camera = null;
            }
        } catch (Exception ex) {
        }
        try {
            this.unregisterReceiver(this.closeReceiver);
            this.unregisterReceiver(this.screenReceiver);
        } catch (Exception ex) {
        }
        try {
            if (this.lockScreenDialog != null && this.lockScreenDialog.isShowing()) {
                this.lockScreenDialog.dismiss();
            }
            if (this.fingerprintHelper != null) {
                this.fingerprintHelper.stopAuth();
            }
            this.homeWatcher.stopWatch();
            this.windowManager.removeView(this.overlayView);
        } catch (Exception ex) {
        }
        // After an unlock, PreviewSelfieServ is started when showSelfie is set in preferences,
        // which onSelfieSaved does. A lock opened from a notification continues to
        // NotificationListActivity.
        if (this.unlocked) {
            if (this.prefs.getBoolean("showSelfie", false)) {
                this.startService(new Intent(this, PreviewSelfieServ.class));
            }
            if (this.fromNotification) {
                final Intent intent = new Intent(this, NotificationListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
            }
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onSelfieError() {
    }

    @Override
    public void onAuthFailed() {
    }

    @Override
    public void onSelfieSaved(String filePath, String fileTime, String appLabel) {
        // Stores the newest selfie's path, time, app label and package in preferences and raises
        // showSelfie, which onDestroy checks after an unlock.
        this.prefs.edit().putString("filePath", filePath).putString("fileTime", fileTime).putString("appName", appLabel).putString("appPackage", this.lockedPackage).putBoolean("showSelfie", true).apply();
    }

    @Override
    public void onFingerprintDisabled() {
        // Once false, setupLockScreen no longer marks fingerprint active and screenReceiver no
        // longer restarts authentication.
        this.fingerprintAllowed = false;
    }

    /**
     * Posted 100 ms after an error code 566 so that the next retry is allowed.
     */
    private final Runnable resetRetryRunnable = () -> this.resetFingerprintRetry();

    boolean destroyed = false;

    /**
     * Registered in setupLockScreen for two actions. The selfie action counts as a wrong
     * non-fingerprint attempt, and CLOSE shuts the lock at once without marking it unlocked.
     */
    BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals("APPLOCK_CLOCK_SELFIE")) {
                LockService.this.onWrongAttempt(false);
            }
            if (intent.getAction().equals("CLOSE")) {
                LockService.this.closeLock(true);
            }
        }
    };

    /**
     * Appends the tapped key's digit and plays the tap sound once it has loaded and is enabled. It
     * then hands over to addDot, which decides whether the PIN is checked or rejected.
     */
    View.OnClickListener digitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (inputBlocked) {
                return;
            }
            final int id = view.getId();
            if (id == R.id.textView0) {
                LockService.this.enteredPin = LockService.this.enteredPin + "0";
            } else if (id == R.id.textView1) {
                LockService.this.enteredPin = LockService.this.enteredPin + "1";
            } else if (id == R.id.textView2) {
                LockService.this.enteredPin = LockService.this.enteredPin + "2";
            } else if (id == R.id.textView3) {
                LockService.this.enteredPin = LockService.this.enteredPin + "3";
            } else if (id == R.id.textView4) {
                LockService.this.enteredPin = LockService.this.enteredPin + "4";
            } else if (id == R.id.textView5) {
                LockService.this.enteredPin = LockService.this.enteredPin + "5";
            } else if (id == R.id.textView6) {
                LockService.this.enteredPin = LockService.this.enteredPin + "6";
            } else if (id == R.id.textView7) {
                LockService.this.enteredPin = LockService.this.enteredPin + "7";
            } else if (id == R.id.textView8) {
                LockService.this.enteredPin = LockService.this.enteredPin + "8";
            } else if (id == R.id.textView9) {
                LockService.this.enteredPin = LockService.this.enteredPin + "9";
            }
            // The returned stream id is kept so that onDestroy can stop the sound.
            if (LockService.this.soundLoaded && LockService.this.soundEnabled) {
                LockService.this.streamId = LockService.this.soundPool.play(LockService.this.soundId, LockService.this.volume, LockService.this.volume, 1, 0, 1.0f);
            }
            LockService.this.addDot();
        }
    };

    View.OnClickListener deleteClickListener = view -> this.onDeleteClick(view);

    /**
     * Adds one dot per digit and drives PIN checking. tryUnlock runs after each of the first four
     * digits, so a stored passcode of one to four digits can match; e.g. "12" unlocks on the
     * second tap. A fifth tap rejects the entry: the dot is added, input is blocked, enteredPin is
     * cleared, the row shakes and onWrongAttempt counts the failure. wrongPassAnimation's end
     * listener then removes every dot and unblocks input.
     */
    void addDot() {
        final ImageView view = new ImageView(this.getApplicationContext());
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(this.dotSize, this.dotSize);
        // Dots are dotSize pixels square, with dotMargin on each side and 2 px above and below.
        layoutParams.setMargins(this.dotMargin, 2, this.dotMargin, 2);
        final FrameLayout layout = new FrameLayout(this.getApplicationContext());
        layout.setLayoutParams(layoutParams);
        view.setBackgroundResource(this.dotDrawable);
        layout.addView(view);

        // The count is taken before adding, so with three dots showing the fourth digit still
        // takes this branch.
        if (dotsLayout.getChildCount() < 4) {
            dotsLayout.addView(layout);
            view.startAnimation(AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.insert_dot_animation));
            tryUnlock(false);
        } else {
            dotsLayout.addView(layout);

            inputBlocked = true;
            enteredPin = "";

            this.dotsLayout.startAnimation(wrongPassAnimation);

            vibrator.vibrate(300);

            onWrongAttempt(false);
        }

    }

    /**
     * Wires the inflated theme to this instance's state; it needs lockView from onCreate and
     * startIntent to be set. It reads the target package and settings, attaches the keypad,
     * delete, exit and pattern handlers, and loads sound and background. It also builds the
     * optional fake cover, registers closeReceiver and starts fingerprint auth when that is
     * enabled.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setupLockScreen() {
        fromNotification = startIntent.getBooleanExtra("fromNotification", false);

        // The packageName extra takes priority; without it, the package CurrentAppDetectServ last
        // recorded as locked is used.
        this.lockedPackage = startIntent.getStringExtra("packageName");
        if (this.lockedPackage == null) {
            this.lockedPackage = CurrentAppDetectServ.currentLockedApp;
        }

        // Label and icon load on a background thread and fill in the header later; appName stays
        // null until then.
        loadAppInfo();

        // btnPattern serves as the probe for a valid lock theme. A layout without it is replaced
        // through resetInvalidTheme, and the showing dialog receives the re-inflated view.
        View patternButton = lockView.findViewById(R.id.btnPattern);

        if (patternButton == null) {
            resetInvalidTheme();
            lockView = LayoutInflater.from(this).inflate(layoutId, null);
            if (lockScreenDialog != null) lockScreenDialog.setContentView(lockView);
            patternButton = lockView.findViewById(R.id.btnPattern);
        }

        if (prefs.getBoolean("isPatternSet", false))
            patternButton.setVisibility(View.VISIBLE);
        else
            patternButton.setVisibility(View.GONE);

        // Selfies are written under the app's private files directory.
        this.selfieDir = this.getFilesDir() + "/selfieVault/";
        this.muted = this.prefs.getBoolean("isMute", true);
        this.tryCount = this.prefs.getInt("tryCount", 3);

        rootLayout = lockView.findViewById(R.id.rll_main);
        this.digit1 = this.lockView.findViewById(R.id.textView1);
        this.digit2 = this.lockView.findViewById(R.id.textView2);
        this.digit3 = this.lockView.findViewById(R.id.textView3);
        this.digit4 = this.lockView.findViewById(R.id.textView4);
        this.digit5 = this.lockView.findViewById(R.id.textView5);
        this.digit6 = this.lockView.findViewById(R.id.textView6);
        this.digit7 = this.lockView.findViewById(R.id.textView7);
        this.digit8 = this.lockView.findViewById(R.id.textView8);
        this.digit9 = this.lockView.findViewById(R.id.textView9);
        this.digit0 = this.lockView.findViewById(R.id.textView0);
        final FrameLayout nativeAdLayout = this.lockView.findViewById(R.id.native_ad_container);


        // The native ad appears only when remote config enables it. Tapping it closes the lock
        // after 300 ms and leaves lockedPackages and unlocked unchanged.
        if (FirebaseRemoteConfig.getInstance().getBoolean("showA_LockNative")) {
            AdHelper.showNativeAd(this, this, nativeAdLayout, true, new NativeAdListener() {
                @Override
                public void onAdClicked() {

                    LockService.this.closeLock(false);
                }

                @Override
                public void onAdFailed() {
                    NativeAdListener.super.onAdFailed();
                }

                @Override
                public void onAdLoaded(NativeAd nativeAd, MediaView mediaView) {
                    NativeAdListener.super.onAdLoaded(nativeAd, mediaView);
                }

            }, FirebaseRemoteConfig.getInstance().getBoolean("A_LockNativeDark"), FirebaseRemoteConfig.getInstance().getBoolean("albumNativeSmallButton"));
        }

        this.dotsLayout = this.lockView.findViewById(R.id.ll_dots);

        // Dots are 8 dp on screens under 481 px wide and 10 dp otherwise; e.g. 480 px gets 8 dp.
        this.dotSize = AppLauncher.dpToPx(this.getApplicationContext(), (this.screenWidth < 481) ? 8 : 10);
        this.dotMargin = AppLauncher.dpToPx(this.getApplicationContext(), 5);

        this.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // The pool must exist before the load listener and the load call below use it.
        this.createSoundPool();

        // soundLoaded is set by this listener, so taps made before loading finishes play no sound.
        this.soundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> this.onSoundLoaded(soundPool, sampleId, status));

        this.passcode = this.prefs.getString("passcode", "0000");
        this.vibrateOnTap = this.prefs.getBoolean("vib_flag_app", false);

        this.digit0.setOnClickListener(this.digitClickListener);
        this.digit1.setOnClickListener(this.digitClickListener);
        this.digit2.setOnClickListener(this.digitClickListener);
        this.digit3.setOnClickListener(this.digitClickListener);
        this.digit4.setOnClickListener(this.digitClickListener);
        this.digit5.setOnClickListener(this.digitClickListener);
        this.digit6.setOnClickListener(this.digitClickListener);
        this.digit7.setOnClickListener(this.digitClickListener);
        this.digit8.setOnClickListener(this.digitClickListener);
        this.digit9.setOnClickListener(this.digitClickListener);
        this.digit0.setOnClickListener(this.digitClickListener);
        final View exitButton = this.lockView.findViewById(R.id.imageView1);
        final View deleteButton = this.lockView.findViewById(R.id.imageViewDelete);

        // Exit leaves by going home; it does not unlock the app.
        exitButton.setOnClickListener(v -> this.onExitClick(v));

        // The bubble theme uses tap8 and a ViewTouchListener per view; every other theme uses tap7
        // and a ThemeTouchListener keyed by the layout id.
        if (layoutId == R.layout.lock_themebubble) {
            soundResId = R.raw.tap8;

            this.digit0.setOnTouchListener(new ViewTouchListener(this.getApplicationContext(), this.digit0));
            this.digit1.setOnTouchListener(new ViewTouchListener(this.getApplicationContext(), this.digit1));
            this.digit2.setOnTouchListener(new ViewTouchListener(this.getApplicationContext(), this.digit2));
            this.digit3.setOnTouchListener(new ViewTouchListener(this.getApplicationContext(), this.digit3));
            this.digit4.setOnTouchListener(new ViewTouchListener(this.getApplicationContext(), this.digit4));
            this.digit5.setOnTouchListener(new ViewTouchListener(this.getApplicationContext(), this.digit5));
            this.digit6.setOnTouchListener(new ViewTouchListener(this.getApplicationContext(), this.digit6));
            this.digit7.setOnTouchListener(new ViewTouchListener(this.getApplicationContext(), this.digit7));
            this.digit8.setOnTouchListener(new ViewTouchListener(this.getApplicationContext(), this.digit8));
            this.digit9.setOnTouchListener(new ViewTouchListener(this.getApplicationContext(), this.digit9));
            exitButton.setOnTouchListener(new ViewTouchListener(this.getApplicationContext(), exitButton));
            deleteButton.setOnTouchListener(new ViewTouchListener(this.getApplicationContext(), deleteButton));
        } else {
            soundResId = R.raw.tap7;

            this.digit0.setOnTouchListener(new ThemeTouchListener(this.getApplicationContext(), this.layoutId));
            this.digit1.setOnTouchListener(new ThemeTouchListener(this.getApplicationContext(), this.layoutId));
            this.digit2.setOnTouchListener(new ThemeTouchListener(this.getApplicationContext(), this.layoutId));
            this.digit3.setOnTouchListener(new ThemeTouchListener(this.getApplicationContext(), this.layoutId));
            this.digit4.setOnTouchListener(new ThemeTouchListener(this.getApplicationContext(), this.layoutId));
            this.digit5.setOnTouchListener(new ThemeTouchListener(this.getApplicationContext(), this.layoutId));
            this.digit6.setOnTouchListener(new ThemeTouchListener(this.getApplicationContext(), this.layoutId));
            this.digit7.setOnTouchListener(new ThemeTouchListener(this.getApplicationContext(), this.layoutId));
            this.digit8.setOnTouchListener(new ThemeTouchListener(this.getApplicationContext(), this.layoutId));
            this.digit9.setOnTouchListener(new ThemeTouchListener(this.getApplicationContext(), this.layoutId));
            exitButton.setOnTouchListener(new ThemeTouchListener(this.getApplicationContext(), this.layoutId));
            deleteButton.setOnTouchListener(new ThemeTouchListener(this.getApplicationContext(), this.layoutId));
        }

        // These two themes draw 14 dp picture dots, overriding the size chosen earlier.
        if (this.layoutId == R.layout.lock_themechristmas) {
            this.dotDrawable = R.drawable.dot_christmas_star;
            this.dotSize = AppLauncher.dpToPx(this.getApplicationContext(), 14);
        } else if (this.layoutId == R.layout.lock_themecasino) {
            this.dotDrawable = R.drawable.dot_dice;
            this.dotSize = AppLauncher.dpToPx(this.getApplicationContext(), 14);
        }

        // A saved keypad_sound replaces the theme's default sound.
        soundResId = this.prefs.getInt("keypad_sound", soundResId);

        // A load that throws falls back to tap7 and saves it, so later starts use tap7 directly.
        // soundEnabled stays false when the id is 0.
        if (soundResId != 0) {
            try {
                this.soundId = this.soundPool.load(this, soundResId, 1);
            } catch (Exception ex) {
                soundResId = R.raw.tap7;
                this.soundId = this.soundPool.load(this, R.raw.tap7, 1);
                this.prefs.edit().putInt("keypad_sound", soundResId).apply();
            }
            this.soundEnabled = this.prefs.getBoolean("sound_flag", true);
        }
        final AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Volume is the music stream's fraction of its maximum and is used for both channels; e.g.
        // 9 of 15 gives 0.6.
        this.volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        deleteButton.setOnClickListener(this.deleteClickListener);
        deleteButton.setOnLongClickListener(v -> this.onDeleteLongClick(v));

        // The end of this animation is the only place that removes the dots and unblocks input
        // after a rejected fifth digit.
        this.wrongPassAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.wrong_pass);
        this.wrongPassAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dotsLayout.removeAllViews();
                inputBlocked = false;
            }
        });

        String path = prefs.getString("bgPath","file:///android_asset/appthemeBg/glass0.jpg");
        int fromAssets = 0;

        if(path.contains("android_asset")) {
            path = path.replace("file:///android_asset/", "");
            fromAssets = 1;
        }

        backgroundView = lockView.findViewById(R.id.ivBg);

        (fromAssets != 0 ? Glide.with(getApplicationContext()).load(Uri.parse("file:///android_asset/" + path)) : Glide.with(getApplicationContext()).load(path)).into(backgroundView);


        // The fake cover inflates either a crash-style message or, with isFakeCoverFinger, a
        // scanner picture. Each variant gets its own touch handler, which decides whether the
        // cover is hidden or the user is sent home.
        if (this.prefs.getBoolean("isFakeCover", false)) {

                final ViewStub viewStub = this.lockView.findViewById(R.id.stub1);
                View touchView;
                View.OnTouchListener onTouchListener;

                if (!this.prefs.getBoolean("isFakeCoverFinger", false)) {
                    final View coverView = viewStub.inflate();
                    String label = "App";
                    try {
                        // When the package cannot be found, the message names "App".
                        label = "" + getPackageManager().getApplicationInfo(this.lockedPackage, 0).loadLabel(getPackageManager());
                    } catch (PackageManager.NameNotFoundException ex) {
                    }
                    ((TextView) coverView.findViewById(R.id.textView1)).setText(this.getResources().getString(R.string.unfortunately) + " " + label + " " + getResources().getString(R.string.has_stopped));

                    final Button button = coverView.findViewById(R.id.button1);
                    touchView = button;
                    // Posted so that the width is read after layout; before layout it would be 0.
                    button.post(() -> measureSwipeThreshold(button));

                    button.setOnClickListener(v -> onFakeCoverButtonClick(v));
                    onTouchListener = (v, event) -> onFakeCoverTouch(coverView, v, event);
                } else {

                    viewStub.setLayoutResource(R.layout.fp_cover);
                    final View coverView = viewStub.inflate();
                    touchView = coverView.findViewById(R.id.ivFingerSimulator);
                    ((ImageView) coverView.findViewById(R.id.iv_scan_line)).startAnimation(AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fingerscanning_line));
                    onTouchListener = (v, event) -> onFingerCoverTouch(coverView, v, event);
                }
                touchView.setOnTouchListener(onTouchListener);

        }

        // The button is looked up again in the possibly re-inflated lockView.
        lockView.findViewById(R.id.btnPattern).setOnClickListener(v -> this.onPatternButtonClick(v));
        final IntentFilter selfieFilter = new IntentFilter("APPLOCK_CLOCK_SELFIE");

        // The same receiver is registered separately for each action, as not exported.
        ContextCompat.registerReceiver(this, this.closeReceiver, selfieFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        final IntentFilter closeFilter = new IntentFilter("CLOSE");
        ContextCompat.registerReceiver(this, this.closeReceiver, closeFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Fingerprint auth starts only when the isFinger setting is on and the device supports it.
        // tvFinger is shown and fingerprintActive set only when the helper can authenticate,
        // permission is granted and fingerprint has not been disabled. Failures are swallowed, so
        // the PIN pad keeps working.
        if (this.prefs.getBoolean("isFinger", false))
            try {
                if (!AppLockUtil.isFingerprintSupported(this)) {
                    return;
                }
                (this.fingerprintHelper = FingerprintHelper.create(this, this)).startAuth();
                if (this.fingerprintHelper.canAuthenticate(LockService.this) && ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED && this.fingerprintAllowed) {
                    this.fingerprintActive = true;
                    this.lockView.findViewById(R.id.tvFinger).setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
            }

    }

    /**
     * Animates the last dot out and removes it when the animation ends, so the child count drops
     * only at that point. With no dots, getChildAt(-1) returns null and the resulting exception is
     * swallowed, so nothing happens.
     */
    void removeLastDot() {
        try {
            final FrameLayout lastDot = (FrameLayout) this.dotsLayout.getChildAt(this.dotsLayout.getChildCount() - 1);
            final Animation removeAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.remove_dot_anim);
            lastDot.getChildAt(0).startAnimation(removeAnimation);
            removeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(final Animation animation) {
                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    LockService.this.dotsLayout.removeView(lastDot);
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {
                }
            });
        } catch (final Exception ex) {
        }
    }

    /**
     * Marks the sound as ready when the pool reports a finished load; the status argument is not
     * examined.
     */
    private void onSoundLoaded(final SoundPool soundPool, final int sampleId, final int status) {
        this.soundLoaded = true;
    }

    private void onDeleteClick(final View view) {
        // Strips the last character with a regex, e.g. "123" becomes "12"; an empty PIN stays
        // empty.
        this.enteredPin = this.enteredPin.replaceFirst(".$", "");
        this.removeLastDot();
    }

    private static void onShutter() {
    }

    /**
     * Degrees the saved selfie is rotated by, computed in onWrongAttempt when the camera opens.
     */
    int cameraRotation = 0;

    /**
     * Second step of the capture chain started by autoFocusAndCapture: once focusing finishes,
     * whether it succeeded or not, the picture is taken and delivered to pictureCallback.
     */
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            try {
                camera.takePicture(shutterCallback, null, pictureCallback);
            } catch (Exception e) {
            }
        }
    };

    Camera.ShutterCallback shutterCallback = () -> onShutter();

    /**
     * Final step of the capture chain: saves the JPEG off the main thread, down-sampled to roughly
     * screen size and rotated by cameraRotation.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        // The raw bytes are written first and then overwritten by a decoded, down-sampled, rotated
        // copy at JPEG quality 90. File names have one-second resolution, so two shots within the
        // same second share one file.
        private void saveAndRotate(byte[] data) {
            File file = new File(selfieDir);
            if (!file.exists()) {
                file.mkdirs();
            }

            String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss").format(Calendar.getInstance().getTime());
            String file_path = selfieDir + timeStamp + ".jpg";
            try {
                FileOutputStream fileoutputstream = new FileOutputStream(file_path);
                try {
                    fileoutputstream.write(data);
                } finally {
                    fileoutputstream.close();
                }
                fileoutputstream.flush();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode reads the width and height, so calculateInSampleSize can
                // pick a reduction for screenWidth by screenHeight minus 100.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                options.inSampleSize = ActionConstants.calculateInSampleSize(options, screenWidth,
                        screenHeight - 100);

                options.inJustDecodeBounds = false;
                options.inPurgeable = true;
                options.inInputShareable = true;

                Bitmap newbitmap = BitmapFactory
                        .decodeByteArray(data, 0, data.length, options);
                newbitmap = rotateBitmap(newbitmap, cameraRotation);
                fileoutputstream = new FileOutputStream(file_path);
                newbitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileoutputstream);
                fileoutputstream.close();
                fileoutputstream.flush();
                // This service is set as the store's listener before insertSelfie runs; isNew is
                // then raised in preferences.
                LockedItemStore store;
                (store = LockedItemStore.getInstance(getApplicationContext())).setListener(LockService.this);

                store.insertSelfie(file_path, timeStamp, appName + "");
                prefs.edit().putBoolean("isNew", true).apply();

                newbitmap.recycle();

            } catch (IOException e) {

            }
        }

        @SuppressLint("StaticFieldLeak")
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // A single-thread executor runs the save once, and shutdown lets that queued task
            // finish before the thread ends.
            ExecutorService saver = Executors.newSingleThreadScheduledExecutor();
            saver.execute(() -> {
                saveAndRotate(data);
            });
            saver.shutdown();
        }
    };

    /**
     * Returns a new bitmap rotated by angle degrees with filtering; the size of the result follows
     * the rotated bounds.
     */
    private Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0,
                source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Cleared by onFingerprintDisabled; it gates fingerprint use both in setup and on
     * USER_PRESENT.
     */
    boolean fingerprintAllowed = true;

    /**
     * True once setup has confirmed that fingerprint auth can run; screenReceiver restarts auth
     * after a device unlock only while it is set.
     */
    boolean fingerprintActive = false;

    /**
     * Bound to the looper of the thread that creates the service; it only carries the retry reset.
     */
    Handler fingerprintHandler = new Handler();

    /**
     * Set on SCREEN_OFF and in onDestroy; while it is true, error code 566 does not restart
     * authentication.
     */
    boolean screenOff = false;

    /**
     * Lets at most one error-566 retry through per 100 ms window.
     */
    boolean canRetryFingerprint = true;

    private void resetFingerprintRetry() {
        this.canRetryFingerprint = true;
    }

    private void onExitClick(final View view) {
        this.leaveLockScreen();
    }

    /**
     * Clears the PIN and every dot at once, without the removal animation. Returning false leaves
     * the long press unconsumed.
     */
    private boolean onDeleteLongClick(final View view) {
        this.enteredPin = "";
        this.dotsLayout.removeAllViews();
        return false;
    }

    /**
     * A 300 px wide button gives 300 * 45 / 100 = 135 px; integer division rounds down.
     */
    private void measureSwipeThreshold(final Button button) {
        this.swipeThreshold = button.getWidth() * 45 / 100;
    }

    /**
     * The very first click only shows the swipe hint and records isFirstFake; every later click
     * leaves by going home.
     */
    private void onFakeCoverButtonClick(final View view) {
        if (this.prefs.getBoolean("isFirstFake", true)) {
            Toast.makeText(this.getApplicationContext(), this.getString(R.string.swipe_from_right_to_left_on_button), Toast.LENGTH_SHORT).show();
            this.prefs.edit().putBoolean("isFirstFake", false).apply();
        } else {
            this.leaveLockScreen();
        }
    }

    /**
     * A leftward swipe of at least swipeThreshold hides the crash cover while the finger moves.
     * Releasing after a shorter leftward travel, a tap or a rightward drag goes home. Example with
     * a threshold of 135: press at x 400 and release at 300 travels 100 and goes home, while
     * release at 250 travels 150 and keeps the lock screen.
     */
    private boolean onFakeCoverTouch(final View coverView, final View touchedView, final MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.downX = (int) motionEvent.getX();
                // Under 50 px means the width has not been measured yet or the button is very
                // narrow, so 80 px is used.
                if (this.swipeThreshold < 50) {
                    this.swipeThreshold = 80;
                    break;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                this.currentX = (int) motionEvent.getX();
                if (this.downX - this.currentX >= this.swipeThreshold) {
                    coverView.setVisibility(View.GONE);
                    break;
                }
                break;
            case MotionEvent.ACTION_UP:
                this.currentX = (int) motionEvent.getX();
                if (this.downX - this.currentX <= this.swipeThreshold) {
                    // Returning false passes the release on to the button's own handling.
                    this.leaveLockScreen();
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Hides the scanner cover if, when this delayed call runs, the given event reads DOWN or MOVE.
     */
    private static void hideFingerCover(final MotionEvent motionEvent, final View view) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Time of the latest press on the scanner cover, used to measure how long the second tap is
     * held.
     */
    long touchDownTime = 0;

    /**
     * True after a first tap on the scanner cover, until the next release or a press more than 500
     * ms later.
     */
    boolean awaitingSecondTap = false;

    /**
     * A double tap removes the scanner cover: a tap sets awaitingSecondTap, and a second press
     * within 500 ms of that release schedules the cover to hide 500 ms later. Example: release at
     * t = 0 and press at t = 300, so 300 ≤ 500 and the cover hides at about t = 800. A press after
     * 600 ms starts over. Every event is consumed.
     */
    private boolean onFingerCoverTouch(final View coverView, final View touchedView, final MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchDownTime = (touchDownTime = System.currentTimeMillis());
            if (touchDownTime - lastTouchUpTime > 500L) {
                awaitingSecondTap = false;
            }
            if (awaitingSecondTap) {
                new Handler().postDelayed(() -> hideFingerCover(motionEvent, coverView), 500L);
            }
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            lastTouchUpTime = System.currentTimeMillis();
            if (awaitingSecondTap) {
                // A second tap held for 1000 ms or more sets fakeCoverHeld; either way the
                // sequence ends on this release.
                if (System.currentTimeMillis() - touchDownTime >= 1000L) {
                    fakeCoverHeld = true;
                    awaitingSecondTap = false;
                    return true;
                }
                awaitingSecondTap = false;
            } else {
                fakeCoverHeld = false;
                awaitingSecondTap = true;
            }
        }
        return true;
    }

    private void onPatternButtonClick(final View view) {
        this.showPatternDialog();
    }

    /**
     * Every key event on the lock dialog, back included, sends the user home and is consumed, so
     * keys cannot dismiss the dialog.
     */
    private boolean onLockDialogKey(final DialogInterface dialogInterface, final int keyCode, final KeyEvent keyEvent) {
        this.goHome();
        return true;
    }

    /**
     * Delayed target of closeLock(false). Unlike the immediate branch, it stops the service even
     * when the lock dialog is null.
     */
    private void dismissAndStop() {
        if (this.lockDialog != null && this.lockDialog.isShowing()) {
            this.lockDialog.dismiss();
        }
        if (this.lockScreenDialog != null && this.lockScreenDialog.isShowing()) {
            this.lockScreenDialog.dismiss();
        }
        this.stopSelf();
    }

    /**
     * Registered in onStartCommand for screen-off and user-present. Screen off closes the lock at
     * once. After a device unlock, fingerprint auth restarts with a fresh helper, but only on a
     * secure keyguard with fingerprint both active and allowed.
     */
    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                if (AppLockUtil.isFingerprintSupported(getApplicationContext())) {
                    final KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                    if (keyguardManager != null && keyguardManager.isKeyguardSecure() && fingerprintActive && fingerprintAllowed) {
                        AppLockUtil.prepareFingerprint(getApplicationContext());
                        final FingerprintHelper helper = FingerprintHelper.create(getApplicationContext(), LockService.this);
                        helper.startAuth();
                        LockService.this.fingerprintHelper = helper;
                    }
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                screenOff = true;
                LockService.this.closeLock(true);
            }
        }
    };

    /**
     * Guards onStartCommand so that setup and receiver registration run once.
     */
    boolean started = false;

    /**
     * Keeps layoutId only when it resolves to a resource named like lock_theme. Otherwise the
     * saved themeName is looked up. Without a saved name, or with one that no layout has, the
     * polygon theme is stored as position 0.
     */
    private void resetInvalidTheme() {

        String resourceName=null;
        try {
            // getResourceName returns package:type/entry, e.g. pkg:layout/lock_themebubble;
            // File.getName keeps the part after the last slash, lock_themebubble.
            resourceName = this.getResources().getResourceName(layoutId);
            String name = new File(resourceName).getName();
            if(!name.contains("lock_theme"))
                resourceName=null;
        } catch (Resources.NotFoundException ex) {
        }

        if(resourceName==null){// set default
            String theme=prefs.getString("themeName",null);
            SharedPreferences.Editor editor;
            // getIdentifier returns 0 for an unknown name, which leads to the polygon fallback.
            int themeLayoutId = theme == null ? 0 : getResources()
                        .getIdentifier(theme,
                                "layout", getPackageName());
            if(themeLayoutId!=0){
                layoutId = themeLayoutId;
                editor = prefs.edit();
            }
            else{
                layoutId = (R.layout.lock_themepolygon);
                editor = prefs.edit().putString("themeName", "lock_themepolygon")
                        .putInt("themePos", 0);
            }

            editor.putInt("layoutId", layoutId).apply();
        }

        // The keypad sound gets the same check. A saved id that no longer resolves, or whose name
        // lacks "tap", is replaced by tap7.
        int savedSound;
        String soundName=null;
        savedSound=prefs.getInt("keypad_sound",R.raw.tap7);
        try {
            soundName=this.getResources().getResourceName(savedSound);
            String name=new File(soundName).getName();
            if(!name.contains("tap"))
                soundName=null;
        }
        catch (Resources.NotFoundException ex){}

        if(soundName==null)
            prefs.edit().putInt("keypad_sound",R.raw.tap7).apply();
    }

    /**
     * Builds and shows the full-screen lock dialog only when none is showing, so repeated calls do
     * not stack windows. Touch outside and back cannot cancel it, and keys go to onLockDialogKey.
     * A HomeWatcher closes the lock on home and goes home on recent apps, and lockView takes focus
     * so key events reach the dialog.
     */
    void showLockScreen() {
        if (this.lockScreenDialog == null || !this.lockScreenDialog.isShowing()) {
            (this.lockScreenDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)).setCanceledOnTouchOutside(false);
            this.lockScreenDialog.setCancelable(false);
            this.lockScreenDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The dialog draws above the locked app.
            this.lockScreenDialog.getWindow().setType(Utility.isSdkAtLeast(Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
            this.lockScreenDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            this.lockScreenDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            this.lockScreenDialog.setContentView(this.lockView);
            this.lockScreenDialog.getWindow().setGravity(Gravity.CENTER);
            // The transparent window background lets the theme layout draw its own background.
            this.lockScreenDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            this.lockScreenDialog.getWindow().setWindowAnimations(R.style.ServiceDialogAnimation);
            this.lockScreenDialog.setOnKeyListener((dialog, key, e) -> onLockDialogKey(dialog, key, e));
            this.lockScreenDialog.show();
            (this.homeWatcher = new HomeWatcher(this.getApplicationContext())).setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
                @Override
                public void onHomePressed() {
                    LockService.this.closeLock(true);
                }

                @Override
                public void onRecentAppsPressed() {
                    FPHelperAct.closeHelper();
                    LockService.this.goHome();
                }
            });
            this.homeWatcher.startWatch();
            this.lockView.setFocusable(true);
            this.lockView.setFocusableInTouchMode(true);
            this.lockView.requestFocus();
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is what starting an activity from a service needs.
     */
    void goHome() {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
        // The close is delayed by 300 ms through closeLock(false), and unlocked stays false.
        closeLock(false);
    }

    /**
     * Used by the exit button and the fake covers; it behaves exactly like goHome, so the locked
     * app stays locked.
     */
    public void leaveLockScreen() {
        goHome();
    }

    /**
     * When immediately is true, both dialogs are dismissed and the service stops at once; the stop
     * happens only when lockScreenDialog exists. When false, the same happens 300 ms later through
     * dismissAndStop.
     */
    void closeLock(boolean
                   immediately){

        try {
            // The fingerprint helper activity is closed first in both branches; any exception ends
            // the method quietly.
            FPHelperAct.closeHelper();
            if(immediately) {
                if (this.lockDialog != null && this.lockDialog.isShowing()) {
                    this.lockDialog.dismiss();
                }
                if (this.lockScreenDialog != null){
                    if(this.lockScreenDialog.isShowing()) this.lockScreenDialog.dismiss();
                    this.stopSelf();
                }

            }
            else
                new Handler().postDelayed(() -> dismissAndStop(), 300);

        } catch (Exception e) {
        }
    }

    /**
     * Starts the capture chain: autoFocus, then autoFocusCallback takes the picture, then
     * pictureCallback saves it. It throws when no camera is open, which tryAutoFocus catches.
     */
    public void autoFocusAndCapture() {
        camera.autoFocus(autoFocusCallback);
    }

    /**
     * Camera error callback: detaches the camera from the preview, releases it and clears the
     * field; failures are swallowed.
     */
    private void onCameraError(CameraPreview cameraPreview, int what, Camera mCamera) {

        try {
            cameraPreview.setCamera(null);
            camera.release();
            camera = null;
        } catch (Exception e) {
        }
    }

    /**
     * Delayed capture entry point from onWrongAttempt; errors such as a missing camera are
     * ignored.
     */
    private void tryAutoFocus() {
        try {
            this.autoFocusAndCapture();
        } catch (Exception ex) {
        }
    }

    /**
     * Up to six tap sounds can overlap; game usage and the sonification content type mark them as
     * short interface sounds.
     */
    protected void createSoundPool() {
        final AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        this.soundPool = new SoundPool.Builder().setAudioAttributes(attributes).setMaxStreams(6).build();
    }

    /**
     * Animates the root as a circle that shrinks from radius max(width, height) to 0 around the
     * bottom centre, over 500 ms with overshoot. On end or cancel the root is hidden, the package
     * leaves lockedPackages, unlocked is set and the lock closes at once.
     */
    private void circularReveal(final View view) {
        if (this.lockDialog != null && this.lockDialog.isShowing()) {
            this.lockDialog.dismiss();
        }
        final Animator animator = ViewAnimationUtils.createCircularReveal(view, view.getWidth() / 2, view.getHeight(), (float) Math.max(view.getWidth(), view.getHeight()), 0.0f);
        animator.setInterpolator(new OvershootInterpolator());
        animator.setDuration(500L);
        view.setVisibility(View.VISIBLE);
        animator.start();
        // End and cancel finish the unlock the same way, so an interrupted animation still
        // unlocks.
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animator) {
            }

            @Override
            public void onAnimationEnd(final Animator animator) {
                LockService.this.rootLayout.setVisibility(View.GONE);

                if (CurrentAppDetectServ.lockedPackages != null)
                    CurrentAppDetectServ.lockedPackages.remove(LockService.this.lockedPackage);
                LockService.this.unlocked = true;
                LockService.this.finishUnlock();
            }

            @Override
            public void onAnimationCancel(final Animator animator) {
                LockService.this.rootLayout.setVisibility(View.GONE);
                if (CurrentAppDetectServ.lockedPackages != null)
                    CurrentAppDetectServ.lockedPackages.remove(LockService.this.lockedPackage);
                LockService.this.unlocked = true;
                LockService.this.finishUnlock();
            }

            @Override
            public void onAnimationRepeat(final Animator animator) {
            }
        });
    }

    /**
     * Opens the pattern dialog over the lock screen unless one is already showing; each time, a
     * new pattern view is inflated and wired.
     */
    public void showPatternDialog() {
        if (this.lockDialog != null && this.lockDialog.isShowing())
            return;

        patternContainer = LayoutInflater.from(this).inflate(R.layout.d_confirm_patt, null);

        setupPatternView();

        this.lockDialog = new Dialog(this, R.style.Theme_Dialog_noActionBar);
        this.lockDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.lockDialog.getWindow().setType(Utility.isSdkAtLeast(Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
        this.lockDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        this.lockDialog.setContentView(this.patternContainer);
        this.lockDialog.getWindow().setGravity(Gravity.CENTER);
        this.lockDialog.show();

    }

    /**
     * Checks each finished pattern against the string saved in PatternStore.
     */
    private final PatternLockViewListener patternListener = new PatternLockViewListener() {

        @Override
        public void onComplete(List<PatternLockView.Dot> pattern) {
            if (PatternLockUtils.patternToString(patternLockView, pattern).equals(PatternStore.getPattern())) {
                // correct pattern
                patternLockView.setViewMode(PatternLockView.PatternViewMode.CORRECT);
                // The pattern dialog is dismissed before tryUnlock(true), which skips the PIN
                // comparison.
                lockDialog.dismiss();
                tryUnlock(true);
            } else {
                // A wrong pattern counts both here and in onWrongAttempt's shared counter, so
                // mixed failures reach the limit sooner. For example, three wrong PINs followed by
                // two wrong patterns already send the user home from onWrongAttempt.
                patternFailures++;
                onWrongAttempt(false);

                if (patternFailures >= 5) {
                    Toast.makeText(getApplicationContext(), getString(R.string.maximum_try_over), Toast.LENGTH_SHORT).show();
                    goHome();
                } else {
                    // wrong pattern
                    patternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
                    // The wrong pattern stays drawn for one second before it is cleared.
                    new Handler()

                            .postDelayed(()-> resetPattern(),1000);
                }
            }
        }

        private void resetPattern() {
            patternLockView.clearPattern();
        }


            @Override
        public void onProgress(List<PatternLockView.Dot> pattern) {

        }

        @Override
        public void onStarted() {

        }

        @Override
        public void onCleared() {

        }
    };

    /**
     * Must run after patternContainer is inflated; vibration on each dot follows the isVib
     * setting.
     */
    private void setupPatternView() {
        patternLockView = patternContainer.findViewById(R.id.pattern_lockview);
        patternLockView.setTactileFeedbackEnabled(prefs.getBoolean("isVib", false));
        patternLockView.addPatternLockListener(this.patternListener);
    }

    /**
     * Called after each of the first four digits and after a correct pattern. A match removes the
     * package from CurrentAppDetectServ.lockedPackages unless the lock came from a notification,
     * then sets unlocked and closes at once. When the list is null and the lock did not come from
     * a notification, it returns without unlocking.
     */
    @SuppressLint("MissingPermission")
    private void tryUnlock(boolean patternMatched) {

        // The 50 ms buzz serves as tap feedback, since this method runs on every one of the first
        // four digits.
        if (vibrateOnTap) {
            vibrator.vibrate(50);
        }

        // When patternMatched is true the PIN comparison is skipped; the pattern dialog passes
        // true after a correct pattern.
        if (enteredPin.equals(passcode) || patternMatched) {

            if (!fromNotification) {
                if (CurrentAppDetectServ.lockedPackages == null) {
                    return;
                }
                CurrentAppDetectServ.lockedPackages.remove(lockedPackage);
            }

            unlocked = true;
            finishUnlock();
        }
    }

    /**
     * Common end of every unlock path; it stops the service at once.
     */
    public void finishUnlock() {
         closeLock(true);
    }

    /**
     * Fingerprint success goes through the reveal animation rather than tryUnlock, so it unlocks
     * even when lockedPackages is null.
     */
    @Override
    public void onAuthenticated(FingerprintManager.CryptoObject cryptoObject) {
         revealUnlock();
    }

    @SuppressLint("MissingPermission")
    private void revealUnlock() {
        // Posted to rootLayout so the animation starts on the UI thread once the view has a size.
        this.rootLayout.post(() -> startRevealUnlock());
    }

    /**
     * If the reveal cannot start, for instance on a detached view, the unlock is carried out
     * directly.
     */
    private void startRevealUnlock() {
        try {
            this.circularReveal(this.rootLayout);
        } catch (Exception ex) {

            if (CurrentAppDetectServ.lockedPackages != null) {
                CurrentAppDetectServ.lockedPackages.remove(this.lockedPackage);
            }
            unlocked = true;
            finishUnlock();
        }
    }

    /**
     * Three outcomes. A lockout message hides the fingerprint hint without counting an attempt.
     * Error code 566 restarts authentication at most once per 100 ms, through the helper activity
     * when it exists and the screen is on. Any other error buzzes and counts a fingerprint
     * attempt, which can trigger a selfie but not the five-attempt limit.
     */
    @Override
    public void onAuthError(final int errorCode, final String message) {
        // Matched on the message text, so only messages containing "many attempts" take this
        // branch.
        if (message != null && message.contains("many attempts")) {
            Toast.makeText(this.getApplicationContext(), this.getString(R.string.try_many_attempts), Toast.LENGTH_SHORT).show();
            this.lockView.findViewById(R.id.tvFinger).setVisibility(View.GONE);
            return;
        }

        if (errorCode == 566) {
            if (this.canRetryFingerprint) {
                this.canRetryFingerprint = false;
                // Pending resets are dropped and one fresh reset is queued.
                this.fingerprintHandler.removeCallbacksAndMessages(null);
                this.fingerprintHandler.postDelayed(this.resetRetryRunnable, 100L);
                if (!this.screenOff) {
                    final FPHelperAct helperActivity = FPHelperAct.instance;
                    if (helperActivity != null) {
                        (this.fingerprintHelper = FingerprintHelper.create(helperActivity, this)).startAuth();
                    }
                }
            }
            return;
        }

        this.vibrator.vibrate(200);

        this.onWrongAttempt(true);

    }

    /**
     * Non-fingerprint failures since the last time the limit fired; it is not persisted, so a new
     * service instance starts at 0.
     */
    private int wrongAttempts = 0;

    /**
     * Counts a failure, starts a selfie on exactly the tryCount-th one when isSelfie is on, and
     * enforces the five-failure limit. Example with tryCount 3: the selfie starts on the third PIN
     * failure, and on the fifth the user is sent home at once. With tryCount 5 both happen on the
     * fifth, and going home waits 3000 ms for the capture.
     */
    public void onWrongAttempt(final boolean fromFingerprint) {
        int cameraId = 0;
        if (++this.selfieCounter == this.tryCount && this.prefs.getBoolean("isSelfie", true)) {

            try {
                // After the first inflate the stub is no longer in the layout, so a later selfie
                // attempt throws here and the error is swallowed; the capture is still scheduled.
                final View cameraLayout = ((ViewStub) this.lockView.findViewById(R.id.viewStub1)).inflate();

                final FrameLayout frameLayout = this.lockView.findViewById(R.id.flMain);
                final CameraPreview cameraPreview = new CameraPreview(this, cameraLayout.findViewById(R.id.KutCameraFragment));


                frameLayout.addView(cameraPreview);
                cameraPreview.setKeepScreenOn(true);

                if (this.camera == null) {
                    // prefer the front camera when there is one
                    if (Camera.getNumberOfCameras() >= 2) {
                        cameraId = 1;
                    }
                    this.camera = Camera.open(cameraId);
                    final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                    Camera.getCameraInfo(cameraId, cameraInfo);
                    // For a sensor orientation of 270 in portrait, where the configuration
                    // orientation is 1: (270 - 1 + 360) % 360 + 1 = 269 + 1 = 270.
                    this.cameraRotation = (cameraInfo.orientation - this.getResources().getConfiguration().orientation + 360) % 360 + 1;
                    this.camera.startPreview();

                    // Camera errors detach and release the camera through onCameraError.
                    this.camera.setErrorCallback((error, errorCamera) -> onCameraError(cameraPreview, error, errorCamera));
                }

                if (this.camera != null) {
                    cameraPreview.setCamera(this.camera);
                }

            } catch (Exception ex) {
            }

            // Capture is scheduled one second after setup; if no camera was opened, tryAutoFocus
            // swallows the resulting error.
            new Handler().postDelayed(() -> tryAutoFocus(), 1000);
        }

        // Only PIN and pattern failures count toward the limit of five; fingerprint errors do not.
        // Reaching five resets both counters and sends the user home, after a selfie just started.
        if (!fromFingerprint && ++this.wrongAttempts >= 5) {
            boolean selfieStarted = this.selfieCounter == this.tryCount && this.prefs.getBoolean("isSelfie", true);
            this.wrongAttempts = 0;
            this.selfieCounter = 0;
            Toast.makeText(this.getApplicationContext(), this.getString(R.string.maximum_try_over), Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(() -> goHome(), selfieStarted ? 3000 : 0);
        }
    }

    /**
     * Loads the label and icon on a one-shot background thread and posts the result to the main
     * looper, where views may be changed.
     */
    private void loadAppInfo() {
        final Handler handler = new Handler(Looper.getMainLooper());
        ExecutorService loader = Executors.newSingleThreadScheduledExecutor();
        loader.execute(() -> loadAppInfoInBackground(handler));
        loader.shutdown();
    }

    /**
     * Runs on the main thread. It keeps the theme's default icon when none was loaded and writes
     * appName, which is null if the package was not found.
     */
    private void showAppInfo(final Drawable drawable) {
        if (null != drawable) {
            ((ImageView) lockView.findViewById(R.id.iv_appicon)).setImageDrawable(drawable);
        }

        ((TextView) this.lockView.findViewById(R.id.lock_textView1)).setText(this.appName);

    }

    private void loadAppInfoInBackground(final Handler handler) {
        Drawable icon = null;
        try {
            // An unknown package leaves appName and the icon null.
            final ApplicationInfo applicationInfo = this.getPackageManager().getApplicationInfo(this.lockedPackage, 0);
            this.appName = "" + applicationInfo.loadLabel(this.getPackageManager());
            icon = applicationInfo.loadIcon(this.getPackageManager());
        } catch (PackageManager.NameNotFoundException ex) {
        }
        final Drawable drawable = icon;
        handler.post(() -> showAppInfo(drawable));
    }

    /**
     * Stream id of the latest tap sound, updated on each played tap and stopped in onDestroy.
     */
    int streamId;
}
