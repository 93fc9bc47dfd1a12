/*
 * Lets the user pick one of six launcher entries and can also jump away when the phone is laid
 * face down. A tap on an icon frame disables the launcher component saved under "cmpName", enables
 * the chosen one, moves the tick mark and saves the new name. onCreate reads that name back to
 * place the tick, and the next tap reads it to know which component to turn off. When the
 * "faceDown" pref is set, onCreate sets up the accelerometer, onStart registers a listener and
 * onStop unregisters it. A face-down reading opens the home screen, an app or a URL, depending on
 * "selectedPos".
 */
package ws.teltaza;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import ws.teltaza.videoDownloader.Utility;

public class ReplaceAppIcAct extends BaseActivity implements View.OnClickListener {

    /**
     * Frame i is paired with tick i and with one component name in onClick and onCreate; the six
     * must stay in step.
     */
    FrameLayout iconFrame0, iconFrame1, iconFrame2, iconFrame3,iconFrame4, iconFrame5;
    ImageView tick0, tick1, tick2, tick3, tick4, tick5;
    /**
     * Class name of the launcher component that is enabled now. It comes from the "cmpName" pref
     * and is replaced on each tap.
     */
    String componentName;
    List<String> iconList = new ArrayList<>();
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    SensorManager sensorManager;
    Sensor sensor;
    /**
     * Face-down action read from prefs: 0 opens the home screen, 1 launches the app in
     * "Package_Name", 2 opens "URL_Name". It is read only when the face-down pref is on.
     */
    public int selectedPos;
    /**
     * Set on the first face-down reading so the action fires once; cleared one second after
     * onStop.
     */
    boolean triggered;
    String urlName;
    public static String obfuscatedValue= "bcblbobcbkbtbhbebvbabublbtb";
    private void resetTriggered() {triggered = false;}

