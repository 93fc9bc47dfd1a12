/*
 * Shows a lock screen over a protected app and lets the user unlock it with a keypad passcode, a
 * pattern dialog or a fingerprint. Each keypad digit adds a dot and is compared with the stored
 * passcode. Any unlock path removes CurrentAppDetectServ.currentLockedApp from
 * CurrentAppDetectServ.lockedPackages, sets exitPending and finishes. Wrong entries go through
 * onWrongAttempt, which can take a front-camera photo once the configured try count is reached and
 * sends the user home after five counted failures. onCreate builds the themed layout from
 * preferences and wires the sound, the wallpaper, the optional fake cover, the broadcast receiver
 * and the fingerprint helper. onDestroy releases all of these and, when exitPending is set, starts
 * the follow-up screens. The static CurrentAppDetectServ.paused flag is set true in onCreate and
 * false in onDestroy.
 */
package ws.teltaza;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Dialog;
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
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.andrognito.patternlockview.PatternLockView;
import com.bumptech.glide.Glide;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.raltaDex.AdHelper;
import com.raltaDex.NativeAdListener;
import com.services.CurrentAppDetectServ;
import com.services.PreviewSelfieServ;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import storage.LockedItemStore;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import components.CameraPreview;

import selfie.SelfieListener;

import helper.ActionConstants;
import utils.AppLockUtil;
import utils.ViewTouchListener;
import utils.FingerprintCallback;
import utils.FingerprintHelper;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import utils.PatternStore;

/**
 * Receives fingerprint results through FingerprintCallback and selfie-storage results through
 * SelfieListener. Both kinds of failure end up in onWrongAttempt.
 */
@SuppressLint("InlinedApi")
public class LockAct extends AppCompatActivity implements FingerprintCallback, SelfieListener {
    /**
     * Shake played on dotsContainer after a fifth digit. wrongPasswordListener clears the dots and
     * unblocks input when it ends.
     */
    Animation wrongPassAnimation;
    RelativeLayout mainLayout;
    TextView digit1View, digit2View, digit3View, digit4View, digit5View, digit6View, digit7View, digit8View, digit9View, digit0View;
    /**
     * Digits typed so far. addDot and the long-press delete reset it to empty.
     */
    String passcodeInput = "";
    /**
     * passcode comes from the "passcode" preference, default "0000". appLabel is filled by the
     * background loader and is also written into each selfie record.
     */
    String passcode, appLabel;
    LinearLayout dotsContainer;
    /**
     * Default dot background. The christmas and casino themes swap in their own drawable and a
     * 14dp size.
     */
    int dotDrawable = R.drawable.shape_circle;
    /**
     * soundId is the sample handle returned by SoundPool.load. soundStreamId is the stream of the
     * last tap sound, stopped in onDestroy.
     */
    int dotSize, dotMargin, soundId, soundStreamId;
    /**
     * longPressArmed and the touch timestamps drive the double-press gesture on the fake
     * fingerprint cover. soundPoolReady flips when any sample finishes loading.
     */
    boolean longPressArmed = false, longPressDetected, soundPoolReady, muteSound;
    Vibrator vibrator;
    /**
     * inputBlocked is true while the wrong-passcode shake runs, so taps during it are dropped.
     */
    private boolean keySoundLoaded, fromNotification, inputBlocked;
    boolean soundEnabled, vibrateEnabled;
    SharedPreferences prefs;
    /**
     * True only on the unlock exits. onDestroy starts the selfie preview and the notification list
     * only when it is set.
     */
    boolean exitPending;
    int screenWidth, screenHeight;
    long touchDownTime = 0, lastTouchTime, touchUpTime;
    private Dialog patternDialog;
    ImageView backgroundView;
    float soundVolume;
    /**
     * photoRotation is computed when the camera opens and applied to the saved photo. maxTryCount
     * comes from "tryCount", default 3.
     */
    int photoRotation, maxTryCount;
    /**
     * Counts every wrong attempt, silent or not. The selfie fires when it equals maxTryCount.
     */
    private int selfieTryCount;
    String selfieDirectory;
    Camera camera;
    CameraPreview selfieCameraView;
    int layoutId, keypadSoundId;
    protected int swipeStartX, swipeLastX;
    /**
     * Leftward swipe distance, in pixels, needed on the fake crash button. It is set to 45% of the
     * button width once the button has been laid out.
     */
    private int swipeThreshold;
    SoundPool soundPool;
    private FingerprintHelper fingerprintHelper;
    /**
     * An "APPLOCK_CLOCK_SELFIE" broadcast counts as a counted wrong attempt. The receiver is
     * registered non-exported in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver selfieReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("APPLOCK_CLOCK_SELFIE")) onWrongAttempt(false);
        }
    };

    /**
     * Repairs stale preference ids so that the next inflation and sound load use existing
     * resources.
     */
    private void resetInvalidTheme() {
        String themeFile = null;

        try {
            // getResourceName returns "pkg:layout/entry", and File.getName keeps the text after
            // the last slash. For example, "pkg:layout/lock_themepolygon" gives
            // "lock_themepolygon".
            themeFile = getResources().getResourceName(layoutId);
            themeFile = new File(themeFile).getName();
            // Only layouts whose entry name contains "lock_theme" are accepted. Anything else, or
            // an id that no longer resolves, is treated as invalid.
            if (!themeFile.contains("lock_theme")) themeFile = null;
        } catch (Resources.NotFoundException ignored) {
        }

        if (themeFile == null) {
            String themeName = prefs.getString("themeName", null);
            SharedPreferences.Editor editor;
            if (themeName != null) {
                // Rebuilds the id from the saved theme name. getIdentifier returns 0 if no layout
                // has that name.
                layoutId = getResources().getIdentifier(themeName, "layout", getPackageName());
                editor = prefs.edit();
            } else {
                // With no saved theme name, falls back to the polygon theme and records it as
                // theme position 0.
                layoutId = R.layout.lock_themepolygon;
                editor = prefs.edit().putString("themeName", "lock_themepolygon").putInt("themePos", 0);
            }
            editor.putInt("layoutId", layoutId).apply();
        }

        // The keypad sound gets the same check: its entry name must contain "tap", otherwise tap7
        // is written back.
        int savedSoundId = prefs.getInt("keypad_sound", R.raw.tap7);
        String soundTheme = null;
        try {
            soundTheme = getResources().getResourceName(savedSoundId);
            soundTheme = new File(soundTheme).getName();
            if (!soundTheme.contains("tap")) soundTheme = null;
        } catch (Resources.NotFoundException ignored) {
        }
        if (soundTheme == null) prefs.edit().putInt("keypad_sound", R.raw.tap7).apply();
    }

