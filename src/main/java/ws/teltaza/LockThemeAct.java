/*
 * Lets the user pick a lock-screen theme from thumbnails bundled under the "lockTheme" assets
 * folder, shown in a two-column grid. A click maps the thumbnail's file name to a layout, a theme
 * name and a background asset, and saves those with the position in default SharedPreferences. It
 * also writes a screen-sized copy of the background to lock_bg.jpg off the main thread, then
 * stores the background's asset path as "bgPath". Launched with "fromLock", the screen returns
 * RESULT_OK and closes after a pick; otherwise it stays open and shows a toast. When enabled, the
 * face-down accelerometer action is active between onStart and onStop.
 */
package ws.teltaza;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import models.ThemeItem;

import adapters.ThemeAdapter;
import adapters.ThemeClickListener;

import ws.teltaza.videoDownloader.Utility;

public class LockThemeAct extends BaseActivity implements ThemeClickListener {
    DisplayMetrics displayMetrics;
    SharedPreferences prefs;
    ArrayList<ThemeItem> themes = new ArrayList<>();
    /**
     * Index of the saved theme, read from "themePos" (default 0) so the adapter can mark it. It is
     * updated after each click.
     */
    int themePos;
    /**
     * Face-down response from "selectedPos": 0 opens the home screen, 1 launches "Package_Name",
     * and 2 opens "URL_Name".
     */
    public int action;
    ThemeAdapter adapter;
    String url;
    Sensor faceDownSensor;
    SensorManager sensorManager;
    /**
     * sensorFired blocks repeated face-down actions until one second after onStop. fromLock
     * decides whether a pick returns a result and closes the screen.
     */
    boolean sensorFired, fromLock;

    private final SensorEventListener faceDownListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        public void onSensorChanged(SensorEvent event) {
            try {
                float z = event.values[2];

                // z is about -9.81 m/s² with the screen facing down. A reading of -9.5 fires,
                // while 9.5 (face up) or -8 (tilted) does not.
                boolean isFaceDownClose = z > 9 && z < 10;
                boolean isFaceDownFar = z > -10 && z < -9;

                if (!isFaceDownClose && isFaceDownFar) {
                    // Later readings while the phone stays down return here, so the action runs
                    // once.
                    if (sensorFired) return;
                    sensorFired = true;

                    if (action == 1) {
                        Utility.INSTANCE.launchApp(LockThemeAct.this, prefs.getString("Package_Name", null));
                    }
                    if (action == 2) {
                        url = prefs.getString("URL_Name", null);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                    if (action == 0) {
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                    }
                }
            } catch (Exception ignored) {

            }
        }
    };

