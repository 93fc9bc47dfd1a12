/*
 * Runs a practice screen for a fake fingerprint cover. A scan line animates over a finger
 * simulator, and a double tap on the simulator opens a dialog whose Activate button returns
 * RESULT_OK to the caller. A help button replays a short finger hint that fades in and out. When
 * the faceDown preference is on, an accelerometer listener is registered in onStart and removed in
 * onStop. When it sees the phone lying face down, it launches a saved app, opens a saved URL or
 * goes to the home screen, depending on the stored mode. The triggered flag lets that action fire
 * once, until one second after onStop.
 */
package ws.teltaza;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import ws.teltaza.videoDownloader.Utility;

public class FakeScreeFPTrailAct extends BaseActivity {
    SensorManager sensorManager;
    Sensor sensor;
    /**
     * Face-down action read from selectedPos: 0 goes to the home screen, 1 launches the app in
     * Package_Name and 2 opens URL_Name; other values do nothing.
     */
    public int selectedMode;
    SharedPreferences prefs;
    String url;
    /**
     * Set by the first face-down reading so the action runs once; only resetTriggered clears it,
     * one second after onStop.
     */
    boolean triggered;
    /**
     * True from a first tap's release until the next touch; a press that comes within 500 ms of
     * that release while it is true schedules the dialog.
     */
    boolean awaitingTap = false;
    long pressTime = 0;
    boolean longPressed;
    /**
     * Release time of the last touch on the simulator; the next press compares against it to tell
     * a double tap from two separate taps.
     */
    long lastReleaseTime;
    Animation scanAnimation;
    ImageView fingerImage;
    long lastTouchTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fp_cover_trial);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.toolbar_color));
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.back));
        setSupportActionBar(toolbar);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.BLACK);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        fingerImage = findViewById(R.id.ivFingerDemo);
        // The set runs fadeIn over 0–400 ms and fadeOut over 400–800 ms, so the finger appears and
        // vanishes in 0.8 s; false lets each animation keep its own interpolator.
        Animation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(400);

        Animation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setStartOffset(400);
        fadeOut.setDuration(400);

        AnimationSet fingerAnim = new AnimationSet(false);
        fingerAnim.addAnimation(fadeIn);
        fingerAnim.addAnimation(fadeOut);
        fingerAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the set ends, the view's own alpha goes to 1 over 500 ms, then
                // fadeOutFinger brings it to 0 over 1000 ms after a 500 ms delay, so the finger is
                // gone about 2 s after the set ends.
                fingerImage.animate()
                        .alpha(1f)
                        .setDuration(500)
                        .withEndAction(() -> {
                            fadeOutFinger();
                        })
                        .start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            private void fadeOutFinger() {
                fingerImage.animate()
                        .alpha(0f)
                        .setDuration(1000)
                        .setStartDelay(500)
                        .start();
            }
        });

        View floatingButton = findViewById(R.id.button2);
        floatingButton.setOnClickListener((View v) -> {
            fingerImage.setVisibility(View.VISIBLE);
            // A previous run leaves the view's alpha at 0, and the set's alpha is multiplied by
            // it, so it is reset to 1 or the hint would not show.
            fingerImage.setAlpha(1f);
            fingerImage.startAnimation(fingerAnim);
        });


        /*Fetch the boolean value that whether to launch the app, URL or none*/
        try {
            boolean activateSensmode = prefs.getBoolean("faceDown", false);
            // The sensor is set up only when faceDown is on; otherwise sensorManager stays null
            // and onStart and onStop skip it.
            if (activateSensmode) {
                selectedMode = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                // With no accelerometer, get(0) throws and the empty catch leaves sensor null
                // while sensorManager is already set.
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
            }
        } catch (Exception e) {
        }


        ImageView simulator = findViewById(R.id.ivFingerSimulator);
        ImageView scanLine = findViewById(R.id.iv_scan_line);
        scanAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fingerscanning_line);
        scanLine.startAnimation(scanAnimation);

        simulator.setOnTouchListener(this::onFingerTouch);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar's back arrow acts like the system back key, and the call then still
            // reaches the superclass.
            case android.R.id.home:
                this.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        try {
            // Registering here and unregistering in onStop limit face-down detection to the time
            // this screen is visible.
            if (sensorManager != null)
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorListener);
            }
            // triggered stays set for one second after stopping and is then cleared, so the action
            // can fire again once the activity is back.
            new Handler().postDelayed(this::resetTriggered, 1000);
        } catch (Exception e) {
        }
        super.onStop();
    }

    /**
     * Detects a double tap. Example: a release at 1000 ms sets awaitingTap, and a press at 1300 ms
     * (300 < 500) keeps it and posts handleTap for 1800 ms. A press at 1700 ms clears it instead,
     * and that press's release sets awaitingTap again as a new first tap. Returning true consumes
     * every event.
     */
    private boolean onFingerTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            long now = System.currentTimeMillis();
            pressTime = now;
            lastTouchTime = now;
            if (now - lastReleaseTime > 500) {
                awaitingTap = false;
            }

            if (awaitingTap) {
                // A copy: the framework recycles the event once this returns.
                MotionEvent press = MotionEvent.obtain(event);
                new android.os.Handler().postDelayed(
                        () -> handleTap(press),
                        500
                );
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            lastReleaseTime = System.currentTimeMillis();
            if (awaitingTap) {
                // A second press held 1000 ms or more is marked as a long press; either way
                // awaitingTap is cleared so the next tap starts over.
                if (System.currentTimeMillis() - pressTime >= 1000) {
                    longPressed = true;
                    awaitingTap = false;
                    return true;
                } else {
                    awaitingTap = false;
                }
            } else {
                // A release with no pending tap counts as the first tap of a possible double tap.
                longPressed = false;
                awaitingTap = true;
            }
        }
        return true;
    }

    /**
     * The event is the copy taken at ACTION_DOWN, so its action is that of the press, not of
     * anything that happened during the 500 ms wait.
     */
    private void handleTap(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            // DOUBLE TAP DETECTED
            showMasteredDialog();
        }
    }

    /**
     * Activate hands RESULT_OK back to the starting activity and closes this one; Cancel only
     * dismisses the dialog.
     */
    private void showMasteredDialog() {
        new AlertDialog.Builder(this,
                R.style.Theme_MaterialComponents_Light_Dialog_Alert)
                .setMessage(R.string.congratulations_you_ve_mastered_the_craft_active_disguise_now)
                .setPositiveButton(R.string.activate, (DialogInterface dialog, int which) -> {
                    setResult(RESULT_OK);
                    finish();
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    private void resetTriggered() {
        triggered = false;
    }


    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // values[2] is acceleration along the axis out of the screen, in m/s²; with the
                // phone face down, gravity reads near -9.8 there.
                float z = event.values[2];
                // only react when the device lies face down
                if (!(z > 9 && z < 10) && z > -10 && z < -9) {
                    if (triggered) return;
                    triggered = true;
                    if (selectedMode == 1) {
                        String packageName = prefs.getString("Package_Name", null);
                        Utility.INSTANCE.launchApp(FakeScreeFPTrailAct.this, packageName);
                    }
                    if (selectedMode == 2) {
                        url = prefs.getString("URL_Name", null);
                        Intent lIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(lIntent);
                    }
                    if (selectedMode == 0) {
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        // Starts the launcher's home activity in its own task, which moves the
                        // user to the home screen.
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

}