    /**
     * Shrinks the view with a circular reveal from the bottom centre. The radius starts at
     * max(width, height) and reaches 0 over 500 ms. Then the app is unlocked without a transition.
     */
    private void animateRevealThenExit(View view) {
        Animator animator = ViewAnimationUtils.createCircularReveal(view, view.getWidth() / 2, view.getHeight(), Math.max(view.getWidth(), view.getHeight()), 0.0F);
        animator.setInterpolator(new OvershootInterpolator());
        animator.setDuration(500L);
        view.setVisibility(View.VISIBLE);
        animator.start();
        animator.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animator) {
            }

            // Ending and cancelling run the same unlock so that an interrupted animation still
            // releases the lock.
            public void onAnimationEnd(Animator animator) {
                mainLayout.setVisibility(View.GONE);
                if (CurrentAppDetectServ.currentLockedApp != null && CurrentAppDetectServ.lockedPackages != null)
                    CurrentAppDetectServ.lockedPackages.remove(CurrentAppDetectServ.currentLockedApp);
                exitPending = true;
                finish();
                overridePendingTransition(0, 0);
            }

            public void onAnimationCancel(Animator animator) {
                mainLayout.setVisibility(View.GONE);
                if (CurrentAppDetectServ.currentLockedApp != null && CurrentAppDetectServ.lockedPackages != null)
                    CurrentAppDetectServ.lockedPackages.remove(CurrentAppDetectServ.currentLockedApp);
                exitPending = true;
                finish();
                overridePendingTransition(0, 0);
            }

            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    /**
     * Vibrates on every call, which includes each of the first four digits, whenever vibration is
     * enabled.
     */
    @SuppressLint("MissingPermission")
    private void exitIfUnlocked(boolean force) {
        if (vibrateEnabled) vibrator.vibrate(50);
        // force is true only on the pattern success path.
        if (passcodeInput.equals(passcode) || force) {
            // A lock opened from a notification just closes. onDestroy then reopens the
            // notification list because exitPending is set.
            if (fromNotification) {
                exitPending = true;
                finish();
            } else if (CurrentAppDetectServ.currentLockedApp != null && CurrentAppDetectServ.lockedPackages != null) {
                CurrentAppDetectServ.lockedPackages.remove(CurrentAppDetectServ.currentLockedApp);
                exitPending = true;
                finish();
                overridePendingTransition(0, R.anim.alock_fade_out);
            }
        }
    }

    View.OnClickListener dotRemoveListener = new View.OnClickListener() {
        public void onClick(View view) {
            LockAct.this.deleteLastDigit(view);
        }
    };

    private void handleOverlayClick(View view) {
        showOverlayPermissionDialog();
    }

