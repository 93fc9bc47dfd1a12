/*
 * Runs a practice screen for a fake "app has stopped" cover. A right-to-left drag on the button of
 * at least a quarter of its width opens a dialog whose Activate button returns RESULT_OK to the
 * caller. Shorter drags on release, and plain taps, show a hint toast. A help button plays a
 * right-to-left hint animation. When the faceDown preference is on, an accelerometer listener
 * registered in onStart and removed in onStop fires the stored face-down action once per triggered
 * cycle.
 */
package ws.teltaza;

import android.annotation.SuppressLint;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import ws.teltaza.videoDownloader.Utility;

public class FakeScreenTrialAct extends BaseActivity {
    /**
     * Leftward drag in pixels that counts as a swipe: 25% of the button width once laid out,
     * raised to 80 on a press if below 50.
     */
    int swipeThreshold;
    SensorManager sensorManager;
    Sensor sensor;
    public int selectedMode;
    SharedPreferences prefs;
    String url;

    ImageView animatedImage;
    /**
     * X of the press in button coordinates; set back to 0 after a swipe so later moves in the same
     * drag don't reopen the dialog.
     */
    int touchStartX;
    int lastX;
    /**
     * Marks that the current gesture already opened the dialog, so its release shows no hint
     * toast; cleared on that release.
     */
    boolean swiped = false;
    boolean triggered;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forceclose_cover_trial);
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
        animatedImage = findViewById(R.id.imageView1);

        Animation moveLeft = android.view.animation.AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_right_to_left);
        View floatingButton = findViewById(R.id.button2);
        floatingButton.setOnClickListener((View v) -> {
            animatedImage.setVisibility(View.VISIBLE);
            animatedImage.startAnimation(moveLeft);
        });

        Button swipeButton = findViewById(R.id.button1);
        ((TextView) findViewById(R.id.textView1)).setText(getString(R.string.unfortunately) + " App " + getString(R.string.has_stopped));

        // The width is 0 before layout, so the threshold is computed in a posted runnable; a 400
        // px button gives 100 px.
        swipeButton.post(() -> {
            int buttonWidth = swipeButton.getWidth();
            swipeThreshold = (buttonWidth * 25) / 100;
        });

        // The touch listener returns false, so the button still handles touches itself and a plain
        // tap reaches this click listener.
        swipeButton.setOnClickListener(v -> {
            Toast.makeText(getApplicationContext(), R.string.swipe_from_right_to_left_on_button, Toast.LENGTH_SHORT).show();
        });

        swipeButton.setOnTouchListener((View view, MotionEvent event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    touchStartX = (int) event.getX();
                    // Covers a press before the posted width is read (threshold 0) and narrow
                    // buttons: a 160 px button gives 40, which is replaced by 80.
                    if (swipeThreshold < 50) {
                        swipeThreshold = 80;
                    }
                }
                break;
                case MotionEvent.ACTION_MOVE: {
                    float touchX = event.getX();
                    lastX = (int) touchX;
                    // Only leftward movement counts: with a start of 300 and a current x of 190,
                    // the drag is 110 ≥ 100, which opens the dialog on a 400 px button.
                    if (touchStartX - lastX >= swipeThreshold) {
                        swiped = true;
                        showMasteredDialog();
                        // After zeroing, later moves compute 0 - x, which is negative for any x
                        // above 0, so the dialog is not opened again during this drag.
                        lastX = 0;
                        touchStartX = 0;
                    }
                }
                break;
                case MotionEvent.ACTION_UP:
                    break;
            }

            if (event.getAction() == MotionEvent.ACTION_UP) {
                lastX = (int) event.getX();

                // On release, a gesture that never opened the dialog and moved left no more than
                // the threshold gets the hint toast.
                if (touchStartX - lastX <= swipeThreshold && !swiped) {
                    Toast.makeText(getApplicationContext(), R.string.swipe_from_right_to_left_on_button, Toast.LENGTH_SHORT).show();
                    return false;
                }
                swiped = false;
            }
            return false;
        });

        try {
            boolean activateSensmode = prefs.getBoolean("faceDown", false);
            // The sensor is set up only when faceDown is on; an empty accelerometer list makes
            // get(0) throw, and the catch leaves sensor null.
            if (activateSensmode) {
                selectedMode = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
            }
        } catch (Exception e) {
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        try {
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
            // triggered is cleared one second after stopping, so the face-down action can fire
            // again once the activity is back on screen.
            new Handler().postDelayed(this::resetTriggered, 1000);
        } catch (Exception e) {
        }
        super.onStop();
    }

    private void showMasteredDialog() {
        new AlertDialog.Builder(this,
                R.style.Theme_MaterialComponents_Light_Dialog_Alert)
                .setMessage(R.string.congratulations_you_ve_mastered_the_craft_active_disguise_now)
                .setPositiveButton(R.string.activate, (DialogInterface dialog, int which) -> {
                    // RESULT_OK tells the launching activity the trial was passed; Cancel only
                    // closes the dialog.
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
                float z = event.values[2];
                // only react when the device lies face down
                if (!(z > 9 && z < 10) && z > -10 && z < -9) {
                    // The first qualifying reading fires the action; later ones return here until
                    // resetTriggered runs after onStop.
                    if (triggered) return;
                    triggered = true;
                    // selectedPos picks the action: 1 launches the app in Package_Name, 2 opens
                    // URL_Name and 0 shows the home screen; other values do nothing.
                    if (selectedMode == 1) {
                        String packageName = prefs.getString("Package_Name", null);
                        Utility.INSTANCE.launchApp(FakeScreenTrialAct.this, packageName);
                    }
                    if (selectedMode == 2) {
                        url = prefs.getString("URL_Name", null);
                        Intent lIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(lIntent);
                    }

                    if (selectedMode == 0) {
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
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
