/*
 * Lists the entries from LockedItemStore in reversed order and shows a demo layout when there are
 * none. On the first open after the "isNew" pref is set, the adapter is built in demo mode. An
 * empty list also requests a native ad. The settings menu opens SnooperSetAct and shows an
 * interstitial. The face-down handling is the same as in ReplaceAppIcAct: when the "faceDown" pref
 * is on, the accelerometer listener is registered in onStart and removed in onStop.
 */
package ws.teltaza;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.raltaDex.AdHelper;
import com.raltaDex.NativeAdListener;

import java.util.ArrayList;
import java.util.Collections;

import adapters.SnooperAdapter;
import model.ThemeItem;
import storage.LockedItemStore;
import ws.teltaza.videoDownloader.Utility;

public class SnooperAct extends BaseActivity {

    /**
     * Same list object that is handed to SnooperAdapter, so removeItem changes what the adapter
     * reads.
     */
    private ArrayList<ThemeItem.Entry> items;
    private SnooperAdapter adapter;
    LinearLayout demoLayout;

    /**
     * True only on the first open after the "isNew" pref is set. The face-down gesture setting is
     * a separate local in onCreate.
     */
    boolean faceDown = false;
    SensorManager sensorManager;
    Sensor sensor;
    /**
     * Same meaning as in ReplaceAppIcAct: 0 opens the home screen, 1 launches a saved app, 2 opens
     * a saved URL.
     */
    public int selectedPos;
    boolean triggered;
    String urlName;
    SharedPreferences prefs;
    /**
     * Points to the most recently created instance; it is set in onCreate.
     */
    public static SnooperAct instance;
    /**
     * True from the settings tap until the next onResume.
     */
    public boolean returningFromSettings;
    public static String obfuscatedValue ="bwbsb.b";
    /**
     * With no items the demo layout is shown. On a first open the adapter is also asked to show
     * its demo.
     */
    public void updateEmptyView(){
        if(items.size()<1) {
            if(faceDown) {
                adapter.showDemo();
            }
            demoLayout.setVisibility(View.VISIBLE);
        }
        else {
            demoLayout.setVisibility(View.GONE);
        }
    }
    /**
     * id is an adapter position. The notify call must follow the removal so the animation matches
     * the list.
     */
    public void removeItem(int id) {
        items.remove(id);
        adapter.notifyItemRemoved(id);
        updateEmptyView();
    }

    private void resetTriggered() {triggered = false;}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_snooper);
        instance = this;

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor prefsEditor = prefs.edit();

        // The "isNew" flag is used once: it is read, then set to false with apply.
        if (prefs.getBoolean("isNew", false)) {
            faceDown = true;
            prefsEditor.putBoolean("isNew", false);
            prefsEditor.apply();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        demoLayout = findViewById(R.id.llDemo);


        RecyclerView recyclerView = findViewById(R.id.recyclerview);

        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Fill data to RecyclerView
        items = LockedItemStore.getInstance(getApplicationContext()).getItems();
        Collections.reverse(items);
        adapter = new SnooperAdapter(getApplicationContext(), items, faceDown);

        recyclerView.setAdapter(adapter);

        updateEmptyView();

        try {
            // This local hides the field of the same name; here it is the face-down gesture pref,
            // not the first-open flag.
            boolean faceDown = prefs.getBoolean("faceDown", false);
            if (faceDown) {
                selectedPos = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                sensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
            }
        } catch (Exception ignored) {
        }

        // The native ad is requested to show only when there are no entries to list.
        boolean showAds = (items.size() <= 0);
        FrameLayout adHolder = findViewById(R.id.adLayout);
        AdHelper.showNativeAd(this,this, adHolder, showAds, new NativeAdListener() {
            @Override
            public void onAdFailed() {
                NativeAdListener.super.onAdFailed();
            }

            @Override
            public void onAdLoaded(NativeAd mNativeAd, MediaView mediaView) {
                NativeAdListener.super.onAdLoaded(mNativeAd, mediaView);
            }

            @Override
            public void onAdOpened() {
                // Opening the ad sets the app-wide skipLock flag; the other two callbacks use the
                // interface defaults.
                MyApplication.skipLock = true;
            }
        }, FirebaseRemoteConfig.getInstance().getBoolean("allNativeDark"), false);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_intruder, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            // Set before the settings screen starts; onResume clears it when this screen comes
            // back.
            returningFromSettings = true;

            Intent intent = new Intent(getApplicationContext(), SnooperSetAct.class);
            startActivity(intent);
            AdHelper.showInterstitial(SnooperAct.this, null);
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
            AdHelper.showInterstitial(SnooperAct.this, null);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        returningFromSettings = false;
        super.onResume();
    }

    private final SensorEventListener faceDownListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                float z = event.values[2];

                // True only for z strictly between -10 and -9, for example -9.6; a face-up value
                // such as 9.6 gives false.
                boolean facingDown = !(z > 9 && z < 10) && (z > -10 && z < -9);

                if (facingDown) {
                    if (triggered) {
                        return;
                    }
                    // Set before the action, so later readings do nothing until onStop's delayed
                    // reset.
                    triggered = true;

                    if (selectedPos == 1) {
                        String packageName = prefs.getString("Package_Name", null);
                        Utility.INSTANCE.launchApp(SnooperAct.this, packageName);
                    }

                    if (selectedPos == 2) {
                        urlName = prefs.getString("URL_Name", null);
                        Intent site = new Intent(Intent.ACTION_VIEW, Uri.parse(urlName));
                        // A missing "URL_Name" makes this throw; the catch below ignores it.
                        startActivity(site);
                    }

                    if (selectedPos == 0) {
                        Intent home = new Intent(Intent.ACTION_MAIN);
                        home.addCategory(Intent.CATEGORY_HOME);
                        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(home);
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
            // sensorManager is null unless the face-down pref was on in onCreate.
            if (sensorManager != null) sensorManager.registerListener(faceDownListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception ignored) {
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        try {
            if (sensorManager != null) sensorManager.unregisterListener(faceDownListener);
            // Clears triggered one second after the screen stops, so the gesture works again on
            // return.
            new Handler().postDelayed(this::resetTriggered, 1000);
        } catch (Exception ignored) {
        }
        super.onStop();
    }
}