    /**
     * Camera error callback. It detaches the preview and drops the camera so that later code sees
     * null.
     */
    private void releaseCameraOnError(int error, Camera errorCamera) {
        try {
            selfieCameraView.setCamera(null);
            this.camera.release();
            this.camera = null;
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs 1 s after the camera opens. If the camera was released by an error by then, the failure
     * is swallowed here.
     */
    private void autoFocusAndCapture() {
        try {
            triggerAutoFocus();
        } catch (Exception ignored) {
        }
    }

    @SuppressLint("MissingPermission")
    private void showFingerprintReveal() {
        // Posting runs the reveal on the view's thread after pending layout, so getWidth and
        // getHeight are set.
        mainLayout.post(LockAct.this::revealMainLayout);
    }

    /**
     * If the reveal animation cannot be built or started, the same unlock runs at once with a
     * fade-out.
     */
    private void revealMainLayout() {
        try {
            animateRevealThenExit(mainLayout);
        } catch (Exception ignored) {
            if (CurrentAppDetectServ.currentLockedApp != null && CurrentAppDetectServ.lockedPackages != null)
                CurrentAppDetectServ.lockedPackages.remove(CurrentAppDetectServ.currentLockedApp);
            exitPending = true;
            finish();
            overridePendingTransition(0, R.anim.alock_fade_out);
        }
    }

    /**
     * Runs on the main thread through the handler from loadAppInfoAsync. The icon is replaced only
     * when it was loaded.
     */
    private void applyAppInfo(Drawable drawable) {
        if (drawable != null)
            ((ImageView) findViewById(R.id.iv_appicon)).setImageDrawable(drawable);
        ((TextView) findViewById(R.id.lock_textView1)).setText(appLabel);
    }

    private void deleteLastDigit(View view) {
        // ".$" matches the last character. For example, "123" becomes "12", and an empty string
        // stays empty.
        passcodeInput = passcodeInput.replaceFirst(".$", "");
        removeLastDot();
    }

    /**
     * Runs on the worker thread. If the package is unknown, appLabel stays null and the icon is
     * left as it is.
     */
    private void loadAppInfo(Handler handler) {
        Drawable drawable = null;
        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(CurrentAppDetectServ.currentLockedApp, 0);
            appLabel = "" + applicationInfo.loadLabel(getPackageManager());
            drawable = applicationInfo.loadIcon(getPackageManager());
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        Drawable finalDrawable = drawable;
        handler.post(() -> applyAppInfo(finalDrawable));
    }

    private static void noopShutter() {
    }

    /**
     * Marks the pool ready for any status value. Taps play only after this has run.
     */
    private void onSoundLoaded(SoundPool soundPool, int sampleId, int status) {
        soundPoolReady = true;
    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * Long-press on delete clears all input. Returning false leaves the long click unconsumed, so
     * the click listener may also fire. With no dots left, removeLastDot hits its catch.
     */
    private boolean clearPasscode(View v) {
        passcodeInput = "";
        dotsContainer.removeAllViews();
        return false;
    }

    /**
     * Request code 200 is handled in onActivityResult, where a successful theme change finishes
     * without the unlock follow-ups.
     */
    private void openThemePicker(View v) {
        Intent intent = new Intent(getApplicationContext(), LockThemeAct.class);
        intent.putExtra("fromLock", true);
        startActivityForResult(intent, 200);
    }

    private void setSwipeThreshold(Button button) {
        // For example, a 300 px wide button gives 300 × 45 / 100 = 135 px.
        swipeThreshold = button.getWidth() * 45 / 100;
    }

    /**
     * The first tap only shows a hint and records that it was shown. Later taps leave to the home
     * screen through onBackPressed.
     */
    private void onFakeButtonClick(View v) {
        if (prefs.getBoolean("isFirstFake", true)) {
            Toast.makeText(getApplicationContext(), R.string.swipe_from_right_to_left_on_button, Toast.LENGTH_SHORT).show();
            prefs.edit().putBoolean("isFirstFake", false).apply();
        } else onBackPressed();
    }

    /**
     * Distances are swipeStartX minus the current x, so only right-to-left motion counts.
     */
    private boolean onFakeSwipe(View coverView, View button, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                swipeStartX = (int) event.getX();
                // The threshold may still be 0 if the post has not run yet, so any value under 50
                // is raised to 80.
                if (swipeThreshold < 50) swipeThreshold = 80;
                return true;
            }
            case MotionEvent.ACTION_UP: {
                swipeLastX = (int) event.getX();
                // A lift before covering the threshold counts as backing out. For example, with
                // threshold 135, starting at 280 and lifting at 200 gives 80 and goes home, while
                // lifting at 100 gives 180 and stays.
                if (swipeStartX - swipeLastX <= swipeThreshold) {
                    onBackPressed();
                    return false;
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                swipeLastX = (int) event.getX();
                // Once the finger has moved the threshold leftward, the cover hides and the keypad
                // behind it becomes reachable.
                if (swipeStartX - swipeLastX >= swipeThreshold) {
                    coverView.setVisibility(View.GONE);
                }
                return true;
            }
        }
        return true;
    }

    /**
     * Receives only copies of ACTION_DOWN events, so the check passes and the cover hides.
     */
    private static void hideOnTouch(MotionEvent event, View coverView) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            coverView.setVisibility(View.GONE);
        }
    }