    @Override
    public void onClick(View v) {
        // Turns off the current component before the new one is chosen. Tapping the icon that is
        // already selected disables it here and turns it back on at the enable call below.
        // DONT_KILL_APP keeps the process running while the component state changes.
        getPackageManager().setComponentEnabledSetting(new ComponentName("ws.teltaza", componentName), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        if (iconList != null) {
            iconList.clear();
        }

        // This listener is registered only on the six frames in onCreate, so one of these cases
        // always sets componentName.
        switch (v.getId()) {
            case R.id.flIcon0:
                tick0.setVisibility(View.VISIBLE);
                tick1.setVisibility(View.GONE);
                tick2.setVisibility(View.GONE);
                tick3.setVisibility(View.GONE);
                tick4.setVisibility(View.GONE);
                tick5.setVisibility(View.GONE);
                componentName = "ws.teltaza.ClockActivityMain";
                break;

            case R.id.flIcon1:
                tick0.setVisibility(View.GONE);
                tick1.setVisibility(View.VISIBLE);
                tick2.setVisibility(View.GONE);
                tick3.setVisibility(View.GONE);
                tick4.setVisibility(View.GONE);
                tick5.setVisibility(View.GONE);
                componentName = "ws.teltaza.ClockActivity2";
                break;

            case R.id.flIcon2:
                tick0.setVisibility(View.GONE);
                tick1.setVisibility(View.GONE);
                tick2.setVisibility(View.VISIBLE);
                tick3.setVisibility(View.GONE);
                tick4.setVisibility(View.GONE);
                tick5.setVisibility(View.GONE);
                componentName = "ws.teltaza.ClockActivity3";

                break;

            case R.id.flIcon3:
                tick0.setVisibility(View.GONE);
                tick1.setVisibility(View.GONE);
                tick2.setVisibility(View.GONE);
                tick3.setVisibility(View.VISIBLE);
                tick4.setVisibility(View.GONE);
                tick5.setVisibility(View.GONE);
                componentName = "ws.teltaza.ClockActivityNews";
                break;

            case R.id.flIcon4:
                tick0.setVisibility(View.GONE);
                tick1.setVisibility(View.GONE);
                tick2.setVisibility(View.GONE);
                tick3.setVisibility(View.GONE);
                tick4.setVisibility(View.VISIBLE);
                tick5.setVisibility(View.GONE);
                componentName = "ws.teltaza.ClockActivityWeather";
                break;


            case R.id.flIcon5:
                tick0.setVisibility(View.GONE);
                tick1.setVisibility(View.GONE);
                tick2.setVisibility(View.GONE);
                tick3.setVisibility(View.GONE);
                tick4.setVisibility(View.GONE);
                tick5.setVisibility(View.VISIBLE);
                componentName = "ws.teltaza.ClockActivityAudio";
                break;
        }
        // Turns on the chosen component under the same package name used for the disable call
        // above.
        getPackageManager().setComponentEnabledSetting(new ComponentName("ws.teltaza", componentName), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        Toast.makeText(getApplicationContext(), getString(R.string.app_icon_change_read_note), Toast.LENGTH_SHORT).show();
        // commit writes synchronously, so the new name is stored before the next tap or the next
        // onCreate reads it.
        prefsEditor.putString("cmpName", componentName);
        prefsEditor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_change_app);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());;
        prefsEditor = prefs.edit();

        // With nothing saved, the main clock entry counts as current.
        componentName = prefs.getString("cmpName", "ws.teltaza.ClockActivityMain");

        iconFrame0 = findViewById(R.id.flIcon0);
        iconFrame1 = findViewById(R.id.flIcon1);
        iconFrame2 = findViewById(R.id.flIcon2);
        iconFrame3 = findViewById(R.id.flIcon3);
        iconFrame4 = findViewById(R.id.flIcon4);
        iconFrame5 = findViewById(R.id.flIcon5);

        tick0 = findViewById(R.id.ivTick0);
        tick1 = findViewById(R.id.ivTick1);
        tick2 = findViewById(R.id.ivTick2);
        tick3 = findViewById(R.id.ivTick3);
        tick4 = findViewById(R.id.ivTick4);
        tick5 = findViewById(R.id.ivTick5);


        iconFrame0.setOnClickListener(this);
        iconFrame1.setOnClickListener(this);
        iconFrame2.setOnClickListener(this);
        iconFrame3.setOnClickListener(this);
        iconFrame4.setOnClickListener(this);
        iconFrame5.setOnClickListener(this);

        // Restores the tick for the saved name. An unknown name matches no case, and the ticks
        // keep their layout defaults.
        switch (componentName) {


            case "ws.teltaza.ClockActivityMain":
                tick0.setVisibility(View.VISIBLE);
                tick1.setVisibility(View.GONE);
                tick2.setVisibility(View.GONE);
                tick3.setVisibility(View.GONE);
                tick4.setVisibility(View.GONE);
                tick5.setVisibility(View.GONE);
                break;

            case "ws.teltaza.ClockActivity2":
                tick0.setVisibility(View.GONE);
                tick1.setVisibility(View.VISIBLE);
                tick2.setVisibility(View.GONE);
                tick3.setVisibility(View.GONE);
                tick4.setVisibility(View.GONE);
                tick5.setVisibility(View.GONE);
                break;

            case "ws.teltaza.ClockActivity3":
                tick0.setVisibility(View.GONE);
                tick1.setVisibility(View.GONE);
                tick2.setVisibility(View.VISIBLE);
                tick3.setVisibility(View.GONE);
                tick4.setVisibility(View.GONE);
                tick5.setVisibility(View.GONE);
                break;


            case "ws.teltaza.ClockActivityNews":
                tick0.setVisibility(View.GONE);
                tick1.setVisibility(View.GONE);
                tick2.setVisibility(View.GONE);
                tick3.setVisibility(View.VISIBLE);
                tick4.setVisibility(View.GONE);
                tick5.setVisibility(View.GONE);
                break;

            case "ws.teltaza.ClockActivityWeather":
                tick0.setVisibility(View.GONE);
                tick1.setVisibility(View.GONE);
                tick2.setVisibility(View.GONE);
                tick3.setVisibility(View.GONE);
                tick4.setVisibility(View.VISIBLE);
                tick5.setVisibility(View.GONE);
                break;

            case "ws.teltaza.ClockActivityAudio":
                tick0.setVisibility(View.GONE);
                tick1.setVisibility(View.GONE);
                tick2.setVisibility(View.GONE);
                tick3.setVisibility(View.GONE);
                tick4.setVisibility(View.GONE);
                tick5.setVisibility(View.VISIBLE);
                break;



        }

        try {
            // The sensor is set up only when the feature is on. If the device has no
            // accelerometer, get(0) throws and the catch leaves sensor null.
            boolean faceDown = prefs.getBoolean("faceDown", false);
            if (faceDown) {
                selectedPos = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
            }
        } catch (Exception e) {
        }

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    private final SensorEventListener faceDownListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                // Z-axis acceleration in m/s²; lying flat it is about +9.8 face up and about -9.8
                // face down.
                float z = event.values[2];

                // True only when z lies strictly between -10 and -9. For example, z = -9.6 gives
                // true, while z = 9.6 (face up) or z = -10.2 gives false.
                boolean facingDown = !(z > 9 && z < 10) && (z > -10 && z < -9);

                if (facingDown) {
                    if (triggered) {
                        return;
                    }
                    // Set before any action runs, so a pos outside 0–2 still blocks further
                    // readings until the reset.
                    triggered = true;

                    if (ReplaceAppIcAct.this.selectedPos == 1) {
                        String packageName = ReplaceAppIcAct.this.prefs.getString("Package_Name", null);
                        Utility.INSTANCE.launchApp(ReplaceAppIcAct.this, packageName);
                    }

                    if (ReplaceAppIcAct.this.selectedPos == 2) {
                        ReplaceAppIcAct.this.urlName = ReplaceAppIcAct.this.prefs.getString("URL_Name", null);
                        // A missing "URL_Name" makes this line throw; the catch below swallows it
                        // and nothing opens.
                        Intent site = new Intent(Intent.ACTION_VIEW, Uri.parse(ReplaceAppIcAct.this.urlName));
                        ReplaceAppIcAct.this.startActivity(site);
                    }

                    if (ReplaceAppIcAct.this.selectedPos == 0) {
                        Intent home = new Intent(Intent.ACTION_MAIN);
                        home.addCategory(Intent.CATEGORY_HOME);
                        // NEW_TASK is added so the home screen opens as its own task.
                        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ReplaceAppIcAct.this.startActivity(home);
                    }
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    @Override
    protected void onStart() {
        try {
            // sensorManager stays null when the feature is off, so nothing is registered.
            // Registering here and unregistering in onStop limits readings to while the screen is
            // visible.
            if (sensorManager != null) sensorManager.registerListener(faceDownListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception ignored) {
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        try {
            if (sensorManager != null) sensorManager.unregisterListener(faceDownListener);
            // Clears triggered one second after the screen stops, so the gesture can fire again
            // after the user comes back.
            new Handler().postDelayed(this::resetTriggered, 1000);
        } catch (Exception ignored) {
        }
        super.onStop();
    }
}
