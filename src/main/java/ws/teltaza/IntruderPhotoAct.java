/*
 * Shows one intruder snapshot, given by file path, together with the time and app name from the
 * launching intent. The toolbar menu offers delete and save, each behind a confirmation dialog.
 * Delete removes the store record, the file and the item at pos in SnooperAct's list. Save opens
 * PermissionDialogs with this activity as the ShareListener, which receives a target folder. When
 * the "faceDown" preference is on, onStart registers an accelerometer listener and onStop
 * unregisters it. Turning the phone face down while the screen is visible then triggers the
 * configured action once.
 */
package ws.teltaza;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.lorletec.PhotoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import gc.IntruderStore;
import storage.LockedItemStore;

import utils.PermissionDialogs;

import org.apache.commons.io.FileUtils;

import imaging.ImageOptions;

import ws.teltaza.videoDownloader.Utility;

public class IntruderPhotoAct extends BaseActivity implements PermissionDialogs.ShareListener {
    /**
     * path is the snapshot file and also supplies the file name for copies. timeText is displayed
     * and is stored with saved copies.
     */
    String path, timeText, url;
    int pos;
    Sensor faceDownSensor;
    /**
     * Face-down response read from "selectedPos": 0 opens the home screen, 1 launches the package
     * in "Package_Name", and 2 opens "URL_Name". Other values do nothing.
     */
    public int action;
    SensorManager sensorManager;
    SharedPreferences prefs;
    /**
     * Set on the first face-down reading, so the action fires only once while listening. It is
     * cleared one second after onStop.
     */
    boolean sensorFired;

    private final SensorEventListener faceDownListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            try {
                float z = event.values[2];

                // values[2] is z-axis acceleration in m/s², which is about -9.81 with the screen
                // facing down. For example, -9.6 fires, while 9.6 (face up) or -8.5 (tilted) does
                // not.
                boolean isFaceDownClose = z > 9 && z < 10;
                boolean isFaceDownFar = z > -10 && z < -9;

                if (!isFaceDownClose && isFaceDownFar) {
                    if (sensorFired) return;
                    sensorFired = true;

                    if (action == 1) {
                        Utility.INSTANCE.launchApp(IntruderPhotoAct.this, prefs.getString("Package_Name", null));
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

    /**
     * Removes the database row by path, then the file, then the list item at pos before closing,
     * so the list no longer shows the deleted snapshot. The signature matches
     * DialogInterface.OnClickListener so it can serve as the dialog's positive button.
     */
    private void deleteSelfie(DialogInterface dialog, int which) {
        LockedItemStore.getInstance(getApplicationContext()).deleteByPath(path);
        new File(path).delete();
        SnooperAct.instance.removeItem(pos);
        finish();
    }

    private void shareSelfie(DialogInterface dialog, int which) {
        // PermissionDialogs takes a list, so the single path is wrapped in one.
        ArrayList<String> tempList = new ArrayList<>();
        tempList.add(path);
        PermissionDialogs.show(this, tempList, false, this, null, false, false);
    }

    private void resetSensorFlag() {
        sensorFired = false;
    }

    /**
     * Copies the snapshot into the chosen folder under its own file name; copyFile overwrites a
     * same-named target. Afterwards the folder is forwarded to MainAct whenever an instance
     * exists, whether or not the copy succeeded.
     */
    @Override
    public void onCopyToFolder(String path) {
        File intruderImage = new File(path, new File(this.path).getName());
        try {
            FileUtils.copyFile(new File(this.path), intruderImage);
            Toast.makeText(getApplicationContext(), R.string.selfie_saved_into_locker, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), R.string.error_copying_picture, Toast.LENGTH_SHORT).show();
        }

        MainAct mainAct = MainAct.instance;
        if (mainAct != null) {
            mainAct.onCopyToFolder(path);
        }
    }

    @Override
    public void onSaveToFolder(String path) {
        // Same copy as onCopyToFolder. On success it also records the file name, a DCIM
        // "IntruderSelfie" folder path and the capture time in IntruderStore.
        File intruderImage = new File(path, new File(this.path).getName());

        try {
            FileUtils.copyFile(new File(this.path), intruderImage);

            IntruderStore db = IntruderStore.getInstance(getApplicationContext());
            String inFolderName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/IntruderSelfie";

            db.insert(new File(this.path).getName(), inFolderName, timeText);

            Toast.makeText(getApplicationContext(), R.string.selfie_saved_into_locker, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            // if failed, show an error
            Toast.makeText(getApplicationContext(), R.string.error_copying_picture, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_v_intruder);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        timeText = getIntent().getStringExtra("time");
        String appName = getIntent().getStringExtra("appName");
        path = getIntent().getStringExtra("path");
        // Defaults to 0 when missing; this is the index deleteSelfie removes from SnooperAct's
        // list.
        pos = getIntent().getIntExtra("pos", 0);

        // display the time
        ((TextView) findViewById(R.id.tvTime)).setText(timeText);
        // appName tells, on which app did the person tried to break in.
        ((TextView) findViewById(R.id.tvAppName)).setText(getString(R.string.someone_tried_to_break_in_your_app) + appName + ".");

        PhotoView ivImage = findViewById(R.id.ivImage);
        Glide.with(this)
                .load(path)
                .apply(ImageOptions.create())
                .into(ivImage);

        // Sensor setup happens only when the feature is enabled. Otherwise sensorManager stays
        // null and onStart and onStop skip it. A device with no accelerometer leaves
        // faceDownSensor null.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_view_intruder, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_delete) {
            new AlertDialog.Builder(this, R.style.Theme_MaterialComponents_Light_Dialog_Alert)
                    .setTitle(R.string.delete)
                    .setMessage(R.string.delete_selfie)
                    .setPositiveButton(R.string.delete, this::deleteSelfie)
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();

        } else if (id == R.id.action_save) {
            new AlertDialog.Builder(this, R.style.Theme_MaterialComponents_Light_Dialog_Alert)
                    .setTitle(R.string.save_image)
                    .setMessage(R.string.lock_selfie_description)
                    .setPositiveButton(R.string.save, this::shareSelfie)
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();

        } else if (id == android.R.id.home) {
            onBackPressed();
        }

        // Every item, including the handled ones, is still passed on to the superclass.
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

            // The reset is posted with a one-second delay on the current thread's looper. If the
            // screen returns within that second, the flag is still set and the action will not
            // fire again.
            new Handler().postDelayed(this::resetSensorFlag, 1000);
        } catch (Exception ignored) {
        }
        super.onStop();
    }
}