    /**
     * A press, a lift, then a second press within 500 ms of that lift schedules the cover to hide
     * 500 ms later. For example, a lift at 1000 ms and a press at 1300 ms give a gap of 300 ms, so
     * the cover hides at 1800 ms. Pauses longer than 500 ms restart the sequence.
     */
    private boolean onFingerTouch(View coverView, View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownTime = System.currentTimeMillis();
            lastTouchTime = touchDownTime;
            // touchUpTime starts at 0, so the first press always disarms.
            if (touchDownTime - touchUpTime > 500) {
                longPressArmed = false;
            }
            if (longPressArmed) {
                // A copy: the framework recycles the event once this returns.
                MotionEvent press = MotionEvent.obtain(event);
                new Handler().postDelayed(() -> LockAct.hideOnTouch(press, coverView), 500);
            }
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            touchUpTime = System.currentTimeMillis();
            if (longPressArmed) {
                if (System.currentTimeMillis() - touchDownTime >= 1000) {
                    longPressDetected = true;
                    longPressArmed = false;
                    return true;
                }
                longPressArmed = false;
                return true;
            }
            // A lift with nothing armed arms the next press.
            longPressDetected = false;
            longPressArmed = true;
            return true;
        }
        return true;
    }

    private void onPatternButtonClick(View v) {
        showPatternDialog();
    }

    private void openOverlaySettings(DialogInterface dialog, int which) {
        AppLockUtil.requestOverlayPermission(LockAct.this);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * loadAppInfo runs off the main thread. shutdown lets the one queued task finish and then the
     * thread exits.
     */
    private void loadAppInfoAsync() {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        ExecutorService loader = Executors.newSingleThreadScheduledExecutor();
        loader.execute(() -> LockAct.this.loadAppInfo(uiHandler));
        loader.shutdown();
    }

    private Bitmap rotateBitmap(Bitmap bitmap, float rotation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // Returns a new filtered bitmap of the same size, rotated by the given degrees.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    boolean fingerprintListening;

    /**
     * Requires a non-null camera. autoFocusCallback then takes the picture.
     */
    public void triggerAutoFocus() {
        camera.autoFocus(autoFocusCallback);
    }

    @SuppressLint("MissingPermission")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Theme picker result. Finishing with exitPending false skips the selfie preview and the
        // notification list.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            exitPending = false;
            finish();
            return;
        }
        // A successful 890 result is treated as an unlock, with the same steps as the other unlock
        // paths.
        if (requestCode == 890 && resultCode == RESULT_OK) {
            if (CurrentAppDetectServ.currentLockedApp != null && CurrentAppDetectServ.lockedPackages != null) {
                CurrentAppDetectServ.lockedPackages.remove(CurrentAppDetectServ.currentLockedApp);
                exitPending = true;
                finish();
                overridePendingTransition(0, R.anim.alock_fade_out);
            }
            return;
        }
        try {
            // For result 147, the lock closes once overlay permission has been granted.
            if (requestCode == 147 && AppLockUtil.canDrawOverlays(getApplicationContext())) {
                finish();
                overridePendingTransition(0, 0);
            }
        } catch (Exception ignored) {
        }
    }

    public void showOverlayPermissionDialog() {
        // The positive button opens the overlay settings through AppLockUtil. The negative button
        // only dismisses the dialog.
        new AlertDialog.Builder(this, R.style.Theme_MaterialComponents_Light_Dialog_Alert).setTitle(R.string.overlay_permission).setMessage(R.string.please_enable_draw_over_other_apps).setPositiveButton(R.string.ok, (dialog, which) -> openOverlaySettings(dialog, which)).setNegativeButton(R.string.cancel, (dialog, which) -> dismissDialog(dialog, which)).show();
    }

    protected void createSoundPool(){
        AudioAttributes attr = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // Up to six streams, so quick successive taps can overlap instead of cutting each other
        // off.
        soundPool = new SoundPool.Builder().setAudioAttributes(attr)
                .setMaxStreams(6)
                .build();
    }

    @Override
    public void onAuthenticated(FingerprintManager.CryptoObject cryptoObject) {
        // A successful fingerprint unlocks through the reveal animation.
        showFingerprintReveal();
    }

    @Override
    public void onAuthError(int errorCode, String message) {
        // A message containing "many attempts" means the sensor is locked out. The hint is hidden
        // and no attempt is counted.
        if (message != null && message.contains("many attempts")) {
            Toast.makeText(getApplicationContext(), getString(R.string.to_many_try), Toast.LENGTH_SHORT).show();
            findViewById(R.id.tvFinger).setVisibility(View.GONE);
        } else if (errorCode != 566) {
            vibrator.vibrate(200);
            onWrongAttempt(true);
        }
    }

    @Override
    public void onAuthFailed() {
    }

    /**
     * Maps the ten digit views to characters. Taps are ignored while the shake runs. The tap sound
     * needs a loaded, enabled and ready pool, and plays at soundVolume on both channels.
     */
    ImageView.OnClickListener digitClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (inputBlocked) return;
            if (view.getId() == R.id.textView0) {
                passcodeInput = passcodeInput + "0";
            } else if (view.getId() == R.id.textView1) {
                passcodeInput = passcodeInput + "1";
            } else if (view.getId() == R.id.textView2) {
                passcodeInput = passcodeInput + "2";
            } else if (view.getId() == R.id.textView3) {
                passcodeInput = passcodeInput + "3";
            } else if (view.getId() == R.id.textView4) {
                passcodeInput = passcodeInput + "4";
            } else if (view.getId() == R.id.textView5) {
                passcodeInput = passcodeInput + "5";
            } else if (view.getId() == R.id.textView6) {
                passcodeInput = passcodeInput + "6";
            } else if (view.getId() == R.id.textView7) {
                passcodeInput = passcodeInput + "7";
            } else if (view.getId() == R.id.textView8) {
                passcodeInput = passcodeInput + "8";
            } else if (view.getId() == R.id.textView9) {
                passcodeInput = passcodeInput + "9";
            }

            if (soundPoolReady && soundEnabled && keySoundLoaded)
                LockAct.this.soundStreamId = soundPool.play(LockAct.this.soundId, LockAct.this.soundVolume, LockAct.this.soundVolume, 1, 0, 1.0F);
            // addDot decides whether this digit unlocks, is counted or is rejected.
            addDot();
        }
    };

    Animation.AnimationListener wrongPasswordListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {
        }

        // passcodeInput was already cleared in addDot. This only removes the dots and re-enables
        // the keypad after the shake.
        public void onAnimationEnd(Animation animation) {
            dotsContainer.removeAllViews();
            inputBlocked = false;
        }

        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * Animates the last dot out and removes its FrameLayout when the animation ends. With no dots,
     * getChildAt(-1) returns null and the catch absorbs the failure.
     */
    void removeLastDot() {
        try {
            FrameLayout lastDot = (FrameLayout) dotsContainer.getChildAt(dotsContainer.getChildCount() - 1);
            Animation animation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.remove_dot_anim);
            lastDot.getChildAt(0).startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation1) {
                }

                public void onAnimationEnd(Animation animation1) {
                    dotsContainer.removeView(lastDot);
                }

                public void onAnimationRepeat(Animation animation1) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        // Launches the home screen before the default back handling finishes this activity.
        goHome();
        super.onBackPressed();
    }

    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Draws the status bar opaque black behind the lock screen.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.BLACK);
        CurrentAppDetectServ.paused = true;
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The theme layout id comes from preferences, defaulting to the polygon theme.
        layoutId = prefs.getInt("layoutId", R.layout.lock_themepolygon);
        View contentView;
        try {
            contentView = LayoutInflater.from(this).inflate(layoutId, null);
            // A layout without flMain cannot host the ad, camera or overlay views, so the theme is
            // repaired and inflated again.
            if (contentView.findViewById(R.id.flMain) == null) {
                resetInvalidTheme();
                contentView = LayoutInflater.from(this).inflate(layoutId, null);
            }
        } catch (RuntimeException ignored) {
            resetInvalidTheme();
            contentView = LayoutInflater.from(this).inflate(layoutId, null);
        }
        fromNotification = getIntent().getBooleanExtra("fromNotification", false);
        setContentView(contentView);
        (( RelativeLayout.LayoutParams)findViewById(R.id.flMain).getLayoutParams()).topMargin=0;
        
        FrameLayout nativeAdContainer = findViewById(R.id.native_ad_container);
        // The native ad appears only when remote config enables it. Closing the ad finishes the
        // lock with exitPending left false.
        if (FirebaseRemoteConfig.getInstance().getBoolean("showA_LockNative"))
            AdHelper.showNativeAd(this, this, nativeAdContainer, true, new NativeAdListener() {
                @Override
                public void onAdClosed() {
                    LockAct.this.finish();
                }
            }, FirebaseRemoteConfig.getInstance().getBoolean("A_LockNativeDark"), FirebaseRemoteConfig.getInstance().getBoolean("albumNativeSmallButton"));

        View patternButton = findViewById(R.id.btnPattern);
        loadAppInfoAsync();
        // The pattern button is shown only when a pattern has been saved.
        patternButton.setVisibility(prefs.getBoolean("isPatternSet", false) ? View.VISIBLE : View.GONE);
        // Selfies are stored in the app-private files directory.
        selfieDirectory = getFilesDir() + "/selfieVault/";
        // Mute defaults to true, which turns off the shutter sound on cameras that allow it.
        muteSound = prefs.getBoolean("isMute", true);
        maxTryCount = prefs.getInt("tryCount", 3);
        mainLayout = findViewById(R.id.rll_main);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The screen size selects the dot size and later caps the selfie's decode size.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        digit1View = findViewById(R.id.textView1);
        digit2View = findViewById(R.id.textView2);
        digit3View = findViewById(R.id.textView3);
        digit4View = findViewById(R.id.textView4);
        digit5View = findViewById(R.id.textView5);
        digit6View = findViewById(R.id.textView6);
        digit7View = findViewById(R.id.textView7);
        digit8View = findViewById(R.id.textView8);
        digit9View = findViewById(R.id.textView9);
        digit0View = findViewById(R.id.textView0);
        dotsContainer = findViewById(R.id.ll_dots);
        View backButton = findViewById(R.id.imageView1);
        View deleteButton = findViewById(R.id.imageViewDelete);
        // Screens narrower than 481 px get 5dp dots with 3dp margins. Wider screens get 8dp dots
        // with 5dp margins.
        dotSize = AppLauncher.dpToPx(getApplicationContext(), screenWidth < 481 ? 5 : 8);
        dotMargin = AppLauncher.dpToPx(getApplicationContext(), screenWidth < 481 ? 3 : 5);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        createSoundPool();
        // The listener is attached before any sample is loaded, so the completion is not missed.
        soundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> LockAct.this.onSoundLoaded(soundPool, sampleId, status));
        passcode = prefs.getString("passcode", "0000");
        soundEnabled = prefs.getBoolean("sound_flag", true);
        vibrateEnabled = prefs.getBoolean("vib_flag_app", false);
        digit0View.setOnClickListener(digitClickListener);
        digit1View.setOnClickListener(digitClickListener);
        digit2View.setOnClickListener(digitClickListener);
        digit3View.setOnClickListener(digitClickListener);
        digit4View.setOnClickListener(digitClickListener);
        digit5View.setOnClickListener(digitClickListener);
        digit6View.setOnClickListener(digitClickListener);
        digit7View.setOnClickListener(digitClickListener);
        digit8View.setOnClickListener(digitClickListener);
        digit9View.setOnClickListener(digitClickListener);
        digit0View.setOnClickListener(digitClickListener);
        backButton.setOnClickListener(v -> LockAct.this.onBackClick(v));
        View.OnTouchListener touchListener;
        // The bubble theme uses ViewTouchListener on each key with tap8 as its default sound.
        // Every other theme uses ThemeTouchListener with tap7.
        if (layoutId == R.layout.lock_themebubble) {
            keypadSoundId = R.raw.tap8;
            digit0View.setOnTouchListener(new ViewTouchListener(getApplicationContext(), digit0View));
            digit1View.setOnTouchListener(new ViewTouchListener(getApplicationContext(), digit1View));
            digit2View.setOnTouchListener(new ViewTouchListener(getApplicationContext(), digit2View));
            digit3View.setOnTouchListener(new ViewTouchListener(getApplicationContext(), digit3View));
            digit4View.setOnTouchListener(new ViewTouchListener(getApplicationContext(), digit4View));
            digit5View.setOnTouchListener(new ViewTouchListener(getApplicationContext(), digit5View));
            digit6View.setOnTouchListener(new ViewTouchListener(getApplicationContext(), digit6View));
            digit7View.setOnTouchListener(new ViewTouchListener(getApplicationContext(), digit7View));
            digit8View.setOnTouchListener(new ViewTouchListener(getApplicationContext(), digit8View));
            digit9View.setOnTouchListener(new ViewTouchListener(getApplicationContext(), digit9View));
            backButton.setOnTouchListener(new ViewTouchListener(getApplicationContext(), backButton));
            touchListener = new ViewTouchListener(getApplicationContext(), deleteButton);
        } else {
            keypadSoundId = R.raw.tap7;
            digit0View.setOnTouchListener(new ThemeTouchListener(getApplicationContext(), layoutId));
            digit1View.setOnTouchListener(new ThemeTouchListener(getApplicationContext(), layoutId));
            digit2View.setOnTouchListener(new ThemeTouchListener(getApplicationContext(), layoutId));
            digit3View.setOnTouchListener(new ThemeTouchListener(getApplicationContext(), layoutId));
            digit4View.setOnTouchListener(new ThemeTouchListener(getApplicationContext(), layoutId));
            digit5View.setOnTouchListener(new ThemeTouchListener(getApplicationContext(), layoutId));
            digit6View.setOnTouchListener(new ThemeTouchListener(getApplicationContext(), layoutId));
            digit7View.setOnTouchListener(new ThemeTouchListener(getApplicationContext(), layoutId));
            digit8View.setOnTouchListener(new ThemeTouchListener(getApplicationContext(), layoutId));
            digit9View.setOnTouchListener(new ThemeTouchListener(getApplicationContext(), layoutId));
            backButton.setOnTouchListener(new ThemeTouchListener(getApplicationContext(), layoutId));
            touchListener = new ThemeTouchListener(getApplicationContext(), layoutId);
        }
        deleteButton.setOnTouchListener(touchListener);
        if (layoutId == R.layout.lock_themechristmas) {
            dotDrawable = R.drawable.dot_christmas_star;
            dotSize = AppLauncher.dpToPx(getApplicationContext(), 14);
        } else if (layoutId == R.layout.lock_themecasino) {
            dotDrawable = R.drawable.dot_dice;
            dotSize = AppLauncher.dpToPx(getApplicationContext(), 14);
        }
        // A saved "keypad_sound" overrides the theme default.
        keypadSoundId = prefs.getInt("keypad_sound", keypadSoundId);
        if (keypadSoundId != 0) {
            // If the saved raw id cannot be loaded, tap7 is loaded instead and written back to
            // preferences.
            try {
                soundId = soundPool.load(this, keypadSoundId, 1);
            } catch (Exception ex) {
                keypadSoundId = R.raw.tap7;
                soundId = soundPool.load(this, R.raw.tap7, 1);
                prefs.edit().putInt("keypad_sound", keypadSoundId).apply();
            }
            keySoundLoaded = true;
        }
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Taps play at the music stream's volume. Example: volume 5 of max 15 plays taps at 0.33.
        soundVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        deleteButton.setOnClickListener(dotRemoveListener);
        deleteButton.setOnLongClickListener(v -> LockAct.this.clearPasscode(v));
        findViewById(R.id.rlThemeIcon).setVisibility(View.VISIBLE);
        findViewById(R.id.rlThemeIcon).setOnClickListener(v -> LockAct.this.openThemePicker(v));
        wrongPassAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.wrong_pass);
        wrongPassAnimation.setAnimationListener(wrongPasswordListener);
        // The default wallpaper is a bundled asset. Asset paths are stripped and rebuilt as a file
        // URI, and other paths go to Glide as plain strings.
        String bgPath = prefs.getString("bgPath", "file:///android_asset/appthemeBg/glass0.jpg");
        boolean assetWallpaper = false;
        if (bgPath.contains("android_asset")) {
            bgPath = bgPath.replace("file:///android_asset/", "");
            assetWallpaper = true;
        }
        backgroundView = findViewById(R.id.ivBg);
        if (assetWallpaper) Glide.with(getApplicationContext()).load(Uri.parse("file:///android_asset/" + bgPath)).into(backgroundView);
        else Glide.with(getApplicationContext()).load(bgPath).into(backgroundView);
        // An optional fake cover hides the keypad.
        if (prefs.getBoolean("isFakeCover", false)) {
            ViewStub stub = findViewById(R.id.stub1);
            // Without the fingerprint variant, the stub's own layout shows the unfortunately and
            // has_stopped strings around the app label, which defaults to "App". It is dismissed
            // by swiping.
            if (!prefs.getBoolean("isFakeCoverFinger", false)) {
                View coverView = stub.inflate();
                String label = "App";
                try {
                    label = "" + getPackageManager().getApplicationInfo(CurrentAppDetectServ.currentLockedApp, 0).loadLabel(getPackageManager());
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                ((TextView) coverView.findViewById(R.id.textView1)).setText(getString(R.string.unfortunately) + " " + label + " " + getString(R.string.has_stopped));
                Button fakeButton = coverView.findViewById(R.id.button1);
                // The threshold is set in a post because the button's width is 0 before layout.
                fakeButton.post(() -> LockAct.this.setSwipeThreshold(fakeButton));
                fakeButton.setOnClickListener(v -> LockAct.this.onFakeButtonClick(v));
                fakeButton.setOnTouchListener((v, ev) -> LockAct.this.onFakeSwipe(coverView, v, ev));
            } else {
                // The fingerprint variant swaps in fp_cover, animates its scan line and hides on
                // the double-press gesture.
                stub.setLayoutResource(R.layout.fp_cover);
                View coverView = stub.inflate();
                ImageView scanner = coverView.findViewById(R.id.ivFingerSimulator);
                ((ImageView) coverView.findViewById(R.id.iv_scan_line)).startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fingerscanning_line));
                scanner.setOnTouchListener((v, ev) -> LockAct.this.onFingerTouch(coverView, v, ev));
            }
        }
        patternButton.setOnClickListener(v -> LockAct.this.onPatternButtonClick(v));
        IntentFilter filter = new IntentFilter("APPLOCK_CLOCK_SELFIE");
        // With no overlay permission, a pulsing alert icon is added for the user to tap.
        if (!AppLockUtil.canDrawOverlays(getApplicationContext())) showOverlayAlert();
        // Not exported, so only broadcasts from within this app reach the selfie receiver.
        ContextCompat.registerReceiver(this, selfieReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Fingerprint unlock runs only when enabled in preferences and supported by the device.
        // Any failure during setup leaves the keypad as the only unlock.
        if (prefs.getBoolean("isFinger", false)) try {
            if (AppLockUtil.isFingerprintSupported(this)) {
                FingerprintHelper helper = FingerprintHelper.create(this, this);
                // Listening starts before canAuthenticate is checked. If onFingerprintDisabled has
                // already run, the hint stays hidden.
                helper.startAuth();
                // Kept so that onPause and onResume can stop and restart listening.
                fingerprintHelper = helper;
                if (helper.canAuthenticate(this)) {
                    if (!activityActive) return;
                    fingerprintListening = true;
                    findViewById(R.id.tvFinger).setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onDestroy() {
        // Lowers the flag that onCreate raised.
        CurrentAppDetectServ.paused = false;
        // The tap stream is stopped and the pool released. The instance is not used after release.
        if (soundPool != null) {
            soundPool.autoPause();
            soundPool.stop(soundStreamId);
            soundPool.release();
        }
        if (backgroundView != null) {
            backgroundView.setImageBitmap(null);
            backgroundView = null;
        }
        // Frees the selfie camera if one was opened and not already released by the error
        // callback.
        try {
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception ignored) {
        }
        if (exitPending) {
            // showSelfie is set by onSelfieSaved. The preview service therefore starts only after
            // an unlock that follows a saved photo.
            if (prefs.getBoolean("showSelfie", false))
                startService(new Intent(this, PreviewSelfieServ.class));
            if (fromNotification) {
                // A new task flag is required to start an activity from this finishing context in
                // its own task.
                Intent intent = new Intent(this, NotificationListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
        // Wrapped because unregistering a receiver that is not registered throws.
        try {
            unregisterReceiver(selfieReceiver);
        } catch (Exception ignored) {
        }
        System.gc();
        super.onDestroy();
    }


    /**
     * Stops fingerprint listening while the screen is not in the foreground. onResume starts it
     * again.
     */
    protected void onPause() {
        try {
            if (fingerprintHelper != null) fingerprintHelper.stopAuth();
        } catch (Exception ignored) {
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        overridePendingTransition(0, 0);
        try {
            if (fingerprintHelper != null) fingerprintHelper.startAuth();
        } catch (Exception ignored) {
        }
        super.onResume();
    }

    /**
     * Brings the launcher to the front. onStop then finishes this activity.
     */
    void goHome() {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
    }

    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        // Takes the picture whether or not focusing succeeded.
        public void onAutoFocus(boolean success, Camera focusedCamera) {
            try {
                focusedCamera.takePicture(LockAct.this.shutterCallback, null, pictureCallback);
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Passes a callback that does nothing.
     */
    Camera.ShutterCallback shutterCallback = () -> LockAct.noopShutter();

    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        // Hands the JPEG bytes to a one-off worker thread so the camera thread is not blocked by
        // file and bitmap work.
        public void onPictureTaken(byte[] picBytes, Camera camera) {
            ExecutorService saver = Executors.newSingleThreadScheduledExecutor();
            saver.execute(() -> savePicture(picBytes));
            saver.shutdown();
        }

        // Saves the raw JPEG first, then replaces it with a downsampled and rotated copy, and
        // records it in LockedItemStore.
        private void savePicture(byte[] picBytes) {
            File file = new File(selfieDirectory);
            if (!file.exists()) {
                file.mkdirs();
            }
            // The time part uses underscores rather than colons. Two photos taken in the same
            // second share one file name.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
            String timeStamp = dateFormat.format(Calendar.getInstance().getTime());
            String photoPath = selfieDirectory + timeStamp + ".jpg";
            try (FileOutputStream out = new FileOutputStream(photoPath)) {
                out.write(picBytes);
            } catch (IOException e) {
            }
            // The bounds-only decode gives the width and height without allocating pixels.
            // calculateInSampleSize then picks a factor for the screen width and the screen height
            // minus 100.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(picBytes, 0, picBytes.length, options);
            options.inSampleSize = ActionConstants.calculateInSampleSize(options, screenWidth, screenHeight - 100);
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            Bitmap photo = BitmapFactory.decodeByteArray(picBytes, 0, picBytes.length, options);
            try {
                photo = rotateBitmap(photo, photoRotation);
            } catch (Exception ignored) {
            }
            try {
                FileOutputStream out = new FileOutputStream(photoPath);
                // Overwrites the raw file with the rotated copy at JPEG quality 90.
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                out.flush();
                LockedItemStore database = LockedItemStore.getInstance(getApplicationContext());
                // Registering this activity as listener routes onSelfieSaved back here.
                database.setListener(LockAct.this);
                // appLabel is concatenated, so an unloaded label is stored as the text "null".
                database.insertSelfie(photoPath, timeStamp, "" + appLabel);
                // The "isNew" flag records that a new photo was stored.
                prefs.edit().putBoolean("isNew", true).apply();
                photo.recycle();
            } catch (IOException e) {
            }
        }
    };

    /**
     * Cleared by onFingerprintDisabled. onCreate then stops before showing the fingerprint hint.
     */
    boolean activityActive = true;

    /**
     * A new pattern view is built on each call. The guard prevents a second dialog while one is
     * showing. Vibration follows the "isVib" preference.
     */
    public void showPatternDialog() {
        if (patternDialog != null && patternDialog.isShowing()) return;
        View dialogView = LayoutInflater.from(this).inflate(R.layout.d_confirm_patt, null);
        patternLockView = dialogView.findViewById(R.id.pattern_lockview);
        patternLockView.setTactileFeedbackEnabled(prefs.getBoolean("isVib", false));
        patternLockView.addPatternLockListener(patternCallback);
        patternDialog = new Dialog(this, R.style.Theme_Dialog_noActionBar);
        patternDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        patternDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        patternDialog.setContentView(dialogView);
        patternDialog.getWindow().setGravity(Gravity.CENTER);
        patternDialog.show();
    }

    private PatternLockView patternLockView;

    // Pattern lock state
    private int patternFailCount = 0;

    /**
     * Compares the drawn pattern's string form with PatternStore's saved pattern.
     */
    private final PatternLockViewListener patternCallback = new PatternLockViewListener() {
        @Override
        public void onComplete(List<PatternLockView.Dot> list) {
            String dottedPassword = PatternLockUtils.patternToString(patternLockView, list);
            if (dottedPassword.equals(PatternStore.getPattern())) {
                patternLockView.setViewMode(PatternLockView.PatternViewMode.CORRECT);
                patternDialog.dismiss();
                // A correct pattern forces the unlock, since exitIfUnlocked would otherwise
                // compare the keypad input.
                exitIfUnlocked(true);
            } else {
                // patternFailCount is not reset when the dialog reopens. Every miss is also a
                // counted wrong attempt, so five mixed keypad and pattern failures send the user
                // home through onWrongAttempt as well.
                patternFailCount = patternFailCount + 1;
                onWrongAttempt(false);
                if (patternFailCount >= 5) {
                    Toast.makeText(getApplicationContext(), getString(R.string.maximum_try_over), Toast.LENGTH_SHORT).show();
                    goHome();
                } else {
                    patternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
                    // The red wrong pattern stays visible for 1 s before it is cleared for another
                    // try.
                    new Handler().postDelayed(() -> resetPattern(), 1000L);
                }
            }
        }

        private void resetPattern() {
            patternLockView.clearPattern();
        }

        @Override
        public void onProgress(List<PatternLockView.Dot> list) {
        }

        @Override
        public void onStarted() {
        }

        @Override
        public void onCleared() {
        }
    };

    /**
     * Counted failures from the keypad, the pattern and the selfie broadcast. It resets to 0 on
     * the fifth.
     */
    private int wrongAttempts = 0;

    /**
     * silentGesture true (fingerprint errors) skips the counted-failure tally but still advances
     * selfieTryCount. The fifth counted failure resets both counters after the selfie check.
     */
    public void onWrongAttempt(boolean silentGesture) {
        selfieTryCount++;
        // Takes a selfie with the front camera once the configured number of tries is reached.
        if (selfieTryCount == maxTryCount && prefs.getBoolean("isSelfie", true)) {
            try {
                // A ViewStub can inflate only once. A later selfie in the same activity fails here
                // and is absorbed by the catch.
                View stubView = ((ViewStub) findViewById(R.id.viewStub1)).inflate();
                selfieCameraView = new CameraPreview(this, stubView.findViewById(R.id.KutCameraFragment));
                ((FrameLayout) findViewById(R.id.flMain)).addView(selfieCameraView);
                selfieCameraView.setKeepScreenOn(true);
                if (camera == null) {
                    // Uses camera id 1 when there are at least two cameras, otherwise camera 0.
                    int cameraId = Camera.getNumberOfCameras() >= 2 ? 1 : 0;
                    camera = Camera.open(cameraId);
                    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                    Camera.getCameraInfo(cameraId, cameraInfo);
                    if (cameraInfo.canDisableShutterSound) {
                        camera.enableShutterSound(!muteSound);
                    }
                    // The configuration orientation is 1 in portrait and 2 in landscape. In
                    // portrait the subtraction and the +1 cancel, so a 270° sensor gives 270. In
                    // landscape it gives 269.
                    photoRotation = (cameraInfo.orientation - getResources().getConfiguration().orientation + 360) % 360 + 1;
                    camera.startPreview();
                    camera.setErrorCallback((error, errorCamera) -> LockAct.this.releaseCameraOnError(error, errorCamera));
                }
                if (camera != null) selfieCameraView.setCamera(camera);
            } catch (Exception ignored) {
            }
            // Allows 1 s for the preview to start before focusing and taking the picture.
            new Handler().postDelayed(() -> LockAct.this.autoFocusAndCapture(), 1000L);
        }
        if (!silentGesture) {
            wrongAttempts++;
            // With maxTryCount 3, the third failure takes the photo and the fifth goes home at
            // once. With maxTryCount 5, both happen on the fifth, and home is delayed 3 s.
            if (wrongAttempts >= 5) {
                // Home follows once a selfie just started has been taken.
                boolean selfieStarted = selfieTryCount == maxTryCount && prefs.getBoolean("isSelfie", true);
                wrongAttempts = 0;
                selfieTryCount = 0;
                Toast.makeText(getApplicationContext(), R.string.maximum_try_over, Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(this::goHome, selfieStarted ? 3000 : 0);
            }
        }
    }

    @Override
    protected void onStop() {
        // The lock finishes whenever it is hidden. It never resumes from the background, and each
        // lock needs a new instance.
        finish();
        super.onStop();
    }

    @Override
    public void onSelfieSaved(String filePath, String fileTime, String appName) {
        // Stores the latest photo's details for the preview service and sets showSelfie. This
        // happens only while a locked package is known.
        if (CurrentAppDetectServ.currentLockedApp != null && !CurrentAppDetectServ.currentLockedApp.equals(""))
            prefs.edit().putString("filePath", filePath).putString("fileTime", fileTime).putString("appName", appName).putString("appPackage", CurrentAppDetectServ.currentLockedApp).putBoolean("showSelfie", true).apply();
    }

    @Override
    public void onSelfieError() {
    }

    @Override
    public void onFingerprintDisabled() {
        // Runs when fingerprint authentication is unavailable. It keeps onCreate from showing the
        // hint.
        activityActive = false;
    }

    // Adds a dot for the entered digit; a fifth digit counts as a wrong passcode.
    void addDot() {
        // Each dot is an ImageView in a FrameLayout of dotSize with dotMargin on each side and 2
        // px above and below.
        ImageView imageView = new ImageView(getApplicationContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dotSize, dotSize);
        layoutParams.setMargins(dotMargin, 2, dotMargin, 2);
        final FrameLayout frameLayout = new FrameLayout(getApplicationContext());
        frameLayout.setLayoutParams(layoutParams);
        imageView.setBackgroundResource(dotDrawable);
        frameLayout.addView(imageView);
        // For example, with passcode "1234", the digits 1, 2 and 3 fail the check and 4 unlocks.
        // With "1235", the fourth digit fails quietly and only a fifth tap reports the error.
        if (dotsContainer.getChildCount() < 4) {
            dotsContainer.addView(frameLayout);
            imageView.startAnimation(AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.insert_dot_animation));
            exitIfUnlocked(false);
        } else {
            dotsContainer.addView(frameLayout);
            // Blocks input until the shake ends. Vibrates for 300 ms whatever the vibration
            // setting.
            inputBlocked = true;
            passcodeInput = "";
            dotsContainer.startAnimation(wrongPassAnimation);
            vibrator.vibrate(300);
            onWrongAttempt(false);
        }
    }

    /**
     * Adds a 35dp icon with 5dp padding at the end of flMain, its right margin set to the icon
     * size plus 20 px. It pulses between full and 60% opacity every 400 ms, and a tap opens the
     * overlay permission dialog.
     */
    public void showOverlayAlert() {
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.alert_overlay);
        int iconSize = AppLauncher.dpToPx(this, 35);
        int padding = AppLauncher.dpToPx(this, 5);
        FrameLayout.LayoutParams newLayoutParams = new FrameLayout.LayoutParams(iconSize, iconSize);
        newLayoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        newLayoutParams.rightMargin = iconSize + 20;
        imageView.setLayoutParams(newLayoutParams);
        imageView.setPadding(padding, padding, padding, padding);
        ((FrameLayout) findViewById(R.id.flMain)).addView(imageView);
        imageView.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.wrong_pass));
        imageView.setOnClickListener(v -> LockAct.this.handleOverlayClick(v));
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.6f);
        animation.setDuration(400);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(AlphaAnimation.REVERSE);
        imageView.startAnimation(animation);
    }
}