    private void resetSensorFlag() {
        sensorFired = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Absent means false, so the screen then behaves as a standalone settings page.
        fromLock = getIntent().getBooleanExtra("fromLock", false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_athemes);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        themePos = prefs.getInt("themePos", 0);

        RecyclerView resA = findViewById(R.id.recycler_view);
        AssetManager assets = getAssets();
        displayMetrics = getResources().getDisplayMetrics();

        try {

            // Each listed asset name becomes a thumbnail at its android_asset URL, and
            // onThemeClick later recovers the file name from that URL. If listing throws, the grid
            // stays empty.
            String[] lockTheme = assets.list("lockTheme");

            for (String i : lockTheme) {
                themes.add(new ThemeItem("file:///android_asset/lockTheme/" + i, null, true));
            }
        } catch (IOException ex) {
        }

        // The adapter receives the saved position so the current theme is marked from the start.
        adapter = new ThemeAdapter(this, themes, themePos);
        resA.setHasFixedSize(true);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(), 2);
        resA.setLayoutManager(gridLayoutManager);
        resA.setAdapter(adapter);
        adapter.setListener(this);
        try {
            if (prefs.getBoolean("faceDown", false)) {
                action = prefs.getInt("selectedPos", 0);
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
                if (!sensorList.isEmpty())
                    faceDownSensor = sensorList.get(0);
            }
        } catch (Exception ignored) {
        }
    }

    private void saveBgPath(String bg) {
        String finalPath = "file:///android_asset/appthemeBg/" + bg;
        prefs.edit().putString("bgPath", finalPath).apply();
    }

    /**
     * Runs on the executor thread. It compresses the bitmap as JPEG at quality 100 into the files
     * directory, replacing any earlier lock_bg.jpg. A write failure is ignored, and the preference
     * update is still posted, so bgPath changes either way.
     */
    private void saveBgBitmap(Bitmap bitmap, Handler mainHandler, String bg) {
        try {
            String path = getFilesDir() + "/lock_bg.jpg";
            File file = new File(path);
            FileOutputStream outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.close();
        } catch (IOException ignored) {
        }
        mainHandler.post(() -> saveBgPath(bg));
    }

    /**
     * Each call creates a new single-thread executor, shut down once its write is done. Only the
     * file write happens off the main thread; the preference update is posted back to the main
     * looper.
     */
    void loadThemeBg(Bitmap bitmap, String bg) {

        Handler mainHandler = new Handler(Looper.getMainLooper());
        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
        executorService.execute(() -> saveBgBitmap(bitmap, mainHandler, bg));
        // shutdown() lets the already submitted write finish and then ends the thread; it does not
        // cancel the write.
        executorService.shutdown();
    }

    @Override
    protected void onDestroy() {
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onThemeClick(int pos) {
        // A name that matches no case leaves id 0 and themeName null. These values are still saved
        // below, and no background is written.
        int id = 0;
        String themeName = null;
        ThemeItem themeItem = themes.get(pos);
        String themePath = themeItem.path;
        String tName = new File(themePath).getName();
        switch (tName) {
            case "a_glass_thumb.jpg":
                id = R.layout.lock_themepolygon;
                themeName = "lock_themepolygon";
                // The asset is loaded scaled to the display's pixel width and height on this
                // thread; only the file write moves to the executor.
                loadThemeBg(AppLauncher.loadScaledAsset(this, "appthemeBg/polygon0.jpg"
                        , displayMetrics.widthPixels, displayMetrics.heightPixels), "polygon0.jpg");
                break;

            case "b_christmas_thumb.jpg":
                id = R.layout.lock_themechristmas;
                themeName = "lock_themechristmas";
                loadThemeBg(AppLauncher.loadScaledAsset(this, "appthemeBg/christmas0.jpg"
                        , displayMetrics.widthPixels, displayMetrics.heightPixels), "christmas0.jpg");
                break;
            case "c_bubble_thumb.png":
                id = R.layout.lock_themebubble;
                themeName = "lock_themebubble";
                loadThemeBg(AppLauncher.loadScaledAsset(this, "appthemeBg/bubble0.jpg"
                        , displayMetrics.widthPixels, displayMetrics.heightPixels), "bubble0.jpg");
                break;
            case "d_metalic_thumb.png":
                id = R.layout.lock_thememetalic;
                themeName = "lock_thememetalic";
                loadThemeBg(AppLauncher.loadScaledAsset(this, "appthemeBg/metalic0.jpg"
                        , displayMetrics.widthPixels, displayMetrics.heightPixels), "metalic0.jpg");
                break;
            case "e_casino_thumb.jpg":
                id = R.layout.lock_themecasino;
                themeName = "lock_themecasino";
                loadThemeBg(AppLauncher.loadScaledAsset(this, "appthemeBg/casino0.jpg"
                        , displayMetrics.widthPixels, displayMetrics.heightPixels), "casino0.jpg");
                break;

            case "f_pink_thumb.jpg":
                id = R.layout.lock_themepink;
                themeName = "lock_themepink";
                loadThemeBg(AppLauncher.loadScaledAsset(this, "appthemeBg/pink0.jpg"
                        , displayMetrics.widthPixels, displayMetrics.heightPixels), "pink0.jpg");
                break;
        }
        // Saved after the switch whatever the match; apply() commits to disk asynchronously.
        prefs.edit()
                .putInt("layoutId", id)
                .putString("themeName", themeName)
                .putInt("themePos", pos)
                .apply();
        themePos = pos;
        // Moves the adapter's highlight to the new pick, keeping it in step with themePos.
        adapter.setSelected(pos);

        if (fromLock) {
            // opened from the lock screen: report the change and close
            setResult(RESULT_OK);
            finish();

        } else
            Toast.makeText(getApplicationContext(), getString(R.string.applocker_theme_changes), Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        try {
            if (sensorManager != null)
                sensorManager.registerListener(faceDownListener, faceDownSensor,
                        SensorManager.SENSOR_DELAY_NORMAL);

        } catch (Exception ignored) {
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        try {
            if (sensorManager != null)
                sensorManager.unregisterListener(faceDownListener);

            // Same delayed reset as the other face-down screen. A return within one second still
            // finds the flag set, so the action does not repeat.
            new Handler().postDelayed(this::resetSensorFlag, 1000);
        } catch (Exception ignored) {
        }
        super.onStop();
    }

}
